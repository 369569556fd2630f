// Stand-in for the platform type kd.sdk.fi.gl.extpoint.report.IAccBalReportQuery: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.report;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportExportDataResult;
import kd.bos.entity.report.ReportQueryParam;

public interface IAccBalReportQuery {
    boolean enable(ReportQueryParam queryParam);

    default DataSet queryBatchBy(ReportQueryParam queryParam) {
        return null;
    }

    default DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        return null;
    }

    default List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        return null;
    }

    default List<AbstractReportColumn> handleColumns(List<AbstractReportColumn> columns) {
        return columns;
    }

    default DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        return null;
    }

    default List<ReportExportDataResult> exportWithSheet(ReportQueryParam queryParam, Object selectedObj) {
        return null;
    }
}
