/*
 * Builds a message-queue closing job from a close form's info object. It always copies the
 * organizations, and it copies the book type and waiting period only when they are present.
 */
package kd.fi.gl.business.service.closeperiod.job.impl.adp;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.business.service.closeperiod.job.IClosePeriodJobAdapter;
import kd.fi.gl.business.service.closeperiod.job.impl.mq.MQClosePeriodJob;
import kd.fi.gl.business.service.closeperiod.job.impl.mq.MQClosePeriodJobService;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;

/**
 * 结账Form参数适配器
 */
public class GLCloseFormJobAdapter implements IClosePeriodJobAdapter<MQClosePeriodJob> {

    @Override
    public MQClosePeriodJob buildJob(String jobId, String appNumber, Object... params) {
        ClosePeriodInfo closeInfo = (ClosePeriodInfo) params[0];
        MQClosePeriodJob closePeriodJob = new MQClosePeriodJob(jobId, appNumber);
        closePeriodJob.setCloseOrgIds(closeInfo.getOrgs());
        // The book type is converted through toString and then parsed, so both 123 and "123" give
        // 123L. Null or empty text leaves the book type unset, and non-numeric text throws
        // NumberFormatException.
        if (null != closeInfo.getBooktype() && StringUtils.isNotEmpty(closeInfo.getBooktype().toString())) {
            closePeriodJob.setBookTypeId(Long.valueOf(closeInfo.getBooktype().toString()));
        }
        // Same rule as the book type: a missing or empty period leaves it unset, and "45" becomes
        // 45L.
        if (null != closeInfo.getAwaitPeriodId() && StringUtils.isNotEmpty(closeInfo.getAwaitPeriodId().toString())) {
            closePeriodJob.setAwaitPeriodId(Long.valueOf(closeInfo.getAwaitPeriodId().toString()));
        }
        return closePeriodJob;
    }

    @Override
    public MQClosePeriodJobService getJobService() {
        return MQClosePeriodJobService.getInstance();
    }
}
