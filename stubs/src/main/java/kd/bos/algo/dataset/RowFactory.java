// Stand-in for the platform type kd.bos.algo.dataset.RowFactory: not the real platform, only what the general ledger calls.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowFactory {
    public static Row createRow(RowMeta rowMeta, Object[] values) {
        return new PersistedArrayRow(rowMeta, values, false);
    }

    public static Row createRow(RowMeta rowMeta, Object[] values, boolean copy) {
        return new PersistedArrayRow(rowMeta, values, copy);
    }
}
