package kd.fi.gl.report.subledger.export.worker;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

/**
 * Last touches before the rows are written: the balance direction becomes its text code ("1"
 * debit, "-1" credit, "0" zero) as the column's type is text, and the rows that are not voucher
 * lines lose the voucher fields copied into them.
 */
public class SimpleModifyWorker extends AbstractWorker<SubLedgerRow, SubLedgerRow> {

    /**
     * These fields can reach summary rows through their copy fields, so they are cleared on every
     * row that is not a voucher line.
     */
    private static final String[] VOUCHER_FIELDS = {"voucherid", "voucherno", "fentryid", "bizdate", "account1"};

    private final SubLedgerQueryContext context = SubLedgerQueryContext.getCurrent();

    @Override
    protected List<SubLedgerRow> process(List<SubLedgerRow> batchEntries) {
        List<SubLedgerRow> res = super.process(batchEntries);
        RowMeta rowMeta = context.getRowMeta();
        int dcIndex = rowMeta.getFieldIndex("dc");
        for (SubLedgerRow row : batchEntries) {
            Object dc = row.get(dcIndex);
            if (dc instanceof Number) {
                // Only the sign is kept: 5 gives "1" and -3 gives "-1". intValue truncates first,
                // so a value of 0.5 gives "0".
                row.setValue(dcIndex, String.valueOf(Integer.signum(((Number) dc).intValue())));
            } else if (dc == null) {
                // A missing direction is written as zero. A value that is already text is left as
                // it is.
                row.setValue(dcIndex, "0");
            }
            if (!SummaryRows.isType(row, SummaryRows.VOUCHER)) {
                for (String field : VOUCHER_FIELDS) {
                    SummaryRows.set(row, field, null);
                }
            }
            res.add(row);
        }
        return res;
    }
}
