/*
 * Appends one voucher entry for a single amortization amount. It chooses the debit or credit side
 * from a direction string and copies account, dimension, currency and common dimensions onto the
 * entry.
 */
package kd.fi.gl.finalprocessing.amort;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;

/**
 * 摊销分录的写入：方向 -1 记贷方，其余记借方；金额都为零的不生成
 */
public final class AmortEntryWriter {

    private AmortEntryWriter() {
    }

    public static void write(VoucherInfo voucherInfo, AmortGenVchInfo amortInfo, long accountId, long assgrpId,
            Map<Integer, Long> comAssistIdMap, long currencyId, BigDecimal ori, BigDecimal local, String direction) {
        // Null amounts count as zero, so an entry with only one amount still gets written with the
        // other as zero.
        BigDecimal oriAmt = ori == null ? BigDecimal.ZERO : ori;
        BigDecimal locAmt = local == null ? BigDecimal.ZERO : local;
        if (oriAmt.signum() == 0 && locAmt.signum() == 0) {
            return;
        }
        VoucherEntryInfo entry = voucherInfo.createNewEntry();
        entry.setDesc(amortInfo.getVoucherAbstract());
        entry.setAccount(accountId);
        // An assgrp id of 0 means no dimension and is stored as null.
        entry.setAssgrp(assgrpId == 0L ? null : assgrpId);
        entry.setCurency(currencyId);
        // A blank direction defaults to debit; e.g. direction null gives dc "1", so the debit
        // fields are set and "1" is stored as the entry direction.
        String dc = StringUtils.isBlank(direction) ? "1" : direction;
        if ("-1".equals(dc)) {
            entry.setCreOri(oriAmt);
            entry.setCreLoc(locAmt);
        } else {
            entry.setDebOri(oriAmt);
            entry.setDebLoc(locAmt);
        }
        entry.setEntryDC(dc);
        if (comAssistIdMap != null) {
            comAssistIdMap.forEach((index, value) -> {
                // Null or zero common dimension values are skipped, leaving that index unset on
                // the entry.
                if (value != null && value != 0L) {
                    entry.setComAssist(index, value);
                }
            });
        }
    }
}
