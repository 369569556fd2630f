package kd.fi.gl.listfilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One condition of a list filter container: its field, compare type and values. The values are the
 * container's own list, so changing them changes the search.
 */
public class FilterValues {

    public static final String KEY_FIELD_NAME = "FieldName";
    public static final String KEY_COMPARE = "Compare";
    public static final String KEY_VALUE = "Value";

    private final Map<String, List<Object>> filterValueMap;

    /**
     * The map must not be null, because every getter reads it.
     */
    public FilterValues(Map<String, List<Object>> filterValueMap) {
        this.filterValueMap = filterValueMap;
    }

    public String getFieldName() {
        List<Object> names = filterValueMap.get(KEY_FIELD_NAME);
        // A missing key, an empty list or a null first entry gives an empty name.
        return names == null || names.isEmpty() || names.get(0) == null ? "" : names.get(0).toString();
    }

    public String getCompareType() {
        List<Object> compares = filterValueMap.get(KEY_COMPARE);
        return compares == null || compares.isEmpty() || compares.get(0) == null ? "" : compares.get(0).toString();
    }

    public List<Object> getValues() {
        // Puts an empty value list into the map when none is there, so the map changes even on a
        // read.
        return filterValueMap.computeIfAbsent(KEY_VALUE, k -> new ArrayList<>(1));
    }

    /**
     * No value, or only one empty value: the condition does not restrict anything.
     */
    public boolean unlimitedValue() {
        List<Object> values = getValues();
        return values.isEmpty() || values.size() == 1 && (values.get(0) == null || "".equals(values.get(0).toString()));
    }

    /**
     * Exactly one non-empty value.
     */
    public boolean isValueSingle() {
        // This is not the opposite of unlimitedValue. Two values, e.g. ["a", "b"], make both
        // false.
        List<Object> values = getValues();
        return values.size() == 1 && values.get(0) != null && !"".equals(values.get(0).toString());
    }

    public Map<String, List<Object>> getFilterValueMap() {
        return filterValueMap;
    }
}
