/*
 * Per-organization working state for an assignment run. It points to the shared AssignCtx and
 * carries the using organization id and a string-keyed map of OrgCashFlowItemAndParent entries. It
 * also keeps two string-keyed maps of Object[] values, useRegParams and excParams, which start
 * empty.
 */
package kd.fi.gl.formplugin.cfitem.bdctl.assign;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OrgSingleAssignCtx implements Serializable {

    private AssignCtx assignCtx;

    private Long useOrgid;

    private Map<String, OrgCashFlowItemAndParent> orgCashFlowItemAndParentMap;

    private Map<String, Object[]> useRegParams = new HashMap<>(16);

    private Map<String, Object[]> excParams = new HashMap<>(16);


    /**
     * Only the AssignCtx is taken here. useOrgid stays null until setUseOrgid is called, and the
     * entry map starts empty.
     */
    public OrgSingleAssignCtx(AssignCtx assignCtx) {
        this.assignCtx = assignCtx;
        this.orgCashFlowItemAndParentMap = new HashMap<>(16);
    }

    public AssignCtx getAssignCtx() {
        return assignCtx;
    }

    public Long getUseOrgid() {
        return useOrgid;
    }

    public void setUseOrgid(Long useOrgid) {
        this.useOrgid = useOrgid;
    }

    public void setAssignCtx(AssignCtx assignCtx) {
        this.assignCtx = assignCtx;
    }

    public Map<String, OrgCashFlowItemAndParent> getOrgCashFlowItemAndParentMap() {
        return orgCashFlowItemAndParentMap;
    }

    public void setOrgCashFlowItemAndParentMap(Map<String, OrgCashFlowItemAndParent> orgCashFlowItemAndParentMap) {
        this.orgCashFlowItemAndParentMap = orgCashFlowItemAndParentMap;
    }

    /**
     * The live maps are returned, so callers fill them in place.
     */
    public Map<String, Object[]> getUseRegParams() {
        return useRegParams;
    }

    public void setUseRegParams(Map<String, Object[]> useRegParams) {
        this.useRegParams = useRegParams;
    }

    public Map<String, Object[]> getExcParams() {
        return excParams;
    }

    public void setExcParams(Map<String, Object[]> excParams) {
        this.excParams = excParams;
    }
}
