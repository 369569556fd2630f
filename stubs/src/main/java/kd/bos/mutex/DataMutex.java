// Stand-in for the platform type kd.bos.mutex.DataMutex: not the real platform, only what the general ledger calls.
package kd.bos.mutex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Marks data objects as in use by an operation, so that a second operation on the same object is
 * refused until the first releases it. Shared by everything in this JVM.
 */
public class DataMutex {
    private static final Map<String, String> HELD = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(String entityKey, String dataObjId) {
        return entityKey + "|" + dataObjId;
    }

    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean strict) {
        return HELD.putIfAbsent(key(entityKey, dataObjId), operationKey) == null;
    }

    public boolean release(String dataObjId, String entityKey, String operationKey) {
        return HELD.remove(key(entityKey, dataObjId)) != null;
    }

    /** Takes each object that is free; answers per data object id whether it was taken. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> lockInfos) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> info : lockInfos) {
            String id = String.valueOf(info.get("dataObjId"));
            result.put(id, require(id, String.valueOf(info.get("groupId")), String.valueOf(info.get("entityKey")),
                    String.valueOf(info.get("operationKey")), false));
        }
        return result;
    }

    public void batchRelease(List<Map<String, Object>> lockInfos) {
        for (Map<String, Object> info : lockInfos) {
            release(String.valueOf(info.get("dataObjId")), String.valueOf(info.get("entityKey")),
                    String.valueOf(info.get("operationKey")));
        }
    }
}
