/*
 * Supplies one shared builder for destination rows. The builder reads the amortization info and
 * destination row from the parameter map. When the generator runs, it hands each detail amount of
 * that row to the entry writer.
 */
package kd.fi.gl.finalprocessing.amort.dest;

import java.math.BigDecimal;
import java.util.Map;

import kd.fi.gl.common.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.finalprocessing.amort.AmortEntryWriter;
import kd.fi.gl.finalprocessing.amort.IAmortEntryGeneratorBuilder;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;
import kd.fi.gl.finalprocessing.info.AmortRowKey;

/**
 * 转入行（destaccounts）的分录生成器：按摊销信息中该转入行（destrowid）的各转入明细（科目、核算维度、公共维度 ~
 * 本期转入的原币、本位币）各生成一条分录，方向取本行的转入方向（destdirection）
 */
public class DestEntryGeneratorFactory {

    /**
     * The params map must hold both "amortInfo" and "destRow"; each is dereferenced without a null
     * check.
     */
    private static final IAmortEntryGeneratorBuilder BUILDER = params -> voucherInfo -> {
        AmortGenVchInfo amortInfo = (AmortGenVchInfo) params.get("amortInfo");
        DynamicObject destRow = (DynamicObject) params.get("destRow");
        Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>> details = amortInfo.getDestDetailInfoTable().get(destRow.getString("destrowid"));
        // A destination row with no computed details adds no entries.
        if (details == null) {
            return;
        }
        long currencyId = destRow.getLong("destcurrency_id");
        String direction = destRow.getString("destdirection");
        // A null assgrp id in the key is passed as 0, which the writer stores as no dimension;
        // item1 is the original amount and item2 the local amount.
        details.forEach((key, amount) -> AmortEntryWriter.write(voucherInfo, amortInfo, key.getAccountId(),
                key.getAssgrpId() == null ? 0L : key.getAssgrpId(), key.getComAssistIdMap(), currencyId,
                amount.item1, amount.item2, direction));
    };

    private DestEntryGeneratorFactory() {
    }

    public static IAmortEntryGeneratorBuilder get() {
        return BUILDER;
    }
}
