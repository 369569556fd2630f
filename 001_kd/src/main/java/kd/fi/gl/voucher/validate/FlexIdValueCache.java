/*
 * Caches the assvals strings of gl_assist records by id in a size-bounded Guava loading cache. A
 * cache miss queries a single id, while fill preloads many ids with one query.
 */
package kd.fi.gl.voucher.validate;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Bounded cache mapping assist-group (gl_assist) ids to their assvals JSON. Id 0 and unknown ids
 * give an empty string.
 */
public class FlexIdValueCache {

    private final LoadingCache<Long, String> loadingCache;

    public FlexIdValueCache(int maxSize) {
        // The loader never returns null, which a Guava CacheLoader must not do: id 0 is answered
        // without a query, and an id with no gl_assist row falls back through getOrDefault.
        loadingCache = CacheBuilder.newBuilder().maximumSize(maxSize)
                .build(CacheLoader.from(id -> id == 0L ? "" : query(Collections.singleton(id)).getOrDefault(id, "")));
    }

    public String get(Long id) {
        return loadingCache.getUnchecked(id);
    }

    public void fill(Set<Long> ids) {
        if (!ids.isEmpty()) {
            // An empty set is skipped so no query runs with an empty in filter. Ids with no row
            // are not put, so they load later on demand.
            loadingCache.putAll(query(ids));
        }
    }

    private static Map<Long, String> query(Set<Long> ids) {
        Map<Long, String> values = new HashMap<>(ids.size() + 1);
        // Seeding id 0 means fill caches it as well, next to the queried rows.
        values.put(0L, "");
        try (DataSet ds = QueryServiceHelper.queryDataSet("vch_sub_query_assist", "gl_assist", "id, assvals",
                new QFilter("id", "in", ids).toArray(), "id", -1)) {
            // Column 0 is id and column 1 is assvals, following the order of the select list.
            ds.forEachRemaining(row -> values.put(row.getLong(0), row.getString(1)));
        }
        return values;
    }
}
