/*
 * Entry point for choosing a batch service: getInstance returns a new DefaultBatchFactory on every
 * call.
 */
package kd.fi.gl.report.subsidiary.v2.batch;

import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.batchquery.IBatchService;

public abstract class SubsiDiaryBatchServiceFactory {

    public static SubsiDiaryBatchServiceFactory getInstance(){
        return new DefaultBatchFactory();
    }

    public abstract IBatchService<SubsiBatchRow> getBatchService(ReportQueryParam queryParam);
}
