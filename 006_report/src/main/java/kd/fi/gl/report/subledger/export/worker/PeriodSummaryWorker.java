/*
 * Builds one period total per group and period as rows stream through. A voucher or year row whose
 * key (dimension columns plus period) differs from the last output total's key opens a new total,
 * and voucher rows are consumed into it. Consumption adds report-currency debit and credit on top
 * of what the base class does. lastKey records each output total's key, and reset clears it.
 */
package kd.fi.gl.report.subledger.export.worker;

import java.util.List;
import java.util.Objects;

import kd.fi.gl.report.subledger.export.SubLedgerRow;

/**
 * Adds a period total row after the voucher rows of each period of a group. A period with balance
 * data but no voucher in it gets a zero total row.
 */
public class PeriodSummaryWorker extends KeyedSummaryWorker {

    private List<Object> lastKey;

    @Override
    protected List<Object> key(SubLedgerRow row) {
        return SummaryRows.key(row, getDimensionColumns(), "period");
    }

    @Override
    public SubLedgerRow createNextProduct(SubLedgerRow preSumProduct, SubLedgerRow nextGoods) {
        boolean starts = SummaryRows.isType(nextGoods, SummaryRows.VOUCHER)
            || SummaryRows.isType(nextGoods, SummaryRows.YEAR);
        // lastKey is null until a total is output, so the first voucher or year row of a run opens
        // one.
        if (!starts || Objects.equals(key(nextGoods), lastKey)) {
            return null;
        }
        SubLedgerRow total = SummaryRows.newSummaryRow(SummaryRows.PERIOD, nextGoods, getCopyFields());
        SummaryRows.set(total, "desc", SummaryRows.periodLabel());
        SummaryRows.set(total, "bookeddate", SummaryRows.periodEndDate(context, nextGoods.get("period")));
        return total;
    }


    @Override
    protected void beforeOutputCurrentProduct(SubLedgerRow current) {
        lastKey = key(current);
    }


    @Override
    public void consumeGoods(SubLedgerRow current, SubLedgerRow nextGoods) {
        super.consumeGoods(current, nextGoods);
        SummaryRows.add(current, nextGoods, "debitrpt", "creditrpt");
    }

    @Override
    public void reset() {
        super.reset();
        lastKey = null;
    }

    @Override
    protected String consumedType() {
        return SummaryRows.VOUCHER;
    }
}
