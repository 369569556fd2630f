// Stand-in for the platform type kd.fi.bd.util.flex.FlexValueReader: not the real platform, only what the general ledger calls.
package kd.fi.bd.util.flex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexProperty;
import kd.fi.bd.util.BdStore;
import kd.fi.bd.util.FlexUtils;

/** Turns assist value numbers or names into the ids of the flex field's value source objects. */
public class FlexValueReader {
    public enum MatchMode {
        NUMBER, NAME
    }

    private final Long orgId;
    private final MatchMode matchMode;
    private final boolean onlyLeaf;
    private final boolean onlyEnabled;

    public FlexValueReader(Long orgId, MatchMode matchMode) {
        this(orgId, matchMode, false, false);
    }

    public FlexValueReader(Long orgId, MatchMode matchMode, boolean onlyLeaf, boolean onlyEnabled) {
        this.orgId = orgId;
        this.matchMode = matchMode;
        this.onlyLeaf = onlyLeaf;
        this.onlyEnabled = onlyEnabled;
    }

    /** One id a value (null when no object matches), in the order of the values. */
    public List<Object> batchGetFlexValue(String flexField, String[] values) {
        FlexProperty prop = FlexUtils.getFlexProperty(flexField);
        String entity = prop == null ? null : ("2".equals(prop.getValueType()) ? "bos_assistantdata_detail" : prop.getValueSource());
        List<DynamicObject> candidates = entity == null ? new ArrayList<>() : BdStore.all(entity);
        String field = matchMode == MatchMode.NAME ? "name" : "number";
        List<Object> result = new ArrayList<>();
        for (String v : values) {
            Object id = null;
            for (DynamicObject c : candidates) {
                if (onlyLeaf && c.containsProperty("isleaf") && !c.getBoolean("isleaf")) {
                    continue;
                }
                if (onlyEnabled && c.containsProperty("enable") && !"1".equals(c.getString("enable")) && !c.getBoolean("enable")) {
                    continue;
                }
                if (v != null && v.equals(String.valueOf(c.get(field)))) {
                    id = c.getPkValue();
                    break;
                }
            }
            result.add(id);
        }
        return result;
    }
}
