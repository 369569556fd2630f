// Stand-in for the platform type kd.bos.form.flex.FlexValueFormatUtils: not the real platform, only what the general ledger calls.
package kd.bos.form.flex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FlexProp;

/** Display values of a flex (assist dimension) field: one map (key, value, alias) a dimension. */
public class FlexValueFormatUtils {
    public static Object getListDisplayValue(DynamicObject row, FlexProp prop, String basePropertyKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        Object v = row == null ? null : row.get(basePropertyKey);
        if (v instanceof DynamicObject) {
            for (Map.Entry<String, Object> e : ((DynamicObject) v).getValues().entrySet()) {
                if ("id".equals(e.getKey()) || e.getValue() == null) {
                    continue;
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("key", e.getKey());
                m.put("value", e.getValue());
                Object shown = e.getValue() instanceof DynamicObject ? ((DynamicObject) e.getValue()).get("name") : e.getValue();
                m.put("alias", shown == null ? null : String.valueOf(shown));
                list.add(m);
            }
        }
        return list;
    }
}
