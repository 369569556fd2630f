// Stand-in for the platform type kd.fi.bd.service.balance.AppHelper: not the real platform, only what the general ledger calls.
package kd.fi.bd.service.balance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppHelper {
    private static final Map<String, String> FORM_APP = new ConcurrentHashMap<>();

    public static void registerFormApp(String formId, String appId) {
        FORM_APP.put(formId, appId);
    }

    public static String getAppIdByFormId(String formId) {
        String appId = FORM_APP.get(formId);
        if (appId != null || formId == null) {
            return appId;
        }
        int i = formId.indexOf('_');
        return i > 0 ? formId.substring(0, i) : formId;
    }

    public static String getSystemProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
