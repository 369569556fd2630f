// Stand-in for the platform type kd.bos.entity.cache.IAppCache: not the real platform, only what the general ledger calls.
package kd.bos.entity.cache;

public interface IAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
