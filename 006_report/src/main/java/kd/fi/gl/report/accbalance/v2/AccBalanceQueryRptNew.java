/*
 * Wraps the base account balance report with an optional extension point: the constructor loads
 * IAccBalReportQuery plugins and keeps only the first. Each query, export and column method asks
 * that plugin first when it reports enable for the query parameters. It falls back to the
 * inherited behaviour when the plugin is absent or disabled, or when it returns null.
 */
package kd.fi.gl.report.accbalance.v2;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportExportDataResult;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.util.CollectionUtils;
import kd.sdk.fi.gl.extpoint.report.IAccBalReportQuery;

public class AccBalanceQueryRptNew extends BaseAccBalanceQueryRptNew {

    /**
     * Null when no plugin is registered; every override checks it before use.
     */
    private IAccBalReportQuery accBalReportQuery = null;
    
    public AccBalanceQueryRptNew() {
        PluginProxy<IAccBalReportQuery> proxy = PluginProxy.create(IAccBalReportQuery.class,
            "kd.sdk.fi.gl.extpoint.report.accBalReportQuery ");
        if (CollectionUtils.isNotEmpty(proxy.getPlugins())) {
            // Only the first registered plugin is used; any others are ignored.
            this.accBalReportQuery = proxy.getPlugins().get(0);
        }
    }

    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        if (accBalReportQuery != null && accBalReportQuery.enable(queryParam)) {
            DataSet extQueryDs = accBalReportQuery.queryBatchBy(queryParam);
            // A null result means the plugin declines, so the base query runs instead.
            if (extQueryDs != null) {
                return extQueryDs;
            }
        }
        return super.queryBatchBy(queryParam);
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectObj) throws Throwable {
        if (accBalReportQuery != null && accBalReportQuery.enable(queryParam)) {
            DataSet extQueryDs = accBalReportQuery.query(queryParam, selectObj);
            if (extQueryDs != null) {
                return extQueryDs;
            }
        }
        return super.query(queryParam, selectObj);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        List<AbstractReportColumn> extColumns = null;
        // Columns come from the plugin or, if it returns null, from the base class. handleColumns
        // then post-processes whichever list was chosen, so an enabled plugin can adjust the base
        // columns without building its own.
        if (accBalReportQuery != null && accBalReportQuery.enable(getQueryParam())) {
            extColumns = accBalReportQuery.getColumns(columns);
        }
        if (extColumns == null ) {
            extColumns = super.getColumns(columns);
        }
        // enable is evaluated a second time here, against the same query parameters.
        if (accBalReportQuery != null && accBalReportQuery.enable(getQueryParam())) {
            extColumns = accBalReportQuery.handleColumns(extColumns);
        }

        return extColumns;
    }

    @Override
    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        if (accBalReportQuery != null && accBalReportQuery.enable(queryParam)) {
            DataSet extQueryRes = accBalReportQuery.export(queryParam, selectedObj);
            if (extQueryRes != null) {
                return extQueryRes;
            }
        }
        return super.export(queryParam, selectedObj);
    }

    @Override
    public List<ReportExportDataResult> exportWithSheet(ReportQueryParam queryParam, Object selectedObj) {
        if (accBalReportQuery != null && accBalReportQuery.enable(queryParam)) {
            List<ReportExportDataResult> extRes = accBalReportQuery.exportWithSheet(queryParam, selectedObj);
            if (extRes != null) {
                return extRes;
            }
        }
        return super.exportWithSheet(queryParam, selectedObj);
    }

    /**
     * Package-private way to replace or clear the plugin chosen by the constructor; passing null
     * restores the base behaviour in every override.
     */
    void setAccBalReportQuery(IAccBalReportQuery accBalReportQuery) {
        this.accBalReportQuery = accBalReportQuery;
    }
}
