// Stand-in for the platform type kd.bos.servicehelper.org.OrgServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class OrgServiceHelper {
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        Set<Long> out = new LinkedHashSet<>();
        for (Long org : orgIds) {
            out.addAll(OrgStructure.descendants(viewType, org, includeSelf));
        }
        return new ArrayList<>(out);
    }

    public static List<Long> getOrgAllSubIds(long orgId, String viewType, boolean includeSelf) {
        return OrgStructure.descendants(viewType, orgId, includeSelf);
    }

    public static boolean isLeaf(long orgId, long viewId) {
        return OrgStructure.children(String.valueOf(viewId), orgId).isEmpty();
    }
}
