/*
 * Blocks voucher generation for gl_acnotice records in two cases. Notices whose noticetype or
 * checkstatus is "1" are rejected outright; the message calls these send-type or reconciled
 * notices. For the other notices it reads each notice's voucher and receiving org and asks the DAP
 * service which gl_acnotice bill produced each voucher. It then loads those source notices'
 * sending org. A notice is rejected when its receiving org equals the sending org of the notice
 * its voucher came from. All three lookups are batched over the whole set before the per-entity
 * loop.
 */
package kd.fi.gl.notice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.interfaces.service.dap.IDAPService;

public class NoticeGenerateVoucherValidator extends AbstractValidator {

    private static IDAPService getDAPService() {
        return GLServiceFactory.getService(IDAPService.class);
    }

    @Override
    public void validate() {
        Set<Object> acNoticeIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            Object billPkId = dataEntity.getBillPkId();
            acNoticeIds.add(billPkId);
        }
        Set<Long> excludeIds = new HashSet<>(16);
        Set<Long> voucherIds = new HashSet<>(16);
        Map<Long, Tuple<Long, Long>> notice2VchId2ReciOrgMap = new HashMap<>(16);
        QFilter idQF = new QFilter("id", "in", acNoticeIds);
        try (DataSet noticeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_acnotice", "id,noticetype,checkstatus,voucher,receiveorg", new QFilter[]{idQF}, null)) {
            for (Row row : noticeDataSet) {
                Long noticeId = row.getLong("id");
                String noticetype = row.getString("noticetype");
                String checkstatus = row.getString("checkstatus");
                Long voucherId = row.getLong("voucher");
                // Excluded notices add no voucher id, so they are left out of the DAP lookup and
                // the org comparison.
                if ("1".equals(noticetype) || "1".equals(checkstatus)) {
                    excludeIds.add(noticeId);
                } else {
                    voucherIds.add(voucherId);
                    notice2VchId2ReciOrgMap.put(noticeId, new Tuple<>(voucherId, row.getLong("receiveorg")));
                }
            }
        }

        Map<Long, Long> vch2SourceBillIdMap = new HashMap<>(16);
        // Maps each voucher back to its source gl_acnotice bill. If a voucher has more than one
        // relation, the last one read wins.
        BillToVchRelationDto voucherRelations = getDAPService().getBillToVchReDtoByBillTypeVchIDSet("gl_acnotice", voucherIds);
        for (BillToVchRelationDto.BillToVoucherRelation bill : voucherRelations) {
            vch2SourceBillIdMap.put(bill.getVoucherId(), bill.getBillId());
        }

        Map<Long, Long> sourceAc2SendOrgMap = new HashMap<>(16);
        QFilter sourceNoticeIdQF = new QFilter("id", "in", vch2SourceBillIdMap.values());
        try (DataSet sourceNoticeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_acnotice", "id,sendorg", new QFilter[]{sourceNoticeIdQF}, null)) {
            for (Row row : sourceNoticeDataSet) {
                sourceAc2SendOrgMap.put(row.getLong("id"), row.getLong("sendorg"));
            }
        }

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            Object billPkId = dataEntity.getBillPkId();
            Tuple<Long, Long> vchAndReceiveOrgTuple = notice2VchId2ReciOrgMap.get(billPkId);
            if (excludeIds.contains(billPkId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("通知单类型为“发送”或者状态为“已勾稽”，则不能生成凭证。", "NoticeGenerateVoucherOp_1", "fi-gl-opplugin"));
            } else if (vchAndReceiveOrgTuple != null && vch2SourceBillIdMap.get(vchAndReceiveOrgTuple.item1) != null) {
                Long noticeVchId = vchAndReceiveOrgTuple.item1;
                Long receiveOrg = vchAndReceiveOrgTuple.item2;
                Long sourceBillId = vch2SourceBillIdMap.get(noticeVchId);
                Long sendorg = sourceAc2SendOrgMap.get(sourceBillId);
                // A missing source send org gives no error. Example: notice A has receiving org
                // 100 and voucher V, which was generated from notice B. If B's send org is 100, A
                // is rejected; if it is 200, A passes.
                if (sendorg != null && sendorg.equals(receiveOrg)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("该“通知单”对应的凭证由“通知单”生成，且该“通知单”的“接收方组织”等于生成凭证“通知单”的“发送方组织”，不能生成凭证。", "NoticeGenerateVoucherOp_0", "fi-gl-opplugin"));
                }
            }
        }

    }
}
