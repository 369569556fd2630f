package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Clears the cell formulas that the management statement forms (balance sheet, income statement)
 * keep in their page cache under cell keys "…&rowId&field".
 */
public class ReportClearUtil {

    private static final String CELL_SEPARATOR = "&";

    private final String entityName;

    public ReportClearUtil(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Drops the cached formula of one cell whose value was cleared.
     */
    public void doCacheClear(int rowIdx, String cellKey, AbstractFormPlugin plugin, String rowIdField) {
        // A negative row index or no key removes nothing.
        if (rowIdx < 0 || cellKey == null) {
            return;
        }
        plugin.getPageCache().remove(cellKey);
    }

    /**
     * Drops the cached formulas of the cells the change cleared; a cell key is the row's id (in
     * rowIdField) and the field name.
     */
    public void expressionCacheClear(PropertyChangedArgs args, AbstractFormPlugin plugin, String rowIdField) {
        String fieldName = args.getProperty().getName();
        for (ChangeData changeData : args.getChangeSet()) {
            Object newValue = changeData.getNewValue();
            // Only cells cleared to null or empty text lose their formula; a changed non-empty
            // value keeps it.
            if (newValue != null && !"".equals(newValue.toString())) {
                continue;
            }
            DynamicObject row = changeData.getDataEntity();
            // Rows whose type has no row id property are skipped.
            if (row == null || row.getDataEntityType().getProperties().get(rowIdField) == null) {
                continue;
            }
            String rowId = row.getString(rowIdField);
            // Key example: row id "12" and field "amount" give "12&amount".
            doCacheClear(changeData.getRowIndex(), rowId + CELL_SEPARATOR + fieldName, plugin, rowIdField);
        }
    }

    /**
     * Drops every cached cell formula of the page, so they are read again.
     */
    public static void clearAllExpressionCache(IPageCache pageCache) {
        Map<String, String> all = pageCache.getAll();
        if (all == null || all.isEmpty()) {
            return;
        }
        // Keys are gathered first and removed in one batch, not while the map is walked.
        List<String> keys = new ArrayList<>(all.size());
        for (String key : all.keySet()) {
            // Every key holding "&" is taken for a cell formula; other page cache entries stay.
            if (key != null && key.contains(CELL_SEPARATOR)) {
                keys.add(key);
            }
        }
        if (!keys.isEmpty()) {
            pageCache.batchRemove(keys);
        }
    }
}
