/*
 * Parses a flex-field JSON object into a map once at construction and keeps both the text and the
 * map for equality checks. Blank text yields an empty map.
 */
package kd.fi.gl.flex;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 辅助核算字段json
 * 提供辅助核算字段json的反序列化
 */
public class FlexValueJson {

    /**
     * 辅助核算json
     */
    private final String valueJson;

    /**
     * 辅助核算值的映射关系
     */
    private final Map<String, Object> valueMap;

    @SdkDeprecated
    public FlexValueJson(String valueJson) {
        this.valueJson = valueJson;
        if (StringUtils.isBlank(this.valueJson)) {
            valueMap = new HashMap<>();
        } else {
            Map<String, Object> map = SerializationUtils.fromJsonString(this.valueJson, Map.class);
            valueMap = new HashMap<>(map.size());
            map.forEach((k,v)->{
                // Integer values are widened to Long, so a JSON entry like "f":5 is stored as 5L;
                // values of other types are kept as parsed.
                if(v instanceof Integer) {
                    valueMap.put(k, Long.valueOf(v.toString()));
                } else {
                    valueMap.put(k, v);
                }

            });
        }
    }

    /**
     * 获取辅助核算值的映射关系
     * @return 辅助核算映射 key -> flex value map
     */
    @SdkDeprecated
    public Map<String, Object> getValueMap() {
        return valueMap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FlexValueJson other = (FlexValueJson) o;
        // Both the text and the map must match, so two JSON strings that parse to the same map but
        // differ in spacing or key order are not equal.
        return Objects.equals(valueJson, other.valueJson)&&valueMap.equals(other.valueMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(valueJson, valueMap);
    }
}
