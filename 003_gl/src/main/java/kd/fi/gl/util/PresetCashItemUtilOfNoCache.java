package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Preset cash-flow items looked up fresh from the database each time (for the preset list and edit
 * forms, where presets change while the user works).
 */
public class PresetCashItemUtilOfNoCache {

    private static final String PRESET_ENTITY = "gl_presetcashflowitem";
    private static final String ITEM_ENTITY = "gl_cashflowitem";

    private PresetCashItemUtilOfNoCache() {
    }

    /**
     * The org's superior orgs from the top level down (in the administrative view), with the org
     * itself last when asked for.
     */
    public static List<Long> getAllSuperiorOrgIds(Object orgId, boolean includeSelf) {
        // A null, blank or non-numeric org is read as 0.
        long org = toLong(orgId);
        List<Long> ids = new ArrayList<>(GLUtil.getAllSuperiorOrgIdsOrderByLevel(org));
        // Long.valueOf makes this remove by value; a plain long would bind to remove(int) and drop
        // by index.
        ids.remove(Long.valueOf(org));
        // Org 0 is never added.
        if (includeSelf && org != 0L) {
            ids.add(org);
        }
        return ids;
    }

    /**
     * Ids of the leaf cash-flow items under the tree node (the node itself when it is a leaf) that
     * the orgs created; every leaf of the orgs when no node (or the root) is chosen.
     */
    public static List<Object> getLeafNodes(Object curNode, List<Long> orgIds, Object curOrg) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
        // Copied, so the caller's list stays as it was; the current org is added once.
        List<Long> orgs = new ArrayList<>(orgIds);
        long org = toLong(curOrg);
        if (org != 0L && !orgs.contains(org)) {
            orgs.add(org);
        }
        filters.add(new QFilter("createorg", "in", orgs));
        long nodeId = toLong(curNode);
        if (nodeId != 0L) {
            DynamicObject node = QueryServiceHelper.queryOne(ITEM_ENTITY, "id, longnumber, isleaf",
                    new QFilter("id", "=", nodeId).toArray());
            // An unknown node leaves the filter as it is, so every leaf of the orgs comes back.
            if (node != null) {
                // A leaf node is returned alone, without checking its creating org.
                if (node.getBoolean("isleaf")) {
                    List<Object> self = new ArrayList<>(1);
                    self.add(node.getLong("id"));
                    return self;
                }
                // Descendants are matched by the prefix of their long number.
                filters.add(new QFilter("longnumber", "like", node.getString("longnumber") + "%"));
            }
        }
        List<Object> ids = new ArrayList<>(16);
        for (DynamicObject item : QueryServiceHelper.query(ITEM_ENTITY, "id", filters.toArray(new QFilter[0]))) {
            ids.add(item.getLong("id"));
        }
        return ids;
    }

    /**
     * Ids of the presets of the org or its superiors in the account table whose item is an ancestor
     * of the item with this long number, the nearest ancestor first.
     */
    public static List<Object> getUsedPresetIds(long orgId, long accountTableId, String longNumber) {
        List<Object> ids = new ArrayList<>(4);
        if (longNumber == null || longNumber.isEmpty()) {
            return ids;
        }
        QFilter[] filters = new QFilter[] {new QFilter("createorg", "in", getAllSuperiorOrgIds(orgId, true)),
                new QFilter("accounttable", "=", accountTableId)};
        // All presets of the orgs are read and the ancestors are picked in memory.
        DynamicObjectCollection presets = QueryServiceHelper.query(PRESET_ENTITY, "id, group.longnumber", filters);
        List<DynamicObject> ancestors = new ArrayList<>(presets.size());
        for (DynamicObject preset : presets) {
            String groupLongNumber = preset.getString("group.longnumber");
            // Strict ancestors only, split at "@": "01@02@03" has ancestors "01" and "01@02", but
            // not itself or "01@0".
            if (groupLongNumber != null && !groupLongNumber.equals(longNumber)
                    && longNumber.startsWith(groupLongNumber + "@")) {
                ancestors.add(preset);
            }
        }
        // A longer long number is a nearer ancestor, so "01@02" comes before "01".
        ancestors.sort(Comparator.comparingInt((DynamicObject x) -> x.getString("group.longnumber").length()).reversed());
        for (DynamicObject preset : ancestors) {
            ids.add(preset.getLong("id"));
        }
        return ids;
    }

    /**
     * 0 stands for no id: null, blank and non-numeric input all give 0.
     */
    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
