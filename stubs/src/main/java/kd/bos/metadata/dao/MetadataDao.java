// Stand-in for the platform type kd.bos.metadata.dao.MetadataDao: not the real platform, only what the general ledger calls.
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetadataDao {
    private static final Map<String, String> ID_BY_NUMBER = new ConcurrentHashMap<>();
    private static final Map<String, String> NUMBER_BY_ID = new ConcurrentHashMap<>();
    private static final Map<String, Object> META_BY_ID = new ConcurrentHashMap<>();

    /** Stand-in helper: a run registers the metadata it reads. */
    public static void register(String id, String number, Object meta) {
        ID_BY_NUMBER.put(number, id);
        NUMBER_BY_ID.put(id, number);
        if (meta != null) {
            META_BY_ID.put(id, meta);
        }
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number == null ? null : ID_BY_NUMBER.get(number);
    }

    public static String getNumberById(String id) {
        return id == null ? null : NUMBER_BY_ID.get(id);
    }

    public static Object readMeta(String id, MetaCategory category) {
        return id == null ? null : META_BY_ID.get(id);
    }
}
