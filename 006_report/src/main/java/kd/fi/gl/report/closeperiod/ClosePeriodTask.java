/*
 * Closes accounting periods as a scheduled task for a list of company and book-type pairs, then
 * reports a base64-serialized result per pair as JSON custom data. execute parses the shared
 * ClosePeriodInfo, restores client details, and for each pair either records a failure check item
 * or runs the "closeperiod" operation repeatedly under a per-pair lock until the book's current
 * period reaches the awaited period. Each pass writes a row of "gl_closestate" through
 * getAndSaveDynamicObject, which reuses the row matching company, period, form and book. One
 * ClosePeriodInfo instance is mutated across pairs, so its booktype, orgs and current period must
 * be set before the helpers that read them run.
 */
package kd.fi.gl.report.closeperiod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.fi.gl.constant.closeperiod.ClosePeriodResultInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.GLUtil;

public class ClosePeriodTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(
            ClosePeriodTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    /**
     * Entity name of the close-state rows; getParams queries, deduplicates and loads rows of this
     * entity.
     */
    private final String closestate = "gl_closestate";


    /**
     * Shared distributed cache in the period-close module: createFailInfo stores serialized check
     * items here, and getAndSaveDynamicObject stores the id of the final state row under "genId"
     * plus the page id.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(
            CacheModule.periodClose);

    /**
     * Copies only the client and login IP from the base64-serialized original request context onto
     * the current thread's context. Any failure, including a bad string, is logged and swallowed,
     * so closing continues with the unchanged context.
     */
    private void resetRequestContext(ClosePeriodInfo closeInfo) {
        try {
            String rc = closeInfo.getRequestContextStr();
            if (StringUtils.isNotBlank(rc)) {
                RequestContext currentRC = RequestContext.get();
                RequestContext originRC = (RequestContext) SerializationUtils.deSerializeFromBase64(rc);
                currentRC.setClient(originRC.getClient());
                currentRC.setLoginIP(originRC.getLoginIP());
            }
        } catch (Exception e) {
            log.error("resetRC error", e);
        }
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        // Progress starts at 0 and is raised after each pair finishes, then set to 100 after the
        // loop.
        this.feedbackProgress(
                0,
                ResManager.loadKDString("正在结账",
                        "ClosePeriodTask_0", "fi-gl-report",
                        new Object[0]),
                null);
        String closeInfoStr = (String) param.get("closeInfo");
        ClosePeriodInfo closeInfo = null;
        try {
            closeInfo = JSONUtils.cast(
                    closeInfoStr, ClosePeriodInfo.class);
        } catch (IOException e) {
            log.error(e);
            throw new KDException(GLErrorCode.common, e.getMessage(), e);
        }

        // A null result ends the task early, without the final progress report and without sending
        // any custom data.
        if (closeInfo == null) return;

        resetRequestContext(closeInfo);

        List<String> orgAndBookType =
                closeInfo.getOrgAndBookType();

        // Holds one base64 result per pair: a failure entry for a missing book, or the entry added
        // inside the locked close loop.
        List<String> closeResult = new ArrayList<>(orgAndBookType.size());

        for (int i = 0; i < orgAndBookType.size(); i++) {

            // Stop requests are checked only here, so they take effect between pairs and never
            // inside the close loop of a pair.
            if(isStop()){
                stop();
            }
            String org2book = orgAndBookType.get(i);
            // Each entry must be "orgId_bookTypeId", e.g. "100_200" gives org 100 and book type
            // 200; a missing part or a non-numeric part throws.
            String[] sp = org2book.split("_");
            Long orgId = Long.parseLong(sp[0]);
            Long bookTypeId = Long.parseLong(sp[1]);
            // The shared info is narrowed to this pair; the isHaveBook overload used when saving
            // state reads getBooktype, so this must happen before any save.
            closeInfo.setOrgs(Collections.singletonList(orgId));
            closeInfo.setBooktype(bookTypeId);

            QFilter filter = new QFilter("org", "=", orgId);
            // The book-type condition is added only when a type field name is configured;
            // otherwise the book is matched by org alone.
            if (kd.bos.util.StringUtils.isNotEmpty(closeInfo.getTypeFieldName())) {
                filter.and(closeInfo.getTypeFieldName(), "=",
                        bookTypeId);
            }

            // General-ledger books must also be business units whose initialization is finished,
            // both flagged "1".
            if ("gl_accountbook".equals(
                    closeInfo.getFormId())) {
                filter.and("isbizunit", "=", "1")
                        .and("isendinit", "=", "1");
            }

            DynamicObject bookDyn = QueryServiceHelper.queryOne(
                    closeInfo.getFormId(),
                    "id, curperiod",
                    filter.toArray());

            if (bookDyn == null) {
                // Layout read by createFailInfo: pair key, check item text, check state "0",
                // message.
                String[] errStr = new String[]{org2book,
                        ResManager.loadKDString("不存在对应数据。",
                                "ClosePeriodTask_3", "fi-gl-report",
                                new Object[0]), "0",
                        ResManager.loadKDString("该公司在此账簿类型下无数据。",
                                "ClosePeriodTask_4", "fi-gl-report",
                                new Object[0])};
                ClosePeriodResultInfo closePeriodResultInfo =
                        new ClosePeriodResultInfo(orgId, bookTypeId,
                                Long.parseLong(closeInfo.getAwaitPeriodId()
                                        .toString()),
                                closeInfo.getRequestId(), closeInfo);
                this.createFailInfo(closeInfo, closePeriodResultInfo, errStr);
                closeResult.add(SerializationUtils.serializeToBase64(closePeriodResultInfo));
                continue;
            }

            closeInfo.setCurPeriodId(bookDyn.getLong("curperiod"));

            // Effectively-final copies so the lock callback can use the loop's values.
            ClosePeriodInfo finalCloseInfo = closeInfo;

            int finalI = i;

            // The whole close loop and the result entry for this pair run inside the callback held
            // by the org, book type and close-period lock.
            Lock.tryLock(orgId, bookTypeId, LockKey.ClosePeriod, () -> {
                OperationResult result = null;
                OperateOption opt = OperateOption.create();
                opt.setVariableValue("reachperiod", finalCloseInfo.getAwaitPeriodId()
                        .toString());
                // Same key format as createFailInfo uses for its cache entry, "CLOSE_PERIOD." plus
                // request id, "_" and the pair key, so both write to one slot per pair.
                opt.setVariableValue("closeCacheKey",
                        "CLOSE_PERIOD."
                                + finalCloseInfo.getRequestId()+ "_" + org2book);
                opt.setVariableValue("bizapp", finalCloseInfo.getBizapp());
                opt.setVariableValue("booktype",
                        finalCloseInfo.getTypeFieldName());
                opt.setVariableValue("manual", "true");
                opt.setVariableValue("clientType", (String) param.get("clientType"));
                opt.setVariableValue( "clientIP", (String) param.get("clientIP"));
                ClosePeriodResultInfo info = new ClosePeriodResultInfo(orgId, bookTypeId,
                        Long.parseLong(finalCloseInfo.getAwaitPeriodId()
                                .toString()),
                        finalCloseInfo.getRequestId(), finalCloseInfo);
                boolean isContinue = true;
                // Caps one pair at 50 close operations; each call closes a single period.
                int i1 = 0;
                // 逐期结账，直到当前期间达到待结账期间
                while (isContinue && i1 < 50) {
                    i1++;
                    long linestart = System.currentTimeMillis();
                    String closeEntity;
                    // General-ledger books are closed through "gl_autocloseperiod"; any other form
                    // closes itself.
                    if ("gl_accountbook".equalsIgnoreCase(
                            finalCloseInfo.getFormId())) {
                        closeEntity = "gl_autocloseperiod";
                    } else {
                        closeEntity = finalCloseInfo.getFormId();
                    }
                    result = OperationServiceHelper.executeOperate("closeperiod", closeEntity,
                            new Object[]{bookDyn.getLong("id")}, opt);
                    // The operation writes the period it opened back into the options; "0" means
                    // none was reported.
                    String reachPeriod = opt.getVariableValue("openedperiod", "0");
                    Long reachPeriodId = Long.valueOf(reachPeriod);
                    long lineend = System.currentTimeMillis();
                    log.info("ClosePeriodTask end......");
                    // On success the first successful key becomes the close item, and the loop
                    // stops once the book has reached the awaited period or after the 50th pass.
                    if (result.isSuccess()) {
                        this.getCloseInfoId(finalCloseInfo, result.getSuccessPkIds().get(0), orgId, bookTypeId,
                                true);
                        if (isLessSlePeriod(orgId, bookTypeId, finalCloseInfo)) {
                            info.setSuccess(true);
                            isContinue = false;
                        }else if(i1 == 50){
                            isContinue = false;
                        }

                        // Without a reported period the current period is queried again, so the
                        // state row saved below uses the book's period after the close.
                        if (reachPeriodId > 0) {
                            info.setReachPeriodId(reachPeriodId);
                        } else {
                            // 重新查询当前期间
                            DynamicObject dyn = QueryServiceHelper.queryOne(finalCloseInfo.getFormId(),
                                    "curperiod",
                                    new QFilter[]{new QFilter("org", "=", orgId)
                                            .and(finalCloseInfo.getTypeFieldName(),
                                                    "=", bookTypeId)});
                            finalCloseInfo.setCurPeriodId(dyn.getLong("curperiod"));
                        }

                        // State "1" marks a successful pass; when isContinue is false this last
                        // row's id is also cached.
                        this.getAndSaveDynamicObject(orgId, finalCloseInfo,
                                "1", lineend - linestart, isContinue);

                    } else if ((result.getSuccessPkIds().isEmpty()) && result.getMessage() != null) {
                        this.createFailInfo(finalCloseInfo, info, null);
                        this.getAndSaveDynamicObject(orgId, finalCloseInfo,
                                "2", lineend - linestart, isContinue);
                        break;
                    } else {
                        // Any other failure ends the loop with state "2", keeping the period the
                        // operation reported as opened when there is one.
                        this.getCloseInfoId(finalCloseInfo, 0L, orgId, bookTypeId, false);
                        info.setSuccess(false);
                        isContinue = false;
                        if (reachPeriodId > 0) {
                            finalCloseInfo.setCurPeriodId(reachPeriodId);
                            info.setReachPeriodId(reachPeriodId);
                        }
                        this.getAndSaveDynamicObject(orgId, finalCloseInfo,
                                "2", lineend - linestart, isContinue);
                    }
                }

                // Percentage of pairs done, e.g. after the second of three pairs, 2 * 100 / 3
                // gives 66.
                this.feedbackProgress((finalI + 1) * 100 / orgAndBookType.size(),
                        ResManager.loadKDString("正在结账",
                                "ClosePeriodTask_0", "fi-gl-report",
                                new Object[0]),
                        null);
                closeResult.add(SerializationUtils.serializeToBase64(info));
            });

        }

        this.feedbackProgress(
                100,
                ResManager.loadKDString("结账完成",
                        "ClosePeriodTask_2", "fi-gl-report",
                        new Object[0]),
                null);

        Map<String, Object> map = new HashMap<>();
        try {
            // If serialization fails the error is logged and the custom data is still sent, but
            // without "closeresult".
            String comst = JSONUtils.toString(closeResult);
            map.put("closeresult",
                    comst);
        } catch (IOException e) {
            log.error(e.getMessage());
        }
        this.feedbackCustomdata(map);
    }

    /**
     * Stores the close item key and a period on the shared info. On success the period is the one
     * before the book's current period, when such a period exists; otherwise the current period
     * itself is kept.
     */
    private void getCloseInfoId(ClosePeriodInfo closeInfo, Object resultid, Long orgid, Long bookTypeId,
                                boolean isSuccess) {
        Object id = resultid;
        Object period = this.isHaveBook(orgid, bookTypeId, closeInfo, "curperiod");
        if (isSuccess) {
            DynamicObject previousPeriod = GLUtil.getPreviousPeriod(period);
            if (previousPeriod != null) {
                period = previousPeriod.getLong("id");
            }
        }
        closeInfo.setCurPeriodId(period);
        closeInfo.setCloseitemPK(id);
    }

    /**
     * Returns the selected long column from the first book row matching org and, when bookTypeId
     * is not null, the type field, or 0 when no row matches.
     */
    private Long isHaveBook(long org, Long bookTypeId, ClosePeriodInfo closeInfo, String select) {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "=", org));
        if (bookTypeId != null) {
            list.add(new QFilter(closeInfo.getTypeFieldName(), "=", bookTypeId));
        }

        DynamicObjectCollection collection = QueryServiceHelper.query(closeInfo.getFormId(), select,
                list.toArray(new QFilter[0]));

        if (collection.isEmpty()) {
            return 0L;
        } else {
            return collection.get(0).getLong(select);
        }
    }

    /**
     * 判断账簿当前期间是否已达到待结账期间
     */
    public boolean isLessSlePeriod(long orgid, Long bookTypeId, ClosePeriodInfo closeInfo) {
        // Both ids are compared on the seven characters that come before the last one: for
        // "1234567890123" the substring from 5 to 12 gives "6789012". Each id string needs at
        // least eight characters, or substring throws.
        String currentPer = this.isHaveBook(orgid, bookTypeId, closeInfo, "curperiod") + "";
        currentPer = currentPer.substring(currentPer.length() - 8, currentPer.length() - 1);
        String selectPer = closeInfo.getAwaitPeriodId() + "";
        selectPer = selectPer.substring(selectPer.length() - 8, selectPer.length() - 1);
        return (Integer
                .parseInt(currentPer) >= Integer.parseInt(selectPer));
    }

    /**
     * Always clears the close item and marks the result failed. With failArgs, it also builds one
     * check-item entry from the argument layout built in execute and caches it for the pair. It
     * then saves a state "2" row with zero time and isContinue false, so that row's id is cached
     * as well.
     */
    private void createFailInfo(ClosePeriodInfo closeInfo,ClosePeriodResultInfo info, String[] failArgs) {
        if (failArgs != null) {
            String org2book = failArgs[0];
            long org = Long.parseLong(org2book.split("_")[0]);
            long bookType = Long.parseLong(org2book.split("_")[1]);
            Long periodId = this.isHaveBook(org, bookType, closeInfo, "curperiod");
            // Falls back to the awaited period when the book has no current period, so the check
            // item and state row still get a period.
            if (periodId != 0) {
                closeInfo.setCurPeriodId(periodId);
            } else {
                closeInfo.setCurPeriodId(closeInfo.getAwaitPeriodId());
            }
            DynamicObject closecheck = BusinessDataServiceHelper.newDynamicObject("bd_closecheckitem");
            closecheck.set("company", org);
            closecheck.set("period", closeInfo.getCurPeriodId());
            closecheck.set("subsysformnum", closeInfo.getFormId());
            closecheck.set("accountbooks", this.isHaveBook(org, bookType, closeInfo, "id"));
            DynamicObjectCollection entitys = closecheck.getDynamicObjectCollection("entryentity");
            DynamicObject entity = new DynamicObject(entitys.getDynamicObjectType());
            entity.set("checkitem", failArgs[1]);
            entity.set("checkstate", failArgs[2]);
            entity.set("formquery", null);
            entity.set("formnumber", null);
            entity.set("message", failArgs[3]);
            entitys.add(entity);
            cache.put(
                    "CLOSE_PERIOD." + closeInfo.getRequestId() + "_" +
                            org2book,
                    DataEntitySerializer.serializerToString(closecheck)
            );
            this.getAndSaveDynamicObject(org, closeInfo, "2", 0,
                    false);
        }

        closeInfo.setCloseitemPK(0L);
        info.setSuccess(false);

    }

    /**
     * The closestate parameter is the state code ("1" or "2") and shadows the field holding the
     * entity name. getParams reads that field through this.closestate.
     */
    private void getAndSaveDynamicObject(long companyid, ClosePeriodInfo closeInfo, String closestate,
                                         long time,
                                         boolean isContinue) {
        Long bookid = isHaveBook(companyid, closeInfo, "id");
        DynamicObject state = getParams(companyid, closeInfo, bookid);
        state.set("company", companyid);
        state.set("period", closeInfo.getCurPeriodId());
        state.set("subsysformnum", closeInfo.getFormId());
        state.set("accountbooks", bookid);
        state.set("thisclosetime", time);
        state.set("linestate", "0");
        state.set("closedate", new Date());
        state.set("closestate", closestate);
        // The closing user is recorded only for the "gl" business app.
        if ("gl".equals(closeInfo.getBizapp())) {
            String closeUserId = RequestContext.getOrCreate().getUserId();
            state.set("closeuser", closeUserId);
        }
        // Saved in a new transaction so the state row commits independently of the caller's
        // transaction. Any throwable marks it for rollback and is rethrown.
        try(TXHandle t = TX.requiresNew("gl_subsystem_save")) {
            try {
                DynamicObject[] save = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[] { state });
                log.info("数据保存成功........");
                if (!isContinue) {
                    cache.put("genId" + closeInfo.getPageId(), save[0].getString("id"));
                }
            } catch (Throwable e) {
                t.markRollback();
                throw e;
            }
        }
    }

    /**
     * Finds state rows by company, current period, form and book id, which is matched as a string.
     * When several exist, the keys from the second row on are passed for deletion and the first
     * row is loaded and reused. With no match a new object is created.
     */
    private DynamicObject getParams(long companyid, ClosePeriodInfo closeInfo, long bookid) {
        QFilter org = new QFilter("company", "=", companyid);
        QFilter period = new QFilter("period", "=",
                closeInfo.getCurPeriodId());
        QFilter system = new QFilter("subsysformnum", "=", closeInfo.getFormId());
        QFilter accountbook = new QFilter("accountbooks", "=", String.valueOf(bookid));

        DynamicObjectCollection collection = QueryServiceHelper.query(this.closestate, "id",
                new QFilter[] { org, period, accountbook, system });
        if (!collection.isEmpty()) {
            if (collection.size() > 1) {
                Object[] pkValues = new Object[collection.size()];
                for (int i = 1; i < collection.size(); i++) {
                    pkValues[i] = collection.get(i)
                            .getPkValue();
                }
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(this.closestate), pkValues);
            }
            return BusinessDataServiceHelper.loadSingle(collection.get(0)
                    .getLong("id"), EntityMetadataCache.getDataEntityType(this.closestate));
        }

        return BusinessDataServiceHelper.newDynamicObject(this.closestate);
    }

    /**
     * Same lookup as the other isHaveBook, but the book type comes from the shared info, so it
     * depends on execute having set it for the current pair.
     */
    private Long isHaveBook(long org, ClosePeriodInfo closeInfo, String select) {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "=", org));
        if (closeInfo.getBooktype() != null) {
            list.add(new QFilter(
                    closeInfo.getTypeFieldName(), "=",
                    Long.valueOf(closeInfo.getBooktype().toString())));
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(closeInfo.getFormId(), select,
                list.toArray(new QFilter[0]));
        if ((collection.isEmpty())) {
            return 0L;
        } else {
            return collection.get(0)
                    .getLong(select);
        }

    }

}
