package kd.fi.gl.comassist;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.comassist.model.ComAssistTable;

/**
 * The common-assist converters of the account tables met in one run, keyed by account table id.
 */
public class ComassistContext {

    private final Map<Long, ComassistMidTransterModel> tables = new HashMap<>(4);

    /**
     * Prepares a converter for each account table with the common-assist value ids met in it
     * (account table id to common assist index to value ids).
     */
    public void init(Map<Long, Map<Integer, Set<Long>>> acctTableValueIds) {
        // Replaces any converter already made for a table; value ids not listed are loaded one at
        // a time on demand.
        acctTableValueIds.forEach((acctTableId, valueIds) ->
                tables.put(acctTableId, new ComassistMidTransterModel(ComAssistTable.get(acctTableId), valueIds)));
    }

    public ComassistMidTransterModel getComassistTable(Long acctTableId) {
        // A table that init did not prepare gets a converter that loads master ids one value at a
        // time.
        return tables.computeIfAbsent(acctTableId,
                id -> new ComassistMidTransterModel(ComAssistTable.get(id), null));
    }
}
