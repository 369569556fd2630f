/*
 * Keeps flex-field values in two views, a field-to-value map for lookup and a FlexValueEntry list
 * for iteration, which the constructor, remove and addIfAbsent keep in step; the caller's map is
 * copied, not shared.
 */
package kd.fi.gl.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * 辅助核算值
 */
public class FlexValue {
    /**
     * 辅助核算维度和值的映射
     */
    private final Map<String, Object> flexToValues;
    /**
     * 辅助核算项列表(无序)
     */
    private final List<FlexValueEntry>flexValueEntries;

    public FlexValue(Map<String, Object> flexToValues) {
        this.flexToValues = new HashMap<>(flexToValues.size());
        flexValueEntries = new ArrayList<>(flexToValues.size());
        for (Map.Entry<String, Object> flexToValue : flexToValues.entrySet()) {
            FlexValueEntry flexValueEntry  = new FlexValueEntry(flexToValue.getKey(), flexToValue.getValue());
            flexValueEntries.add(flexValueEntry);
            // The map takes the entry's getValue(), not the raw input, so both views hold the same
            // value.
            this.flexToValues.put(flexToValue.getKey(), flexValueEntry.getValue());
        }
    }

    public Map<String, Object> getFlexToValues() {
        return flexToValues;
    }

    public List<FlexValueEntry> getFlexValueEntries() {
        return flexValueEntries;
    }

    /**
     * 移除符合条件的所有辅助核算类型的值
     * @param filter 辅助核算类型和值的过滤条件
     * @return 有移除值返回{@code true},否则{@code false}
     */
    public boolean remove(Predicate<FlexValueEntry> filter) {
        boolean result = false;
        Iterator<FlexValueEntry> iterator = flexValueEntries.iterator();
        while (iterator.hasNext()) {
            FlexValueEntry next = iterator.next();
            if (filter.test(next)) {
                // With fields a and b and a filter matching b, both views drop b and the method
                // returns true; with no match both stay unchanged and it returns false.
                flexToValues.remove(next.getFlexField());
                iterator.remove();
                result = true;
            }
        }
        return result;
    }

    public void addIfAbsent(String flexField, Object value) {
        // containsKey counts a field mapped to null as present, so such a field is not replaced.
        if(flexToValues.containsKey(flexField)) {
            return;
        }
        flexValueEntries.add(new FlexValueEntry(flexField, value));
        flexToValues.put(flexField, value);
    }


}
