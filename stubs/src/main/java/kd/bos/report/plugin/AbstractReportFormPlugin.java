// Stand-in for the platform type kd.bos.report.plugin.AbstractReportFormPlugin: not the real platform, only what the general ledger calls.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.events.TreeReportListEvent;

/** Base of report form plug-ins: report events are empty hooks; the query parameter is the report view's. */
public class AbstractReportFormPlugin extends AbstractFormPlugin {
    /** A report plug-in's view is a report view (kd.bos.mvc.report.ReportView in a run). */
    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    public ReportQueryParam getQueryParam() {
        return getView() == null ? null : getView().getQueryParam();
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
            NumberFormatProvider numberFormatProvider) {
    }

    public void resetColumns(List<AbstractReportColumn> columns) {
    }

    public void afterCreateColumn(CreateColumnEvent event) {
    }

    public void afterSetModelValue(DynamicObject scheme) {
    }

    public void loadOtherEntryFilter(DynamicObject scheme) {
    }

    public void setOtherEntryFilter(FilterInfo filterInfo) {
    }

    protected void filterContainerInit(FilterContainerInitEvent event, ReportQueryParam queryParam) {
    }

    /** Stand-in only: the report view raises filterContainerInit as its filter container binds. */
    public final void raiseFilterContainerInit(FilterContainerInitEvent event, ReportQueryParam queryParam) {
        filterContainerInit(event, queryParam);
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    public void setTreeReportList(TreeReportListEvent event) {
    }

    public void setExcelName(List<String> names) {
    }
}
