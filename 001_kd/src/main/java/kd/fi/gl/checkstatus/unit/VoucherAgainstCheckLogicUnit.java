/*
 * Links notices from a source voucher with notices from its reversing voucher. Notices are grouped
 * by voucher, and the reversal relation is queried for pairs where both vouchers are present. Each
 * source notice is then matched against reversing-voucher notices with the same organizations and
 * main data. Matched targets are removed so they are not reused.
 */
package kd.fi.gl.checkstatus.unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckContext;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckLog;
import kd.fi.gl.common.VoucherAgainst;

/**
 * 冲销凭证通知单自动勾稽：互为冲销关系的凭证（源凭证与冲销凭证）产生的通知单相互勾稽
 */
public class VoucherAgainstCheckLogicUnit extends AbstractNoticeCheckLogicUnit {

    @Override
    protected Set<NoticeCheckLog> check(List<AbstractNotice> notices, NoticeCheckContext checkContext) {
        // The LinkedHashMap keeps vouchers in first-seen order.
        Map<Long, List<AbstractNotice>> byVoucher = notices.stream()
                .collect(Collectors.groupingBy(AbstractNotice::getVoucherId, LinkedHashMap::new, Collectors.toList()));
        Set<NoticeCheckLog> logs = new HashSet<>();
        // Both ends of a relation must be among the current vouchers, so only reversals inside
        // this batch are found.
        QFilter filter = new QFilter(VoucherAgainst.SOURCE_ENTITY_ID, "in", byVoucher.keySet())
                .and(new QFilter(VoucherAgainst.AGAINST_VOUCHER_ID, "in", byVoucher.keySet()));
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), VoucherAgainst.REVERSE_RELATION,
                VoucherAgainst.SOURCE_ENTITY_ID + "," + VoucherAgainst.AGAINST_VOUCHER_ID, filter.toArray(), null)) {
            for (Row row : ds) {
                List<AbstractNotice> source = byVoucher.getOrDefault(row.getLong(VoucherAgainst.SOURCE_ENTITY_ID), Collections.emptyList());
                List<AbstractNotice> target = byVoucher.getOrDefault(row.getLong(VoucherAgainst.AGAINST_VOUCHER_ID), Collections.emptyList());
                // Each source notice is tried on its own against the target notices still left.
                for (AbstractNotice src : new ArrayList<>(source)) {
                    // Candidates must share receiver, sender and main data with the source notice.
                    List<AbstractNotice> candidates = target.stream()
                            .filter(t -> t.getReceiveOrgId() == src.getReceiveOrgId()
                                    && t.getSendOrgId() == src.getSendOrgId()
                                    && Objects.equals(t.getMainDataId(), src.getMainDataId()))
                            .collect(Collectors.toList());
                    // With many-to-many on, one source can link to all candidates together when
                    // their sum offsets it.
                    Set<NoticeCheckLog> matched = match(Collections.singletonList(src), candidates, checkContext);
                    if (!matched.isEmpty()) {
                        logs.addAll(matched);
                        Set<Long> used = matched.stream().flatMap(l -> l.getAllEntryIds().stream()).collect(Collectors.toSet());
                        // Entries just linked are dropped from target. The list is stored back
                        // under the reversing voucher, so later source notices and later relation
                        // rows see it.
                        target = target.stream().filter(t -> !used.contains(t.getEntryId())).collect(Collectors.toList());
                        byVoucher.put(row.getLong(VoucherAgainst.AGAINST_VOUCHER_ID), target);
                    }
                }
            }
        }
        return logs;
    }
}
