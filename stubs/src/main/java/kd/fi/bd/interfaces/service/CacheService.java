// Stand-in for the platform type kd.fi.bd.interfaces.service.CacheService: not the real platform, only what the general ledger calls.
package kd.fi.bd.interfaces.service;

import java.util.function.Supplier;

public interface CacheService<K, V> {
    V get(K key);

    void set(K key, V value, int timeoutSeconds);

    void remove(K key);

    default void delete(K key) {
        remove(key);
    }

    V getOrLoadSync(K key, Supplier<V> loader, int timeoutSeconds);
}
