/*
 * Holds the optional company filter for voucher queries; setting an id is the only way to enable
 * the filter.
 */
package kd.fi.gl.param;

/**
 * 组合参数
 */
public class AssistCheckOption {

    /**
     * 凭证过滤条件：公司不为空
     */
    private boolean isOrgFilterEnabled = false;

    /**
     * 凭证过滤条件：公司
     */
    private Long filterOrgId;

    public boolean isOrgFilterEnabled() {
        return isOrgFilterEnabled;
    }

    public Long getFilterOrgId() {
        return filterOrgId;
    }

    /**
     * Any call, even with null, switches the filter on, and no method switches it back off.
     */
    public void setFilterOrgId(Long filterOrgId) {
        this.isOrgFilterEnabled = true;
        this.filterOrgId = filterOrgId;
    }

    @Override
    public String toString() {
        return "AssistCheckOption{" +
                "isOrgFilterEnabled=" + isOrgFilterEnabled +
                ", filterOrgId=" + filterOrgId +
                '}';
    }
}
