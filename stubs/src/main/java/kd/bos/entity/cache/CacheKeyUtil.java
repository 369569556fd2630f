// Stand-in for the platform type kd.bos.entity.cache.CacheKeyUtil: not the real platform, only what the general ledger calls.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    private static int pageCacheKeyTimeout = 3600;

    public static String getAcctId() {
        RequestContext rc = RequestContext.get();
        return rc == null ? null : rc.getAccountId();
    }

    public static int getPageCacheKeyTimeout() {
        return pageCacheKeyTimeout;
    }

    public static void setPageCacheKeyTimeout(int seconds) {
        pageCacheKeyTimeout = seconds;
    }
}
