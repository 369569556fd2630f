// Stand-in for the platform type kd.bos.report.ReportList: not the real platform, only what the general ledger calls.
package kd.bos.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.export.ListExporter;
import kd.bos.mvc.report.ReportListModel;

/** A report list: submitTask runs the report's data plug-in and keeps its rows in the list model. Its rows count from 1 (selected, focused, current rows, getRowData(int)). */
public class ReportList extends AbstractGrid {
    private final ReportListModel reportModel = new ReportListModel();
    private final FlexColumnSplitService flexColumnSplitService = new FlexColumnSplitService();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<Map<String, String>> initField = new ArrayList<>();
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private AbstractReportListDataPlugin dataPlugin;
    private boolean asynQuery;
    private boolean defaultSelectRow = true;
    private boolean selectedAll;
    private boolean closed;
    private int refreshCount;

    public ReportList() {
        reportModel.setSelectedRowsSource(() -> getEntryState().getSelectedRows());
        reportModel.setRowProcessor(this::processRows);
    }

    public ReportList(String key) {
        super(key);
        reportModel.setSelectedRowsSource(() -> getEntryState().getSelectedRows());
        reportModel.setRowProcessor(this::processRows);
    }

    /** The rows of a result set on the model from outside (a print's) go through the report form plug-ins' processRowData, as the grid's rows do. */
    private void processRows(kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        kd.bos.report.plugin.ReportViewPluginProxy proxy = view == null ? null : view.getService(kd.bos.report.plugin.ReportViewPluginProxy.class);
        if (proxy != null) {
            proxy.fireProcessRowData(key, rows, reportModel.getReportQueryParam());
        }
    }

    public ReportListModel getReportModelImpl() {
        return reportModel;
    }

    public IReportListModel getReportModel() {
        reportModel.setCtrlId(key);
        if (view != null && reportModel.getPageId() == null) {
            reportModel.setPageId(view.getPageId());
        } else if (view != null && reportModel.isClosed() && !reportModel.getPageId().equals(view.getPageId())) { // a task's query under its own page id ended: the page's list keeps its own query
            reportModel.closed = false;
            reportModel.setPageId(view.getPageId());
            reportModel.setReportQueryParam(getReportCache().getReportQueryParam(view.getPageId()));
            reportModel.setReportTaskResult(getReportCache().getReportTaskResult(view.getPageId(), key));
        }
        return reportModel;
    }

    public IReportCache getReportCache() {
        return reportModel.getReportCache();
    }

    /** Stand-in: the data plug-in the report form names in its metadata. */
    public AbstractReportListDataPlugin getDataPlugin() {
        return dataPlugin;
    }

    public void setDataPlugin(AbstractReportListDataPlugin dataPlugin) {
        this.dataPlugin = dataPlugin;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<AbstractReportColumn> columns) {
        this.columns = columns == null ? new ArrayList<>() : columns;
    }

    /** The query (runQuery), then its rows go through the report form plug-ins' processRowData once, as the grid's rows do. */
    public void submitTask(ReportQueryParam queryParam, Object selectedObj) {
        runQuery(queryParam, selectedObj);
        kd.bos.report.plugin.ReportViewPluginProxy proxy = view == null ? null : view.getService(kd.bos.report.plugin.ReportViewPluginProxy.class);
        if (proxy != null) {
            proxy.fireProcessRowData(key, reportModel.getRowData(0, getTotalRecords()), queryParam);
        }
    }

    /**
     * Stand-in: runs the data plug-in's query with the parameter (and the selected object: a tree report's node), then its columns (which the query sets up), and keeps
     * the rows (in the model and the report cache); the report view's own query raises processRowData after afterQuery. A plug-in whose queryBatchBy gives rows is
     * queried once a batch of them.
     */
    public void runQuery(ReportQueryParam queryParam, Object selectedObj) {
        clearEntryState(); // a new query's rows: none selected
        getReportModel();
        reportModel.setReportQueryParam(queryParam);
        reportModel.setOtherQueryParam(selectedObj);
        List<AbstractReportColumn> designed = new ArrayList<>(); // each query starts from the designed columns, as they are
        columns.forEach(c -> designed.add(c.copy()));
        ReportTaskResult result = new ReportTaskResult(UUID.randomUUID().toString(), designed);
        AbstractReportListDataPlugin dataPlugin = fresh(this.dataPlugin); // each query runs on a new instance of the data plug-in
        if (dataPlugin != null) {
            dataPlugin.setQueryParam(queryParam);
            dataPlugin.setSelectedObj(selectedObj);
            try {
                DataSet batchBy = dataPlugin.queryBatchBy(queryParam);
                List<Row> rows = new ArrayList<>();
                if (batchBy == null) {
                    keep(dataPlugin.query(queryParam, selectedObj), result, rows);
                } else {
                    ReportBatchQueryInfo batches = queryParam.byBatchInfo();
                    batches.setBatchBy(batchBy.cache(CacheHint.getDefault()));
                    int per = Math.max(1, batches.getCountPerBatch());
                    batches.setCurrentBatchRows(new ArrayList<>());
                    if (batches.getBatchBy().getRowCount() == 0) { // no batch rows: one query, its batch empty
                        keep(dataPlugin.query(queryParam, selectedObj), result, rows);
                    }
                    for (int i = 0; i * per < batches.getBatchBy().getRowCount(); i++) {
                        batches.setCurrentBatchIndex(i);
                        batches.setCurrentBatchRows(batches.getBatchBy().getList(i * per, per));
                        keep(dataPlugin.query(queryParam, selectedObj), result, rows);
                    }
                }
                result.setReportColumns(dataPlugin.getColumns(new ArrayList<>(designed)));
            } catch (RuntimeException e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        if (result.getRowMeta() != null) { // the rows are kept as the cached data set the result names
            kd.bos.algo.CachedDataSet.Builder cached = new kd.bos.algo.CachedDataSet.Builder(result.getRowMeta(), CacheHint.getDefault());
            result.getRows().forEach(cached::append);
            result.setResultId(cached.build().getCacheId());
        }
        reportModel.setReportTaskResult(result);
        reportModel.rowsProcessedByQuery(); // the query's caller hands its rows to processRowData
        if (reportModel.getPageId() != null) {
            getReportCache().setReportQueryParam(reportModel.getPageId(), queryParam);
            getReportCache().setReportTaskResult(reportModel.getPageId(), key, result);
            getReportCache().setProgress(reportModel.getPageId(), 100); // the query has ended
        }
        if (selectedAll) { // a list set to select all selects the new rows
            setSelectedAll(true);
        }
    }

    /** A new instance of the data plug-in's class (a plug-in without a public no-argument constructor is reused). */
    private static AbstractReportListDataPlugin fresh(AbstractReportListDataPlugin plugin) {
        try {
            return plugin == null ? null : plugin.getClass().getConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return plugin;
        }
    }

    private static void keep(DataSet ds, ReportTaskResult result, List<Row> rows) {
        if (ds != null) {
            try (DataSet d = ds) {
                if (result.getRowMeta() == null) {
                    result.setRowMeta(d.getRowMeta());
                }
                for (Row r : d) {
                    rows.add(r);
                }
                result.setRows(rows);
            }
        }
    }

    public int getTotalRecords() {
        return reportModel.getRowCount();
    }

    public void refresh() {
        refreshCount++;
        ReportQueryParam p = reportModel.getReportQueryParam();
        if (p != null) {
            submitTask(p, reportModel.getOtherQueryParam());
        }
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    public void close() {
        closed = true;
        reportModel.close();
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Writes the rows to an Excel file and gives its location: a header row of the shown columns' captions, then each row
     * (read anew and handed to the report's form plug-ins, processRowData, as the grid's rows are) by those columns.
     */
    public String exportExcel() {
        List<AbstractReportColumn> shown = new ArrayList<>();
        shownColumns(reportModel.getColumns().isEmpty() ? columns : reportModel.getColumns(), shown);
        List<kd.bos.entity.datamodel.KeyValue> captions = new ArrayList<>();
        shown.forEach(c -> captions.add(new kd.bos.entity.datamodel.KeyValue(c.getFieldKey(), c.getCaption() == null ? c.getFieldKey() : c.getCaption().toString())));
        kd.bos.dataentity.entity.DynamicObjectCollection rows = reportModel.newRowData();
        kd.bos.report.plugin.ReportViewPluginProxy proxy = view == null ? null : view.getService(kd.bos.report.plugin.ReportViewPluginProxy.class);
        if (proxy != null) {
            proxy.fireProcessRowData(key, rows, reportModel.getReportQueryParam());
        }
        ListExporter exporter = new ListExporter(key, captions);
        for (int i = 0; i < rows.size(); i++) {
            List<Object> values = new ArrayList<>();
            for (AbstractReportColumn c : shown) {
                Object v = rows.get(i).containsProperty(c.getFieldKey()) ? rows.get(i).get(c.getFieldKey()) : null;
                if (v instanceof kd.bos.dataentity.entity.DynamicObject) { // a base-data cell shows its name (or the column's display field)
                    kd.bos.dataentity.entity.DynamicObject o = (kd.bos.dataentity.entity.DynamicObject) v;
                    String display = c instanceof kd.bos.entity.report.ReportColumn && ((kd.bos.entity.report.ReportColumn) c).getDisplayProp() != null
                            ? ((kd.bos.entity.report.ReportColumn) c).getDisplayProp() : o.containsProperty("name") ? "name" : "number";
                    v = o.containsProperty(display) ? o.get(display) : o.getPkValue();
                }
                values.add(v);
            }
            exporter.writeLine(values, i);
        }
        return exporter.flush(null, view == null ? key : view.getEntityId());
    }

    /** The columns a user sees, those of column groups included. */
    private static void shownColumns(List<AbstractReportColumn> columns, List<AbstractReportColumn> out) {
        for (AbstractReportColumn c : columns) {
            if (c instanceof kd.bos.entity.report.ReportColumnGroup) {
                shownColumns(((kd.bos.entity.report.ReportColumnGroup) c).getChildren(), out);
            } else if (!c.isHide()) {
                out.add(c);
            }
        }
    }

    public FlexColumnSplitService getFlexColumnSplitService() {
        return flexColumnSplitService;
    }

    public List<Map<String, String>> getInitField() {
        return initField;
    }

    public void addInitField(String fieldKey, boolean visible) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("fieldkey", fieldKey);
        m.put("isvisible", String.valueOf(visible));
        initField.add(m);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** A click on a cell's link (rows counted from 1, as the list's selected and focused rows): the grid first makes that row the current one, then the listeners get the click. */
    public void hyperLinkClick(String fieldName, int row) {
        entryState.setFocusRow(row);
        if (view != null) {
            view.getModel().setEntryCurrentRowIndex(key, row);
        }
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(e);
        }
    }

    public boolean isAsynQuery() {
        return asynQuery;
    }

    public void setAsynQuery(boolean asynQuery) {
        this.asynQuery = asynQuery;
    }

    public boolean isDefaultSelectRow() {
        return defaultSelectRow;
    }

    public void setDefaultSelectRow(boolean defaultSelectRow) {
        this.defaultSelectRow = defaultSelectRow;
    }

    public boolean isSelectedAll() {
        return selectedAll;
    }

    public void setSelectedAll(boolean selectedAll) {
        this.selectedAll = selectedAll;
        if (selectedAll) {
            int[] all = new int[reportModel.getRowCount()];
            for (int i = 0; i < all.length; i++) {
                all[i] = i + 1; // the list's rows count from 1
            }
            selectRows(all, all.length == 0 ? -1 : 1);
        }
    }
}
