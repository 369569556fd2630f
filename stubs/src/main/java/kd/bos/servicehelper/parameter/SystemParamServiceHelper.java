// Stand-in for the platform type kd.bos.servicehelper.parameter.SystemParamServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.parameter;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;

/**
 * Parameters as a run sets them: application parameters per (app id, org id), bill parameters per form,
 * custom parameters per app. An unset parameter is null (absent).
 */
public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> APP_PARAMS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> BILL_PARAMS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> CUSTOM_PARAMS = new ConcurrentHashMap<>();

    public static void setAppParameter(String appId, Long orgId, String name, Object value) {
        APP_PARAMS.computeIfAbsent(appKey(appId, orgId), k -> new ConcurrentHashMap<>()).put(name, value);
    }

    public static void setBillParameter(String formId, String name, Object value) {
        BILL_PARAMS.computeIfAbsent(formId, k -> new ConcurrentHashMap<>()).put(name, value);
    }

    public static void setAppCustomParameter(String appId, String name, String value) {
        CUSTOM_PARAMS.computeIfAbsent(appId, k -> new ConcurrentHashMap<>()).put(name, value);
    }

    private static String appKey(String appId, Object orgId) {
        return appId + "|" + (orgId == null ? 0L : orgId);
    }

    private static Map<String, Object> appParams(String appId, Object orgId) {
        Map<String, Object> m = APP_PARAMS.get(appKey(appId, orgId));
        return m == null ? new HashMap<>() : new HashMap<>(m);
    }

    public static Object getBillParameter(String formId, String name) {
        Map<String, Object> m = BILL_PARAMS.get(formId);
        return m == null ? null : m.get(name);
    }

    public static Map<String, Object> loadBillParameterObjectFromCache(String formId) {
        Map<String, Object> m = BILL_PARAMS.get(formId);
        return m == null ? new HashMap<>() : new HashMap<>(m);
    }

    public static Object getSystemParameter(String cloudId, String appId, String viewType, Long orgId, String name) {
        return appParams(appId, orgId).get(name);
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return appParams(String.valueOf(prop(param, "appId")), prop(param, "orgId"));
    }

    public static Object loadAppParameterFromCache(AppParam param, String name) {
        return loadAppParameterFromCache(param).get(name);
    }

    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param, List<Long> orgIds) {
        String appId = String.valueOf(prop(param, "appId"));
        Map<String, Map<String, Object>> result = new HashMap<>();
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                result.put(String.valueOf(orgId), appParams(appId, orgId));
            }
        }
        return result;
    }

    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        String appId = String.valueOf(prop(param, "appId"));
        Map<String, String> all = CUSTOM_PARAMS.getOrDefault(appId, new HashMap<>());
        Object keys = prop(param, "searchKeySet", "searchKeys", "keys");
        Map<String, String> result = new HashMap<>();
        if (keys instanceof Collection) {
            for (Object k : (Collection<?>) keys) {
                if (all.containsKey(String.valueOf(k))) {
                    result.put(String.valueOf(k), all.get(String.valueOf(k)));
                }
            }
        } else {
            result.putAll(all);
        }
        return result;
    }

    /** Reads the first existing property or field of the given names from a parameter object. */
    private static Object prop(Object bean, String... names) {
        if (bean == null) {
            return null;
        }
        for (String name : names) {
            for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(bean);
                } catch (NoSuchFieldException e) {
                    // try the superclass
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
