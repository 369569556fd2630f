// Stand-in for the platform type kd.bos.algo.RowUtil: not the real platform, only what the general ledger calls.
package kd.bos.algo;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.PersistedArrayRow;

public class RowUtil {
    public static Object[] toArray(Row row) {
        if (row instanceof AbstractRow) {
            return ((AbstractRow) row).values().clone();
        }
        throw new AlgoException("row without values: " + row);
    }

    public static Row persist(Row row) {
        if (row instanceof AbstractRow) {
            return ((AbstractRow) row).persist();
        }
        return row;
    }

    public static Row copy(RowMeta rowMeta, Row row) {
        return new PersistedArrayRow(rowMeta, toArray(row), false);
    }
}
