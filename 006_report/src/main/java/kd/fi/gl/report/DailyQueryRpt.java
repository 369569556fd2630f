package kd.fi.gl.report;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.common.DailyRptParallelQuery;

/**
 * 日报表查询: the daily journal report's data plug-in (form gl_rpt_daily).
 */
public class DailyQueryRpt extends AbstractReportListDataPlugin {

    /**
     * Set by query and read by getColumns, which the report calls after the query.
     */
    private DailyRptQueryParam qpRpt;

    @Override
    public DataSet query(ReportQueryParam param, Object o) {
        // Each query replaces qpRpt, so the columns always follow the latest query on this
        // instance.
        qpRpt = new DailyRptQueryParam(param.getFilter(), "gl_rpt_daily");
        return new DailyRptParallelQuery(qpRpt).query();
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        return new DailyHelper(qpRpt).getReportColumn(columns);
    }
}
