// Stand-in for the platform type kd.bos.form.control.events.SearchClickEvent: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;

public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private FilterParameter filterParameter;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues == null ? new LinkedHashMap<>() : filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        List<Map<String, List<Object>>> list = filterValues.get("customfilter");
        Map<String, List<Object>> current = new LinkedHashMap<>();
        if (list != null) {
            for (Map<String, List<Object>> m : list) {
                List<Object> names = m.get("FieldName");
                List<Object> values = m.get("Value");
                if (names != null && !names.isEmpty()) {
                    current.put(String.valueOf(names.get(0)), values == null ? new ArrayList<>() : values);
                }
            }
        }
        return current;
    }

    public Object getFilterValue(String fieldName) {
        List<Object> values = getCurrentCommonFilter().get(fieldName);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }
}
