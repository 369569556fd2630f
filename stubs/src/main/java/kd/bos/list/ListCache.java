// Stand-in for the platform type kd.bos.list.ListCache: not the real platform, only what the general ledger calls.
package kd.bos.list;

import com.alibaba.fastjson.JSON;

import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.IPageCache;

public class ListCache {
    private final IPageCache pageCache;
    private final String key;
    private FilterContainerFilterValues cachedFilterValues;

    public ListCache(IPageCache pageCache, String key) {
        this.pageCache = pageCache;
        this.key = key;
    }

    /** The filter values the list cached, empty (no values) before any were cached. */
    public FilterContainerFilterValues getCachedFilterValues() {
        return cachedFilterValues == null ? new FilterContainerFilterValues() : cachedFilterValues;
    }

    public void setCachedFilterValues(FilterContainerFilterValues values) {
        this.cachedFilterValues = values;
        if (pageCache != null) {
            pageCache.put(key + "_filtervalues", values == null ? null : JSON.toJSONString(values.getOtherFilterValues()));
        }
    }
}
