// Stand-in for the platform type kd.bos.entity.report.AbstractReportListDataPlugin: not the real platform, only what the general ledger calls.
package kd.bos.entity.report;

import java.util.List;
import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;
    private Object selectedObj;

    public ReportQueryParam getQueryParam() { return queryParam; }
    public void setQueryParam(ReportQueryParam queryParam) { this.queryParam = queryParam; }

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    /** The data that an export writes: the query's data unless a plug-in gives other. */
    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        try {
            return query(queryParam, selectedObj);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** The export as sheets: one sheet holding export(...)'s data. */
    public List<ReportExportDataResult> exportWithSheet(ReportQueryParam queryParam, Object selectedObj) {
        List<ReportExportDataResult> sheets = new java.util.ArrayList<>();
        sheets.add(new ReportExportDataResult(null, export(queryParam, selectedObj)));
        return sheets;
    }

    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        return null;
    }

    public Object getSelectedObj() { return selectedObj; }
    public void setSelectedObj(Object selectedObj) { this.selectedObj = selectedObj; }
}
