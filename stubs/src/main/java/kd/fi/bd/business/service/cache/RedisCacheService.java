// Stand-in for the platform type kd.fi.bd.business.service.cache.RedisCacheService: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.service.cache;

/** The shared (distributed) cache service; in the stand-in it is a local cache of its own region. */
public class RedisCacheService<T> extends EntityLocalCacheService<T> {
    public RedisCacheService() {
        super("RedisCacheService");
    }
}
