/*
 * Collects image-view URLs for a voucher. It loads the bill-to-voucher relations through the DAP
 * service. For each related bill it walks the BOTP upstream link tree to gather that bill and all
 * its source bills, then queries task_billimagemap for their image numbers. Each image number
 * becomes a URL built by ImageServiceHelper for the current user. The URLs of all relations are
 * appended into one array.
 */
package kd.fi.gl.voucher.operate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.dap.IDAPService;

public class VoucherImageView {

    /**
     * The service is fetched from GLServiceFactory on every call rather than cached.
     */
    private static IDAPService getDAPService() {
        return GLServiceFactory.getService(IDAPService.class);
    }

    /**
     * Returns null when the voucher has no relations. With several relations, the images of all
     * relations are returned together.
     */
    public String[] showImage(IFormView view, Object voucherId){

        Set<Long> vchIds = new HashSet<>(1);
        // The cast requires the voucher id to be a Long; any other type fails with a
        // ClassCastException.
        vchIds.add((Long) voucherId);
        BillToVchRelationDto voucherRelations = getDAPService().getBillToVchRelationDtoByVchIDSet(vchIds);
        String[] urls = null;
        for(BillToVchRelationDto.BillToVoucherRelation relation:voucherRelations){
            Long[] ids = {relation.getBillId()};
            List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(relation.getBillType(),"",ids);
            List<BFRowLinkUpNode> childNodes = getChildNodes(bfRowLinkUpNodes);
            // A set is used because the link tree can reach the same source bill by more than one
            // path; it also holds the related bill itself.
            Set<Object> sourceId = new HashSet<>(childNodes.size() + 1);
            sourceId.add(relation.getBillId());
            for (BFRowLinkUpNode node:childNodes) {
                sourceId.add(node.getRowId().getBillId());
            }
            QFilter qFilter = new QFilter("billid", "in", sourceId);
            DynamicObjectCollection dyn = QueryServiceHelper.query("task_billimagemap", "imagenumber",
                    new QFilter[]{qFilter});
            // The array grows per relation. For example, 2 URLs so far and a relation with 3 image
            // rows give a new array of length 5: the old 2 are copied to slots 0 and 1, and the
            // new URLs fill slots 2 to 4.
            String[] previous = urls == null ? new String[0] : urls;
            urls = new String[previous.length + dyn.size()];
            System.arraycopy(previous, 0, urls, 0, previous.length);
            String url = "";
            for(int i = 0;i<dyn.size();i++){
                url = ImageServiceHelper.viewPhoto(dyn.get(i).getString("imagenumber"), RequestContext.get().getUserId(), RequestContext.get().getUserName());
                urls[previous.length + i] = url;
            }
        }
        return urls;
    }

    /**
     * Walks the tree depth-first and adds every node, then recurses into its sources. The result
     * therefore holds the whole upstream tree, not only the leaves, with a parent ahead of its
     * sources.
     */
    private List<BFRowLinkUpNode> getChildNodes(List<BFRowLinkUpNode> bfRowLinkUpNodes) {
        List<BFRowLinkUpNode> childNodes = new ArrayList<>();
        for (BFRowLinkUpNode node : bfRowLinkUpNodes) {
            if (node.findAllSourceNodes() == null || node.findAllSourceNodes().isEmpty()) {
                childNodes.add(node);
            } else {
                 childNodes.add(node);
                 childNodes.addAll(getChildNodes(node.findAllSourceNodes()));
            }
        }
        return childNodes;
    }
}
