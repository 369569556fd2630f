// Stand-in for the platform type kd.bos.flex.FlexService: not the real platform, only what the general ledger calls.
package kd.bos.flex;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.id.ID;
import kd.bos.orm.ORM;

/**
 * Saves flex value combinations as the assist groups of the store ("gl_assist": the values as JSON in "value" and
 * "assvals"; "gl_assist_bd": a row a value, hg the group, asstype the flex field, assval the value), as the flex table
 * keeps them for the entity's flex fields.
 */
public class FlexService {
    private static final String GROUPS = "gl_assist";
    private static final String VALUES = "gl_assist_bd";

    /** Saves a value combination: a stored group of the same values keeps its id, else a new group is stored. */
    public static synchronized long saveFlexData(MainEntityType entityType, FlexEntireData data) {
        Map<String, String> values = text(data.getFlexValue());
        if (values.isEmpty()) {
            data.setId(0L);
            return 0L;
        }
        Map<Object, Map<String, Object>> groups = new java.util.LinkedHashMap<>();
        for (DynamicObject group : ORM.storeLoad(GROUPS, null)) {
            String json = group.getString("value") != null && !group.getString("value").isEmpty() ? group.getString("value") : group.getString("assvals");
            groups.put(group.getPkValue(), json == null || json.trim().isEmpty() ? new TreeMap<>() : JSON.parseObject(json));
        }
        for (DynamicObject row : ORM.storeLoad(VALUES, null)) { // a group kept as its value rows
            Object hg = row.get("hg") instanceof DynamicObject ? ((DynamicObject) row.get("hg")).getPkValue() : row.get("hg");
            if (hg != null && !groups.containsKey(hg)) {
                groups.put(hg, new TreeMap<>());
            }
            if (hg != null && groups.get(hg) instanceof TreeMap) {
                groups.get(hg).put(row.getString("asstype"), row.get("assval"));
            }
        }
        for (Map.Entry<Object, Map<String, Object>> group : groups.entrySet()) {
            if (values.equals(text(group.getValue()))) {
                long id = Long.parseLong(String.valueOf(group.getKey()));
                data.setId(id);
                return id;
            }
        }
        DynamicObject group = new DynamicObject(EntityMetadataCache.getDataEntityType(GROUPS));
        long id = ID.genLongId();
        group.set("id", id);
        String json = JSON.toJSONString(new TreeMap<>(data.getFlexValue()));
        group.set("value", json);
        group.set("assvals", json);
        ORM.storeSave(group);
        ORM.storeWriteTable(group); // and the flex tables' rows, as the schema's columns mean them
        data.getFlexValue().forEach((flex, value) -> {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(VALUES));
            row.set("id", ID.genLongId());
            row.set("hg", id);
            row.set("asstype", flex);
            row.set("assval", value);
            ORM.storeSave(row);
            ORM.storeWriteTable(row);
        });
        data.setId(id);
        return id;
    }

    /** The values as text by flex field (a number as its whole value), to compare combinations. */
    private static Map<String, String> text(Map<String, Object> values) {
        Map<String, String> out = new TreeMap<>();
        values.forEach((k, v) -> {
            if (v != null && !"".equals(v) && !(v instanceof Number && ((Number) v).longValue() == 0L)) {
                out.put(k, v instanceof Number ? String.valueOf(((Number) v).longValue()) : String.valueOf(v));
            }
        });
        return out;
    }

    public static void batchSaveFlexData(MainEntityType entityType, List<FlexEntireData> datas) {
        for (FlexEntireData d : datas) {
            saveFlexData(entityType, d);
        }
    }
}
