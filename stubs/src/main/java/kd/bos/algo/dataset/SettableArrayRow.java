// Stand-in for the platform type kd.bos.algo.dataset.SettableArrayRow: not the real platform, only what the general ledger calls.
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

public class SettableArrayRow extends PersistedArrayRow {
    private static final long serialVersionUID = 1L;

    public SettableArrayRow(RowMeta rowMeta) {
        super(rowMeta, new Object[rowMeta.getFieldCount()], false);
    }

    public SettableArrayRow(RowMeta rowMeta, Object[] values) {
        super(rowMeta, values, false);
    }

    public SettableArrayRow(RowMeta rowMeta, Object[] values, boolean copy) {
        super(rowMeta, values, copy);
    }

    public void setValue(int index, Object value) {
        values[index] = rowMeta.getDataType(index) == null ? value : rowMeta.getDataType(index).convertValue(value);
    }

    public void setValue(String field, Object value) {
        setValue(rowMeta.getFieldIndex(field), value);
    }
}
