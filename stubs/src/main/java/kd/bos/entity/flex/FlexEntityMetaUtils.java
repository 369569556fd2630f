// Stand-in for the platform type kd.bos.entity.flex.FlexEntityMetaUtils: not the real platform, only what the general ledger calls.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.FlexEntityType;

public class FlexEntityMetaUtils {
    private static final Map<String, FlexProperty> PROPERTIES = new ConcurrentHashMap<>();

    /** Stand-in helper: a run registers the flex (assist) properties it uses. */
    public static void register(FlexProperty property) {
        if (property.getIndex() == 0) {
            property.setIndex(PROPERTIES.size() + 1);
        }
        PROPERTIES.put(property.getFlexField(), property);
    }

    /** The property of a dimension type a run stored (bd_asstacttype), else the one registered. */
    public static FlexProperty getFlexProperty(String flexField) {
        FlexProperty stored = kd.fi.bd.util.FlexUtils.batchGetFlexProperty(new String[] {flexField}).get(flexField);
        if (stored != null) {
            return stored;
        }
        return PROPERTIES.computeIfAbsent(flexField, f -> {
            FlexProperty p = new FlexProperty(f);
            p.setIndex(PROPERTIES.size() + 1);
            return p;
        });
    }

    public static List<FlexProperty> getFlexProperties(int flexTypeId) {
        List<FlexProperty> list = new ArrayList<>();
        for (FlexProperty p : PROPERTIES.values()) {
            if (p.getFlexTypeId() == flexTypeId) {
                list.add(p);
            }
        }
        return list;
    }

    public static FlexEntityType getBasedataPropFlexEntityType(String entity, String property, int flexTypeId, List<Long> propIds) {
        FlexEntityType type = new FlexEntityType(entity + "_" + property + "_flex");
        type.registerProperty("id", Long.class, 0L, false).setPrimaryKey(true);
        for (FlexProperty p : PROPERTIES.values()) {
            if (p.getId() != null && propIds.contains(p.getId())) {
                type.registerSimpleProperty(new DynamicSimpleProperty(p.getFlexField(), Object.class, null));
            }
        }
        return type;
    }
}
