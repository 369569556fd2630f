// Stand-in for the platform type kd.bos.entity.filter.ControlFilters: not the real platform, only what the general ledger calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters implements java.io.Serializable {
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    public void setFilter(String fieldName, Object value) {
        List<Object> values = new ArrayList<>();
        values.add(value);
        filters.put(fieldName, new ControlFilter(fieldName, "=", values));
    }

    public void setFilter(ControlFilter filter) {
        filters.put(filter.getFieldName(), filter);
    }

    public List<Object> getFilter(String fieldName) {
        ControlFilter f = filters.get(fieldName);
        return f == null ? new ArrayList<>() : f.getValue();
    }
}
