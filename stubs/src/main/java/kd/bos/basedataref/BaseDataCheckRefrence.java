// Stand-in for the platform type kd.bos.basedataref.BaseDataCheckRefrence: not the real platform, only what the general ledger calls.
package kd.bos.basedataref;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;

public class BaseDataCheckRefrence {
    private static final Map<String, List<BaseDataRefenceKey>> KEYS = new ConcurrentHashMap<>();
    private final Set<String> ignoreRefEntityIds = new HashSet<>();

    /** Stand-in helper: a run registers which tables reference a base data entity. */
    public static void register(String baseEntity, BaseDataRefenceKey key) {
        KEYS.computeIfAbsent(baseEntity, k -> new ArrayList<>()).add(key);
    }

    public static List<BaseDataRefenceKey> getRefenceKeys(String baseEntity) {
        return KEYS.getOrDefault(baseEntity, new ArrayList<>());
    }

    public Set<String> getIgnoreRefEntityIds() {
        return ignoreRefEntityIds;
    }

    /** Looks in each registered referencing table for a row holding the id. */
    public BaseDataCheckRefrenceResult checkRef(BasedataEntityType entityType, Object pk) {
        BaseDataCheckRefrenceResult result = new BaseDataCheckRefrenceResult();
        for (BaseDataRefenceKey key : getRefenceKeys(entityType.getName())) {
            if (ignoreRefEntityIds.contains(key.getRefEntityKey()) || key.getRefTable() == null || key.getRefCol() == null) {
                continue;
            }
            String route = key.getRefDBRouteKey() == null ? "sys" : key.getRefDBRouteKey();
            String sql = "select 1 from " + key.getRefTable() + " where " + key.getRefCol() + " = ?";
            boolean found = DB.query(DBRoute.of(route), sql, new Object[] { pk }, rs -> rs.next());
            if (found) {
                result.setRefence(true);
                result.setRefenceKey(key);
                return result;
            }
        }
        return result;
    }
}
