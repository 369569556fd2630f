/*
 * Builds a message-queue closing job from a list of book records and a waiting period ID. It
 * submits through the single shared MQ job service.
 */
package kd.fi.gl.business.service.closeperiod.job.impl.adp;

import java.util.List;
import java.util.stream.Collectors;

import kd.fi.gl.business.service.closeperiod.job.IClosePeriodJobAdapter;
import kd.fi.gl.business.service.closeperiod.job.impl.mq.MQClosePeriodJob;
import kd.fi.gl.business.service.closeperiod.job.impl.mq.MQClosePeriodJobService;
import kd.fi.gl.business.vo.closeperiod.ClosePeriodBookVO;

public class APIClosePeriodJobAdapter implements IClosePeriodJobAdapter<MQClosePeriodJob> {

    @Override
    public MQClosePeriodJob buildJob(String jobId, String appNumber, Object... params) {
        // params must hold the book list at index 0 and a Long period ID at index 1. Other types
        // throw ClassCastException, and fewer arguments throw ArrayIndexOutOfBoundsException.
        List<ClosePeriodBookVO> books = (List<ClosePeriodBookVO>) params[0];
        Long awaitPeriodId = (Long) params[1];
        MQClosePeriodJob closePeriodJob = new MQClosePeriodJob(jobId, appNumber);
        closePeriodJob.setCloseOrgIds(books.stream().map(ClosePeriodBookVO::getOrgId).collect(Collectors.toList()));
        // The book type comes from the first book only, so an empty list throws. The book types of
        // the other books are not compared.
        closePeriodJob.setBookTypeId(books.get(0).getBookTypeId());
        closePeriodJob.setAwaitPeriodId(awaitPeriodId);
        return closePeriodJob;
    }

    @Override
    public MQClosePeriodJobService getJobService() {
        return MQClosePeriodJobService.getInstance();
    }
}
