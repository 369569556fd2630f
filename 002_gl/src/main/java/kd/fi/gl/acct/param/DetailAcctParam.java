/*
 * Hands out DetailAcctParam instances keyed by an assist-group map, reusing one already held in a
 * cache fetched from ThreadCache under a fixed key instead of building a new one. On a miss it
 * builds the instance, stores it under the same factor array and bumps a ThreadLocal build
 * counter. Equality and hash depend on the assist-group map alone.
 */
package kd.fi.gl.acct.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.util.ThreadLocals;
import kd.fi.gl.util.MultiIndexTreeCache;

public class DetailAcctParam {

    private static final String _CACHE_KEY = "fi.gl.acct.detailacctparam.cache";
    /**
     * Per-thread count of instances built on a cache miss; cache hits leave it unchanged.
     */
    public static ThreadLocal<Integer> INIT_COUNT = ThreadLocals.create(0);

    private Map<String, Object> assistGroup;

    private DetailAcctParam(Map<String, Object> assistGroup) {
        this.assistGroup = assistGroup;
    }

    public static DetailAcctParam retrievalFromCacheOrBuild(Map<String, Object> assistGroup) {

        MultiIndexTreeCache<DetailAcctParam> _keyCache = (MultiIndexTreeCache<DetailAcctParam>) ThreadCache.get(_CACHE_KEY, () -> new MultiIndexTreeCache<>("DetailAcctParam", 100000));

        List<Object> _factors = new ArrayList<>(6);
        _factors.add(assistGroup);
        DetailAcctParam value = _keyCache.retrieval(_factors.toArray());
        if (null != value) {
            return value;
        }

        DetailAcctParam key = new DetailAcctParam(assistGroup);
        ((MultiIndexTreeCache<DetailAcctParam>) ThreadCache.get(_CACHE_KEY)).addData(key, _factors.toArray());
        INIT_COUNT.set(INIT_COUNT.get() + 1);

        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (null == o || getClass() != o.getClass())
            return false;
        DetailAcctParam that = (DetailAcctParam) o;
        return Objects.equals(this.assistGroup, that.assistGroup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(assistGroup);
    }

    public Map<String, Object> getAssistGroup() {
        // Lazily replaces a null map with an empty one, so callers never receive null.
        if (null == this.assistGroup) {
            this.assistGroup = new HashMap<>(16);
        }
        return this.assistGroup;
    }

    public void setAssistGroup(Map<String, Object> assistGroup) {
        this.assistGroup = assistGroup;
    }
}
