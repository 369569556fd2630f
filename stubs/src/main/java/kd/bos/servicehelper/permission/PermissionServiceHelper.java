// Stand-in for the platform type kd.bos.servicehelper.permission.PermissionServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Rights as a run grants them. A grant names a user, an org (null = every org), an entity and a permission item
 * (null = every item). With nothing granted every check answers "no right" (0).
 */
public class PermissionServiceHelper {
    private static final Set<String> GRANTS = ConcurrentHashMap.newKeySet();
    private static final Set<Long> ADMINS = ConcurrentHashMap.newKeySet();
    private static final Map<String, QFilter> DATA_RULES = new ConcurrentHashMap<>();
    private static final Map<String, QFilter> OPERATION_RULES = new ConcurrentHashMap<>();
    private static final Map<String, String> PERM_ITEM_NAMES = new ConcurrentHashMap<>();

    private static String grantKey(Object userId, Object orgId, String entity, String permItem) {
        return userId + "|" + (orgId == null ? "*" : orgId) + "|" + (entity == null ? "*" : entity) + "|" + (permItem == null ? "*" : permItem);
    }

    public static void grant(long userId, Long orgId, String entityNum, String permItemId) {
        GRANTS.add(grantKey(userId, orgId, entityNum, permItemId));
    }

    public static void revokeAll() {
        GRANTS.clear();
        ADMINS.clear();
        DATA_RULES.clear();
        OPERATION_RULES.clear();
    }

    public static void setAdminUser(long userId, boolean admin) {
        if (admin) {
            ADMINS.add(userId);
        } else {
            ADMINS.remove(userId);
        }
    }

    public static void setDataRule(String entityNum, QFilter filter) {
        DATA_RULES.put(entityNum, filter);
    }

    public static void setOperationRule(String entityNum, String operationKey, QFilter filter) {
        OPERATION_RULES.put(entityNum + "|" + operationKey, filter);
    }

    public static QFilter getOperationRule(String entityNum, String operationKey) {
        return OPERATION_RULES.get(entityNum + "|" + operationKey);
    }

    public static void setPermItemName(String permItemId, String name) {
        PERM_ITEM_NAMES.put(permItemId, name);
    }

    public static boolean hasRight(long userId, Long orgId, String appId, String entityNum, String permItemId) {
        if (ADMINS.contains(userId)) {
            return true;
        }
        String[] orgs = orgId == null ? new String[] {null} : new String[] {String.valueOf(orgId), null};
        for (String org : orgs) {
            for (String entity : new String[] {entityNum, null}) {
                for (String item : new String[] {permItemId, null}) {
                    if (GRANTS.contains(grantKey(userId, org, entity, item))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return hasRight(userId == null ? 0L : userId, orgId, appId, entityNum, permItemId) ? 1 : 0;
    }

    public static int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entityNum, String permItemId) {
        return checkPermission(userId, orgId, appId, entityNum, permItemId);
    }

    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
        return checkPermission(userId, dimId, appId, entityNum, permItemId);
    }

    /** 1 when the user has the right on every one of the orgs, else 0. */
    public static int checkPermission(Long userId, String dimType, List<Long> dimIds, String appId, String entityNum, String permItemId) {
        if (dimIds == null || dimIds.isEmpty()) {
            return 0;
        }
        for (Long org : dimIds) {
            if (!hasRight(userId == null ? 0L : userId, org, appId, entityNum, permItemId)) {
                return 0;
            }
        }
        return 1;
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId, "10", appId, entityNum, permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId, orgViewType, appId, entityNum, permItemId, true);
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String orgViewType, String appId, String entityNum, String permItemId, boolean includeDisabled) {
        long uid = userId == null ? 0L : userId;
        if (ADMINS.contains(uid)) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        boolean all = false;
        Set<Long> orgs = new HashSet<>();
        for (String g : GRANTS) {
            String[] p = g.split("\\|", -1);
            boolean entityOk = "*".equals(p[2]) || p[2].equals(entityNum);
            boolean itemOk = "*".equals(p[3]) || p[3].equals(permItemId);
            if (!p[0].equals(String.valueOf(uid)) || !entityOk || !itemOk) {
                continue;
            }
            if ("*".equals(p[1])) {
                all = true;
            } else {
                orgs.add(Long.parseLong(p[1]));
            }
        }
        return new HasPermOrgResult(all, new ArrayList<>(orgs));
    }

    /** The data rule a run set for the entity, or null when the entity has none. */
    public static QFilter getDataPermission(long userId, String appId, String entityNum) {
        return DATA_RULES.get(entityNum);
    }

    public static QFilter getDataPermission(long userId, String appId, String entityNum, List<Long> orgIds) {
        // This stub ignores the user and the org list, so every user gets the same rule for the
        // entity, while the platform's data permission depends on the rules granted to that user.
        return DATA_RULES.get(entityNum);
    }

    public static String getPermItemNameById(String permItemId) {
        return PERM_ITEM_NAMES.getOrDefault(permItemId, permItemId);
    }

    public static boolean isAdminUser(long userId) {
        return ADMINS.contains(userId);
    }

    /** Gives every holder of (entity, item) the same right on (new entity, each new item). */
    public static void copyGrants(String existEntity, String existItem, String newEntity, List<String> newItems) {
        for (String g : new ArrayList<>(GRANTS)) {
            String[] p = g.split("\\|", -1);
            if (p[2].equals(existEntity) && p[3].equals(existItem)) {
                for (String item : newItems) {
                    GRANTS.add(p[0] + "|" + p[1] + "|" + newEntity + "|" + item);
                }
            }
        }
    }
}
