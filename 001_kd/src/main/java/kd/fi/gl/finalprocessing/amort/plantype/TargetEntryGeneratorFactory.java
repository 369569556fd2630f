/*
 * Maps each plan type to a builder of entry generators for amortization target rows, with AMORT
 * and FIXED sharing one builder instance. When run, the generator walks the detail entries that
 * belong to the target row. For each detail it rebuilds the lookup key from account, dimension and
 * common dimensions, then writes the matching period amount through the entry writer. A null plan
 * type falls back to the AMORT builder.
 */
package kd.fi.gl.finalprocessing.amort.plantype;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.fi.gl.common.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.enums.PlanType;
import kd.fi.gl.finalprocessing.amort.AmortEntryWriter;
import kd.fi.gl.finalprocessing.amort.IAmortEntryGeneratorBuilder;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;
import kd.fi.gl.finalprocessing.info.AmortRowKey;

/**
 * 待摊行（targetaccounts）的分录生成器：摊销与固定两种计划类型都按该行的各摊销明细（detailentry 中 detailrowid
 * 等于本行 targetrowid 的明细；固定行的明细由保存按计划金额生成）的本期摊销额各生成一条分录。
 * 方向取本行的计划方向（plandirection）。
 */
public class TargetEntryGeneratorFactory {

    /**
     * Filled once in the static block and only read afterwards through get.
     */
    private static final Map<PlanType, IAmortEntryGeneratorBuilder> BUILDERS = new HashMap<>(2);

    static {
        BUILDERS.put(PlanType.AMORT, params -> voucherInfo -> {
            AmortGenVchInfo amortInfo = (AmortGenVchInfo) params.get("amortInfo");
            DynamicObject targetRow = (DynamicObject) params.get("targetRow");
            String rowId = targetRow.getString("targetrowid");
            long currencyId = targetRow.getLong("targetcurrency_id");
            String direction = targetRow.getString("plandirection");
            Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>> amounts = amortInfo.getTargetDetailInfoTable();
            int comAssistCount = amortInfo.getComAssistCount();
            // Details whose detailrowid differs from this row's targetrowid belong to other target
            // rows.
            for (DynamicObject detailRow : amortInfo.getDetailEntry()) {
                if (!rowId.equals(detailRow.getString("detailrowid"))) {
                    continue;
                }
                Map<Integer, Long> comAssistMap = new HashMap<>(8);
                // Common dimensions are numbered from 1 to the count; with a count of 2, the map
                // holds keys 1 and 2, read from detailcomassist1 and detailcomassist2.
                for (int i = 1; i <= comAssistCount; i++) {
                    comAssistMap.put(i, detailRow.getLong("detailcomassist" + i));
                }
                // The key is built the same way as the keys of the target detail table, so a
                // detail with no computed amount finds no match and is skipped.
                AmortRowKey key = new AmortRowKey(detailRow.getLong("detailaccount"), detailRow.getLong("detailassgrp"), comAssistMap);
                Tuple<BigDecimal, BigDecimal> amount = amounts.get(key);
                if (amount != null) {
                    AmortEntryWriter.write(voucherInfo, amortInfo, key.getAccountId(), key.getAssgrpId(), comAssistMap,
                            currencyId, amount.item1, amount.item2, direction);
                }
            }
        });
        BUILDERS.put(PlanType.FIXED, BUILDERS.get(PlanType.AMORT));
    }

    private TargetEntryGeneratorFactory() {
    }

    public static IAmortEntryGeneratorBuilder get(PlanType planType) {
        return BUILDERS.get(planType == null ? PlanType.AMORT : planType);
    }
}
