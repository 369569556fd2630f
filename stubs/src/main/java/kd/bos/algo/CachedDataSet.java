// Stand-in for the platform type kd.bos.algo.CachedDataSet: not the real platform, only what the general ledger calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.PersistedArrayRow;

/** Rows kept under a cache id, read by page. */
public class CachedDataSet {
    static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String cacheId;
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    CachedDataSet(String cacheId, RowMeta rowMeta, List<Object[]> rows) {
        this.cacheId = cacheId;
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public int getRowCount() {
        return rows.size();
    }

    public List<Row> getList(int start, int limit) {
        List<Row> list = new ArrayList<>();
        for (int i = Math.max(0, start); i < rows.size() && i < start + limit; i++) {
            list.add(new PersistedArrayRow(rowMeta, rows.get(i), false));
        }
        return list;
    }

    public Iterator<Row> iterator(int start, int limit) {
        return getList(start, limit).iterator();
    }

    public DataSet toDataSet() {
        return new MemoryDataSet(rowMeta, new ArrayList<>(rows));
    }

    public DataSet toDataSet(Algo algo) {
        return toDataSet();
    }

    public DataSet toDataSet(Algo algo, boolean close) {
        return toDataSet();
    }

    public CachedDataSet cache(CacheHint hint) {
        return this;
    }

    public void close() {
        CACHE.remove(cacheId);
    }

    /** Collects rows, then keeps them under a new cache id. */
    public static class Builder {
        private final RowMeta rowMeta;
        private final List<Object[]> rows = new ArrayList<>();

        public Builder(RowMeta rowMeta, CacheHint hint) {
            this.rowMeta = rowMeta;
        }

        public void append(Object[] values) {
            rows.add(values.clone());
        }

        public void append(Row row) {
            if (row instanceof AbstractRow) {
                rows.add(((AbstractRow) row).values().clone());
            } else {
                Object[] v = new Object[rowMeta.getFieldCount()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = row.get(i);
                }
                rows.add(v);
            }
        }

        public void append(Iterator<Row> it) {
            while (it.hasNext()) {
                append(it.next());
            }
        }

        public CachedDataSet build() {
            CachedDataSet cds = new CachedDataSet(UUID.randomUUID().toString(), rowMeta, rows);
            CACHE.put(cds.getCacheId(), cds);
            return cds;
        }
    }
}
