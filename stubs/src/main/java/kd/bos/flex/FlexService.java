// Stand-in for the platform type kd.bos.flex.FlexService: not the real platform, only what the general ledger calls.
package kd.bos.flex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;

public class FlexService {
    private static final Map<String, Map<String, Long>> SAVED = new HashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1000L);

    /** Saves a flex value combination once per entity: the same combination always gets the same id. */
    public static synchronized long saveFlexData(MainEntityType entityType, FlexEntireData data) {
        String key = data.concatFlexData();
        if (key.isEmpty()) {
            data.setId(0L);
            return 0L;
        }
        Map<String, Long> saved = SAVED.computeIfAbsent(entityType.getName(), k -> new HashMap<>());
        Long id = saved.computeIfAbsent(key, k -> NEXT_ID.incrementAndGet());
        data.setId(id);
        return id;
    }

    public static void batchSaveFlexData(MainEntityType entityType, List<FlexEntireData> datas) {
        for (FlexEntireData d : datas) {
            saveFlexData(entityType, d);
        }
    }
}
