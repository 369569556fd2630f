/*
 * Adds one long column per common assist key. Voucher rows select and fill every key from the
 * entries, while begin and year balance rows select and fill only the keys used for grouping. keys
 * is read once when the manager is built, but the grouping keys are re-read from the current state
 * chart on every call. Missing values are written as 0L rather than null.
 */
package kd.fi.gl.report.subledger.export.cms;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.FilterInfo;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

/**
 * The common assist columns of the account table. When the filter asks for sums by common
 * assist, the assists that are grouped become grouping dimensions as well.
 */
public class ComAssistColumnManager extends SubLedgerColumnManager {

    /**
     * Evaluated at construction, so the inherited context must already hold its assist table by
     * then.
     */
    private final List<String> keys = context.getComAssistTable().getAllCommonAssistKeys();

    /**
     * Re-read on every call, following the state chart's summary setting at that moment.
     */
    private List<String> groupKeys() {
        return context.getComAssistTable()
            .getComAssistForGroup(context.getStateChart().showComAssistSummary())
            .stream().map(assist -> assist.key).collect(Collectors.toList());
    }

    @Override
    public List<Field> getFields() {
        List<Field> res = new LinkedList<>();
        keys.forEach(key -> res.add(new Field(key, DataType.LongType)));
        return res;
    }

    @Override
    public void addDimensionFields(List<String> theirs) {
        // Only grouped assists become dimensions; the other assist columns stay plain values.
        theirs.addAll(groupKeys());
    }

    @Override
    public boolean enable(FilterInfo filterInfo) {
        // Uses SubLedgerQueryContext.getCurrent() rather than the inherited context; the manager
        // is enabled only when common assists exist.
        return SubLedgerQueryContext.getCurrent().getComAssistTable().existCommonAssists();
    }

    @Override
    public Set<String> getVoucherSelectors() {
        Set<String> res = super.getVoucherSelectors();
        // The form "entries.key key" reads the entry-level assist and aliases it to the plain key
        // that fill looks up.
        keys.forEach(key -> res.add("entries." + key + " " + key));
        return res;
    }

    @Override
    public Set<String> getBeginBalSelectors() {
        Set<String> res = super.getBeginBalSelectors();
        // Balance rows select only grouped assists, by their own names, so the other assist
        // columns get no value on these rows.
        groupKeys().forEach(key -> res.add(key + " " + key));
        return res;
    }

    @Override
    public Set<String> getYearBalSelectors() {
        Set<String> res = super.getYearBalSelectors();
        groupKeys().forEach(key -> res.add(key + " " + key));
        return res;
    }

    @Override
    protected void fillVoucherRow(Row sourceRow, SubLedgerRow newRowToFill) {
        fill(sourceRow, newRowToFill, keys);
    }

    @Override
    protected void fillBeginBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
        fill(sourceRow, newRowToFill, groupKeys());
    }

    @Override
    protected void fillYearBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
        fill(sourceRow, newRowToFill, groupKeys());
    }

    private static void fill(Row sourceRow, SubLedgerRow newRowToFill, List<String> fillKeys) {
        RowMeta rowMeta = newRowToFill.getRowMeta();
        for (String key : fillKeys) {
            Long value = sourceRow.getLong(key);
            // Null becomes 0L, e.g. a balance row with no value for a grouped assist still gets 0
            // in that column.
            newRowToFill.setValue(rowMeta.getFieldIndex(key), value == null ? 0L : value);
        }
    }
}
