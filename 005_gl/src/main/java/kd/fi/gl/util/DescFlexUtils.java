package kd.fi.gl.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Descriptive dimensions: dimension types that the descriptive flex sets (bd_desc_flexes) list.
 * Their value groups are kept in the descriptive assist table; otherwise they work as FlexUtils.
 */
public class DescFlexUtils {

    /**
     * Descriptive value groups are saved in this table.
     */
    private static final String DESC_ASSIST_TABLE = "T_GL_DESC_ASSIST";

    public static FlexProperty getFlexProperty(String flexField) {
        // Properties come from the same lookup that ordinary dimensions use.
        return FlexUtils.getFlexProperty(flexField);
    }

    public static Map<String, FlexProperty> batchGetFlexProperty(String[] flexFields) {
        return FlexUtils.batchGetFlexProperty(flexFields);
    }

    /**
     * flex field to dimension type id of every dimension a descriptive flex set uses.
     */
    public static Map<String, Long> getAllFlexFieldIdMap() {
        // A flex field listed in several sets maps to the type id read last.
        Map<String, Long> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_desc_flexes",
                "entry.descasstype.id typeid, entry.descasstype.flexfield flexfield", new QFilter[0])) {
            String flexField = row.getString("flexfield");
            // Entries without a flex field are skipped.
            if (flexField != null && !flexField.isEmpty()) {
                result.put(flexField, row.getLong("typeid"));
            }
        }
        return result;
    }

    public static long saveFlexData(Map<String, Object> flexFieldValues, boolean reloadMasterId) {
        return FlexUtils.saveFlexData(flexFieldValues, reloadMasterId, DESC_ASSIST_TABLE);
    }

    public static Map<Map<String, Object>, Long> batchSaveFlexData(Collection<Map<String, Object>> flexFieldValues,
                                                                   boolean reloadMasterId) {
        return FlexUtils.batchSaveFlexData(flexFieldValues, reloadMasterId, DESC_ASSIST_TABLE);
    }
}
