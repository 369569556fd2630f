/*
 * Per-organization view of an unassign run. It links one using organization to the shared
 * UnAssignCtx and holds a string-keyed map of unassign OrgCashFlowItemAndParent entries.
 */
package kd.fi.gl.formplugin.cfitem.bdctl.unassign;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OrgSingleAssignCtx implements Serializable {


    private Long useOrgid;

    private UnAssignCtx assignCtx;

    private Map<String, OrgCashFlowItemAndParent> orgCashFlowItemAndParentMap;


    /**
     * Unlike the assign version, the organization id is fixed here at construction. The entry map
     * starts empty and is filled by callers through its getter.
     */
    public OrgSingleAssignCtx(UnAssignCtx assignCtx, Long useOrgid) {
        this.assignCtx = assignCtx;
        this.useOrgid = useOrgid;
        this.orgCashFlowItemAndParentMap = new HashMap<>(16);
    }

    public Long getUseOrgid() {
        return useOrgid;
    }

    public void setUseOrgid(Long useOrgid) {
        this.useOrgid = useOrgid;
    }

    public UnAssignCtx getAssignCtx() {
        return assignCtx;
    }

    public void setAssignCtx(UnAssignCtx assignCtx) {
        this.assignCtx = assignCtx;
    }

    public Map<String, OrgCashFlowItemAndParent> getOrgCashFlowItemAndParentMap() {
        return orgCashFlowItemAndParentMap;
    }

    public void setOrgCashFlowItemAndParentMap(Map<String, OrgCashFlowItemAndParent> orgCashFlowItemAndParentMap) {
        this.orgCashFlowItemAndParentMap = orgCashFlowItemAndParentMap;
    }
}
