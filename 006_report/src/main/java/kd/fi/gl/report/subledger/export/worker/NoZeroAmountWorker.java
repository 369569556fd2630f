package kd.fi.gl.report.subledger.export.worker;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.dataset.AbstractRow;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

/**
 * Drops a whole group (the grouping dimensions) when none of its rows has an amount or a balance,
 * when the filter hides such groups. The rows of a group are held back until the group shows an
 * amount or a balance; from then on they pass straight through.
 */
public class NoZeroAmountWorker extends AbstractWorker<SubLedgerRow, SubLedgerRow> {

    private final SubLedgerQueryContext context = SubLedgerQueryContext.getCurrent();
    private List<String> dims;
    private List<Object> groupKey;
    private boolean groupKept;
    private final List<SubLedgerRow> held = new ArrayList<>();

    private List<String> dims() {
        // Built once, on first use, from the enabled managers in their order. It must match how
        // the rows are grouped.
        if (dims == null) {
            dims = new ArrayList<>();
            context.getCms().forEach(cm -> cm.addDimensionFields(dims));
        }
        return dims;
    }

    @Override
    protected List<SubLedgerRow> process(List<SubLedgerRow> batchEntries) {
        List<SubLedgerRow> res = super.process(batchEntries);
        for (SubLedgerRow row : batchEntries) {
            List<Object> key = SummaryRows.key(row, dims());
            // A new key means the previous group never showed an amount or a balance, so its held
            // rows are dropped. Rows must therefore arrive grouped by dimension.
            if (!Objects.equals(key, groupKey)) {
                dropHeld();
                groupKey = key;
                groupKept = false;
            }
            if (groupKept) {
                res.add(row);
                continue;
            }
            // A group can stay held across batches. Its earlier rows are released in the batch
            // where the first amount or balance appears, in their original order.
            held.add(row);
            if (SummaryRows.hasAmount(row) || SummaryRows.hasBalance(row)) {
                groupKept = true;
                res.addAll(held);
                held.clear();
            }
        }
        return res;
    }

    private void dropHeld() {
        // Dropped rows go back to the row storage so their objects can be reused.
        held.forEach(row -> context.getRowStorage().recycleOne((AbstractRow) row));
        held.clear();
    }

    @Override
    protected void beforeNextProcessorFireFinished() {
        super.beforeNextProcessorFireFinished();
        // At the end, the last group is still held only if it never showed an amount or a balance,
        // so it is dropped.
        dropHeld();
    }

    @Override
    public void reset() {
        super.reset();
        held.clear();
        groupKey = null;
        groupKept = false;
    }

    @Override
    public boolean isEnable() {
        return context.getStateChart().noZeroAmount();
    }
}
