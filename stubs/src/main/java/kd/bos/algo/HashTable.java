// Stand-in for the platform type kd.bos.algo.HashTable: not the real platform, only what the general ledger calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rows of a data set indexed by one key field. */
public class HashTable {
    private final RowMeta rowMeta;
    private final String keyField;
    private final Map<Object, List<Object[]>> rows = new HashMap<>();

    public HashTable(RowMeta rowMeta, String keyField, List<Object[]> data) {
        this.rowMeta = rowMeta;
        this.keyField = keyField;
        int k = rowMeta.getFieldIndex(keyField);
        for (Object[] r : data) {
            rows.computeIfAbsent(JoinDataSet.keyOf(r[k]), x -> new ArrayList<>()).add(r);
        }
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public String getKeyField() {
        return keyField;
    }

    public List<Object[]> get(Object key) {
        return rows.getOrDefault(JoinDataSet.keyOf(key), new ArrayList<>());
    }

    public void close() {
        rows.clear();
    }
}
