// Stand-in for the platform type kd.bos.dataentity.resource.cache.CacheKeyUtil: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.resource.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    /** The account of the current request, used to separate cache keys. */
    public static String getAcctId() {
        RequestContext rc = RequestContext.get();
        return rc == null ? null : rc.getAccountId();
    }

    /** Seconds a page cache entry lives; set by the system property page.cache.timeout (default 3600). */
    public static int getPageCacheKeyTimeout() {
        return Integer.getInteger("page.cache.timeout", 3600);
    }
}
