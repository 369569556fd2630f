/*
 * Bounded LRU map. Access order moves each read or written key to the tail, and after each insert
 * the head entry is dropped once size exceeds the capacity.
 */
package kd.fi.gl.util.tableestimator;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 基于LinkedHashMap实现的LRU缓存
 * @param <K>
 * @param <V>
 */
public class LRULinkedHashMap<K extends Serializable, V extends Serializable> extends LinkedHashMap<K, V> {

    // 缓存的容量
    private final int captactiy;

    public LRULinkedHashMap(int captactiy) {
        super(captactiy, 0.75f, true);
        this.captactiy = captactiy;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // With capacity 0, every entry is removed right after it is inserted.
        return size() > captactiy;
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }
}
