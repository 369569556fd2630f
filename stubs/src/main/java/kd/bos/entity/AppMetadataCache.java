// Stand-in for the platform type kd.bos.entity.AppMetadataCache: not the real platform, only what the general ledger calls.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMetadataCache {
    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    /** Stand-in helper: a run registers the apps it uses. */
    public static void register(AppInfo info) {
        APPS.put(info.getNumber(), info);
    }

    public static AppInfo getAppInfo(String number) {
        return APPS.computeIfAbsent(number, n -> new AppInfo(n, n, null));
    }

    public static AppInfo getAppInfoById(String appId) {
        for (AppInfo info : APPS.values()) {
            if (appId != null && appId.equals(info.getId())) {
                return info;
            }
        }
        return getAppInfo(appId);
    }
}
