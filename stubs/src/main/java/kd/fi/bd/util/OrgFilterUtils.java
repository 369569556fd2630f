// Stand-in for the platform type kd.fi.bd.util.OrgFilterUtils: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * Org filters by org view: the orgs of the 'bos_org_structure' rows whose view has the tree type
 * ("15" accounting orgs for bos_org, "01" administrative orgs for bos_adminorg).
 */
public class OrgFilterUtils {
    private static String viewTypeOf(String entityId) {
        return "bos_adminorg".equals(entityId) ? "01" : "15";
    }

    private static Set<Long> orgsOfViewType(String viewType, boolean onlyDetail) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject s : BdStore.all("bos_org_structure")) {
            Object view = s.get("view");
            String treeType = view instanceof DynamicObject ? ((DynamicObject) view).getString("treetype") : s.getString("treetype");
            if (viewType.equals(treeType) && (!onlyDetail || s.getBoolean("isleaf"))) {
                ids.add(BdStore.refId(s, "org"));
            }
        }
        return ids;
    }

    public static QFilter getOrgFilterByEntityId(String entityId, boolean onlyDetail) {
        return new QFilter("id", "in", orgsOfViewType(viewTypeOf(entityId), onlyDetail));
    }

    public static void addOrgFilterToF7ByViewType(BeforeF7SelectEvent evt, String viewType, boolean onlyDetail) {
        evt.addCustomQFilter(new QFilter("id", "in", orgsOfViewType(viewType, onlyDetail)));
    }

    public static void addOrgFilterToF7ByEntityId(BeforeF7SelectEvent evt, String entityId, boolean onlyDetail) {
        evt.addCustomQFilter(getOrgFilterByEntityId(entityId, onlyDetail));
    }
}
