/*
 * Consumes period-close queue messages. Each message lists organisations, and each one is closed
 * on its own pool thread while the consumer waits for all of them and then acknowledges the
 * message. For each organisation, consume finds the matching book, takes a lock keyed by
 * organisation and book type, and calls periodClose. periodClose repeats the closeperiod operation
 * until the book's current period reaches the requested one. Each outcome is written to the
 * sub-job cache through MQClosePeriodJobHelper (keyed by page id) and to a gl_closestate record
 * saved in its own transaction, and failures at any stage go through createFailInfo, which also
 * marks the sub-job FAILED.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.fi.gl.business.service.closeperiod.job.impl.mq.MQClosePeriodJobHelper;
import kd.fi.gl.business.service.closeperiod.job.impl.mq.MQClosePeriodSubJobState;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.fi.gl.enums.ClosePeriodStateEnum;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.GLUtil;

public class ClosePeriodService implements MessageConsumer {

    private static final Log log = LogFactory.getLog(ClosePeriodService.class);

    /**
     * Used as the icon field of every failure result built in this class.
     */
    private static final String DEFAULT_ICON = "kingdee/fi/images/pc/icon/menu/7qmjz_48_48.png";

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        try {
            log.info("ClosePeriodService_consume start");

            // Redelivered messages are not processed, but the finally block still acknowledges
            // them, so a redelivery never starts a second close run.
            if (resend) {
                return;
            }

            ClosePeriodInfo closeInfo = SerializationUtils.fromJsonString(message.toString(), ClosePeriodInfo.class);

            // 执行结账操作
            List<Long> orgIds = closeInfo.getOrgs();

            // With no organisations there is nothing to close; the finally block still acks the
            // message.
            if (CollectionUtils.isEmpty(orgIds)) {
                return;
            }

            Map<Long, Future<Long>> resultMap = new HashMap<>(orgIds.size());

            // Each task is given closeInfo.copy() rather than the shared instance, because consume
            // and its helpers call setters on it (current period id, close item PK) as they work
            // per organisation.
            for (Long org : orgIds) {
                // 每个组织异步执行
                Future<Long> result = ThreadService.submit(
                        () -> this.consume(org, closeInfo.copy()),
                        TaskType.FI_GL_CLOSE_PERIOD_MESSAGE_CONSUMER);
                resultMap.put(org, result);
            }
            // Waiting on every future holds back the ack until all organisations have finished; an
            // interrupt or task failure is recorded against that organisation and the loop moves
            // on to the rest.
            resultMap.forEach((orgId, result) -> {
                try {
                    result.get();
                } catch (InterruptedException | ExecutionException e) {
                    recordException(closeInfo, orgId, e);
                }
            });
        } finally {
            messageAcker.ack(messageId);
            log.info("ClosePeriodService_consume end");
        }
    }

    /**
     * Returns orgId on every path; exceptions are recorded as failure results instead of being
     * thrown, so one organisation's error does not surface through its future.
     */
    public long consume(Long orgId, ClosePeriodInfo closeInfo) {
        // 在当前线程中重置 Request Context
        this.resetRequestContext(closeInfo);

        try {

            // A blank book type becomes 0, which turns the type filter off; "5", for example, adds
            // typeFieldName = 5 to the query.
            long bookType = StringUtils.isBlank(closeInfo.getBooktype()) ? 0 : Long.parseLong(closeInfo.getBooktype().toString());
            QFilter qf = new QFilter("org", QCP.equals, orgId);
            if (bookType != 0) {
                qf.and(new QFilter(closeInfo.getTypeFieldName(), QCP.equals, bookType));
            }
            // For general-ledger books, only business-unit books with finished initialisation
            // qualify.
            if ("gl_accountbook".equals(closeInfo.getFormId())) {
                qf.and(new QFilter("isbizunit", QCP.equals, "1"));
                qf.and(new QFilter("isendinit", QCP.equals, "1"));
            }
            DynamicObject bookDyn = QueryServiceHelper.queryOne(closeInfo.getFormId(), "id", qf.toArray());

            // With no matching book, a failure result is recorded and this organisation stops
            // here.
            if (bookDyn == null) {
                String[] failFields = {String.valueOf(orgId),
                        ResManager.loadKDString("不存在对应数据。", "ClosePeriodService_0", "fi-gl-opplugin", new Object[0]),
                        "0", DEFAULT_ICON,
                        ResManager.loadKDString("该公司在此账簿类型下无数据。", "ClosePeriodService_1", "fi-gl-opplugin", new Object[0])};
                //当在此账簿类型不存在数据时，生成结账记录
                this.createFailInfo(closeInfo, failFields);
                return orgId;
            }

            // tryLock returns false when the lock for this organisation and book type is already
            // held; the close body is then not run and an "in progress" failure is recorded.
            // Exceptions inside the locked body are recorded in place.
            if (!Lock.tryLock(orgId, bookType, LockKey.ClosePeriod, () -> {
                try {
                    this.periodClose(orgId, closeInfo, bookDyn.getLong("id"));
                } catch (Exception ex) {
                    recordException(closeInfo, orgId, ex);
                }
            })) {
                String[] failFields = {String.valueOf(orgId),
                        ResManager.loadKDString("正在结账", "ClosePeriodService_2", "fi-gl-opplugin", new Object[0]),
                        "0", DEFAULT_ICON,
                        ResManager.loadKDString("该公司结账中。", "ClosePeriodService_3", "fi-gl-opplugin", new Object[0])};
                this.createFailInfo(closeInfo, failFields);
            }
        } catch (Exception e) {
            this.recordException(closeInfo, orgId, e);
        }
        return orgId;
    }

    /**
     * 记录异常
     *
     * @param closeInfo 结账Info
     * @param orgId     组织
     * @param e         异常
     */
    private void recordException(ClosePeriodInfo closeInfo, Long orgId, Exception e) {
        // Field layout expected by createFailInfo: org id string, title, the "0" flag, icon, and
        // detail (here the stack trace).
        String[] fields = {String.valueOf(orgId),
                ResManager.loadKDString("结账失败", "ClosePeriodService_4", "fi-gl-opplugin", new Object[0]),
                "0", DEFAULT_ICON, ExceptionUtils.getExceptionStackTraceMessage(e)};
        this.createFailInfo(closeInfo, fields);
        log.error("ClosePeriodService_consume error, orgId:" + orgId, e);
    }

    /**
     * 重置 Request Context 的客户端和登录IP
     *
     * @param closeInfo ClosePeriodInfo
     */
    private void resetRequestContext(ClosePeriodInfo closeInfo) {
        try {
            String rc = closeInfo.getRequestContextStr();
            if (StringUtils.isNotBlank(rc)) {
                RequestContext currentRC = RequestContext.get();
                // The originating request context travels in the message as Base64-serialized
                // text.
                RequestContext originRC = (RequestContext) SerializationUtils.deSerializeFromBase64(rc);

                // Only the client and login IP are copied into this worker thread's context. Any
                // error is just logged, so closing still proceeds with the thread's own context.
                currentRC.setClient(originRC.getClient());
                currentRC.setLoginIP(originRC.getLoginIP());
            }
        } catch (Exception e) {
            log.error("resetRC error", e);
        }
    }

    /**
     * fields[0] must parse as a long org id. The current period comes from the book's curperiod,
     * or the awaited period when isHaveBook returns 0. The result is added to the cache with
     * fields passed in reordered positions, and closeIsSuccess then saves state "2" and marks the
     * sub-job FAILED.
     */
    private void createFailInfo(ClosePeriodInfo closeInfo, String... fields) {
        long org = Long.parseLong(fields[0]);
        //账簿类型筛选为空时，整个集团统一一个accountbook
        Long periodId = this.isHaveBook(org, closeInfo, "curperiod");
        if (periodId != 0L) {
            closeInfo.setCurPeriodId(periodId);
        } else {
            //如果不存在直接返回传来的数据
            closeInfo.setCurPeriodId(closeInfo.getAwaitPeriodId());
        }
        // 封装SubJobItemResult，追加到缓存
        MQClosePeriodJobHelper.recordSubJobItemResult(closeInfo.getPageId(), String.valueOf(org), CloseCheckItemResult.build(fields[2], fields[1], fields[4], fields[3], null, null));
        // A failure has no operation result, so the close item PK is reset to 0.
        closeInfo.setCloseitemPK(0L);
        this.closeIsSuccess(org, closeInfo);
    }

    /**
     * 保存子系统结账信息
     *
     * @param orgid      组织
     * @param closeInfo  结账信息
     * @param closeState 状态0:未结，1：已结，2：结账失败
     * @param time       结账用时
     */
    private void getAndSaveDynamicObject(long orgid, ClosePeriodInfo closeInfo, String closeState, long time) {
        // 根据公司id 获得子系统的账簿id
        Long bookId = this.isHaveBook(orgid, closeInfo, "id");
        // Reuses an existing gl_closestate row for the same company, period, form and book, or
        // starts a new one. bookId is 0 when no book matched.
        DynamicObject record = this.getParams(orgid, closeInfo, bookId);
        //公司
        record.set("company", orgid);
        //期间
        record.set("period", closeInfo.getCurPeriodId());
        //子系统个性化表标识
        record.set("subsysformnum", closeInfo.getFormId());
        //账簿id
        record.set("accountbooks", bookId);
        //结账用时
        record.set("thisclosetime", time);
        //行状态
        record.set("linestate", "0");
        // 结账时间
        record.set("closedate", new Date());
        // 结账状态
        record.set("closestate", closeState);
        //结账用户
        if ("gl".equals(closeInfo.getBizapp())){
            // Only general-ledger closes record the acting user.
            final String closeUserId = String.valueOf(RequestContext.getOrCreate().getCurrUserId());
            record.set("closeuser", closeUserId);
        }
        // 新开一个事务
        try (final TXHandle txHandle = TX.requiresNew("gl_subsystem_save")) {
            // requiresNew commits the record apart from any surrounding transaction. Any throwable
            // marks that transaction for rollback and is rethrown to the caller.
            try {
                SaveServiceHelper.save(new DynamicObject[]{record});
                log.info("数据保存成功........");
            } catch (Throwable e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * Looks up gl_closestate rows by company, the current period set on closeInfo, form id and
     * book id (compared as a string).
     */
    private DynamicObject getParams(long companyid, ClosePeriodInfo closeInfo, long bookid) {
        //查找该业务类型下自动结账任务，是否存在结账任务记录，存在只更新，不存在创建新的
        final QFilter companyFilter = new QFilter("company", QCP.equals, companyid);
        final QFilter periodFilter = new QFilter("period", QCP.equals, closeInfo.getCurPeriodId());
        final QFilter formFilter = new QFilter("subsysformnum", QCP.equals, closeInfo.getFormId());
        final QFilter bookFilter = new QFilter("accountbooks", QCP.equals, String.valueOf(bookid));

        final String closestate = "gl_closestate";

        DynamicObjectCollection collection = QueryServiceHelper.query(closestate, "id",
                new QFilter[]{companyFilter, periodFilter, bookFilter, formFilter});
        if (!collection.isEmpty()) {
            //如果存在多条数据，就应该删除第二条以后的数据
            if (collection.size() > 1) {
                // Duplicates after the first row are deleted and row 0 is kept; with three rows,
                // for example, rows 1 and 2 are deleted and row 0 is loaded.
                Object[] pkValues = new Object[collection.size()];
                for (int i = 1; i < collection.size(); i++) {
                    pkValues[i] = collection.get(i).getPkValue();
                }
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(closestate), pkValues);
            }

            return BusinessDataServiceHelper.loadSingle(collection.get(0).getLong("id"),
                    EntityMetadataCache.getDataEntityType(closestate));
        }
        // With no existing row, a new unsaved gl_closestate object is returned for the caller to
        // fill.
        return BusinessDataServiceHelper.newDynamicObject(closestate);
    }

    //按组织和账簿类型查询，不存在返回0，存在多个时返回第一个的指定字段值
    private Long isHaveBook(long org, ClosePeriodInfo closeInfo, String select) {
        // Returns the selected field of the first row matching organisation and, when set, book
        // type, or 0 when none match. Unlike consume, it adds no business-unit or initialisation
        // filters.
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", QCP.equals, org));
        long bookType = StringUtils.isBlank(closeInfo.getBooktype()) ? 0 : Long.parseLong(closeInfo.getBooktype().toString());
        if (bookType != 0) {
            list.add(new QFilter(closeInfo.getTypeFieldName(), QCP.equals, bookType));
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(closeInfo.getFormId(), select, list.toArray(new QFilter[0]));
        if (collection.isEmpty()) {
            return 0L;
        }
        return collection.get(0).getLong(select);
    }

    /**
     * @param orgid          公司id
     * @param closeInfo      结账信息
     * @param accountbooksid 账簿id
     */
    private void periodClose(long orgid, ClosePeriodInfo closeInfo, long accountbooksid) {
        // General-ledger books run the close operation on gl_autocloseperiod; other subsystems run
        // it on their own form.
        String formId = "gl_accountbook".equals(closeInfo.getFormId()) ? "gl_autocloseperiod" : closeInfo.getFormId();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
        OperateOption opt = OperateOption.create();
        // The operation receives the target period, the cache key under which it writes check-item
        // results for this page and organisation, the app, the book-type field name and a manual
        // flag.
        opt.setVariableValue("reachperiod", closeInfo.getAwaitPeriodId().toString());
        opt.setVariableValue("closeCacheKey", MQClosePeriodJobHelper.getSubJobItemResultsKey(closeInfo.getPageId(), org.getPkValue()
                .toString()));
        opt.setVariableValue("bizapp", closeInfo.getBizapp());
        opt.setVariableValue("booktype", closeInfo.getTypeFieldName());
        opt.setVariableValue("manual", "true");
        // 是否继续结账
        boolean isContinue = true;
        int i = 0;

        // Each pass is one closeperiod call, and at most 50 passes run. The loop ends once the
        // book reaches the awaited period or a pass fails.
        while (isContinue && i < 50) {

            i++;

            long startTime = System.currentTimeMillis();
            // 结账需要获取到执行结果
            OperationResult result = OperationServiceHelper.executeOperate("closeperiod", formId,
                    new Object[]{accountbooksid}, opt);

            // 此处获取结果
            String reachPeriod = opt.getVariableValue("openedperiod", "0");
            // The operation writes openedperiod back into the option. The default "0" gives 0, in
            // which case no opened period is set on the sub-job state.
            Long reachPeriodId = Long.valueOf(reachPeriod);

            long endTime = System.currentTimeMillis();
            log.info("结账操作结束......");

            if (result.isSuccess()) {
                // On success, the period just closed and the first success PK are stored on
                // closeInfo before the record is saved.
                this.getCloseInfoId(closeInfo, result.getSuccessPkIds().get(0), orgid, true);
                // 判断当前期间是否已达到传过来的结账期间，此处是前端传过来的期间
                if (this.isLessSlePeriod(orgid, closeInfo)) {
                    // The target period is reached, so SUCCESS is reported and the loop stops.
                    MQClosePeriodSubJobState state = new MQClosePeriodSubJobState(ClosePeriodStateEnum.SUCCESS.getCode()
                            , String.valueOf(orgid));
                    if (reachPeriodId > 0) {
                        state.setOpenedPeriodId(String.valueOf(reachPeriodId));
                    }

                    MQClosePeriodJobHelper.updateSubJobStates(closeInfo.getPageId(), Collections.singletonList(state));

                    isContinue = false;
                }
                // Every successful pass saves a state "1" record with its duration, intermediate
                // passes included. Each pass has its own period, so getParams finds or creates a
                // separate row.
                this.getAndSaveDynamicObject(orgid, closeInfo, "1", endTime - startTime);
            } else {
                // On failure the PK is 0 and the period stays the book's current one, unless the
                // operation reported an opened period, which then replaces it.
                this.getCloseInfoId(closeInfo, 0L, orgid, false);
                MQClosePeriodSubJobState state = new MQClosePeriodSubJobState(ClosePeriodStateEnum.FAILED.getCode()
                        , String.valueOf(orgid));

                if (reachPeriodId > 0) {
                    closeInfo.setCurPeriodId(reachPeriodId);
                    state.setOpenedPeriodId(String.valueOf(reachPeriodId));
                }

                MQClosePeriodJobHelper.updateSubJobStates(closeInfo.getPageId(), Collections.singletonList(state));
                isContinue = false;
                this.getAndSaveDynamicObject(orgid, closeInfo, "2", endTime - startTime);
            }
        }
    }

    /**
     * 获取结账信息
     *
     * @param closeInfo 结账信息
     * @param resultid  结账操作获得的结果
     * @param orgid     组织
     * @param isSuccess 结账是否成功
     */
    private void getCloseInfoId(ClosePeriodInfo closeInfo, Object resultid, Long orgid, boolean isSuccess) {
        //通过账簿的当前期间获取达到的账簿期间
        Object period = this.isHaveBook(orgid, closeInfo, "curperiod");
        if (isSuccess) {
            // After a successful close the recorded period is the one before the book's current
            // period. The last argument is true only for the gl app.
            period = GLUtil.getPreviousPeriod(period, 1, "gl".equalsIgnoreCase(closeInfo.getBizapp())).getLong("id");
        }
        closeInfo.setCurPeriodId(period);
        closeInfo.setCloseitemPK(resultid);
    }

    /**
     * 结账失败后保存结账记录并更新子任务状态
     *
     * @param orgid     组织id
     * @param closeInfo 信息
     */
    private void closeIsSuccess(long orgid, ClosePeriodInfo closeInfo) {
        // Always saves a state "2" record with zero duration and reports FAILED for this
        // organisation.
        this.getAndSaveDynamicObject(orgid, closeInfo, "2", 0L);
        MQClosePeriodSubJobState state = new MQClosePeriodSubJobState(ClosePeriodStateEnum.FAILED.getCode(), String.valueOf(orgid));
        MQClosePeriodJobHelper.updateSubJobStates(closeInfo.getPageId(), Collections.singletonList(state));
    }

    /**
     * 判断当前期间是否已达到传过来的结账期间
     *
     * @param orgid     公司id
     * @param closeInfo 结账信息
     */
    public boolean isLessSlePeriod(long orgid, ClosePeriodInfo closeInfo) {
        // Each id is compared by its seven characters before the last one, read as an integer;
        // "12345678", for example, becomes 1234567. An id shorter than eight characters, such as a
        // 0 from isHaveBook, makes substring throw.
        String currentPer = String.valueOf(this.isHaveBook(orgid, closeInfo, "curperiod"));
        currentPer = currentPer.substring(currentPer.length() - 8, currentPer.length() - 1);


        String selectPer = String.valueOf(closeInfo.getAwaitPeriodId());
        selectPer = selectPer.substring(selectPer.length() - 8, selectPer.length() - 1);

        return Integer.parseInt(currentPer) >= Integer.parseInt(selectPer);
    }
}
