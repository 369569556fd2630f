/*
 * When the state chart's noZeroSumAmount flag is on, each row of a batch passes through except
 * day, period and year totals whose eight amount fields are all zero. Those totals are handed to
 * the context's row storage through recycleOne instead of being output. Rows of any other type
 * pass whatever their amounts.
 */
package kd.fi.gl.report.subledger.export.worker;

import java.util.List;

import kd.bos.algo.dataset.AbstractRow;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

/**
 * Drops the total rows (day, period and year totals) that have no amount, when the filter hides
 * zero totals.
 */
public class NoZeroSumAmountWorker extends AbstractWorker<SubLedgerRow, SubLedgerRow> {

    private final SubLedgerQueryContext context = SubLedgerQueryContext.getCurrent();

    @Override
    protected List<SubLedgerRow> process(List<SubLedgerRow> batchEntries) {
        List<SubLedgerRow> res = super.process(batchEntries);
        for (SubLedgerRow row : batchEntries) {
            boolean total = SummaryRows.isType(row, SummaryRows.DAILY) || SummaryRows.isType(row, SummaryRows.PERIOD)
                || SummaryRows.isType(row, SummaryRows.YEAR);
            // hasAmount reads a missing or null amount as zero, so a total with debitlocal 0.00
            // and creditrpt null is dropped.
            if (total && !SummaryRows.hasAmount(row)) {
                context.getRowStorage().recycleOne((AbstractRow) row);
            } else {
                res.add(row);
            }
        }
        return res;
    }

    @Override
    public boolean isEnable() {
        return context.getStateChart().noZeroSumAmount();
    }
}
