package kd.fi.gl.report.subledger.export.worker;

import java.util.List;
import java.util.Objects;

import kd.fi.gl.report.subledger.export.SubLedgerRow;

/**
 * Gives every group (the grouping dimensions) exactly one opening row: the opening rows of the
 * balance and of the vouchers before the queried range are summed into one, and a group that has
 * none gets a zero opening row before its first row.
 */
public class BeginBalanceWorker extends KeyedSummaryWorker {

    private List<Object> lastKey;

    @Override
    protected List<Object> key(SubLedgerRow row) {
        return SummaryRows.key(row, getDimensionColumns());
    }

    @Override
    public SubLedgerRow createNextProduct(SubLedgerRow preSumProduct, SubLedgerRow nextGoods) {
        List<Object> key = key(nextGoods);
        // Only the key of the last product output is compared, so rows must arrive grouped by key.
        // A group that reappears later would get a second opening row.
        if (Objects.equals(key, lastKey)) {
            return null;
        }
        SubLedgerRow begin = SummaryRows.newSummaryRow(SummaryRows.BEGIN, nextGoods, getCopyFields());
        // When the group has no opening row of its own, the zero opening is dated to the
        // organisation's start period. An org that is not a Long leaves the period unset.
        if (!SummaryRows.isType(nextGoods, SummaryRows.BEGIN)) {
            Object org = nextGoods.get("org");
            if (org instanceof Long) {
                SummaryRows.set(begin, "period", context.getStartPeriod((Long) org));
            }
        }
        SummaryRows.set(begin, "desc", SummaryRows.beginLabel());
        SummaryRows.set(begin, "bookeddate", context.getStartDate());
        return begin;
    }


    @Override
    protected void beforeOutputCurrentProduct(SubLedgerRow current) {
        lastKey = key(current);
    }


    @Override
    public void consumeGoods(SubLedgerRow current, SubLedgerRow nextGoods) {
        SummaryRows.addBalances(current, nextGoods);
    }

    @Override
    public boolean needThrowNextGoods(SubLedgerRow goods) {
        // Opening rows are summed into the product and not passed on as well, so each group keeps
        // exactly one opening row.
        return SummaryRows.isType(goods, SummaryRows.BEGIN);
    }

    @Override
    public void reset() {
        super.reset();
        // Clears the last key so a reused worker does not suppress the first group's opening row.
        lastKey = null;
    }

    @Override
    protected String consumedType() {
        return SummaryRows.BEGIN;
    }
}
