// Stand-in for the platform type kd.bos.entity.AppMetadataCache: not the real platform, only what the general ledger calls.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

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
        DynamicObject app = appId == null ? null : ORM.storeGet(BizAppServiceHelp.ENTITY, appId);
        if (app != null) { // a stored app (bos_devportal_bizapp): its number and name
            AppInfo info = new AppInfo(appId, app.getString("number"), null);
            Object name = app.get("name");
            info.setName(name instanceof LocaleString ? (LocaleString) name : name == null ? null : new LocaleString(name.toString()));
            return info;
        }
        return getAppInfo(appId);
    }
}
