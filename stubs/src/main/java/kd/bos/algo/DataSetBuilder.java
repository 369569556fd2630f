// Stand-in for the platform type kd.bos.algo.DataSetBuilder: not the real platform, only what the general ledger calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.AbstractRow;

/** Collects rows under a row meta, then builds a data set. */
public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object... values) {
        Object[] v = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < v.length && values != null && i < values.length; i++) {
            DataType t = rowMeta.getDataType(i);
            v[i] = t == null ? values[i] : t.convertValue(values[i]);
        }
        rows.add(v);
        return this;
    }

    public DataSetBuilder append(Row row) {
        if (row instanceof AbstractRow) {
            return append(((AbstractRow) row).values());
        }
        Object[] v = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < v.length; i++) {
            v[i] = row.get(i);
        }
        return append(v);
    }

    public DataSet build() {
        return new MemoryDataSet(rowMeta, new ArrayList<>(rows));
    }
}
