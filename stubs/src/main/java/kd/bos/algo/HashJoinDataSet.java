// Stand-in for the platform type kd.bos.algo.HashJoinDataSet: not the real platform, only what the general ledger calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** A data set joined with a hash table on one key field. */
public class HashJoinDataSet {
    private final MemoryDataSet source;
    private final HashTable table;
    private final String keyField;
    private final String[] selectFields;
    private final boolean leftJoin;

    public HashJoinDataSet(MemoryDataSet source, HashTable table, String keyField, String[] selectFields, boolean leftJoin) {
        this.source = source;
        this.table = table;
        this.keyField = keyField;
        this.selectFields = selectFields;
        this.leftJoin = leftJoin;
    }

    public DataSet finish() {
        RowMeta sm = source.getRowMeta();
        RowMeta tm = table.getRowMeta();
        int k = sm.getFieldIndex(keyField);
        int[] sel = new int[selectFields.length];
        List<Field> fields = new ArrayList<>();
        for (Field f : sm.getFields()) {
            fields.add(f.copy());
        }
        for (int i = 0; i < selectFields.length; i++) {
            sel[i] = tm.getFieldIndex(selectFields[i]);
            fields.add(tm.getField(sel[i]).copy());
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : source.remaining()) {
            List<Object[]> hits = table.get(r[k]);
            if (hits.isEmpty() && leftJoin) {
                out.add(java.util.Arrays.copyOf(r, fields.size()));
            }
            for (Object[] h : hits) {
                Object[] o = java.util.Arrays.copyOf(r, fields.size());
                for (int i = 0; i < sel.length; i++) {
                    o[r.length + i] = h[sel[i]];
                }
                out.add(o);
            }
        }
        return new MemoryDataSet(new RowMeta(fields), out);
    }
}
