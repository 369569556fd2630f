/*
 * Compares the org structure rows of the old and new root orgs to find views that the old root
 * tops but the new root is absent from. The first query collects the views where the old root has
 * no parent. A second query runs only when there are such views and collects those already holding
 * the new root. Each view left over becomes one check detail, with the view id as its number.
 */
package kd.fi.gl.business.service.orgrootchange;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.org.model.OrgChangeCheckDetail;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Org views after the root org has been replaced: every view whose top org is the old root must
 * also hold the new root, or the ledger's view-based reports and sums lose their top. Each view
 * missing the new root is reported as a check detail.
 */
public class OrgViewServiceHelper {

    private static final String ORG_STRUCTURE = "bos_org_structure";

    /**
     * Returns an empty list when the old root tops no view or every such view already holds the
     * new root.
     */
    public List<OrgChangeCheckDetail> changeRootOrgViewUp(long oldRootId, long newRootId) {
        List<OrgChangeCheckDetail> details = new ArrayList<>(4);
        Set<Long> rootViews = new HashSet<>(8);
        QFilter oldRootFilter = new QFilter("org", "=", oldRootId);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), ORG_STRUCTURE,
                "view.id viewid, parent.id parentid", oldRootFilter.toArray(), null)) {
            for (Row row : ds) {
                Long parentId = row.getLong("parentid");
                // A null or zero parent means the old root is the view's top node; rows where it
                // sits under another org are ignored.
                if (parentId == null || parentId == 0L) {
                    rootViews.add(row.getLong("viewid"));
                }
            }
        }
        // Stopping here avoids a second query with an empty IN list.
        if (rootViews.isEmpty()) {
            return details;
        }
        Set<Long> viewsWithNewRoot = new HashSet<>(8);
        QFilter newRootFilter = new QFilter("org", "=", newRootId).and(new QFilter("view", "in", rootViews));
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), ORG_STRUCTURE, "view.id viewid",
                newRootFilter.toArray(), null)) {
            for (Row row : ds) {
                viewsWithNewRoot.add(row.getLong("viewid"));
            }
        }
        // Example: the old root tops views 10 and 20, and the new root appears only in view 20, so
        // one detail is returned, for view 10.
        for (Long viewId : rootViews) {
            if (viewsWithNewRoot.contains(viewId)) {
                continue;
            }
            OrgChangeCheckDetail detail = new OrgChangeCheckDetail();
            detail.setEntity("bos_org_viewschema");
            detail.setBdNumber(String.valueOf(viewId));
            detail.setReason(ResManager.loadKDString("组织视图的根组织仍为旧根组织。", "OrgViewServiceHelper_0", "fi-gl-common"));
            detail.setSolution(ResManager.loadKDString("将新根组织设为该组织视图的根组织。", "OrgViewServiceHelper_1", "fi-gl-common"));
            details.add(detail);
        }
        return details;
    }
}
