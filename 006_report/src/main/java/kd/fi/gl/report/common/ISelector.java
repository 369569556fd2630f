/*
 * Describes one data source for a report: which fields and filters to query, how to load the data
 * set for given filters, and how each row reaches the collector.
 */
package kd.fi.gl.report.common;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * 报表数据选择器：给出查询字段、过滤条件和数据集，以及处理每行数据的输出函数
 */
public interface ISelector {

    List<String> getQueryFields();

    QFilter[] getQFilters();

    DataSet getDataSet(QFilter[] filters);

    OutPutFunction getOutPutFunction();

    IReportQuery getReportQuery();

    /**
     * 并行查询时按此字段拆分过滤条件（各选择器都按组织 in 过滤）
     */
    default String getSplitField() {
        return "org";
    }
}
