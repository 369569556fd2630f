/*
 * Wraps a container's raw map from filter kind to a list of condition maps. Each getter wraps the
 * list under its key in FilterValues views. A null map behaves as empty.
 */
package kd.fi.gl.listfilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The values of a list filter container search, split by kind: common (custom) filters, quick
 * (fast) filters and scheme filters.
 */
public class FilterContainerValues {

    public static final String CUSTOM_FILTER = "customfilter";
    public static final String FAST_FILTER = "fastfilter";
    public static final String SCHEME_FILTER = "schemefilter";

    /**
     * The keys are the three kind constants, and each list item is one condition's map of
     * FieldName, Compare and Value.
     */
    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public FilterContainerValues(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.filterValues = filterValues == null ? Collections.emptyMap() : filterValues;
    }

    public List<FilterValues> getCustomFilterValuesList() {
        return getFilterValuesList(CUSTOM_FILTER);
    }

    public List<FilterValues> getFastFilterValuesList() {
        return getFilterValuesList(FAST_FILTER);
    }

    public List<FilterValues> getSchemeFilterValuesList() {
        return getFilterValuesList(SCHEME_FILTER);
    }

    /**
     * Builds a new list on every call, but each FilterValues holds the container's own condition
     * map, so edits to its values reach the container.
     */
    private List<FilterValues> getFilterValuesList(String key) {
        List<Map<String, List<Object>>> list = filterValues.get(key);
        if (list == null) {
            // A missing kind gives a new empty mutable list, so callers may add to it.
            return new ArrayList<>(0);
        }
        List<FilterValues> result = new ArrayList<>(list.size());
        for (Map<String, List<Object>> map : list) {
            result.add(new FilterValues(map));
        }
        return result;
    }
}
