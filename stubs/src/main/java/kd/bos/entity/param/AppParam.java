// Stand-in for the platform type kd.bos.entity.param.AppParam: not the real platform, only what the general ledger calls.
package kd.bos.entity.param;

import java.util.ArrayList;
import java.util.List;

public class AppParam implements java.io.Serializable {
    private String cloudId;
    private String appId;
    private String viewType;
    private Long orgId;
    private List<Long> orgIds = new ArrayList<>();
    private Long actBookId;
    private Long accountBookId;

    public String getCloudId() { return cloudId; }
    public void setCloudId(String cloudId) { this.cloudId = cloudId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getViewType() { return viewType; }
    public void setViewType(String viewType) { this.viewType = viewType; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public List<Long> getOrgIds() { return orgIds; }
    public void setOrgIds(List<Long> orgIds) { this.orgIds = orgIds; }
    public Long getActBookId() { return actBookId; }
    public void setActBookId(Long actBookId) { this.actBookId = actBookId; }
    public Long getAccountBookId() { return accountBookId; }
    public void setAccountBookId(Long accountBookId) { this.accountBookId = accountBookId; }

    public AppParam() {
    }

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this(appId, orgId);
        this.viewType = viewType;
        this.actBookId = actBookId;
    }

    public AppParam(String cloudId, String appId, String viewType, List<Long> orgIds, Long actBookId, Long accountBookId) {
        this.cloudId = cloudId;
        this.appId = appId;
        this.viewType = viewType;
        this.orgIds = orgIds;
        this.actBookId = actBookId;
        this.accountBookId = accountBookId;
    }
}
