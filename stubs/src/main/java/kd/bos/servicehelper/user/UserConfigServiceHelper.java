// Stand-in for the platform type kd.bos.servicehelper.user.UserConfigServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserConfigServiceHelper {
    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    private static String key(Long userId, String key) {
        return userId + "#" + key;
    }

    public static String getSetting(Long userId, String key) {
        return SETTINGS.get(key(userId, key));
    }

    public static void setSetting(Long userId, String key, String value) {
        if (value == null) {
            SETTINGS.remove(key(userId, key));
        } else {
            SETTINGS.put(key(userId, key), value);
        }
    }

    public static void clearSetting(Long userId, String key) {
        SETTINGS.remove(key(userId, key));
    }
}
