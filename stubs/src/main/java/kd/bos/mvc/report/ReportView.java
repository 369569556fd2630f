// Stand-in for the platform type kd.bos.mvc.report.ReportView: not the real platform, only what the general ledger calls.
package kd.bos.mvc.report;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.ReportViewPluginProxy;

/** A plain report view: refresh() runs the platform's query order over the plug-ins and the "reportlistap" list. */
public class ReportView extends FormView implements IReportView {
    private ReportQueryParam queryParam = new ReportQueryParam();
    private ExportProgress exportProgress;

    public ReportView() {
        this(null);
    }

    public ReportView(String entityId) {
        super(entityId, null);
    }

    @Override
    protected FormShowParameter newShowParameter() {
        return new ReportShowParameter();
    }

    @Override
    protected FormViewPluginProxy newPluginProxy() {
        return new ReportViewPluginProxy();
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    @Override
    public ReportList getReportList() {
        return getControl("reportlistap");
    }

    public ExportProgress getExportProgress() {
        return exportProgress;
    }

    public void setExportProgress(ExportProgress exportProgress) {
        this.exportProgress = exportProgress;
    }

    /**
     * A query started from the filter panel: the query's filter takes the model's values, one item a field (a
     * multi-select base-data field's item: its base-data objects), then the query; false when verifyQuery refused it.
     */
    public boolean search() {
        FilterInfo filter = new FilterInfo();
        for (Map.Entry<String, Object> e : getModel().getDataEntity().getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty()) {
                v = null; // nothing picked in a multi-select filter field
            }
            if (v instanceof DynamicObjectCollection && !((DynamicObjectCollection) v).isEmpty()
                    && ((DynamicObjectCollection) v).get(0).containsProperty("fbasedataid")) {
                DynamicObjectCollection refs = new DynamicObjectCollection();
                ((DynamicObjectCollection) v).forEach(row -> refs.add(row.getDynamicObject("fbasedataid")));
                v = refs;
            }
            filter.addFilterItem(e.getKey(), v);
        }
        queryParam.setFilter(filter);
        return query();
    }

    @Override
    public void refresh() {
        query();
    }

    /** verifyQuery, beforeQuery, setTreeReportList, the list's query, afterQuery, then processRowData over the rows; false when verifyQuery refused. */
    private boolean query() {
        ReportViewPluginProxy proxy = (ReportViewPluginProxy) pluginProxy;
        if (!proxy.fireVerifyQuery(queryParam)) {
            return false;
        }
        proxy.fireBeforeQuery(queryParam);
        proxy.fireSetTreeReportList(new kd.bos.report.events.TreeReportListEvent(this));
        ReportList list = getReportList();
        list.submitTask(queryParam, null);
        proxy.fireAfterQuery(queryParam);
        proxy.fireProcessRowData(list.getKey(), list.getReportModelImpl().getRowData(0, list.getTotalRecords()), queryParam);
        return true;
    }
}
