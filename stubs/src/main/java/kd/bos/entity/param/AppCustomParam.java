// Stand-in for the platform type kd.bos.entity.param.AppCustomParam: not the real platform, only what the general ledger calls.
package kd.bos.entity.param;

import java.util.HashSet;
import java.util.Set;

public class AppCustomParam implements java.io.Serializable {
    private String appId;
    private Set<String> searchKeySet = new HashSet<>();

    public AppCustomParam(String appId, Set<String> searchKeySet) {
        this.appId = appId;
        this.searchKeySet = searchKeySet;
    }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public Set<String> getSearchKeySet() { return searchKeySet; }
    public void setSearchKeySet(Set<String> searchKeySet) { this.searchKeySet = searchKeySet; }

    public AppCustomParam() {
    }
}
