// Stand-in for the platform type kd.bos.algo.dataset.cache.CachedDataSetBuilder: not the real platform, only what the general ledger calls.
package kd.bos.algo.dataset.cache;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.RowMeta;

public class CachedDataSetBuilder extends CachedDataSet.Builder {
    private String name;

    public CachedDataSetBuilder(RowMeta rowMeta, CacheHint hint) {
        super(rowMeta, hint);
    }

    public CachedDataSetBuilder(RowMeta rowMeta, CacheHint hint, String name) {
        super(rowMeta, hint);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
