package kd.fi.gl.util;

/**
 * Reads the general ledger's application parameters of an organization.
 */
public class SystemParamHelper {

    public static Object getObjectParam(String key, Long orgId) {
        return GLUtil.getSystemParam(key, orgId);
    }

    /**
     * The parameter as a boolean; a parameter that is not set gives defaultValue.
     */
    public static boolean getBooleanParam(String key, Long orgId, boolean defaultValue) {
        Object value = getObjectParam(key, orgId);
        // Both null and the empty text count as not set and give the default.
        if (value == null || "".equals(value)) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Examples: " TRUE " and "1" give true, while "0", "yes" and "2" give false.
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}
