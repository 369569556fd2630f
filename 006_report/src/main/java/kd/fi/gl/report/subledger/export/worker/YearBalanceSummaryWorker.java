/*
 * Turns each period total into a year-to-date row that starts with the period's amounts. When the
 * previous output year row has the same dimension values and falls in the same year, that row's
 * amounts are added too, so the total runs from period to period. Incoming year rows are consumed
 * into the current product. lastYear carries the running base, and reset clears it between runs.
 */
package kd.fi.gl.report.subledger.export.worker;

import java.util.List;

import kd.fi.gl.report.subledger.export.SubLedgerRow;
import kd.fi.gl.util.GLUtil;

/**
 * Adds a year-to-date row after each period total of a group: the year's amounts before the
 * queried range (the year balance row of the start period) plus the period totals of the year so
 * far.
 */
public class YearBalanceSummaryWorker extends KeyedSummaryWorker {

    private SubLedgerRow lastYear;

    @Override
    protected List<Object> key(SubLedgerRow row) {
        return SummaryRows.key(row, getDimensionColumns(), "period");
    }

    @Override
    public boolean needOutputCurrent(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
        // Holds the current year row back while the next row is another period total with the same
        // dimensions and period.
        return super.needOutputCurrent(currentProduct, nextGoods)
            && !(SummaryRows.isType(nextGoods, SummaryRows.PERIOD) && key(currentProduct).equals(key(nextGoods)));
    }

    @Override
    public SubLedgerRow createNextProduct(SubLedgerRow preSumProduct, SubLedgerRow nextGoods) {
        if (!SummaryRows.isType(nextGoods, SummaryRows.PERIOD)) {
            return null;
        }
        SubLedgerRow year = SummaryRows.newSummaryRow(SummaryRows.YEAR, nextGoods, getCopyFields());
        SummaryRows.set(year, "desc", SummaryRows.yearLabel());
        SummaryRows.set(year, "bookeddate", SummaryRows.periodEndDate(context, nextGoods.get("period")));
        SummaryRows.addAmounts(year, nextGoods);
        // Periods count as the same year when their ids give the same quotient by
        // GLUtil.YEAR_PERIOD_L, and both periods must be Long here. Example: a previous year row
        // with debit 100 and a period total with debit 30 give 130.
        if (lastYear != null && SummaryRows.key(lastYear, getDimensionColumns()).equals(SummaryRows.key(year, getDimensionColumns()))
            && (Long) lastYear.get("period") / GLUtil.YEAR_PERIOD_L == (Long) year.get("period") / GLUtil.YEAR_PERIOD_L) {
            SummaryRows.addAmounts(year, lastYear);
        }
        return year;
    }

    @Override
    protected void beforeOutputCurrentProduct(SubLedgerRow current) {
        lastYear = current.copy();
    }

    @Override
    public void consumeGoods(SubLedgerRow current, SubLedgerRow nextGoods) {
        SummaryRows.addAmounts(current, nextGoods);
    }

    @Override
    public boolean needThrowNextGoods(SubLedgerRow goods) {
        return SummaryRows.isType(goods, SummaryRows.YEAR);
    }

    @Override
    public void reset() {
        super.reset();
        lastYear = null;
    }

    @Override
    protected String consumedType() {
        return SummaryRows.YEAR;
    }
}
