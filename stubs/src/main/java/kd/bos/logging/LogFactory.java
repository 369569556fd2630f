// Stand-in for the platform type kd.bos.logging.LogFactory: not the real platform, only what the general ledger calls.
package kd.bos.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogFactory {
    private static final Map<String, Log> LOGS = new ConcurrentHashMap<>();

    public static Log getLog(String name) {
        return LOGS.computeIfAbsent(String.valueOf(name), Log::new);
    }

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz == null ? "null" : clazz.getName());
    }
}
