/*
 * Keys each row by its dimensions, its period and its booked day. Only voucher rows start a day
 * total, so opening and other rows end the current total without starting a new one. Summing adds
 * what the parent worker sums, plus the report-currency debit and credit.
 */
package kd.fi.gl.report.subledger.export.worker;

import java.util.List;

import kd.fi.gl.report.subledger.export.SubLedgerRow;

/**
 * Adds a day total row after the voucher rows of each booked date of a group, when the daily
 * summary is asked for.
 */
public class DailySummaryWorker extends KeyedSummaryWorker {

    @Override
    protected List<Object> key(SubLedgerRow row) {
        List<Object> key = SummaryRows.key(row, getDimensionColumns(), "period");
        java.util.Date date = row.getDate("bookeddate");
        // Formatting as yyyy-MM-dd drops the time of day, so vouchers booked at different times on
        // one date share a total. A null date puts a null in the key, so undated rows group
        // together.
        key.add(date == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd").format(date));
        return key;
    }

    @Override
    public SubLedgerRow createNextProduct(SubLedgerRow preSumProduct, SubLedgerRow nextGoods) {
        // Returning null here starts no product for a non-voucher row.
        if (!SummaryRows.isType(nextGoods, SummaryRows.VOUCHER)) {
            return null;
        }
        SubLedgerRow total = SummaryRows.newSummaryRow(SummaryRows.DAILY, nextGoods, getCopyFields());
        SummaryRows.copy(nextGoods, total, "bookeddate");
        SummaryRows.set(total, "desc", SummaryRows.dailyLabel());
        return total;
    }



    @Override
    public void consumeGoods(SubLedgerRow current, SubLedgerRow nextGoods) {
        super.consumeGoods(current, nextGoods);
        // The report-currency debit and credit are added to the day total on top of the sums the
        // parent worker adds.
        SummaryRows.add(current, nextGoods, "debitrpt", "creditrpt");
    }

    @Override
    public boolean isEnable() {
        return stateChart.showDailySummary();
    }

    @Override
    protected String consumedType() {
        return SummaryRows.VOUCHER;
    }
}
