/*
 * Supplies notice list rows and marks each row with whether a voucher has been generated from its
 * matching gl_acnotice record. getData takes the page from the parent provider. When the page is
 * not empty, setGenerateVoucher adds a generatevoucher column that defaults to "0" and maps each
 * row's voucher entry to a gl_acnotice id of notice type "0". It then asks the DAP service which
 * of those ids have bill-to-voucher relations and sets the column to "1" on the matching rows.
 */
package kd.fi.gl.formplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.dap.IDAPService;

public class ACListDataProvider extends AbstractNoticeListDataProvider {
    private static IDAPService getDAPService(){
        return GLServiceFactory.getService(IDAPService.class);
    }
    public ACListDataProvider() {
    }

    @Override
    public Map<String, List<String>> getNoticeVoucherFieldMapping() {
        Map<String, List<String>> noticeVoucherFieldMapping = super.getNoticeVoucherFieldMapping();
        return noticeVoucherFieldMapping;
    }

    @Override
    public Map<String, List<String>> getOpNoticeVoucherFieldMapping() {
        Map<String, List<String>> opNoticeVoucherFieldMapping = super.getOpNoticeVoucherFieldMapping();
        return opNoticeVoucherFieldMapping;
    }

    @Override
    protected final String getLogEntityName() {
        return "gl_acnotice_relation";
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
    	//查询结果为空直接返回否则再拼装数据
    	DynamicObjectCollection notices = super.getData(start, limit);
    	// An empty page is returned as is, without the extra column or any queries.
    	if (notices.isEmpty()) {
    		return notices;
		}
        return this.setGenerateVoucher(notices);
    }

    private DynamicObjectCollection setGenerateVoucher(DynamicObjectCollection notices) {
        // The column is added to the shared row type, so every row reads "0" until it is matched
        // below.
        notices.getDynamicObjectType().addProperty(new DynamicSimpleProperty("generatevoucher", String.class, "0"));
        Set<Long> vchEntryIds = new HashSet<>(notices.size());
        notices.forEach(x -> vchEntryIds.add(x.getLong("voucherentry")));
        Map<Long, Long> vchEntryToSourceIdMap = new HashMap<>(notices.size());
        QFilter noticeTypeFilter = new QFilter("noticetype", "=", "0");
		QFilter vchEntryFilter = new QFilter("voucherentry", "in", vchEntryIds);
		try (DataSet acNoticeDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_acnotice", "id, voucherentry",
				new QFilter[] { noticeTypeFilter, vchEntryFilter }, null)) {
			// When several notices share a voucher entry, the one read last keeps the map entry.
			acNoticeDt.forEach(x -> vchEntryToSourceIdMap.put(x.getLong("voucherentry"), x.getLong("id")));
		}

        // 利用 DAP 接口查询生成凭证关系
        Set<Long> dapSourBillIds = new HashSet<>(16);
        Collection<Long> receiveAcNoticeIds = vchEntryToSourceIdMap.values();
		BillToVchRelationDto voucherRelations = getDAPService().getBillToVchReDtoByBillTypeAndIds(
				"gl_acnotice", new HashSet<>(receiveAcNoticeIds));
		for (BillToVchRelationDto.BillToVoucherRelation bill: voucherRelations) {
			dapSourBillIds.add(bill.getBillId());
		}

        notices.forEach(x -> {
            // Rows whose voucher entry has no notice look up null and stay "0". For example,
            // voucher entry 5 mapped to notice 9, with 9 among the DAP bill ids, gets "1".
            if (dapSourBillIds.contains(vchEntryToSourceIdMap.get(x.getLong("voucherentry")))) {
                x.set("generatevoucher", "1");
            }
        });
        return notices;
    }
}
