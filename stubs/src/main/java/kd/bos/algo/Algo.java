// Stand-in for the platform type kd.bos.algo.Algo: not the real platform, only what the general ledger calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** Makes in-memory data sets and keeps cached ones. */
public class Algo {
    private final String name;

    protected Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public String getName() {
        return name;
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public DataSet createDataSet(Input[] inputs) {
        if (inputs == null || inputs.length == 0) {
            return MemoryDataSet.empty();
        }
        List<Object[]> rows = new ArrayList<>();
        for (Input in : inputs) {
            rows.addAll(in.getRows());
        }
        return new MemoryDataSet(inputs[0].getRowMeta(), rows);
    }

    public DataSet createDataSet(Input input) {
        return createDataSet(new Input[] {input});
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        DataSetBuilder b = new DataSetBuilder(rowMeta);
        while (rows.hasNext()) {
            b.append(rows.next());
        }
        return b.build();
    }

    public DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
        return createDataSet(rows.iterator(), rowMeta);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    public CachedDataSet.Builder createCachedDataSetBuilder(RowMeta rowMeta, CacheHint hint) {
        return new CachedDataSet.Builder(rowMeta, hint);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cds = CachedDataSet.CACHE.get(cacheId);
        if (cds == null) {
            throw new AlgoException("cached data set not found: " + cacheId);
        }
        return cds;
    }

    public static void removeCacheDataSet(String cacheId) {
        CachedDataSet.CACHE.remove(cacheId);
    }

    public void close() {
    }
}
