/*
 * Turns a set of ids into one lock request per id and hands the list to DataMutex, which locks or
 * releases them in one batch call. batchRelease rebuilds the same requests from the entity key,
 * ids and operation key, so releasing needs the values that were used when locking.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.mutex.DataMutex;

/**
 * Takes and gives back the data locks of many objects of one entity for one operation.
 */
public class MutexRequireHelper {

    /**
     * Each request carries the id as text, which is why batchRequire parses the result keys back
     * with Long.valueOf.
     */
    private static List<Map<String, Object>> lockInfos(String entityKey, Set<Long> ids, String operationKey) {
        List<Map<String, Object>> lockInfos = new ArrayList<>(ids.size());
        for (Long id : ids) {
            Map<String, Object> lockInfo = new HashMap<>(4);
            lockInfo.put("dataObjId", String.valueOf(id));
            lockInfo.put("operationKey", operationKey);
            lockInfo.put("entityKey", entityKey);
            lockInfos.add(lockInfo);
        }
        return lockInfos;
    }

    /**
     * Locks each object that is free; answers the ids that were locked.
     */
    public static Set<Long> batchRequire(String entityKey, Set<Long> ids, String operationKey) {
        Set<Long> locked = new HashSet<>(ids.size());
        // An empty set returns at once, without calling DataMutex.
        if (ids.isEmpty()) {
            return locked;
        }
        Map<String, Boolean> results = DataMutex.create().batchrequire(lockInfos(entityKey, ids, operationKey));
        results.forEach((id, success) -> {
            // Boolean.TRUE.equals counts a null result as not locked.
            if (Boolean.TRUE.equals(success)) {
                locked.add(Long.valueOf(id));
            }
        });
        return locked;
    }

    public static void batchRelease(String entityKey, Set<Long> ids, String operationKey) {
        if (!ids.isEmpty()) {
            DataMutex.create().batchRelease(lockInfos(entityKey, ids, operationKey));
        }
    }
}
