// Stand-in for the platform type kd.bos.servicehelper.user.UserServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    private static final Map<Long, Map<String, Object>> THEMES = new ConcurrentHashMap<>();

    public static Long getCurrentUserId() {
        RequestContext rc = RequestContext.get();
        return rc == null ? 0L : rc.getCurrUserId();
    }

    /** Theme settings of a user as a run sets them (keys such as "themeNum", "version"); empty when none. */
    public static Map<String, Object> getUserThemeNumAndVer(long userId) {
        return new HashMap<>(THEMES.getOrDefault(userId, new HashMap<>()));
    }

    public static void setUserTheme(long userId, Map<String, Object> theme) {
        THEMES.put(userId, new HashMap<>(theme));
    }
}
