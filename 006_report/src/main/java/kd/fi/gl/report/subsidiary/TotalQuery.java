/*
 * Returns a report's total DataSet for a selected object; the second overload also receives an
 * already queried detail DataSet as input.
 */
package kd.fi.gl.report.subsidiary;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;

/**
 * 报表合计数据查询：直接查询，或由已查出的明细数据计算
 *
 * @param <T> 选中对象的类型
 */
public interface TotalQuery<T> {

    DataSet query(ReportQueryParam queryParam, T selectedObj, Context context);

    DataSet query(ReportQueryParam queryParam, T selectedObj, DataSet detailDS, Context context);
}
