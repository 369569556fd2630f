/*
 * Keeps an OLAP cube of ledger balances in step with the balance tables, and records its progress
 * as a JSON sync-info record in gl_sysstatus. init optionally rebuilds the cube, then loads the
 * balances of recent years for every account book in parallel. sync checks for uncalculated
 * balance logs and for balance rows changed or deleted since the last sync time, and under a
 * distributed lock writes those changes as deltas before moving the sync time forward.
 * initCurMonthBal reloads the current month at most once per calendar month, and isDataSynced
 * reports whether a period range is covered. The thread's OlapSyncContext supplies the org and
 * book type scope and holds the save futures, which are awaited before any progress is recorded.
 */
package kd.fi.gl.business.service.olap;

import java.io.IOException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.olap.balflat.FlatBalanceRow;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.interfaces.service.olap.IAcctOlapService;
import kd.fi.gl.interfaces.service.olap.IOlapBalSyncService;
import kd.fi.gl.interfaces.service.olap.IOlapBalanceService;
import kd.fi.gl.interfaces.service.olap.MeasureType;
import kd.fi.gl.interfaces.service.olap.balflat.IBalanceFlatService;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;

/**
 * olap balance data sync service
 */
public class OlapBalSyncServiceImpl implements IOlapBalSyncService {
    private static final Log log = LogFactory.getLog(OlapBalanceServiceImpl.class);

    IAcctOlapService acctOlapService = GLServiceFactory.getService(IAcctOlapService.class);
    IOlapBalanceService olapBalanceService = GLServiceFactory.getService(IOlapBalanceService.class);

    private static final IBalanceFlatService FLAT_SERVICE  = GLServiceFactory.getService(IBalanceFlatService.class);

    private static final String PERIOD_TYPE = "periodtype";

    /**
     * Fixed id of the gl_sysstatus row whose value column holds the SyncInfo JSON read by
     * querySyncInfo and written by saveSyncInfo.
     */
    private static final long SYNC_INFO_ID = 2088645805056777216L;

    /**
     * <pre>
     * 1、drop and re-create cube and dimensions if required
     * 2、get org filter
     * 3、sync year balance data of the account books
     * 4、save result to sync info
     * </pre>
     */
    @Override
    public void init(boolean dropCube) throws InterruptedException {
        SyncInfo initSyncInfo = querySyncInfo();

        //refresh data source
        AcctOlapServiceImpl.resetDataSource();
        if(dropCube) {
            initCube();
        }

        // The reset state is saved before loading starts, so sync() sees an init state other than
        // 1 and skips for as long as the load runs.
        initSyncInfo.setSyncTime(0L);
        initSyncInfo.setInitState(-1);
        saveSyncInfo(initSyncInfo);
        try {
            //for every book
            //query year init balance and determine the time range and sync the data into olap
            Date syncTime = new Date();
            doInitYearBal(initSyncInfo);
            initSyncInfo.setSyncTime(syncTime.getTime());
            initSyncInfo.setInitState(1);
            // Recording the current month makes initCurMonthBal skip the reload for the rest of
            // this month.
            initSyncInfo.setInitMonth(YearMonth.now().getMonthValue());
        } finally {
            // Runs even when the load throws: the state drops to 0 and is saved, and the exception
            // still propagates to the caller.
            if(initSyncInfo.getInitState()!=1) {
                //init not succeed
                initSyncInfo.setInitState(0);
            }
            saveSyncInfo(initSyncInfo);
        }
    }

    private void initCube() {
        // The cube is dropped and recreated before its dimensions, the measuretype members, the
        // amount measure and the period partitioning are added in turn.
        acctOlapService.dropCube();
        acctOlapService.createCube();
        acctOlapService.createDimension(OlapConfigService.MAIN_DIMS.toArray(new String[0]));
        // Creates one member of the measuretype dimension for each MeasureType constant name.
        acctOlapService.createMember(new HashMap<String, Set<String>>() {{
            put("measuretype", Arrays.stream(MeasureType.values()).map(Enum::name).collect(Collectors.toSet()));
        }});
        acctOlapService.createMeasure("amount");
        acctOlapService.partitionByPeriod();
        //clear olap metadata cache
        OlapMetaManager.clearInstance(acctOlapService.getCubeName());
    }

    private void doInitYearBal(SyncInfo initSyncInfo) throws InterruptedException {
        // gl_accountbook names its book type field bookstype, so the field is passed explicitly; a
        // null filter selects every book.
        QFilter orgFilter = getHintFilter("bookstype");
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "org, bookstype, periodtype, accounttable",
                orgFilter== null? new QFilter[0] :orgFilter.toArray());
        // Flex dimensions are created before any balance rows are written, so the written rows can
        // refer to them.
        syncFlexDimsByBooks(books);

        syncYearBalDataByBooks(books, initSyncInfo.getYearCount());
    }

    private void syncYearBalDataByBooks(DynamicObjectCollection books,int yearCount) throws InterruptedException {
        // Dimensions and text flex fields are read once on the calling thread and placed into each
        // worker's copied context, so the tasks do not look them up again.
        List<String> allDimensions = acctOlapService.getAllDimensions();
        Set<String> allTxtFlexFields = FlexUtils.getAllTxtFlexFields();
        OlapSyncContext olapSyncContext = OlapSyncContext.getOrCreate();

        // One count per book. Each task counts down in finally, so await returns even when some
        // books fail.
        CountDownLatch count = new CountDownLatch(books.size());
        AtomicBoolean isAllSuccess = new AtomicBoolean(true);
        for (DynamicObject book : books) {
            ThreadService.execute(() -> {
                try (AlgoContext context = Algo.newContext();
                     OlapSyncContext syncContext = OlapSyncContext.copyAndSet(olapSyncContext)
                ) {
                    syncContext.setAllDimensions(allDimensions);
                    syncContext.setAllTextFlexFields(allTxtFlexFields);
                    initYearBalByBook(book.getLong("org"), book.getLong("bookstype"),book.getLong(PERIOD_TYPE),yearCount);
                } catch (Throwable e) {
                    log.error(e);
                    // A failure is recorded before it is rethrown; after every task ends the
                    // caller turns it into a single KDBizException.
                    isAllSuccess.set(false);
                    throw e;
                } finally {
                    count.countDown();
                }
            },TaskType.GL_ACCT_OLAP_INIT_YEAR_TASK, RequestContext.get());
        }
        // Blocks until every book task has finished, and an interrupt propagates as
        // InterruptedException. With no books the latch starts at zero and await returns at once.
        count.await();
        if (!isAllSuccess.get()) {
            throw new KDBizException("sync fail with exception.");
        }
        //olap save data should be finished
        checkOlapSaveResults(olapSyncContext);
    }

    /**
     * Waits for each save future in turn, with a separate one-minute limit per future, so the
     * total wait can exceed a minute. The first failure, timeout or interrupt is logged and
     * becomes a KDBizException.
     */
    void checkOlapSaveResults(OlapSyncContext olapSyncContext) {
        try {
            for (Future<Boolean> syncTaskResult : olapSyncContext.getOlapSaveResults()) {
                syncTaskResult.get(1, TimeUnit.MINUTES);
            }
        } catch (ExecutionException | TimeoutException | InterruptedException e) {
            log.error("syncTaskError:", e);
            throw new KDBizException("sync fail with exception.");
        }
    }

    private void syncFlexDimsByBooks(DynamicObjectCollection books) {
        // A set, so books that share an account table query it only once.
        Set<Long> tables = books.stream().map(book -> book.getLong("accounttable")).collect(Collectors.toSet());

        // Reads the distinct assist items of the accounts' check item entries across all these
        // tables. They are mapped to flex fields, and dimensions are created only for the fields
        // the cube lacks.
        DataSet accountDs = ORM.create().queryDataSet("syncFlexDimsByBooks", "bd_accountview",
                "checkitementry.asstactitem assist", new QFilter("accounttable", "in", tables).toArray(), null, -1,
                WithDistinctable.get());
        List<Long> assistItems = new ArrayList<>(16);
        for (Row row : accountDs) {
            assistItems.add(row.getLong("assist"));
        }
        OlapMetaManager.getInstance(acctOlapService.getCubeName()).createNotExistDimensions(new HashSet<>(FlexUtils.batchGetFlexFields(assistItems).values()));
    }

    //sync year balances of a single book
    private void initYearBalByBook(long org, long bookType,long periodType, long yearCount) {
        log.info("init year balance on org {} booktype {}", org, bookType);
        // curPeriod is the period of the book's period type that contains today, and it caps the
        // periods that are loaded.
        int curYear = YearMonth.now().getYear();
        long curPeriod = PeriodUtil.getPeriodByDate(new Date(), periodType).getLong("id");

        //1. collect the periods of the last yearCount years up to now and create them as olap members
        //2. query balance from the first of these periods and sync it into olap
        List<String> initPeriodIds = getAndSyncInitPeriod(periodType, curPeriod, curYear, yearCount);

        // The first returned id is used as the start of the balance query. If no period matched,
        // get(0) throws IndexOutOfBoundsException.
        DataSet balanceData = olapBalanceService.queryInitBalanceByPeriod(org, bookType, Long.parseLong(initPeriodIds.get(0)), curPeriod);
        syncBalDataToOlap(balanceData, initPeriodIds, false);
    }

    /**
     * Period ids are parsed to Long once and reused for every batch. Each batch is flattened
     * against the full period list and written, with deltaSync false for full loads and true for
     * time-based syncs.
     */
    void syncBalDataToOlap(DataSet balData, List<String> syncPeriodIds, boolean deltaSync) {
        final List<Long> periodIds = syncPeriodIds.stream().map(Long::parseLong).collect(Collectors.toList());
        batchConsume(balData, OlapConfigService.BATCH_SIZE.getInt(), balRows -> {
            List<FlatBalanceRow> flatBalRows = FLAT_SERVICE.flatBalance(balRows, periodIds);
            acctOlapService.writeOlapData(flatBalRows, deltaSync);
        });
    }

    private List<String> getAndSyncInitPeriod(long periodType, long curPeriod, int curYear, long yearCount) {
        // Selects periods of the given type whose year lies in (curYear - yearCount, curYear] and
        // whose id is at most curPeriod. These ids are then created as members of the period
        // dimension.
        List<String> initPeriodIds = QueryServiceHelper.queryPrimaryKeys("bd_period", new QFilter[] {
                new QFilter("periodyear", "<=", curYear)
                        .and("periodyear", ">", curYear - yearCount)
                        .and(PERIOD_TYPE, "=", periodType)
                        .and("id", "<=", curPeriod)
        }, "id", -1).stream().map(String::valueOf).collect(Collectors.toList());
        OlapMetaManager.getInstance(acctOlapService.getCubeName()).createNotExistMembers("period", new HashSet<>(initPeriodIds));
        return initPeriodIds;
    }

    /**
     * The consumer gets the same list object every time, and it is cleared after each call, so a
     * consumer must not keep the reference.
     */
    void batchConsume(DataSet dataSet, int batchSize, Consumer<List<PersistedArrayRow>> consumer) {
        List<PersistedArrayRow> rowBatch = new ArrayList<>(batchSize);
        for (Row row : dataSet) {
            // The batch is flushed before a row is added, so each batch holds at most batchSize
            // rows. Example: with batchSize 2, five rows give batches of 2, 2 and 1, and four rows
            // give 2 and 2.
            if(rowBatch.size() >= batchSize) {
                consumer.accept(rowBatch);
                rowBatch.clear();
            }
            rowBatch.add((PersistedArrayRow) ((AbstractRow)row).persist());
        }
        // Always called at the end, so an empty data set still delivers one empty list to the
        // consumer.
        consumer.accept(rowBatch);
    }

    @Override
    public void sync() {
        SyncInfo syncInfo = querySyncInfo();
        // Only an init state of 1, set at the end of a successful init, allows incremental sync.
        // The states -1 and 0 both end the call here.
        if(syncInfo.getInitState()!=1) {
            log.info("Not init, sync process end.");
            return;
        }

        OlapSyncContext syncContext = OlapSyncContext.getOrCreate();
        // The monthly reload runs first when the context asks for it, and its failure is logged
        // rather than thrown, so the time-based sync still runs.
        if(syncContext.isSyncByTime()) {
            try {
                initCurMonthBal();
            } catch (Throwable e) {
                //make sure current month data sync will not affect the by time business sync
                log.error("failed to init current month data.", e);
            }
        }

        Date curSyncTime = new Date();
        Date lastSyncTime = new Date(syncInfo.getSyncTime());
        // A cheap check without the lock. When neither logs nor balance changes are pending, the
        // lock is never requested.
        boolean needCalcLog = checkBalLog();
        boolean needUpdateBal = checkUpdateBal(curSyncTime, lastSyncTime);

        if(!(needCalcLog || needUpdateBal)){
            return;
        }

        try(DLock dlock = DLock.create("fi/gl/acct/olapbalsync").fastMode()) {
            // Waits up to the configured timeout for the lock, and throws IllegalStateException if
            // it is not acquired.
            if (!dlock.tryLock(OlapConfigService.SYNC_LOCK_TIME_OUT.getInt())) {
                throw new IllegalStateException("time-out on olap sync.");
            }

            //update time and check again
            curSyncTime = new Date();
            needCalcLog = checkBalLog();
            needUpdateBal = checkUpdateBal(curSyncTime, lastSyncTime);
            if(!(needCalcLog || needUpdateBal)) {
                return;
            }
            doSync(syncInfo, curSyncTime, lastSyncTime, needCalcLog);
        }
    }

    private QFilter getHintFilter() {
        return getHintFilter("booktype");
    }

    /** The hint filter on an entity whose book type field is bookTypeField (gl_accountbook's is bookstype). */
    private QFilter getHintFilter(String bookTypeField) {
        // Returns null when the context has no orgs and a book type of 0. Otherwise the result
        // filters on org, on book type, or on both.
        QFilter filter = null;
        OlapSyncContext syncContext = OlapSyncContext.getOrCreate();
        List<Long> orgs = syncContext.getOrgs();
        if(CollectionUtils.isNotEmpty(orgs)){
            filter = new QFilter("org", "in", orgs);
        }
        if(0L != syncContext.getBookType()){
            // The no-argument overload uses the field name booktype, which gl_balance,
            // gl_balance_dellog and gl_balance_log are queried with.
            filter = new QFilter(bookTypeField, "in", syncContext.getBookType()).and(filter);
        }
        return filter;
    }


    private void doSync(SyncInfo syncInfo, Date curSyncTime, Date lastSyncTime, boolean needCalcLog) {
        //calculate the pending balance logs first
        if(needCalcLog) {
            // Pending balance logs are calculated before the time-based read of changed balances.
            checkAndCalcBalLog();
        }

        // An empty org list is passed, so the scope comes only from the balance service's time
        // window.
        Date maxModifyTime = syncByTime(Collections.emptyList(), curSyncTime, lastSyncTime);
        if(maxModifyTime != null) {
            //max modify time of the synced balance data
            syncInfo.setSyncTime(maxModifyTime.getTime());
        }
        //olap save data should be finished
        checkOlapSaveResults(OlapSyncContext.getOrCreate());
        saveSyncInfo(syncInfo);
    }

    private boolean checkUpdateBal(Date curSyncTime, Date lastSyncTime) {
        //check whether gl_balance is updated or deleted after lastSyncTime(excluded) up to curSyncTime(included)
        QFilter filter = new QFilter("modifytime", "<=", curSyncTime)
                .and("modifytime",">",lastSyncTime).and(getHintFilter());
        boolean existBalUpdate = ORM.create().exists("gl_balance", filter.toArray());
        filter = new QFilter("createtime", "<=", curSyncTime)
                .and("createtime",">",lastSyncTime).and(getHintFilter());
        boolean existBalDelete = ORM.create().exists("gl_balance_dellog", filter.toArray());
        return existBalUpdate || existBalDelete;
    }

    private boolean checkBalLog() {
        // Looks for uncalculated logs inside the context's org and book type scope.
        QFilter filter = new QFilter("calculated", "=", "0").and(getHintFilter());
        return ORM.create().exists("gl_balance_log", filter.toArray());
    }

    private void checkAndCalcBalLog() {
        // Reads the distinct org and booktype pairs that have uncalculated logs. This query has no
        // hint filter, so it covers every org.
        DataSet balLog = ORM.create().queryDataSet("OlapBalSyncServiceImpl#checkAndCalcBalLog", "gl_balance_log",
               "org, booktype",
                new QFilter("calculated", "=", "0").toArray(), null, -1, WithDistinctable.get());
        for (Row row : balLog) {
            calculateSync(row.getLong(0),row.getLong(1));
        }
    }

    /**
     * calculate balance of the org and booktype under the balance calculation lock, repeating until nothing is left
     */
    public static void calculateSync(long orgId, long bookTypeId) {
        if (DebugTrace.enable()) {
            log.info("###calculate execute thread");
        }

        // The calculation runs only while the BalanceCal lock for this org and book type is held.
        // tryLock returns false if the lock is not acquired within the configured timeout.
        boolean calculated = Lock.tryLock(orgId, bookTypeId, LockKey.BalanceCal,
                OlapConfigService.CALC_LOCK_TIME_OUT.getInt(), () -> {
                    if (DebugTrace.enable()) {
                        log.info("###calculate execute getLock");
                    }
                    int count = 0;
                    // Each pass runs in its own new transaction, and the loop repeats while
                    // calculate reports a positive count. A pass that throws marks its transaction
                    // for rollback, and the exception is rethrown.
                    do {
                        try (TXHandle txh = TX.requiresNew()) {
                            try {
                                count = CalculatorFactory.createBalanceCalculator().calculate(orgId, bookTypeId);
                            } catch (Exception err) {
                                txh.markRollback();
                                throw err;
                            }
                        }
                    } while (count > 0);
                });

        if (!calculated) {
            throw new IllegalStateException("time-out on calculating balance.");
        }
    }

    private Date syncByTime(final List<Long> orgs, Date curSyncTime, Date lastSyncTime) {
        // Starts from lastSyncTime, so when no rows are found the returned time is the previous
        // one.
        Date maxModifyTime = lastSyncTime;
        DataSet delBalanceData = olapBalanceService.queryDeleteBalanceByTime(orgs, curSyncTime, lastSyncTime);
        // Deletions are written before updated balances. copy() is used for the max query so that
        // delBalanceData itself is still available to doDeltaSync.
        if (delBalanceData.hasNext()) {
            maxModifyTime = delBalanceData.copy().select("modifytime")
                    .groupBy().max("modifytime").finish().next().getDate(0);
            doDeltaSync(delBalanceData, curSyncTime);
        }

        DataSet balanceData = olapBalanceService.queryBalanceByTime(orgs, curSyncTime, lastSyncTime);
        if (balanceData.hasNext()) {
            Date balTime = balanceData.copy().select("modifytime")
                    .groupBy().max("modifytime").finish().next().getDate(0);
            // The sync time only moves forward. A balance modifytime earlier than the latest
            // deletion time leaves it unchanged.
            if(maxModifyTime != null && maxModifyTime.before(balTime)) {
                maxModifyTime = balTime;
            }
            doDeltaSync(balanceData, curSyncTime);
        }
        return maxModifyTime;
    }

    private void doDeltaSync(DataSet balData, Date curSyncTime) {
        //split balance data by period type, derived from the period id
        balData = balData.addField(" period / 100000000", PERIOD_TYPE);
        // Each period type group is handled separately, because the period range is built from
        // that type's own calendar.
        Arrays.stream(balData.splitByGroup(new String[]{PERIOD_TYPE})).forEach(singleBalData -> {
            // The smallest period in the group is the start of the range, and the range runs up to
            // the period that contains curSyncTime.
            Long startPeriod = singleBalData.copy().select("period")
                    .groupBy().min("period").finish().next().getLong("period");
            //1. make sure period member is created on olap
            List<String> periodIds = getDeltaSyncPeriods(startPeriod, curSyncTime);
            // An empty list means no period of this type contains curSyncTime and the period check
            // is disabled, so this group is skipped and its rows are not written.
            if(periodIds.isEmpty()) {
                //ignored period, period config is not correct
                return;
            }
            OlapMetaManager.getInstance(acctOlapService.getCubeName()).createNotExistMembers("period", new HashSet<>(periodIds));
            //2. save data on olap cube
            syncBalDataToOlap(singleBalData, periodIds, true);
        });
    }


    List<String> getDeltaSyncPeriods(Long startPeriod, Date curSyncTime) {
        // Finds the period of startPeriod's type that contains curSyncTime. If there is none,
        // CHECK_PERIOD_EXIST decides between throwing and returning an empty list.
        DynamicObject periodByDate = PeriodUtil.getPeriodByDate(curSyncTime, PeriodUtil.getTypeid(startPeriod));
        if(periodByDate == null) {
            if(OlapConfigService.CHECK_PERIOD_EXIST.getBoolean()) {
                throw new IllegalStateException("period is not created with " + startPeriod);
            } else {
                //ignored period, period config is not correct
                return new ArrayList<>(0);
            }
        }
        Long endPeriod = periodByDate.getLong("id");
        // The range filters only on id, from startPeriod to endPeriod inclusive, with no period
        // type clause.
        return QueryServiceHelper.queryPrimaryKeys(
                "bd_period", new QFilter[]{new QFilter("id", ">=", startPeriod),
                        new QFilter("id", "<=", endPeriod)}, "id", -1).stream().map(Object::toString)
                .collect(Collectors.toList());
    }

    @Override
    public SyncInfo querySyncInfo() {
        DynamicObject syncInfoDyo = QueryServiceHelper.queryOne("gl_sysstatus", "value",
                new QFilter[]{new QFilter("id", "=", SYNC_INFO_ID)});

        // A missing row or an empty value gives a new SyncInfo with its default values, while JSON
        // that cannot be parsed throws IllegalStateException.
        if(syncInfoDyo != null && StringUtils.isNotEmpty(syncInfoDyo.getString("value"))) {
            try {
                return JSONUtils.cast(syncInfoDyo.getString("value"), SyncInfo.class);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return new SyncInfo();
    }

    @Override
    public void saveSyncInfo(SyncInfo syncInfo) {
        // Loads the gl_sysstatus row by its fixed id, replaces the whole value with the serialized
        // SyncInfo and saves it.
        DynamicObject sysStatus = BusinessDataServiceHelper.loadSingle(SYNC_INFO_ID, "gl_sysstatus");
        sysStatus.set("value", GLUtil.toJsonStr(syncInfo));
        BusinessDataWriter.save(sysStatus.getDataEntityType(), new Object[]{sysStatus});
    }

    @Override
    public boolean isDataSynced(long beginPeriod, long endPeriod) {
        // Both ids must resolve to bd_period records, otherwise the get calls below return null
        // and the dereference throws.
        Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache(new Long[]{beginPeriod, endPeriod}, "bd_period");
        final int beginPeriodYear = periodMap.get(beginPeriod).getInt("periodyear");

        final int endPeriodYear = periodMap.get(endPeriod).getInt("periodyear");
        // The month is read from the end period's end date in the system time zone.
        final int endMonth = periodMap.get(endPeriod).getDate("enddate").toInstant().atZone(ZoneId.systemDefault()).getMonthValue();

        SyncInfo syncInfo = querySyncInfo();
        Tuple<Integer, Integer> yearRange = syncInfo.getYearRange();
        boolean init = syncInfo.getInitState() == 1;
        boolean yearInit = beginPeriodYear >= yearRange.item1 && endPeriodYear <= yearRange.item2;
        // The month limit applies only in the last year of the range. Example: with a range ending
        // in year Y and init month 5, an end period in year Y ending in month 6 is not synced,
        // while any end period in year Y-1 is.
        boolean monthInit = endPeriodYear < yearRange.item2 || endMonth <= syncInfo.getInitMonth();
        return init && yearInit && monthInit;
    }

    @Override
    public void initCurMonthBal() throws InterruptedException {
        final SyncInfo syncInfo = querySyncInfo();
        //already init in current month
        if(YearMonth.now().getMonthValue() == syncInfo.getInitMonth()) {
            return;
        }

        try(DLock dlock = DLock.create("fi/gl/acct/olapbalsync").fastMode()) {
            // If the lock is not acquired within 60 seconds, the method returns without reloading
            // or saving, and without raising an error.
            if(dlock.tryLock(60_000L)) {
                // Taken before the reload, so the next sync re-reads balances modified during it.
                Date syncTime = new Date();
                doInitCurMonthBal();
                syncInfo.setSyncTime(syncTime.getTime());
                syncInfo.setInitMonth(YearMonth.now().getMonthValue());
                saveSyncInfo(syncInfo);
            }
        }
    }

    public void doInitCurMonthBal() throws InterruptedException {
        OlapSyncContext olapSyncContext = OlapSyncContext.getOrCreate();

        // Uses the same book selection as the year init, limited by the context's orgs and book
        // type.
        QFilter orgFilter = getHintFilter("bookstype");
        final DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "org, bookstype, periodtype, accounttable",
                orgFilter== null? new QFilter[0] :orgFilter.toArray());
        // As in the year init, a failure is collected and fails the month init. The latch still
        // counts down in finally, and the saved writes are checked afterwards.
        CountDownLatch countDownLatch = new CountDownLatch(books.size());
        AtomicBoolean isAllSuccess = new AtomicBoolean(true);
        for (DynamicObject book : books) {
            ThreadService.execute(() -> {
                try (AlgoContext context = Algo.newContext();
                     OlapSyncContext newOlapSyncContext = OlapSyncContext.copyAndSet(olapSyncContext)
                ) {
                    initCurMonthByBook(book);
                } catch (Throwable e) {
                    log.error(e);
                    isAllSuccess.set(false);
                    throw e;
                } finally {
                    countDownLatch.countDown();
                }
            },TaskType.GL_ACCT_OLAP_INIT_MONTH_TASK, RequestContext.get());
        }
        countDownLatch.await();
        if (!isAllSuccess.get()) {
            throw new KDBizException("sync fail with exception.");
        }

        //olap save data should be finished
        checkOlapSaveResults(olapSyncContext);
    }

    void initCurMonthByBook(DynamicObject book) {
        final long periodType = book.getLong(PERIOD_TYPE);
        // Periods of the book's type that overlap the current calendar month. A book whose period
        // type has none of them is skipped.
        final List<String> periodIds = getCurMonthPeriodIds(periodType).stream().map(Object::toString).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(periodIds)) {
            return;
        }

        // The first period id is passed as the start period of the balance query. All overlapping
        // ids are then used to flatten and write the rows.
        DataSet balanceData = olapBalanceService.queryCurMonthBalance(book.getLong("org"), book.getLong("bookstype")
                , book.getLong("accounttable"), Long.parseLong(periodIds.get(0)));
        syncBalDataToOlap(balanceData, periodIds, false);
    }

    private List<Object> getCurMonthPeriodIds(long type) {
        Tuple<Date, Date> curMonthDateRange = getCurMonthDateRange();
        Date begin = curMonthDateRange.item1;
        Date end = curMonthDateRange.item2;

        // A period overlaps the month when it begins on or before the month's last day and ends on
        // or after its first day.
        QFilter[] filters = new QFilter(PERIOD_TYPE, "=", type)
                .and("begindate", "<=", end)
                .and("enddate", ">=", begin)
                .toArray();
        return QueryServiceHelper.queryPrimaryKeys("bd_period", filters, "id", -1);
    }

    private Tuple<Date,Date> getCurMonthDateRange() {
        LocalDate currentDate = LocalDate.now();
        LocalDate firstDayOfMonth = currentDate.withDayOfMonth(1);
        YearMonth yearMonth = YearMonth.from(currentDate);
        LocalDate lastDayOfMonth = yearMonth.atEndOfMonth();

        Date firstDate = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
        // Both bounds are midnight at the start of the day in the system zone, so the end bound is
        // the start of the month's last day, not its end.
        Date lastDate = Date.from(lastDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
        return new Tuple<>(firstDate, lastDate);
    }

}
