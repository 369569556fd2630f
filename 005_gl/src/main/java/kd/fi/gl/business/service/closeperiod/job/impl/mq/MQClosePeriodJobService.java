/*
 * Runs period-close jobs by sending work to the "fi.gl.closeperiod_queue" message queue, and
 * reports their progress from the state kept by MQClosePeriodJobHelper. asyncCommit first marks
 * one sub-job per organisation as unfinished, then publishes the organisations in batches; each
 * message is a copy of one shared parameter set. Consumers are expected to update those states and
 * record check-item results. getJobInfo reads them back, and clearJobInfo drops the states. The
 * class is a singleton reached through getInstance.
 */
package kd.fi.gl.business.service.closeperiod.job.impl.mq;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.fi.gl.business.service.closeperiod.job.ClosePeriodJobInfo;
import kd.fi.gl.business.service.closeperiod.job.ClosePeriodSubJobInfo;
import kd.fi.gl.business.service.closeperiod.job.IClosePeriodJobService;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.fi.gl.enums.ClosePeriodStateEnum;
import kd.fi.gl.enums.GLBillParamEnum;

public class MQClosePeriodJobService implements IClosePeriodJobService<MQClosePeriodJob> {

    private static final MQClosePeriodJobService INSTANCE = new MQClosePeriodJobService();

    public static MQClosePeriodJobService getInstance() {
        return INSTANCE;
    }

    private MQClosePeriodJobService() {
    }

    @Override
    public String asyncCommit(MQClosePeriodJob job) {

        // 设置task的初始值
        List<MQClosePeriodSubJobState> initStates = job.getCloseOrgIds().stream()
                .map(x -> MQClosePeriodSubJobState.empty(String.valueOf(x))).collect(Collectors.toList());
        // States are written before any message goes out, so a status query made right after
        // commit already sees every organisation as unfinished rather than missing.
        MQClosePeriodJobHelper.updateSubJobStates(job.getJobId(), initStates);

        MessagePublisher publisher = MQFactory.get().createSimplePublisher("fi", "fi.gl.closeperiod_queue");
        try {
            ClosePeriodInfo closePeriodInfo = buildMQParams(job);
            // The batch size comes from a configurable parameter; for example, 120 orgs with a
            // size of 50 give three messages carrying 50, 50 and 20 orgs.
            List<List<Long>> partition = Lists.partition(job.getCloseOrgIds(),
                    GLBillParamEnum.CLOSE_PERIOD_MQ_CONSUME_ORG_SIZE.getIntegerValue());
            for (List<Long> orgIds : partition) {
                // Each batch gets its own copy, so setting its orgs does not change the shared
                // template or an earlier message.
                ClosePeriodInfo copy = closePeriodInfo.copy();
                copy.setOrgs(orgIds);
                publisher.publish(SerializationUtils.toJsonString(copy));
            }
        } finally {
            // Closed in finally, so the publisher is released even if building the parameters or
            // publishing throws part way through.
            publisher.close();
        }

        return job.getJobId();
    }

    private ClosePeriodInfo buildMQParams(MQClosePeriodJob job) {
        ClosePeriodInfo closeInfo = new ClosePeriodInfo();
        closeInfo.setPageId(job.getJobId());
        closeInfo.setBizapp(job.getAppNumber());
        closeInfo.setBooktype(job.getBookTypeId());
        closeInfo.setAwaitPeriodId(job.getAwaitPeriodId());
        // Serialises the caller's request context into the message so the consumer can run in the
        // same user and account context.
        closeInfo.setRequestContextStr(SerializationUtils.serializeToBase64(RequestContext.get()));

        // Looks up which entity, org field and book-type field the consumer should update for this
        // business app.
        BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(job.getAppNumber());
        closeInfo.setFormId(bookRegisterInfo.getCloseEntityOfCloseOp());
        closeInfo.setOrgFieldName(bookRegisterInfo.getOrgFieldOnCloseEntity());
        closeInfo.setTypeFieldName(bookRegisterInfo.getBookTypeFieldOnCloseEntity());

        return closeInfo;
    }

    @Override
    public ClosePeriodJobInfo getJobInfo(String jobId) {
        ClosePeriodJobInfo closePeriodJobInfo = new ClosePeriodJobInfo(jobId);

        List<MQClosePeriodSubJobState> subJobStates = MQClosePeriodJobHelper.getSubJobStates(jobId);
        List<ClosePeriodSubJobInfo> subJobInfos = new ArrayList<>(subJobStates.size());
        for (MQClosePeriodSubJobState subJobState : subJobStates) {
            String orgId = subJobState.getSubJobId();
            ClosePeriodSubJobInfo subJobInfo = new ClosePeriodSubJobInfo();
            subJobInfo.setSubJobId(orgId);
            subJobInfo.setState(subJobState.getState());
            subJobInfo.setCustomInfos(Collections.singletonMap("openedPeriodId", subJobState.getOpenedPeriodId()));
            // Any unfinished sub-job marks the whole job as not finished; results are loaded only
            // for sub-jobs that have left the unfinished state.
            if (ClosePeriodStateEnum.UNFINISHED.getCode().equals(subJobState.getState())) {
                closePeriodJobInfo.setFinish(false);
            } else {
                subJobInfo.setItemResults(MQClosePeriodJobHelper.getSubJobItemResults(jobId, orgId));
            }
            subJobInfos.add(subJobInfo);
        }
        closePeriodJobInfo.setSubJobInfos(subJobInfos);

        return closePeriodJobInfo;
    }

    @Override
    public void clearJobInfo(String jobId) {
        MQClosePeriodJobHelper.clearSubJobStates(jobId);
    }
}
