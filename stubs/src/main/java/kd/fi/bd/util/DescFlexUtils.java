// Stand-in for the platform type kd.fi.bd.util.DescFlexUtils: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexProperty;

/** Description (text) flex properties, read from 'bd_desc_flexes' of the store. */
public class DescFlexUtils {
    public static final String ENTITY = "bd_desc_flexes";

    public static Map<String, Long> getAllFlexFieldIdMap() {
        Map<String, Long> result = new LinkedHashMap<>();
        for (DynamicObject d : BdStore.all(ENTITY)) {
            String field = d.getString("flexfield");
            if (field != null && !field.isEmpty()) {
                result.put(field, BdStore.idOf(d.getPkValue()));
            }
        }
        return result;
    }

    public static Map<String, FlexProperty> batchGetFlexProperty(String[] flexFields) {
        Set<String> wanted = new HashSet<>(java.util.Arrays.asList(flexFields));
        Map<String, FlexProperty> result = new LinkedHashMap<>();
        for (DynamicObject d : BdStore.all(ENTITY)) {
            String field = d.getString("flexfield");
            if (field != null && wanted.contains(field)) {
                result.put(field, FlexUtils.toFlexProperty(d));
            }
        }
        return result;
    }
}
