/*
 * Keeps one manager per cube name and makes sure dimensions and members exist in the OLAP service
 * before they are used. Each manager tracks known dimensions in a set seeded from MAIN_DIMS and
 * known members in a size-bounded local cache keyed "dim-member". Only names missing from these
 * are sent to the service, and the call is made under a distributed lock. If the lock is not
 * obtained within the 60000 wait, nothing is created and the method returns without error.
 */
package kd.fi.gl.business.service.olap;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dlock.DLock;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.olap.IAcctOlapService;

@SuppressWarnings("UnstableApiUsage")
public class OlapMetaManager {

    private static final IAcctOlapService OLAP_SERVICE = GLServiceFactory.getService(IAcctOlapService.class);
    private static final Map<String, OlapMetaManager> instanceMap = new HashMap<>(4);

    private final Set<String> allDimensions = new HashSet<>(OlapConfigService.MAIN_DIMS);
    private final Cache<String, Object> localCache = CacheBuilder.newBuilder().recordStats().maximumSize(OlapConfigService.LOCAL_MEMBER_CACHE_SIZE.getInt()).build();

    private OlapMetaManager() {
    }

    public void createNotExistDimensions(Set<String> dims) {
        // The set is copied so that removeAll below does not change the caller's set.
        dims = new HashSet<>(dims);
        if (!allDimensions.containsAll(dims)) {
            try (DLock dlock = DLock.create("fi/gl/acct/olapbaldim").fastMode()) {
                if (dlock.tryLock(60000L)) {
                    // Reloads the known set from the service while holding the lock, so dimensions
                    // already created by another caller are not created again.
                    allDimensions.addAll(OLAP_SERVICE.getAllDimensions());

                    if (!allDimensions.containsAll(dims)) {
                        // Only the names that are still missing are passed to createDimension.
                        dims.removeAll(allDimensions);
                        OLAP_SERVICE.createDimension(dims.toArray(new String[0]));

                        allDimensions.addAll(dims);
                    }
                }
            }
        }
    }

    public void createNotExistMembers(Map<String, Set<String>> memberMap) {
        Map<String, Set<String>> notExistMemberMap = new HashMap<>();

        memberMap.forEach((dim, members) -> {
            // A member counts as missing only when this manager has not cached its key; the
            // service is not asked at this point.
            Set<String> notExistMembers = members.stream().filter(mem -> localCache.getIfPresent(dim + '-' + mem) == null).collect(Collectors.toSet());
            if (!notExistMembers.isEmpty())
                notExistMemberMap.put(dim, notExistMembers);
        });

        // create and refresh local-cache
        if (!notExistMemberMap.isEmpty()) {
            try (DLock dlock = DLock.create("fi/gl/acct/olapbalmember").fastMode()) {
                if (dlock.tryLock(60000L)) {
                    OLAP_SERVICE.createNotExistMembers(notExistMemberMap);

                    // refresh local cache
                    notExistMemberMap.forEach((dim, members) -> {
                        for (String member : members) {
                            // The cached value is a placeholder and only the key's presence
                            // matters; entries evicted by the size limit are simply sent to
                            // createNotExistMembers again on a later call.
                            localCache.put(dim + '-' + member, new Object());
                        }
                    });
                }
            }
        }
    }

    /**
     * Wraps a single dimension and its members in a map and delegates to the map-based overload.
     */
    public void createNotExistMembers(String dim, Set<String> membersToCheck) {
        Map<String, Set<String>> periodMap = new HashMap<>(2);
        periodMap.put(dim, membersToCheck);
        createNotExistMembers(periodMap);
    }

    public static OlapMetaManager getInstance(String cubeName) {
        // Creates one manager per cube name on first request; clearInstance drops it, so the next
        // call starts with fresh dimension and member caches.
        return instanceMap.computeIfAbsent(cubeName, x -> new OlapMetaManager());
    }

    public static void clearInstance(String cubeName){
        instanceMap.remove(cubeName);
    }
}
