package kd.fi.gl.report.subledger.export.worker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.fi.gl.report.subledger.export.SubLedgerRow;

/**
 * Turns the year balance rows of a period (the year's amounts before that period) into one
 * year-to-date row: those amounts plus the period's total just before it.
 */
public class YearBalanceSummaryWorker extends KeyedSummaryWorker {

    private SubLedgerRow lastPeriodTotal;

    @Override
    protected List<Object> key(SubLedgerRow row) {
        return SummaryRows.key(row, getDimensionColumns(), "period");
    }

    @Override
    protected List<SubLedgerRow> process(List<SubLedgerRow> batchEntries) {
        List<SubLedgerRow> res = new ArrayList<>(batchEntries.size() + 16);
        for (SubLedgerRow row : batchEntries) {
            if (SummaryRows.isType(row, SummaryRows.PERIOD)) {
                lastPeriodTotal = row;
            }
            res.addAll(super.process(Collections.singletonList(row)));
        }
        return res;
    }

    @Override
    public SubLedgerRow createNextProduct(SubLedgerRow preSumProduct, SubLedgerRow nextGoods) {
        if (!SummaryRows.isType(nextGoods, SummaryRows.YEAR)) {
            return null;
        }
        SubLedgerRow year = SummaryRows.newSummaryRow(SummaryRows.YEAR, nextGoods, getCopyFields());
        SummaryRows.set(year, "desc", SummaryRows.yearLabel());
        SummaryRows.set(year, "bookeddate", SummaryRows.periodEndDate(context, nextGoods.get("period")));
        if (lastPeriodTotal != null && Objects.equals(key(lastPeriodTotal), key(nextGoods))) {
            SummaryRows.addAmounts(year, lastPeriodTotal);
        }
        return year;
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
        lastPeriodTotal = null;
    }

    @Override
    protected String consumedType() {
        return SummaryRows.YEAR;
    }
}
