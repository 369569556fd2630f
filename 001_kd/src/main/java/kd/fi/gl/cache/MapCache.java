/*
 * Lazy loading cache over a caller-supplied Map. get returns the stored value or calls the loader
 * once and stores what it returns. put and putAll fill the map directly and bypass the loader.
 */
package kd.fi.gl.cache;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * 基于Map的本地缓存：取不到时用加载函数加载并放入缓存（加载结果为null也缓存）
 */
public class MapCache<K, V> {

    private final Map<K, V> map;

    private final Function<K, V> loader;

    public MapCache(Map<K, V> map, Function<K, V> loader) {
        this.map = map;
        this.loader = loader;
    }

    public V get(K key) {
        // containsKey is used so a stored null counts as a hit and the loader is not called again
        // for that key.
        if (map.containsKey(key)) {
            return map.get(key);
        }
        V value = loader.apply(key);
        map.put(key, value);
        return value;
    }

    public void put(K key, V value) {
        map.put(key, value);
    }

    public void putAll(Map<K, V> values) {
        map.putAll(values);
    }

    public Set<K> keySet() {
        return map.keySet();
    }
}
