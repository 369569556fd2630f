/*
 * Keeps per-thread collections of member ids in ThreadCache, one collection for each assist type
 * and group number. It also keeps a reverse index from assist type and id to the collections that
 * hold that id. Callers first get or create collections through retrievalCollectionType and add
 * ids to getMids, then call rebuildIndex, and only then look up with findByAssistTypeAndId, which
 * throws while no index is stored. The index is a snapshot: ids added after a rebuild are not
 * found until rebuildIndex runs again.
 */
package kd.fi.gl.acctv2.dto;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;

/**
 * <pre>{@code
 *
 * //1. retrieve the cached collection, created on first call
 * final AssistIdCollectionType assistIdCollectionType = AssistIdCollectionType.retrievalCollectionType(assistType, groupNumber, refParams);
 *
 * //2. push updates to the cached AssistIdCollectionType instance
 * assistIdCollectionType.getMids().add(objId);
 * }</pre>
 *
 **/
public class AssistIdCollectionType {

    /**
     * ThreadCache key for the map from "assistType_groupNumber" to its collection.
     */
    private static final String _CACHE_KEY = "kd.fi.gl.acctv2.acctfloat.param.AssistIdCollectionType.cache";

    /**
     * ThreadCache key for the index built by rebuildIndex.
     */
    private static final String _INDEX_CACHE_KEY = "kd.fi.gl.acctv2.acctfloat.param.AssistIdCollectionType.index";

    // assist type
    private final String assistType;

    private final String groupNumber;

    // member ids collected
    private final Set<Object> mids;

    private AssistIdCollectionType(String assistType, String groupNumber, Collection<Object> mids) {
        this.assistType = assistType;
        this.groupNumber = groupNumber;
        // A Set argument is kept by reference, so later changes to the caller's set show up in
        // mids; any other collection is copied, dropping duplicates.
        if (mids instanceof Set) {
            this.mids = (Set<Object>) mids;
        } else {
            this.mids = new HashSet<>(mids);
        }

        // cache it in thread local
        Map<String, AssistIdCollectionType> cache = (Map) ThreadCache.get(_CACHE_KEY, () -> new HashMap<>(), true);

        cache.put(getCacheKey(assistType, groupNumber), this);
    }

    public static void rebuildIndex() {
        // key is asstype, and value map with assistId as key and the AssistIdCollectionType as values
        Map<String, Map<Object, Set<AssistIdCollectionType>>> index = new HashMap<>(8);
        // The index map is stored before it is filled, and as the same object the stored index
        // ends up complete; each call discards the previous index.
        ThreadCache.put(_INDEX_CACHE_KEY, index);

        Map<String, AssistIdCollectionType> allCollTypes = (Map) ThreadCache.get(_CACHE_KEY, () -> new HashMap<>(), true);
        for (AssistIdCollectionType type : allCollTypes.values()) {
            String assistType = type.getAssistType();

            Map<Object, Set<AssistIdCollectionType>> idToTypeMap =
                    index.computeIfAbsent(assistType, x -> new HashMap<>(8));

            Set<Object> ids = type.getMids();
            for (Object id : ids) {
                // An id present in several groups of the same type maps to each of them, e.g. id 7
                // in groups G1 and G2 of "dept" yields both collections.
                Set<AssistIdCollectionType> typeValues = idToTypeMap.computeIfAbsent(id, x -> new HashSet<>(1));
                typeValues.add(type);
            }
        }
    }

    public static boolean isExistCollectionType() {
        // True once any collection has been registered in the current thread; the empty-map
        // supplier covers a thread with nothing cached.
        return !((Map) ThreadCache.get(_CACHE_KEY, () -> Collections.EMPTY_MAP, false)).isEmpty();
    }

    public static Set<AssistIdCollectionType> findByAssistTypeAndId(String assistType, Object assistId) {
        Object indexObj = ThreadCache.get(_INDEX_CACHE_KEY);

        if (null == indexObj) {
            throw new KDBizException("No index build");
        }
        Map<String, Map<Object, Set<AssistIdCollectionType>>> index = (Map<String, Map<Object, Set<AssistIdCollectionType>>>) indexObj;
        Map<Object, Set<AssistIdCollectionType>> idToTypeMap = index.get(assistType);

        if (idToTypeMap == null) {
            // Unknown types and ids give an immutable empty set rather than null.
            return Collections.EMPTY_SET;
        }
        Set<AssistIdCollectionType> types = idToTypeMap.get(assistId);
        if (types == null) {
            return Collections.EMPTY_SET;
        }
        return types;
    }

    private static String getCacheKey(String assistType, String groupNumber) {
        // E.g. type "dept" and group "G1" give "dept_G1".
        return String.format("%s_%s", assistType, groupNumber);
    }

    public static AssistIdCollectionType retrievalCollectionType(String assistType, String groupNumber, Collection<Object> mids) {
        Map<String, AssistIdCollectionType> cache = (Map) ThreadCache.get(_CACHE_KEY, () -> new HashMap<>(), true);
        // The mids argument is only used when no collection exists for the key; for an existing
        // one it is ignored and the cached instance is returned.
        AssistIdCollectionType assistIdCollectionType = cache.get(getCacheKey(assistType, groupNumber));

        if (assistIdCollectionType == null) {
            assistIdCollectionType = new AssistIdCollectionType(assistType, groupNumber, mids);
            cache.put(getCacheKey(assistType, groupNumber), assistIdCollectionType);
        }

        return assistIdCollectionType;
    }

    public String getAssistType() {
        return assistType;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    /**
     * Returns the live set; adding ids here updates the collection but not the index until
     * rebuildIndex runs again.
     */
    public Set<Object> getMids() {
        return mids;
    }

    @Override
    public String toString() {
        return "AssistIdCollectionType{" +
                "assistType='" + assistType + '\'' +
                ", groupNumber='" + groupNumber + '\'' +
                ", mids=" + mids +
                '}';
    }

}
