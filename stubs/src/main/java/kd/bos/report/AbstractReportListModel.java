// Stand-in for the platform type kd.bos.report.AbstractReportListModel: not the real platform, only what the general ledger calls.
package kd.bos.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.entity.report.TreeModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The rows of a report list: the task result of the last query, read as entity objects. */
public class AbstractReportListModel extends AbstractReportModel implements IReportListModel {
    protected String ctrlId = "reportlistap";
    protected ReportQueryParam reportQueryParam;
    protected Object otherQueryParam;
    protected ReportTaskResult reportTaskResult;
    /** The rows as objects, once read: what the report's plug-ins set on them (processRowData) stays for later reads. */
    private final java.util.Map<Integer, DynamicObject> rowObjects = new java.util.HashMap<>();
    protected List<AbstractReportColumn> columns = new ArrayList<>();
    private final ReportColumn rowNumberColumn = rowNumberColumn();
    protected MainEntityType entityType;
    protected DynamicObjectType itemType;
    protected final Map<String, Object> userSettings = new LinkedHashMap<>();
    protected Supplier<int[]> selectedRows = () -> new int[0];
    /** The report's form plug-ins' processRowData, which the list hands the rows of a result it did not query itself. */
    private java.util.function.Consumer<DynamicObjectCollection> rowProcessor;
    private boolean toProcess;

    /** Where the list's selected (checked) rows come from: the list control sets it. */
    public void setSelectedRowsSource(Supplier<int[]> selectedRows) {
        this.selectedRows = selectedRows;
    }

    /** Stand-in only: how the rows of a result set from outside (such as a print's cached one) are processed when first read. */
    public void setRowProcessor(java.util.function.Consumer<DynamicObjectCollection> rowProcessor) {
        this.rowProcessor = rowProcessor;
    }

    /** Stand-in only: the list's own query, whose caller hands its rows to processRowData. */
    public void rowsProcessedByQuery() {
        toProcess = false;
    }

    /** The rows from offset start (0 the first), limit of them; with selectedOnly, just those of them that are selected in the list (rows counted from 1). */
    public DynamicObjectCollection getRowData(int start, int limit, boolean selectedOnly) {
        if (!selectedOnly) {
            return getRowData(start, limit);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        int[] selected = selectedRows.get().clone();
        Arrays.sort(selected);
        for (int i : selected) {
            if (i - 1 >= start && i - 1 < start + limit && i <= getRowCount()) {
                rows.add(getRowData(i));
            }
        }
        return rows;
    }

    public String getCtrlId() {
        return ctrlId;
    }

    public void setCtrlId(String ctrlId) {
        this.ctrlId = ctrlId;
    }

    @Override
    public ReportQueryParam getReportQueryParam() {
        return reportQueryParam;
    }

    public void setReportQueryParam(ReportQueryParam reportQueryParam) {
        this.reportQueryParam = reportQueryParam;
    }

    @Override
    public Object getOtherQueryParam() {
        return otherQueryParam;
    }

    public void setOtherQueryParam(Object otherQueryParam) {
        this.otherQueryParam = otherQueryParam;
    }

    public ReportTaskResult getReportTaskResult() {
        return reportTaskResult;
    }

    public void setReportTaskResult(ReportTaskResult reportTaskResult) {
        boolean same = reportTaskResult != null && reportTaskResult == this.reportTaskResult; // the same query's result again (a print reads the cached one)
        this.reportTaskResult = reportTaskResult;
        if (reportTaskResult != null && reportTaskResult.getRows().isEmpty() && reportTaskResult.getResultId() != null) {
            try { // a result made of a cached data set (its id): its rows
                kd.bos.algo.CachedDataSet cached = kd.bos.algo.Algo.getCacheDataSet(reportTaskResult.getResultId());
                reportTaskResult.setRowMeta(cached.getRowMeta());
                reportTaskResult.setRows(new ArrayList<>(cached.getList(0, cached.getRowCount())));
            } catch (kd.bos.algo.AlgoException e) {
                // no cached data set of that id: no rows
            }
        }
        if (!same) { // the same result's rows stay as the grid keeps them (processRowData done)
            rowObjects.clear();
            toProcess = reportTaskResult != null; // another result's rows go through processRowData once read, as the grid's
        }
        if (reportTaskResult != null && reportTaskResult.getReportColumns() != null && !reportTaskResult.getReportColumns().isEmpty()) {
            this.columns = reportTaskResult.getReportColumns();
        }
    }

    public IReportCache getReportCache() {
        return ReportCacheManager.getInstance().getCache();
    }

    /**
     * The list's columns as the grid has them: first its row-number column (fseq, the number the list puts on every row; not a
     * data column, so the list's own export leaves it out), then the report's columns; none before a query gave columns.
     */
    @Override
    public List<AbstractReportColumn> getColumns() {
        if (columns.isEmpty()) {
            return columns;
        }
        List<AbstractReportColumn> all = new ArrayList<>(columns.size() + 1);
        all.add(rowNumberColumn);
        all.addAll(columns);
        return all;
    }

    private static ReportColumn rowNumberColumn() {
        ReportColumn column = new ReportColumn();
        column.setFieldKey("fseq");
        column.setFieldType(ReportColumn.TYPE_INTEGER);
        column.setCaption(new kd.bos.dataentity.entity.LocaleString("序号"));
        column.setHide(true);
        return column;
    }

    public void setColumns(List<AbstractReportColumn> columns) {
        this.columns = columns;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public DynamicObjectType getItemType() {
        return itemType != null ? itemType : entityType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public TreeModel getTreeModel() {
        return pageId == null ? null : getReportCache().getReportTreeModel(pageId);
    }

    @Override
    public int getRowCount() {
        return reportTaskResult == null ? 0 : reportTaskResult.getRows().size();
    }

    /**
     * The row of that index, counted from 1 as the list's rows are (its fseq): the index a plug-in gets from the list's current, focused or selected row.
     * Read anew and handed alone to the report's form plug-ins (processRowData), as the list loads a single row; what they keep of it (a page-cache list) is then its.
     */
    @Override
    public DynamicObject getRowData(int row) {
        if (rowProcessor == null || row < 1 || row > getRowCount()) {
            return rowAt(row - 1);
        }
        DynamicObjectCollection one = new DynamicObjectCollection();
        one.add(newRow(row - 1));
        rowProcessor.accept(one);
        return one.get(0);
    }

    /** The row at an offset (0 the first). */
    private DynamicObject rowAt(int row) {
        if (reportTaskResult == null || row < 0 || row >= reportTaskResult.getRows().size()) {
            return null;
        }
        if (toProcess && rowProcessor != null) { // the rows of a result set from outside: processRowData over them all, once
            toProcess = false;
            DynamicObjectCollection all = new DynamicObjectCollection();
            for (int i = 0; i < getRowCount(); i++) {
                all.add(rowObjects.computeIfAbsent(i, this::newRow));
            }
            rowProcessor.accept(all);
        }
        return rowObjects.computeIfAbsent(row, this::newRow);
    }

    private DynamicObject newRow(int r) {
        DynamicObject obj = toObject(reportTaskResult.getRows().get(r), reportTaskResult.getRowMeta());
        if (obj.get("fseq") == null) {
            obj.set("fseq", r + 1); // the list's row number
        }
        return obj;
    }

    /** All rows read anew from the result (as an export reads them), not the objects the grid keeps. */
    public DynamicObjectCollection newRowData() {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (int i = 0; i < getRowCount(); i++) {
            rows.add(newRow(i));
        }
        return rows;
    }

    public DynamicObjectCollection getRowData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        int count = getRowCount();
        int to = Math.min(count, Math.max(0, start) + Math.max(0, limit));
        for (int i = Math.max(0, start); i < to; i++) {
            rows.add(rowAt(i));
        }
        return rows;
    }

    @Override
    public Object getValue(int row, String fieldKey) {
        DynamicObject obj = getRowData(row);
        return obj == null ? null : obj.get(fieldKey);
    }

    protected DynamicObject toObject(Row row, RowMeta meta) {
        DynamicObjectType type = getItemType();
        if (type == null && meta != null) { // a row type of the query's fields: a base-data column's a base-data property, a text column's text
            type = new DynamicObjectType("reportrow");
            Map<String, ReportColumn> byKey = new java.util.HashMap<>();
            flatten(columns, byKey);
            for (int i = 0; i < meta.getFieldCount(); i++) {
                DataType t = meta.getField(i).getDataType();
                ReportColumn c = byKey.get(meta.getField(i).getName());
                Class<?> javaType = t == null || t.getJavaType() == null ? Object.class : t.getJavaType();
                if (c != null) {
                    register(type, c, javaType);
                } else {
                    type.registerProperty(meta.getField(i).getName(), javaType, null, true);
                }
            }
            for (ReportColumn c : byKey.values()) { // a row holds its designed columns: those the query lacks too
                if (meta.getFieldIndex(c.getFieldKey(), false) < 0 && !type.getProperties().containsKey(c.getFieldKey())) {
                    register(type, c, Object.class);
                }
            }
            if (meta.getFieldIndex("fseq", false) < 0) {
                type.registerProperty("fseq", Integer.class, null, true);
            }
        }
        DynamicObject obj = type == null ? new DynamicObject() : new DynamicObject(type);
        if (meta != null) {
            for (int i = 0; i < meta.getFieldCount(); i++) {
                obj.set(meta.getField(i).getName(), row.get(i));
            }
        }
        for (AbstractReportColumn c : columns) { // a column with a data field shows it (also over a query field of its key); a base-data column's id is its stored object
            if (c instanceof ReportColumn && ((ReportColumn) c).getDataField() != null && (obj.get(c.getFieldKey()) == null
                    || meta != null && meta.getFieldIndex(((ReportColumn) c).getDataField(), false) >= 0)) {
                obj.set(c.getFieldKey(), obj.get(((ReportColumn) c).getDataField()));
            }
            if (c instanceof ReportColumn && "basedata".equals(((ReportColumn) c).getFieldType()) && ((ReportColumn) c).getEntityId() != null
                    && obj.get(c.getFieldKey()) != null && !(obj.get(c.getFieldKey()) instanceof DynamicObject)) {
                obj.set(c.getFieldKey(), BusinessDataServiceHelper.loadSingleFromCache(obj.get(c.getFieldKey()), ((ReportColumn) c).getEntityId()));
            }
        }
        return obj;
    }

    /** A column's property on a row type: a base-data column's a base-data property, a text column's text, else of the given type. */
    private static void register(DynamicObjectType type, ReportColumn c, Class<?> javaType) {
        if ("basedata".equals(c.getFieldType()) && c.getEntityId() != null) {
            kd.bos.entity.property.BasedataProp p = new kd.bos.entity.property.BasedataProp();
            p.setName(c.getFieldKey());
            p.setBaseEntityId(c.getEntityId());
            p.setComplexType(kd.bos.entity.EntityMetadataCache.getDataEntityType(c.getEntityId()));
            type.registerComplexProperty(p);
        } else if ("text".equals(c.getFieldType())) {
            kd.bos.entity.property.TextProp p = new kd.bos.entity.property.TextProp();
            p.setName(c.getFieldKey());
            type.registerSimpleProperty(p);
        } else {
            type.registerProperty(c.getFieldKey(), javaType, null, true);
        }
    }

    /** The report's columns by key, those of column groups included. */
    private static void flatten(List<AbstractReportColumn> columns, Map<String, ReportColumn> byKey) {
        for (AbstractReportColumn c : columns == null ? new ArrayList<AbstractReportColumn>() : columns) {
            if (c instanceof ReportColumn) {
                byKey.putIfAbsent(c.getFieldKey(), (ReportColumn) c);
            } else if (c instanceof kd.bos.entity.report.ReportColumnGroup) {
                flatten(((kd.bos.entity.report.ReportColumnGroup) c).getChildren(), byKey);
            }
        }
    }

    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
            NumberFormatProvider numberFormatProvider) {
    }

    public Object getCurrUserSetting(String key) {
        return userSettings.get(key);
    }

    public void setCurrUserSetting(String key, Object value) {
        userSettings.put(key, value);
    }
}
