// Stand-in for the platform type kd.bos.mvc.cache.PageCache: not the real platform, only what the general ledger calls.
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final String pageId;
    /** A page's cache is kept by its page id: every PageCache of that id reads and writes the same values. */
    private static final Map<String, Map<String, String>> PAGES = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, String> values;

    public PageCache() {
        this(null);
    }

    public PageCache(String pageId) {
        this.pageId = pageId;
        this.values = pageId == null ? new LinkedHashMap<>() : PAGES.computeIfAbsent(pageId, k -> new LinkedHashMap<>());
    }

    public PageCache(String pageId, boolean createIfAbsent) {
        this(pageId);
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> map) {
        if (map != null) {
            map.forEach(this::put);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void batchRemove(List<String> keys) {
        keys.forEach(values::remove);
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public void clear() {
        values.clear();
    }
}
