package kd.fi.gl.util.assistgroup;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.fi.gl.acct.AcctUtil;

/**
 * 按分类取辅助项: resolves "standard#group" into a data set of the members' master ids (column "masterid"),
 * the group and its sub groups included. The caller's caches (standard ids by "entity*standard", member data
 * sets by "entity*group") are shared across calls.
 */
public class AssistGroupHandle {

    private final String entityId;

    /**
     * These default empty maps let a handle work without initData. Passing the caller's maps makes
     * lookups shared across handles.
     */
    private Map<String, Long> standardMap = new HashMap<>(8);

    private Map<String, DataSet> groupMap = new HashMap<>(8);

    AssistGroupHandle(String entityId) {
        this.entityId = entityId;
    }

    public AssistGroupHandle initData(Map<String, Long> standardMap, Map<String, DataSet> groupMap) {
        // A null argument keeps the current map instead of clearing it.
        if (standardMap != null) {
            this.standardMap = standardMap;
        }
        if (groupMap != null) {
            this.groupMap = groupMap;
        }
        return this;
    }

    /**
     * @return null when the number is not "standard#group"
     */
    public DataSet queryAssistValByGroup(String categoryNumber, String entityId) {
        // An entity passed here wins over the one the handle was built with.
        String entity = entityId == null ? this.entityId : entityId;
        // split drops trailing empty strings, so "std#" gives one part and is refused, while
        // "#grp" gives two parts and passes.
        if (categoryNumber == null || entity == null || categoryNumber.split("#").length != 2) {
            return null;
        }
        return AcctUtil.queryAssistValByGroup(categoryNumber, entity, standardMap, groupMap);
    }
}
