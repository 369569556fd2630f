// Stand-in for the platform type kd.bos.algo.dataset.PersistedArrayRow: not the real platform, only what the general ledger calls.
package kd.bos.algo.dataset;

import java.util.Arrays;

import kd.bos.algo.RowMeta;

public class PersistedArrayRow extends AbstractRow {
    private static final long serialVersionUID = 1L;

    protected final RowMeta rowMeta;
    protected final Object[] values;

    public PersistedArrayRow(RowMeta rowMeta, Object[] values) {
        this(rowMeta, values, false);
    }

    public PersistedArrayRow(RowMeta rowMeta, Object[] values, boolean copy) {
        this.rowMeta = rowMeta;
        this.values = copy ? Arrays.copyOf(values, values.length) : values;
    }

    @Override
    public Object[] values() {
        return values;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
