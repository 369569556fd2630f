package kd.fi.gl.reciprocal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.flex.FlexService;

/**
 * Saves assist (flex) value combinations in one batch and answers the id of each combination by
 * its value text (FlexEntireData.concatFlexData()).
 */
public class FlexSaveService {

    /**
     * Static entry point only; the class holds no state.
     */
    private FlexSaveService() {
    }

    public static Map<String, Long> batchSaveFlexData(MainEntityType entityType, List<FlexEntireData> flexEntireDatas) {
        Map<String, Long> result = new HashMap<>(flexEntireDatas.size());
        // An empty list gives an empty map without calling the flex service.
        if (flexEntireDatas.isEmpty()) {
            return result;
        }
        // The ids are read back from these same objects after the save; a combination left without
        // an id is not in the result.
        FlexService.batchSaveFlexData(entityType, flexEntireDatas);
        for (FlexEntireData data : flexEntireDatas) {
            if (data.getId() != null) {
                // Two combinations with the same value text share one key, and the later id wins.
                result.put(data.concatFlexData(), data.getId());
            }
        }
        return result;
    }
}
