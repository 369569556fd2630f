// Stand-in for the platform type kd.bos.list.ControlContext: not the real platform, only what the general ledger calls.
package kd.bos.list;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.FilterParameter;

public class ControlContext {
    private final Map<String, ControlFilter> controlFiltersMap = new LinkedHashMap<>();
    private FilterParameter clientQueryFilterParameter = new FilterParameter();

    public Map<String, ControlFilter> getControlFiltersMap() {
        return controlFiltersMap;
    }

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public void setClientQueryFilterParameter(FilterParameter parameter) {
        this.clientQueryFilterParameter = parameter;
    }
}
