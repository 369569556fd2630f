// Stand-in for the platform type kd.bos.entity.flex.FlexBDValueCondition: not the real platform, only what the general ledger calls.
package kd.bos.entity.flex;

import kd.bos.entity.filter.FilterCondition;

public class FlexBDValueCondition implements java.io.Serializable {
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() { return filterCondition; }
    public void setFilterCondition(FilterCondition filterCondition) { this.filterCondition = filterCondition; }
}
