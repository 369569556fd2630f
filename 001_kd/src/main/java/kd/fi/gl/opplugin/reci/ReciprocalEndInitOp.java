/*
 * Ends reciprocal initialization for a batch of accounts in one account book, which is chosen by
 * the "org" and "bookstype" operation options. beginOperationTransaction takes a book-level lock
 * and runs handleEndInit, which works through the entities one by one. For each account it marks
 * the account as in progress in a distributed cache and creates reciprocal records from the init
 * data. It then updates records already linked to init rows, rebuilds records from vouchers,
 * queues an asynchronous recalculation, and saves the init state as ended. The bulk steps split
 * ids into batches of up to 999, each run as a thread-pool task and awaited before moving on.
 * Entities that fail become error entries, and onReturnOperation removes every errored pk from the
 * success list.
 */
package kd.fi.gl.opplugin.reci;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;

/**
 * 往来管理-结束初始化操作插件
 */
public class ReciprocalEndInitOp extends AbstractOperationServicePlugIn {

    /**
     * Cache shared across requests: per book it holds a JSON map of account master id to end-init
     * period for accounts being processed, plus an optional progress counter stored under the key
     * named by the "finishedCountKey" option.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.reciEndInit);

    private static final Log logger = LogFactory.getLog(ReciprocalEndInitOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registers the validator that checks each row's init period and balances for this
        // operation.
        e.addValidator(new ReciprocalEndInitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Both options must hold numeric strings, since Long.parseLong throws on a null or
        // non-numeric value and the operation would fail before any locking.
        long orgId = Long.parseLong(getOption().getVariableValue("org"));
        long bookTypeId = Long.parseLong(getOption().getVariableValue("bookstype"));

        AccountBookInfo accountBookInfo = new AccountBookInfo(orgId, bookTypeId);
        // The whole batch runs only while the book-level end-init lock is held; if another run
        // holds it, nothing is processed, a log line is written and the operation fails with an error.
        if (!Lock.tryLock(orgId, bookTypeId, LockKey.CurrentAcctEndInit, () -> handleEndInit(accountBookInfo, dataEntities))) {
            logger.info("ReciprocalEndInitOp_tryLock_failure_orgId:{},bookYypeId:{}", orgId, bookTypeId);
            throw new KDBizException(ResManager.loadKDString("当前账簿正在结束初始化，请稍后再试。",
                    "ReciprocalEndInitOp_1", "fi-gl-opplugin"));
        }
    }

    /**
     * Runs only inside the book lock; each entity is handled in its own try block, so a failing
     * account is recorded and the loop moves on to the next one.
     */
    private void handleEndInit(AccountBookInfo accountBookInfo, DynamicObject[] dataEntities) {
        Long orgId = accountBookInfo.getOrgId();
        Long bookType = accountBookInfo.getBookTypeId();
        Long acctTable = accountBookInfo.getAccountTableId();
        Long localCurrency = accountBookInfo.getBaseCurrencyId();
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookType);
        String logPrefix = "handleEndInit";
        // Entities whose processing threw; they are turned into operation errors after the loop,
        // not during it.
        List<DynamicObject> failDyns = new ArrayList<>(8);
        String orgBookTypeKey = ReciprocalUtils.getAccountBookKey(orgId, bookType);
        for (DynamicObject entity : dataEntities) {
            try {
                DynamicObject account = entity.getDynamicObject("account");
                Long accountId = account.getLong("id");
                Long acctMstId = account.getLong("masterid");
                Long endInitPeriodId = entity.getLong(GLField.id("period"));
                String acctMstIdStr = String.valueOf(acctMstId);
                // The book map is read fresh for each account, so keys already in the cache
                // survive when this account's key is added; a missing value starts an empty map.
                String cacheValue = cache.get(orgBookTypeKey);
                Map<String, Long> acctMstIdMap;
                if (Objects.isNull(cacheValue)) {
                    acctMstIdMap = new HashMap<>(10);
                } else {
                    acctMstIdMap = SerializationUtils.fromJsonString(cacheValue, Map.class);
                }
                // 新增缓存---key：科目masterid value：结束初始化期间id
                acctMstIdMap.put(acctMstIdStr, endInitPeriodId);
                // Written before any data is touched; the matching removal at the end of the try
                // block runs only after the init state has been saved.
                cache.put(orgBookTypeKey, SerializationUtils.toJsonString(acctMstIdMap));

                //1.结束初始化：取当前科目往来初始化状态
                QFilter accountFilter = new QFilter("account.masterid", "=", acctMstId);
                // At most one init state per org, book type and account master id is expected;
                // null means this account has never had one, which decides steps 2, 5 and 8.
                DynamicObject reciprocalInitState = BusinessDataServiceHelper.loadSingle("gl_reci_init_state", "id,endinitperiod, isendinit, modifier, modifydate", new QFilter[]{orgFilter, bookTypeFilter, accountFilter});
                //2.无初始化状态时，删除结束初始化期间之前的往来总账
                if (reciprocalInitState == null) {
                    ReciprocalUtils.delAcccBeforePeroid(orgId, bookType, account.getLong("masterid"), endInitPeriodId);
                }
                //3、取结束初始化期间
                DynamicObject period = PeriodUtil.getPeriod(endInitPeriodId, "id,begindate");

                //4.按科目查初始化正式往来户，新增往来记录
                long tick = System.currentTimeMillis();
                // Each step is timed separately so the log shows which of steps 4 to 7 dominates
                // the cost for an account.
                handleRecordAddNewByInit(accountBookInfo, orgFilter, bookTypeFilter, account, acctTable, period);
                logger.info("{} handleRecordAddNewByInit cost:{}ms", logPrefix, System.currentTimeMillis() - tick);
                //5.按科目查初始化历史往来户，更新往来余额记录
                tick = System.currentTimeMillis();
                handleRecordUpdateByInit(accountBookInfo, orgFilter, bookTypeFilter, account, reciprocalInitState, period);
                logger.info("{} handleRecordUpdateByInit cost:{}ms", logPrefix, System.currentTimeMillis() - tick);
                //6.按起始期间到结束期间生成往来总账
                tick = System.currentTimeMillis();
                // Passes the state loaded in step 1, which is still null for a first-time account;
                // ReciprocalUtils.buildFilter receives it to build the voucher filters.
                batchSaveReciprocalRecordsEndInitNew(orgId, bookType, endInitPeriodId, account.getLong("masterid"), localCurrency, acctTable, reciprocalInitState);
                logger.info("{} batchSaveReciprocalRecordsEndInitNew cost:{}ms", logPrefix, System.currentTimeMillis() - tick);
                //7.结束初始化科目重算过滤特殊往来户---异步执行此方法
                tick = System.currentTimeMillis();
                // The call is asynchronous, so the logged time covers only queuing the
                // recalculation, not the recalculation itself.
                UnAcccurrentUpdateUtil.asyncReCalUnAcccurrent(orgId, bookType, acctTable, acctMstId);
                logger.info("endreciprocalinit ReciprocalUtils.reCalUnAcccurrent cost:{}ms", System.currentTimeMillis() - tick);
                //8.结束初始化科目保存
                if (reciprocalInitState == null) {
                    // A new state is built only when none was loaded; otherwise the existing state
                    // is updated in place and saved again.
                    reciprocalInitState = BusinessDataServiceHelper.newDynamicObject("gl_reci_init_state");
                    reciprocalInitState.set("org", orgId);
                    reciprocalInitState.set("booktype", bookType);
                    reciprocalInitState.set("accounttable", acctTable);
                    reciprocalInitState.set("account", accountId);

                }
                reciprocalInitState.set("endinitperiod", endInitPeriodId);
                reciprocalInitState.set("isendinit", true);
                reciprocalInitState.set("modifier_id", RequestContext.get().getCurrUserId());
                reciprocalInitState.set("modifydate", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{reciprocalInitState});

                // 移除缓存---key：科目masterid
                String chValue = cache.get(orgBookTypeKey);
                if (Objects.nonNull(chValue)) {
                    acctMstIdMap = SerializationUtils.fromJsonString(chValue, Map.class);
                    acctMstIdMap.remove(acctMstIdStr);
                }
                cache.put(orgBookTypeKey, SerializationUtils.toJsonString(acctMstIdMap));
            } catch (Exception e) {
                // Any exception from steps 1 to 8 lands here; batches already committed in their
                // own transactions are not undone by this catch.
                logger.error(logPrefix + " producer: ABORT on error:" + e.getMessage(), e);
                failDyns.add(entity);
            } finally {
                // Progress counter: counted once per entity in finally, for both success and
                // failure; after three entities it reads "3", and a missing value starts at "1".
                if (operateOption.containsVariable("finishedCountKey")) {
                    String finishedCountKey = cache.get(operateOption.getVariableValue("finishedCountKey"));
                    if (Objects.isNull(finishedCountKey)) {
                        finishedCountKey = "1";
                    } else {
                        finishedCountKey = String.valueOf(Long.parseLong(finishedCountKey) + 1L);
                    }
                    cache.put(operateOption.getVariableValue("finishedCountKey"), finishedCountKey);
                }
            }

        }
        // One error entry per failed entity, carrying its pk and the account number, and each one
        // marks the whole operation as unsuccessful.
        for (DynamicObject failDyn : failDyns) {
            OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.FatalError, failDyn.getPkValue());
            errorInfo.setMessage(String.format(ResManager.loadKDString("%1$s：科目初始化失败。", "ReciprocalEndInitOp_0", "fi-gl-opplugin"), failDyn.getString("account.number")));
            // Built with FatalError, then lowered to Error before being added to the result.
            errorInfo.setLevel(ErrorLevel.Error);
            // The title is the operation's localized name, looked up in its name map by the
            // current language's enum name.
            Map<String, String> name = (Map<String, String>) operateMeta.get("name");
            errorInfo.setTitle(name.get(Lang.get().name()));
            getOperationResult().setSuccess(false);
            getOperationResult().addErrorInfo(errorInfo);
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        List<OperateErrorInfo> errorInfos = e.getOperationResult().getAllErrorInfo();
        // Covers every error entry, including validator errors, so no errored pk stays in the
        // success list.
        if (!errorInfos.isEmpty()) {
            for (OperateErrorInfo operateErrorInfo : errorInfos) {
                e.getOperationResult().getSuccessPkIds().remove(operateErrorInfo.getPkValue());
            }
        }
    }

    /**
     * Collects distinct ids of vouchers matching the filters, hands them to thread-pool tasks in
     * batches of up to 999, and waits for all of them; a task failure is rethrown as
     * RuntimeException, which handleEndInit catches. The return value is always TRUE.
     */
    public Boolean batchSaveReciprocalRecordsEndInitNew(Long org, Long bookType, Long period, Long accountid, Long localCurrency, Long acctTable, DynamicObject reciprocalInitState) {

        List<QFilter> lstFilters = ReciprocalUtils.buildFilter(reciprocalInitState, org, bookType, period, accountid);
        QFilter[] enhanceFilters = VoucherQueryUtils.enhanceFilters(lstFilters.toArray(new QFilter[0]), false);
        List<Future<Object>> futures = new ArrayList<>(16);
        try (DataSet dataSet = ORM.create().queryDataSet(ReciprocalUtils.class.getName() + ".batchSaveReciprocalRecordsEndInitNew", "gl_voucher", "id",
                enhanceFilters, null, -1, WithDistinctable.get())) {
            DataSet distinctDs = dataSet.distinct();
            // 一批 999条 pks
            int splitSize = 999;
            List<Long> voucherIds = new ArrayList<>(splitSize);
            while (distinctDs.hasNext()) {
                Row row = distinctDs.next();
                voucherIds.add(row.getLong("id"));
                // Keeps collecting while the batch holds fewer than 999 ids and rows remain, so a
                // batch is flushed when full or at the last row; 2000 ids give batches of 999, 999
                // and 2, and an empty result submits nothing.
                if (voucherIds.size() < splitSize && distinctDs.hasNext()) {
                    continue;
                }
                // The task gets its own copy because the shared list is cleared and refilled while
                // the task may still be running.
                List<Long> copyVchIds = new ArrayList<>(voucherIds);
                Future<Object> future = ThreadService.submit(() -> ReciprocalUtils.saveReciprocalRecordEndInitOnce(localCurrency, acctTable, lstFilters, copyVchIds, org), TaskType.GL_ACCOUNT_CURRENT_END_INIT_DETAIL);
                futures.add(future);
                voucherIds.clear();
            }

        }
        // Waits in submission order; the first failed future throws at once, and later futures are
        // not awaited here.
        for (Future<Object> future : futures) {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Repeatedly builds new reciprocal records for the account from its init data and saves them,
     * one transaction per round; the loop ends only when the builder returns an empty list.
     */
    private void handleRecordAddNewByInit(AccountBookInfo accountBookInfo, QFilter orgFilter, QFilter bookTypeFilter, DynamicObject account, Long acctTblId, DynamicObject period) {
        /* 结束初始化---处理待初始化往来余额
         * 按科目分批根据初始化数据新增往来余额，直到无数据可新增
         */
        List<DynamicObject> reciprocalRecordList;
        while (true) {
            // 新增往来余额分批分事务提交
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // 结束初始化：按科目查初始化数据---新增往来记录
                    reciprocalRecordList = ReciprocalInitUtils.buildReciprocalRecordFromInit(account, accountBookInfo, orgFilter,
                            bookTypeFilter,
                            acctTblId,
                            period);
                    if (reciprocalRecordList.size() == 0) {
                        // Leaving through break still closes the transaction handle via
                        // try-with-resources.
                        break;
                    }
                    SaveServiceHelper.save(reciprocalRecordList.toArray(new DynamicObject[0]));
                    //清空数组
                    reciprocalRecordList.clear();
                } catch (Exception e) {
                    // Only the current round is rolled back; the error is logged and rethrown as a
                    // business exception, ending the loop.
                    tx.markRollback();
                    logger.error("往来初始化增量新增往来账出错：", e);
                    throw new KDBizException(ResManager.loadKDString("往来初始化增量新增往来账出错，请联系开发排查。",
                            "ReciprocalInitEndInitPlugin_5", "fi-gl-formplugin"));
                }
            }

        }
    }

    /**
     * 正式往来账户更新，将本户初始化数据由待初始化更新为已初始化状态
     * 此处更新使用待初始化更新
     */
    private void handleRecordUpdateByInit(AccountBookInfo accountBookInfo, QFilter orgFilter, QFilter bookTypeFilter, DynamicObject account, DynamicObject reciprocalInitState, DynamicObject period) {

        // Selects init rows of this account whose linked record id is not 0, whose record status
        // is "0", and which were modified on or after the state's last save.
        QFilter acctFilter = new QFilter("account.masterid", "=", account.getLong("masterid"));
        QFilter recordIsNullFilter = new QFilter("reciprocalrecord", "!=", 0L);
        QFilter recordStatusFilter = new QFilter("reciprocalrecord.status", "=", "0");
        // With no init state there is no modify date to filter on, so first-time accounts skip
        // this update step entirely.
        if (Objects.isNull(reciprocalInitState)) {
            return;
        }
        QFilter modifyDateFilter = new QFilter("modifydate", ">=", reciprocalInitState.getDate("modifydate"));
        QFilter[] filters = {acctFilter, orgFilter, bookTypeFilter, recordIsNullFilter, recordStatusFilter, modifyDateFilter};
        List<Long> initPkIds = new ArrayList<>(10);
        List<Future<Object>> futures = new ArrayList<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName() + "handleRecordUpdateByInit", "gl_initacccurrent",
                "id", filters, null)) {
            // An empty query result simply submits no tasks, and the wait loop below then has
            // nothing to do.
            if (ds != null) {
                for (Row row : ds) {
                    initPkIds.add(row.getLong("id"));
                    // 每满999条或到末尾提交一批更新
                    if (initPkIds.size() < 999 && ds.hasNext()) {
                        continue;
                    }
                    // A set copy is handed to the task, since this list is cleared and reused; the
                    // task empties its own copy when it finishes.
                    Set<Long> updatingIdsCopy = new HashSet<>(initPkIds);
                    Future<Object> future = ThreadService.submit(() -> updateReciprocalRecordOnce(updatingIdsCopy, period, accountBookInfo.getAccountTableId()), TaskType.GL_ACCOUNT_CURRENT_END_INIT_DETAIL);
                    futures.add(future);
                    initPkIds.clear();

                }
            }
        }
        // Blocks until every update batch has finished; any task failure surfaces as
        // RuntimeException to handleEndInit.
        for (Future<Object> future : futures) {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        }


    }

    /**
     * Updates one batch of init rows in a new transaction: FALSE when the helper returns null,
     * TRUE after the save; on error it rolls back and throws, which the caller sees as an
     * ExecutionException.
     */
    private Boolean updateReciprocalRecordOnce(Set<Long> updatingIds, DynamicObject period, Long accountTableId) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                QFilter idFilter = new QFilter("id", "in", updatingIds);
                DynamicObject[] reciprocalRecordArray = ReciprocalInitUtils.updateReciprocalRecordFromInit(idFilter, period, accountTableId);
                if (reciprocalRecordArray == null) {
                    return Boolean.FALSE;
                }
                SaveServiceHelper.save(reciprocalRecordArray);
                return Boolean.TRUE;
            } catch (Exception e) {
                tx.markRollback();
                logger.error("往来初始化增量更新往来账出错：", e);
                throw new KDBizException(ResManager.loadKDString("往来初始化增量更新往来账出错，请联系开发排查。",
                        "ReciprocalInitEndInitPlugin_4", "fi-gl-formplugin"));
            } finally {
                // Runs on every exit path, after the id filter has been used, and empties only the
                // task's private copy.
                updatingIds.clear();
            }
        }
    }
}
