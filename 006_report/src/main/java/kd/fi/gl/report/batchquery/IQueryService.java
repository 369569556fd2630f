/*
 * Produces the report dataset for one batch descriptor and the given query parameters.
 */
package kd.fi.gl.report.batchquery;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 批查询接口
 */
public interface IQueryService<R extends IBatchRow> {
    DataSet queryByBatch(R batchRow, ReportQueryParam reportQueryParam, Object selectObj);
}
