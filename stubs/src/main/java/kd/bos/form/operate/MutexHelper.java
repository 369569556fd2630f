// Stand-in for the platform type kd.bos.form.operate.MutexHelper: not the real platform, only what the general ledger calls.
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Network mutexes kept in memory: one holder per entity, operation and data id. */
public class MutexHelper {
    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    private static String key(String entity, String operation, Object id) {
        return entity + "|" + operation + "|" + id;
    }

    public static boolean require(String entity, Object id, String operation, StringBuilder message) {
        String owner = Thread.currentThread().getName();
        String held = LOCKS.putIfAbsent(key(entity, operation, id), owner);
        if (held != null && !held.equals(owner)) {
            if (message != null) {
                message.append("data ").append(id).append(" of ").append(entity).append(" is locked by ").append(held);
            }
            return false;
        }
        return true;
    }

    public static boolean release(String entity, String operation, String id) {
        return LOCKS.remove(key(entity, operation, id)) != null;
    }
}
