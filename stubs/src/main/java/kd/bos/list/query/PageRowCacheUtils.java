// Stand-in for the platform type kd.bos.list.query.PageRowCacheUtils: not the real platform, only what the general ledger calls.
package kd.bos.list.query;

/** The page row cache context of the current thread (which list page and control a query serves). */
public class PageRowCacheUtils {
    private static final ThreadLocal<String> CACHE_KEY = new ThreadLocal<>();
    private static final ThreadLocal<String> CONTROL_KEY = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> FLAG = new ThreadLocal<>();

    public static void setContext(String cacheKey, String controlKey) {
        CACHE_KEY.set(cacheKey);
        CONTROL_KEY.set(controlKey);
    }

    public static String getCacheKey() {
        return CACHE_KEY.get();
    }

    public static String getControlKey() {
        return CONTROL_KEY.get();
    }

    public static void touchFlag() {
        FLAG.set(Boolean.TRUE);
    }

    public static boolean isTouched() {
        return Boolean.TRUE.equals(FLAG.get());
    }
}
