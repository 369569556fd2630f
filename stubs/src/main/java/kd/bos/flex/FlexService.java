// Stand-in for the platform type kd.bos.flex.FlexService: not the real platform, only what the general ledger calls.
package kd.bos.flex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.id.ID;

public class FlexService {
    private static final Map<String, Map<String, Long>> SAVED = new HashMap<>();

    /** Saves a flex value combination once per entity: the same combination always gets the same id. */
    public static synchronized long saveFlexData(MainEntityType entityType, FlexEntireData data) {
        String key = data.concatFlexData();
        if (key.isEmpty()) {
            data.setId(0L);
            return 0L;
        }
        String entity = entityType.getName() != null ? entityType.getName() : entityType.getAlias();
        Map<String, Long> saved = SAVED.computeIfAbsent(String.valueOf(entity), k -> new HashMap<>());
        Long id = saved.computeIfAbsent(key, k -> ID.genLongId());
        data.setId(id);
        return id;
    }

    /** Stand-in helper: the saved value combinations of an entity (or table alias), key -> id. */
    public static synchronized Map<String, Long> getSavedFlexData(String entity) {
        return new HashMap<>(SAVED.getOrDefault(entity, new HashMap<>()));
    }

    public static void batchSaveFlexData(MainEntityType entityType, List<FlexEntireData> datas) {
        for (FlexEntireData d : datas) {
            saveFlexData(entityType, d);
        }
    }
}
