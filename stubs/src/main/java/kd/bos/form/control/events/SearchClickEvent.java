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

    /** The common filter item the user set last: {"FieldName": [...], "Value": [...]}, or null. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        List<Map<String, List<Object>>> list = filterValues.get("customfilter");
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The first value the common filter gives the field, or null. */
    public Object getFilterValue(String fieldName) {
        for (Map<String, List<Object>> m : filterValues.getOrDefault("customfilter", new ArrayList<>())) {
            List<Object> names = m.get("FieldName");
            List<Object> values = m.get("Value");
            if (names != null && names.contains(fieldName)) {
                return values == null || values.isEmpty() ? null : values.get(0);
            }
        }
        return null;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }
}
