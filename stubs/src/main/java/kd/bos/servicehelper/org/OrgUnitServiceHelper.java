// Stand-in for the platform type kd.bos.servicehelper.org.OrgUnitServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {
    /** The root org of the administrative view ("01"), else of any view. */
    public static long getRootOrgId() {
        long root = OrgStructure.root("01");
        return root != 0L ? root : OrgStructure.root(null);
    }

    public static Map<Long, Long> getRootOrgId(List<Long> viewIds) {
        Map<Long, Long> m = new HashMap<>();
        for (Long v : viewIds) {
            m.put(v, OrgStructure.root(String.valueOf(v)));
        }
        return m;
    }

    public static List<Long> getAllSuperiorOrgs(String viewType, long orgId) {
        return OrgStructure.ancestors(viewType, orgId);
    }

    public static boolean checkOrgFunction(long orgId, String functionType) {
        return OrgStructure.contains(functionType, orgId);
    }

    /** The id of the org view of a type (bos_org_viewschema: treetype or number). */
    public static Long getViewIdByType(String type) {
        for (DynamicObject v : ORM.storeLoad("bos_org_viewschema", new QFilter[0])) {
            if (type.equals(v.getString("treetype")) || type.equals(v.getString("number"))) {
                return v.getLong("id");
            }
        }
        return 0L;
    }
}
