// Stand-in for the platform type kd.fi.bd.util.BillParamUtil: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

/** Bill parameters are read from the JVM system properties (key, or appId + "." + key). */
public class BillParamUtil {
    private static String raw(String appId, String key) {
        String v = System.getProperty(appId + "." + key);
        return v != null ? v : System.getProperty(key);
    }

    public static String getBillParamValue(String appId, String key, String defaultValue) {
        String v = raw(appId, key);
        return v == null ? defaultValue : v;
    }

    public static String getStringValue(String appId, String key, String defaultValue) {
        return getBillParamValue(appId, key, defaultValue);
    }

    public static boolean getBooleanValue(String appId, String key, boolean defaultValue) {
        String v = raw(appId, key);
        return v == null || v.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    public static int getIntegerValue(String appId, String key, int defaultValue) {
        String v = raw(appId, key);
        try {
            return v == null ? defaultValue : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int getBillParamIntegerVal(String appId, String key, int defaultValue) {
        return getIntegerValue(appId, key, defaultValue);
    }

    public static long getLongValue(String appId, String key, long defaultValue) {
        String v = raw(appId, key);
        try {
            return v == null ? defaultValue : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
