package kd.fi.gl.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * A module's view of the platform's distributed cache: its keys are prefixed with the module name,
 * so modules never see each other's entries.
 */
public class DistributeCache {

    private final CacheModule module;

    public DistributeCache(CacheModule module) {
        this.module = module;
    }

    private DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    private String key(String key) {
        // Example: module book and key "rate" give "gl_book_rate"; the module name keeps equal
        // keys of different modules apart.
        return "gl_" + module.name() + "_" + key;
    }

    public String get(String key) {
        return cache().get(key(key));
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, String value) {
        if (value == null) {
            remove(key);
        } else {
            cache().put(key(key), value);
        }
    }

    public void remove(String key) {
        cache().remove(key(key));
    }
}
