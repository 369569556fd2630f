/*
 * Supports the automatic cashier check on voucher submit in two steps.
 * getCheckableSourceFromVoucher turns each eligible voucher into a CheckableSource holding only
 * type and id. batchLoadCheckableSourcesInfo then fills in status, cashier and journal flag in
 * place, with one query per source bill type. The batch load must run before statusCheckable or
 * getHasJournal are read, since those fields stay unset until then.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证提交时的自动出纳复核：找出凭证的来源单据并批量读取其状态、出纳、是否已登日记账
 */
public class VoucherCheckValidateUtil {

    private VoucherCheckValidateUtil() {
    }

    /**
     * 组织开启了自动复核参数，且凭证由其他业务单据生成时，返回来源单据；否则返回 null
     */
    public static CheckableSource getCheckableSourceFromVoucher(VchExtDataEntityWrapper vchExtDataEntityWrapper,
            VoucherContext voucherContext) {
        Boolean autoCheck = voucherContext.getAutoCheckConfigCache().get(vchExtDataEntityWrapper.getOrgId());
        // A missing cache entry counts as switched off, the same as false.
        if (autoCheck == null || !autoCheck) {
            return null;
        }
        long sourceBillId = vchExtDataEntityWrapper.getDyn().getLong("sourcebill");
        String sourceBillType = vchExtDataEntityWrapper.getDyn().getString("sourcebilltype.id");
        // There is nothing to check when the source id is 0, the source type is blank, or the
        // source type is gl_voucher (compared case-insensitively).
        if (sourceBillId == 0L || StringUtils.isBlank(sourceBillType) || "gl_voucher".equalsIgnoreCase(sourceBillType)) {
            return null;
        }
        return new CheckableSource(sourceBillType, sourceBillId);
    }

    /**
     * 按来源单据类型分组，一类一次查询；来源单据没有的字段（出纳、日记账标志）视为未设置
     */
    public static void batchLoadCheckableSourcesInfo(List<CheckableSource> checkableSources) {
        if (checkableSources == null || checkableSources.isEmpty()) {
            return;
        }
        // Grouping by type lets each bill entity be queried once, with a field list that matches
        // its own metadata.
        Map<String, List<CheckableSource>> byType = checkableSources.stream()
                .collect(Collectors.groupingBy(CheckableSource::getSourceBillType));
        for (Map.Entry<String, List<CheckableSource>> entry : byType.entrySet()) {
            IDataEntityType type = EntityMetadataCache.getDataEntityType(entry.getKey());
            List<String> fields = new ArrayList<>(4);
            fields.add("id");
            // Each optional field is selected only if the entity type declares it, so the query
            // never names a property the type lacks; id is always selected.
            for (String field : new String[]{"billstatus", "cashier", "isjournal"}) {
                if (type.getProperties().containsKey(field)) {
                    fields.add(field);
                }
            }
            Map<Long, CheckableSource> byId = new HashMap<>(entry.getValue().size());
            // Sources sharing a bill id within one type collapse to the last one put, and only
            // that one receives the loaded values.
            entry.getValue().forEach(source -> byId.put(source.getSourceBillId(), source));
            try (DataSet ds = QueryServiceHelper.queryDataSet(VoucherCheckValidateUtil.class.getName(), entry.getKey(),
                    String.join(",", fields), new QFilter("id", "in", byId.keySet()).toArray(), null)) {
                for (Row row : ds) {
                    CheckableSource source = byId.get(row.getLong("id"));
                    // Rows that match no tracked source are skipped.
                    if (source == null) {
                        continue;
                    }
                    if (fields.contains("billstatus")) {
                        source.setBillStatus(row.getString("billstatus"));
                    }
                    if (fields.contains("cashier")) {
                        Long cashier = row.getLong("cashier");
                        // A null cashier becomes 0, which statusCheckable treats as having no
                        // cashier.
                        source.setCashierId(cashier == null ? 0L : cashier);
                    }
                    if (fields.contains("isjournal")) {
                        // Only an explicit true sets the flag; null maps to false.
                        source.setHasJournal(Boolean.TRUE.equals(row.getBoolean("isjournal")));
                    }
                }
            }
        }
    }
}
