// Stand-in for the platform type kd.bos.report.plugin.ReportViewPluginProxy: not the real platform, only what the general ledger calls.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.FormViewPluginProxy;

/** Raises the report events on the report form plug-ins of a view. */
public class ReportViewPluginProxy extends FormViewPluginProxy {
    private void fireReport(java.util.function.Consumer<AbstractReportFormPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                event.accept((AbstractReportFormPlugin) p);
            }
        });
    }

    public boolean fireVerifyQuery(ReportQueryParam queryParam) {
        boolean[] ok = {true};
        fireReport(p -> ok[0] &= p.verifyQuery(queryParam));
        return ok[0];
    }

    public void fireBeforeQuery(ReportQueryParam queryParam) {
        fireReport(p -> p.beforeQuery(queryParam));
    }

    public void fireSetTreeReportList(kd.bos.report.events.TreeReportListEvent e) {
        fireReport(p -> p.setTreeReportList(e));
    }

    public void fireAfterQuery(ReportQueryParam queryParam) {
        fireReport(p -> p.afterQuery(queryParam));
    }

    public void fireProcessRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        fireReport(p -> p.processRowData(gridPK, rowData, queryParam));
    }

    public void fireAfterCreateColumn(String gridPK, List<AbstractReportColumn> columns, ReportQueryParam queryParam, Object selectedObj) {
        kd.bos.report.events.CreateColumnEvent e = new kd.bos.report.events.CreateColumnEvent(gridPK, columns, queryParam, selectedObj);
        fireReport(p -> p.afterCreateColumn(e));
    }

    public void fireResetColumns(List<AbstractReportColumn> columns) {
        fireReport(p -> p.resetColumns(columns));
    }
}
