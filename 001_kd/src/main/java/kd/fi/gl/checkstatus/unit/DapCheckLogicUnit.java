/*
 * Links each notice to the notice that generated its voucher, using the DAP bill-to-voucher
 * relation service. The voucher ids of the notices are looked up to find source notice ids. The
 * source notices' voucher entries are then queried, and each notice is paired with its source when
 * the source is also in the list and the two offset.
 */
package kd.fi.gl.checkstatus.unit;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckContext;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckLog;
import kd.fi.gl.interfaces.service.dap.IDAPService;

/**
 * DAP关系通知单勾稽：A组织的通知单生成了B组织的凭证，B组织凭证派生的通知单与生成它的A组织通知单相互勾稽
 */
public class DapCheckLogicUnit extends AbstractNoticeCheckLogicUnit {

    @Override
    protected Set<NoticeCheckLog> check(List<AbstractNotice> notices, NoticeCheckContext checkContext) {
        Set<NoticeCheckLog> logs = new HashSet<>();
        Set<Long> voucherIds = new HashSet<>(notices.size());
        // Maps entry ids to notices, so a source notice can be found through its voucher entry.
        Map<Long, AbstractNotice> byEntry = new HashMap<>(notices.size());
        for (AbstractNotice notice : notices) {
            voucherIds.add(notice.getVoucherId());
            byEntry.put(notice.getEntryId(), notice);
        }
        // 凭证 ~ 生成该凭证的通知单
        Map<Long, Long> vch2SourceNotice = new HashMap<>();
        IDAPService dapService = GLServiceFactory.getService(IDAPService.class);
        // Asks the relation service which bills of this notice entity generated these vouchers.
        // The relations give the voucher id and the bill id.
        BillToVchRelationDto relations = dapService.getBillToVchReDtoByBillTypeVchIDSet(checkContext.getEntityName(), voucherIds);
        for (BillToVchRelationDto.BillToVoucherRelation relation : relations) {
            // If one voucher has several relations, the last one read wins.
            vch2SourceNotice.put(relation.getVoucherId(), relation.getBillId());
        }
        if (vch2SourceNotice.isEmpty()) {
            // Returning here also avoids running the query below with an empty id list.
            return logs;
        }
        // 来源通知单 ~ 其凭证分录
        Map<Long, Long> sourceNotice2Entry = new HashMap<>(vch2SourceNotice.size());
        // Reads each source notice's voucher entry id, the key that finds it in byEntry.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), checkContext.getEntityName(), "id,voucherentry",
                new QFilter("id", "in", vch2SourceNotice.values()).toArray(), null)) {
            for (Row row : ds) {
                sourceNotice2Entry.put(row.getLong("id"), row.getLong("voucherentry"));
            }
        }
        Set<Long> used = new HashSet<>();
        for (AbstractNotice notice : notices) {
            Long sourceNoticeId = vch2SourceNotice.get(notice.getVoucherId());
            Long sourceEntryId = sourceNoticeId == null ? null : sourceNotice2Entry.get(sourceNoticeId);
            // The source must itself be one of the notices being checked; otherwise the notice is
            // skipped.
            AbstractNotice source = sourceEntryId == null ? null : byEntry.get(sourceEntryId);
            // used keeps each entry in at most one link, as source or as derived notice.
            if (source == null || used.contains(notice.getEntryId()) || used.contains(source.getEntryId())) {
                continue;
            }
            if (isOffset(source, notice, checkContext)) {
                // The source notice is the own side and the derived notice the opposite side.
                logs.add(createLog(Collections.singletonList(source), Collections.singletonList(notice), checkContext));
                used.add(notice.getEntryId());
                used.add(source.getEntryId());
            }
        }
        return logs;
    }
}
