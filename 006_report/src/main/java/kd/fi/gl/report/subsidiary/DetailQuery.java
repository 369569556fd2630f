/*
 * Returns a report's detail DataSet for a selected object, along with the detail row limit and the
 * row count of the last query.
 */
package kd.fi.gl.report.subsidiary;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;

/**
 * 报表明细数据查询
 *
 * @param <T> 选中对象的类型
 */
public interface DetailQuery<T> {

    DataSet query(ReportQueryParam queryParam, T selectedObj, Context context);

    /**
     * 明细行数上限
     */
    int getDetailLimit();

    /**
     * 本次查询得到的明细行数
     */
    int getDetailDsSize();
}
