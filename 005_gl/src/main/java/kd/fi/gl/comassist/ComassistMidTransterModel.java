package kd.fi.gl.comassist;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.CommonAssistUtil;

/**
 * Turns the common-assist values of one account table into the master ids the balances are kept
 * by. The master ids of the values met are read in one query per common assist.
 */
public class ComassistMidTransterModel {

    private final ComAssistTable table;

    /**
     * common assist index (1, 2, ...) to value id to master id
     */
    private final Map<Integer, Map<Long, Long>> masterIds = new HashMap<>(4);

    public ComassistMidTransterModel(ComAssistTable table, Map<Integer, Set<Long>> valueIds) {
        this.table = table;
        if (valueIds != null) {
            valueIds.forEach(this::load);
        }
    }

    /**
     * Empty when there is no table, when the index has no common assist, or when its source keeps
     * no master id.
     */
    private Optional<String> masterIdSource(int index) {
        if (table == null) {
            return Optional.empty();
        }
        return table.getCommonAssist(CommonAssistUtil.getComassistField(index))
                .map(commonAssist -> commonAssist.valueSource)
                .filter(CommonAssistUtil::hasMasteridProp);
    }

    private void load(int index, Set<Long> ids) {
        Optional<String> source = masterIdSource(index);
        // Nothing is queried for an empty id set or for an index whose source has no master ids.
        if (!source.isPresent() || ids.isEmpty()) {
            return;
        }
        Map<Long, Long> idToMaster = masterIds.computeIfAbsent(index, k -> new HashMap<>(ids.size()));
        for (DynamicObject row : QueryServiceHelper.query(source.get(), "id,masterid",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            // Ids the query does not return stay unmapped and later convert to themselves.
            idToMaster.put(row.getLong("id"), row.getLong("masterid"));
        }
    }

    /**
     * The master id of the value of the index-th common assist; the value itself when its source
     * keeps no master id, and 0 for no value.
     */
    public long convertMid(int index, Long valueId) {
        // Null and 0 both mean no value.
        if (valueId == null || valueId == 0L) {
            return 0L;
        }
        if (!masterIdSource(index).isPresent()) {
            return valueId;
        }
        Map<Long, Long> idToMaster = masterIds.computeIfAbsent(index, k -> new HashMap<>(4));
        // An id that was not found is not remembered, so each conversion of it queries again.
        if (!idToMaster.containsKey(valueId)) {
            load(index, Collections.singleton(valueId));
        }
        // Example: value 5 with master id 3 gives 3; a value missing from its source gives 5
        // itself.
        return idToMaster.getOrDefault(valueId, valueId);
    }
}
