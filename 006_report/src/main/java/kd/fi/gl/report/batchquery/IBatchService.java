/*
 * Supplies the list of batch descriptors that a batched report query processes.
 */
package kd.fi.gl.report.batchquery;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;

/**
 * 批查询服务接口
 */
public interface IBatchService<R extends IBatchRow> {
    List<R> queryBatches(ReportQueryParam batchQueryParam);

}
