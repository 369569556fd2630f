/*
 * Both query and getColumns look the check service up anew from the filter's checktype string.
 * They therefore use the same service only while that checktype is unchanged. Data and columns
 * both come from that service.
 */
package kd.fi.gl.report;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.reciprocal.datarepair.service.IDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

/**
 * 往来数据检查与修复报表的数据插件：按过滤条件的检查类型（checktype）取其检查单元，列出单元查出的有误往来数据及其列
 */
public class ReciprocalDataCheckQueryRpt extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        return getCheckService(queryParam).queryCheckDataSet(queryParam);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // Reads the query param held by the plug-in rather than one passed in, so the columns
        // follow the latest query's filter.
        return getCheckService(getQueryParam()).getColums(columns);
    }

    /**
     * Maps the checktype string to its check-and-repair service.
     */
    private static IDataCheckAndRepairService getCheckService(ReportQueryParam queryParam) {
        return ReciprocalDataRepairUtil.getDataCheckAndRepairService(queryParam.getFilter().getString("checktype"));
    }
}
