/*
 * Holds a per-field map from float item number to sets of item IDs and derives the inverse map
 * from ID to number once, at construction. Callers look up IDs by number through
 * getFloatValNumberToMIdMap and numbers by ID through getFloatFlexToValueIdToNumberMap. A stored
 * set of field names is returned unchanged.
 */
package kd.fi.gl.acctv2.dto;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class FloatFlexValInfo {

    // <浮动核算项字段,Map<核算项编码,Set<核算项ID>>>
    private Map<String, Map<String, Set<Object>>> floatFlexToNumberToValueIdMap;
    private Map<String, Map<Object, String>> floatFlexToValueIdToNumberMap;
    private Set<String> floatIncludeNoneFlexSet;

    public FloatFlexValInfo(Map<String, Map<String, Set<Object>>> floatFlexToValueIdMap,
                            Set<String> floatIncludeNoneFlexSet) {
        // The forward map must be assigned before flexToMidToNumberMap runs, since that method
        // reads this field; a null map there throws NullPointerException.
        this.floatFlexToNumberToValueIdMap = floatFlexToValueIdMap;
        this.floatFlexToValueIdToNumberMap = flexToMidToNumberMap();
        this.floatIncludeNoneFlexSet = floatIncludeNoneFlexSet;
    }

    /**
     * For each field, every non-null ID in every number's set becomes a key pointing back to that
     * number. For example {"f": {"A": [1, 2], "B": [3]}} becomes {"f": {1: "A", 2: "A", 3: "B"}}.
     * If one ID sits under two numbers, the number visited last is kept.
     */
    private Map<String, Map<Object, String>> flexToMidToNumberMap() {
        // <标准核算项字段,Map<核算项ID,核算项编码>>
        Map<String, Map<Object, String>> flexToMidToNumberMap
                = floatFlexToNumberToValueIdMap.entrySet().stream()
                .collect(Collectors.toMap(
                        x -> x.getKey(),
                        x -> {
                            // key:核算项ID,value:核算项编码
                            Map<Object, String> midToNumberMap = new HashMap<>(2);
                            // 得到<核算项项编码,Set<核算项ID>>
                            x.getValue().entrySet()
                                    .stream()
                                    .forEach(z ->
                                            // 得到Set<核算项ID>
                                            z.getValue().stream()
                                                    .forEach(v -> {
                                                        // Null IDs are skipped, so they cannot be found in
                                                        // the inverse map.
                                                        if (Objects.nonNull(v))
                                                            midToNumberMap.put(v, z.getKey());
                                                    }));
                            return midToNumberMap;
                        }));
        return flexToMidToNumberMap;
    }

    public Map<String, Set<Object>> getFloatValNumberToMIdMap(String floatFlex) {
        return floatFlexToNumberToValueIdMap.get(floatFlex);
    }

    public Map<String, Map<String, Set<Object>>> getFloatFlexToNumberToValueIdMap() {
        return floatFlexToNumberToValueIdMap;
    }

    public Map<String, Map<Object, String>> getFloatFlexToValueIdToNumberMap() {
        return floatFlexToValueIdToNumberMap;
    }

    /**
     * Replacing the inverse map does not update the forward map, so the two can fall out of step.
     */
    public void setFloatFlexToValueIdToNumberMap(Map<String, Map<Object, String>> floatFlexToValueIdToNumberMap) {
        this.floatFlexToValueIdToNumberMap = floatFlexToValueIdToNumberMap;
    }

    public Set<String> getFloatIncludeNoneFlexSet() {
        return floatIncludeNoneFlexSet;
    }
}
