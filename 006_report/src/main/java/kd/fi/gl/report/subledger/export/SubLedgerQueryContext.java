/*
 * Holds the per-thread state of one sub-ledger query: the filter, the chosen organisations, query
 * periods and dates resolved on first use, and small caches of periods, currencies, units, voucher
 * types, accounts, organisation names and exchange rates. A query calls open, which binds the new
 * context to the current thread so column managers and workers can reach it through getCurrent;
 * reset clears that binding and close releases the row storage. The enabled column managers are
 * picked once from the filter and give both the row layout (getRowMeta) and the sort dimensions,
 * while getBizWorkers builds the ordered chain of row workers. Most values are worked out on first
 * call and kept for the life of the context, so later changes to the filter are not picked up.
 */
package kd.fi.gl.report.subledger.export;

import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.export.RecyclableRowStorage;
import kd.fi.gl.report.subledger.AccountLevelTransfer;
import kd.fi.gl.report.subledger.export.cms.BaseColumnManager;
import kd.fi.gl.report.subledger.export.cms.ComAssistColumnManager;
import kd.fi.gl.report.subledger.export.cms.CusVoucherSettingColumn;
import kd.fi.gl.report.subledger.export.cms.DescAssgrpColumn;
import kd.fi.gl.report.subledger.export.cms.EntryBizDateColumn;
import kd.fi.gl.report.subledger.export.cms.ForeignCurrencyColumn;
import kd.fi.gl.report.subledger.export.cms.MeasureUnitColumnManager;
import kd.fi.gl.report.subledger.export.cms.OpColumnManager;
import kd.fi.gl.report.subledger.export.cms.ReportCurrencyColumn;
import kd.fi.gl.report.subledger.export.cms.SubLedgerColumnManager;
import kd.fi.gl.report.subledger.export.worker.AbstractWorker;
import kd.fi.gl.report.subledger.export.worker.BalanceAccumulator;
import kd.fi.gl.report.subledger.export.worker.BeginBalanceWorker;
import kd.fi.gl.report.subledger.export.worker.DailySummaryWorker;
import kd.fi.gl.report.subledger.export.worker.NoZeroAmountWorker;
import kd.fi.gl.report.subledger.export.worker.NoZeroSumAmountWorker;
import kd.fi.gl.report.subledger.export.worker.PeriodSummaryWorker;
import kd.fi.gl.report.subledger.export.worker.SimpleModifyWorker;
import kd.fi.gl.report.subledger.export.worker.YearBalanceSummaryWorker;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReportFieldSettingUtil;
import kd.fi.gl.vo.ReportFieldSettingVo;

/**
 * Usable in try-with-resources; closing releases only the row storage and leaves the thread
 * binding in place.
 */
public class SubLedgerQueryContext implements AutoCloseable {
    /**
     * One context per thread; open replaces any context already bound here without closing it.
     */
    private static final ThreadLocal<SubLedgerQueryContext> current = new ThreadLocal<>();
    private final FilterInfo filterInfo;
    private final QueryStateChart stateChart;
    /**
     * Null until getCms first runs, then the enabled managers in their fixed declaration order.
     */
    private List<SubLedgerColumnManager> cms;

    private List<ReportFieldSettingVo> cusFieldSettingVos;
    private final Long[] orgIDs;

    public Long[] getOrgIDs() {
        return orgIDs;
    }

    public final TimerFactory.Timer timer = TimerFactory.getTimer(this.getClass());

    /**
     * Built once by getRowMeta from the column managers' fields.
     */
    private RowMeta meta = null;

    /**
     * Null dates and zero periods mean "not resolved yet"; setQueryPeriod fills all four together,
     * and a date search can leave a period at -1 when no period covers the date.
     */
    private Date startDate, endDate;
    private Long startPeriod = 0L, endPeriod = 0L;
    private Map<Long, String> orgNameCache;

    /**
     * Each cache loads a single row with the listed fields through loadSingleFromCache and evicts
     * by size, keeping up to 3 entries here and for units and voucher types, and up to 20 periods.
     */
    private final LoadingCache<Long, DynamicObject> currencyCache = getDyoLoadingCache("bd_currency", "amtprecision", 3L);
    private final LoadingCache<Long, DynamicObject> unitCache = getDyoLoadingCache("bd_measureunits", "precision, precisionaccount", 3L);
    private final LoadingCache<Long, DynamicObject> vchTypeCache = getDyoLoadingCache("gl_vouchertype", "name", 3L);
    private final LoadingCache<Long, DynamicObject> periodCache = getDyoLoadingCache("bd_period", "begindate, enddate, periodnumber", 20L);

    /**
     * Per organisation, account id to (number, name, dc), filled by initAccountCache.
     */
    private Map<Long, Map<Long, ThreeTuple<String, String, String>>> id2NumNameDcCache;
    /**
     * (organisation, account id) to master id, also filled by initAccountCache.
     */
    private Table<Long, Long, Long> accountId2MidTable;
    /**
     * (organisation, master id) to the id of the account at the requested level, built by
     * AccountLevelTransfer.
     */
    private Table<Long, Long, Long> org2Mid2LevelId;

    /**
     * Keyed by local currency: loads the rate to the filter's "currencyrpt" currency from the
     * exchange-rate table of the multi-currency config if one is chosen, else from the book, on
     * the end date of the end period.
     */
    public final LoadingCache<Long, ExchangeRate> rateCache = CacheBuilder.newBuilder().maximumSize(16).build(CacheLoader.from((Function<Long, ExchangeRate>) localCurrency -> {
        // Only the first organisation decides the book and its rate table.
        Long orgID = getOrgIDs()[0], bookType = getBookType();
        Long exRateTableId = getMcConfig().map(configVO -> configVO.getExRateTableId(orgID, bookType))
            .orElseGet(() -> AccSysUtil.getBookFromAccSys(orgID, bookType).getExrateTableId());
        ExchangeRate rate = RateServiceHelper.getExchangeRate(localCurrency, getFilterInfo().getLong(
            "currencyrpt"), exRateTableId, getPeriodFromCache(getEndPeriod()).getDate("enddate"));
        // With no rate found, the default rate is cached in its place.
        if (rate == null) {
            rate = RateServiceHelper.getDefaultOne();
        }
        return rate;
    }));

    /**
     * Organisation to the start period of its book, filled by getInitPeriod.
     */
    private Map<Long, Long> org2InitPeriodMap;

    /**
     * Opened by getRowMeta and released by close.
     */
    private final RecyclableRowStorage rowStorage = new RecyclableRowStorage();

    private SubLedgerQueryContext(FilterInfo filterInfo, Long[] orgIDs) {
        this.filterInfo = filterInfo;
        this.stateChart = new QueryStateChart();
        this.orgIDs = orgIDs;
    }

    /**
     * The caller owns the returned context and must close it.
     */
    public static SubLedgerQueryContext open(FilterInfo filter, Long[] orgIDs) {
        current.set(new SubLedgerQueryContext(filter, orgIDs));
        return current.get();
    }

    /**
     * Clears the thread binding only; the row storage stays open until close.
     */
    public static void reset() {
        Optional.ofNullable(current).ifPresent(current -> current.set(null));
    }

    public static SubLedgerQueryContext getCurrent() {
        SubLedgerQueryContext context = current.get();
        // The assert is checked only when assertions are enabled, so otherwise null can be
        // returned.
        assert context != null;
        return context;
    }

    /**
     * Binds a context created elsewhere to the calling thread and returns it.
     */
    public static SubLedgerQueryContext setCurrent(SubLedgerQueryContext context) {
        current.set(context);
        return getCurrent();
    }

    public RowMeta getRowMeta() {
        // Fields are joined in manager order with "rowtype" last; managers giving [a, b] and [c]
        // yield a, b, c, rowtype.
        meta = Optional.ofNullable(meta).orElseGet(() -> {
            List<Field> fields = getCms().stream()
                    .map(IColumnManager::getFields)
                    .reduce(new LinkedList<>(), (l1, l2) -> {
                        l1.addAll(l2);
                        return l1;
                    });

            // 输出类型
            fields.add(new Field("rowtype", DataType.StringType));
            return new RowMeta(fields.toArray(new Field[0]));
        });
        // Runs on every call, not only the first, passing the meta and batch size of 1000 to
        // openStorage.
        getRowStorage().openStorage(meta, getBatchSize());
        return meta;
    }
    public List<ReportFieldSettingVo> getCusFieldSettingVos() {
        // Loaded once for the sub-ledger report and then reused.
        this.cusFieldSettingVos = Optional.ofNullable(this.cusFieldSettingVos)
                .orElseGet(() -> ReportFieldSettingUtil.getDisplayFieldConfigList("gl_rpt_subledger"));
        return this.cusFieldSettingVos;
    }
    public FilterInfo getFilterInfo() {
        return filterInfo;
    }

    public List<AbstractWorker<SubLedgerRow, SubLedgerRow>> getBizWorkers() {
        // Fresh worker instances on every call; their list order is the order returned.
        List<AbstractWorker<SubLedgerRow, SubLedgerRow>> workers =
                Arrays.asList(
                        new BeginBalanceWorker(),
                        new PeriodSummaryWorker(),
                        new OpColumnManager.OpVoucherWorker(),
                        new YearBalanceSummaryWorker(),
                        new DailySummaryWorker(),
                        new ReportCurrencyColumn.ReportAmountWorker(),
                        new BalanceAccumulator(),
                        new NoZeroSumAmountWorker(),
                        new NoZeroAmountWorker(),
                        new SimpleModifyWorker());

        // 调试用：按逗号分隔的下标挑选 worker
        String debugWorker = filterInfo.getString("debugworker");
        // "debugworker" holds zero-based indexes, so "0,6" keeps BeginBalanceWorker then
        // BalanceAccumulator; an index may repeat, and a non-number or out-of-range index throws.
        if (StringUtils.isNotBlank(debugWorker)) {
            workers = Arrays.stream(debugWorker.split(","))
                    .mapToInt(Integer::parseInt)
                    .mapToObj(workers::get)
                    .collect(Collectors.toList());
        }

        // Disabled workers are dropped after any debug selection.
        return workers.stream().filter(AbstractWorker::isEnable).collect(Collectors.toList());
    }

    public List<SubLedgerColumnManager> getCms() {
        // Built once; this order sets both the column order in the row meta and the order of sort
        // dimensions.
        if (cms == null) {
            cms = Stream.of(
                    new BaseColumnManager(),
                    new ComAssistColumnManager(),
                    new OpColumnManager(),
                    new ForeignCurrencyColumn(),
                    new CusVoucherSettingColumn(),
                    new DescAssgrpColumn(),
                    new EntryBizDateColumn(),
                    new MeasureUnitColumnManager(),
                    new ReportCurrencyColumn()).filter(cm -> cm.enable(filterInfo)).collect(Collectors.toList());
        }

        return cms;
    }

    private void setQueryPeriod() {

        // Reads the filter of the thread's current context, so it relies on this context being the
        // one bound by open or setCurrent.
        FilterInfo filterInfo = SubLedgerQueryContext.getCurrent().getFilterInfo();
        if (filterInfo.containProp("searchtype") && "2".equals(filterInfo.getString("searchtype"))) { // 按日期
            startDate = filterInfo.getDate("datebegin");
            // Moving the end to the end of the day keeps entries dated on the last day inside the
            // range.
            endDate = DateUtil.makeDateOnDayEnd(filterInfo.getDate("dateend"));
            // Start period is the lowest-id period of the chosen period type that contains the
            // start date; the end period below is the highest-id one containing the end date.
            List<Object> periods =
                    QueryServiceHelper.queryPrimaryKeys("bd_period",
                            new QFilter[] {
                                    new QFilter("begindate", "<=", startDate),
                                    new QFilter("enddate", ">=", startDate),
                                    new QFilter("periodtype", "=", filterInfo.getLong("periodtype"))},
                            "id asc",
                            1);
            // -1 marks a date that no period covers.
            startPeriod = periods.size() > 0 ? (Long) periods.get(0) : -1;
            periods =
                    QueryServiceHelper.queryPrimaryKeys("bd_period",
                            new QFilter[] {
                                    new QFilter("begindate", "<=", endDate),
                                    new QFilter("enddate", ">=", endDate),
                                    new QFilter("periodtype", "=", filterInfo.getLong("periodtype"))},
                            "id desc",
                            1);
            endPeriod = periods.size() > 0 ? (Long) periods.get(0) : -1;
            // Only a warning is logged; the query goes on with the -1 period.
            if (startPeriod == -1 || endPeriod == -1) {
                LogFactory.getLog(getClass()).warn("got illegal query periods with selected date.");
            }
        } else {
            // By period, the dates are the begin date of the start period and the end date of the
            // end period, read through the period cache.
            this.startPeriod = filterInfo.getLong("startperiod");
            this.endPeriod = filterInfo.getLong("endperiod");
            startDate = getPeriodFromCache(startPeriod).getDate("begindate");
            endDate = getPeriodFromCache(endPeriod).getDate("enddate");
        }
    }

    public Date getStartDate() {
        // Resolves all period fields on first use.
        if (startDate == null) {
            setQueryPeriod();
        }
        return startDate;
    }

    public Date getEndDate() {
        if (endDate == null) {
            setQueryPeriod();
        }
        return endDate;
    }

    /**
     * 起始期，不能小于组织下正在使用的最小启用期间。返回较大者
     */
    public Long getStartPeriod(Long currentOrg) {
        // 查询条件中的起始期间
        if (startPeriod == 0L) {
            // A start period of zero is taken as unresolved.
            setQueryPeriod();
        }
        // 当前会计体系的启用期间
        Long initPeriod = getInitPeriod(currentOrg);
        // With query start 5 and book start 8 the result is 8; an organisation without a book gets
        // 0 from getInitPeriod, so the query start is kept.
        return startPeriod < initPeriod ? initPeriod : startPeriod;
    }

    public Long getEndPeriod() {
        // Resolves on first use in the same way as the start period.
        if (endPeriod == 0L) {
            setQueryPeriod();
        }
        return endPeriod;
    }

    public Integer getBatchSize() {
        return 1000;
    }

    public Long getBookType() {
        return filterInfo.getLong("booktype");
    }

    public Long getAcctTable() {
        return filterInfo.getLong("accounttable");
    }

    public ComAssistTable getComAssistTable() {
        return ComAssistTable.get(getAcctTable());
    }

    /**
     * Each manager appends its own dimension fields in manager order, then "period" is added last;
     * a new list is built on every call.
     */
    public List<String> getOrderDimensions() {
        List<String> dimensions = new LinkedList<>();
        for (SubLedgerColumnManager cm : getCms()) {
            cm.addDimensionFields(dimensions);
        }

        dimensions.add("period");
        return dimensions;
    }

    public QueryStateChart getStateChart() {
        return stateChart;
    }

    @Override
    public void close() {
        RecyclableRowStorage rowStorage = getRowStorage();
        if (rowStorage != null) {
            rowStorage.close();
        }
    }

    public Map<Long, String> getOrgNameCache() {
        if (this.orgNameCache == null) {
            // Names for all organisations are loaded in one query on first call; organisations not
            // found are simply absent.
            orgNameCache = new HashMap<>(8);
            QueryServiceHelper.query("bos_org", "id, name", new QFilter("id", "in", orgIDs).toArray())
                    .forEach(dyo -> orgNameCache.put(dyo.getLong("id"), dyo.getString("name")));
        }
        return orgNameCache;
    }

    public DynamicObject getCurrencyFromCache(Long pk) {
        // Non-positive ids return null without any lookup; the same holds for the other cache
        // getters.
        return pk <= 0 ? null : currencyCache.getUnchecked(pk);
    }

    public DynamicObject getUnitFromCache(Long pk) {
        return pk <= 0 ? null : unitCache.getUnchecked(pk);
    }

    public DynamicObject getVchTypeFromCache(Long pk) {
        return pk <= 0 ? null : vchTypeCache.getUnchecked(pk);
    }

    public DynamicObject getPeriodFromCache(Long pk) {
        return pk <= 0 ? null : periodCache.getUnchecked(pk);
    }

    /**
     * Maps the master id to the account at the requested level, then reads its name; an unknown
     * account gives an empty string.
     */
    public String getAccountNameFromCache(Long orgID, Long acctMasterID) {
        if (id2NumNameDcCache == null) {
            initAccountCache();
        }
        Long acctIdOnLevel = getAcctIdAndMidOnLevel(orgID, acctMasterID).item1;
        return Optional.ofNullable(id2NumNameDcCache.get(orgID).get(acctIdOnLevel)).map(t -> t.item2).orElse("");
    }

    public String getAccountNumberFromCache(Long orgID, Long acctMasterID) {
        if (id2NumNameDcCache == null) {
            initAccountCache();
        }
        // Same lookup as the name, taking the number; empty string when unknown.
        Long acctIdOnLevel = getAcctIdAndMidOnLevel(orgID, acctMasterID).item1;
        return Optional.ofNullable(id2NumNameDcCache.get(orgID).get(acctIdOnLevel)).map(t -> t.item1).orElse("");
    }

    public String getAccountDcFromCache(Long orgID, Long acctMasterID) {
        if (id2NumNameDcCache == null) {
            initAccountCache();
        }
        // Same lookup taking the direction; "1" is returned when the account is unknown.
        Long acctIdOnLevel = getAcctIdAndMidOnLevel(orgID, acctMasterID).item1;
        return Optional.ofNullable(id2NumNameDcCache.get(orgID).get(acctIdOnLevel)).map(t -> t.item3).orElse("1");
    }

    /**
     * Returns the level account id and its master id; the master id comes from accountId2MidTable,
     * which only initAccountCache fills, so one of the account getters must have run first.
     */
    public Tuple<Long, Long> getAcctIdAndMidOnLevel(Long orgID, Long acctMasterID) {
        if (org2Mid2LevelId == null) {
            FilterInfo filterInfo = getFilterInfo();
            // Showing leaf accounts asks for Integer.MAX_VALUE levels, so no account is cut off at
            // a shallower level.
            int level = filterInfo.getBoolean("showleafaccount") ? Integer.MAX_VALUE : filterInfo.getInt("accountlevel");
            org2Mid2LevelId = new AccountLevelTransfer(getOrgIDs(), getAcctTable(), getEndPeriod(), level).getTransferTable();
        }
        Long id = org2Mid2LevelId.get(orgID, acctMasterID);
        return new Tuple<>(id, accountId2MidTable.get(orgID, id));
    }

    public Optional<LocalCurrencyConfigVO> getMcConfig() {
        // An absent mode or "LocalCurrency" means no multi-currency config, and the rate table
        // then comes from the book.
        String mulCur = getFilterInfo().getString("mulcur");
        if (mulCur == null || "LocalCurrency".equals(mulCur)) {
            return Optional.empty();
        } else {
            return Optional.of(LocalCurrencyConfigService.getCurrencyConfig(mulCur));
        }
    }

    /**
     * For each organisation, loads the accounts of the filter's account table that the
     * organisation may use and that are valid on the end date of the end period.
     */
    private void initAccountCache() {
        id2NumNameDcCache = new HashMap<>(128);
        accountId2MidTable = HashBasedTable.create();
        Arrays.stream(this.orgIDs).forEach(org -> {
            Map<Long, ThreeTuple<String, String, String>> id2NumNameMap = id2NumNameDcCache.computeIfAbsent(org, k -> new HashMap<>());
            // 定义三个范围，用于查询
            // 1、使用范围，账簿组织
            DynamicObject periodDyo = BusinessDataServiceHelper.loadSingleFromCache(getEndPeriod(), "bd_period", "begindate, enddate");// 期间
            // If the end period cannot be loaded, that organisation keeps an empty account map.
            if (periodDyo == null) return;
            QFilter useRangeF = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org);
            // 2、使用期间，启用期间<=期间<=停用期间
            QFilter startPeriodF = new QFilter("startdate", "<=", periodDyo.getDate("enddate"));
            QFilter endPeriodF = new QFilter("enddate", ">=", periodDyo.getDate("enddate"));
            // 3、使用科目表
            // 科目表限制，从查询条件中获取
            QFilter acctTableF = new QFilter("accounttable", "=", ((DynamicObject) getFilterInfo().getValue("accounttable")).getPkValue());

            // 科目名称字段取自系统参数
            String nameField = GLUtil.getAcctNameBySysParam(org);
            // All matching accounts are read in one query with no row limit (-1).
            QueryServiceHelper.query(getClass() + "#accountCache",
                    "bd_accountview",
                    "id, masterid, number, name, fullname, dc",
                    new QFilter[]{useRangeF, startPeriodF, endPeriodF, acctTableF},
                    null,
                    -1).forEach(accountDyo -> {
                        long mid = accountDyo.getLong("masterid");
                        long id = accountDyo.getLong("id");
                        String number = accountDyo.getString("number");

                        id2NumNameMap.put(id, new ThreeTuple<>(number, accountDyo.getString(nameField), accountDyo.getString("dc")));
                        accountId2MidTable.put(org, id, mid);
                    });
            id2NumNameDcCache.put(org, id2NumNameMap);
        });
    }

    private Long getInitPeriod(Long org) {
        // Books for all organisations are read in one call; Collectors.toMap throws if two books
        // report the same organisation.
        if (org2InitPeriodMap == null) {
            org2InitPeriodMap = new HashMap<>();
            org2InitPeriodMap = AccSysUtil.getBookFromAccSys(new HashSet<>(Arrays.asList(getOrgIDs())), getBookType())
                    .stream()
                    .collect(Collectors.toMap(AccountBookInfo::getOrgId, AccountBookInfo::getStartPeriodId));
        }
        // Organisations without a book get 0, which never raises the start period.
        return org2InitPeriodMap.getOrDefault(org, 0L);
    }

    /**
     * Size-bounded cache whose loader reads one row of the given entity with the given fields.
     */
    private static LoadingCache<Long, DynamicObject> getDyoLoadingCache(String entityName, String selectFields, long maximumSize) {
        return CacheBuilder.newBuilder()
            .maximumSize(maximumSize)
            .build(getCacheLoader(entityName, selectFields));
    }

    private static CacheLoader<Long, DynamicObject> getCacheLoader(String entityName, String selectFields) {
        return CacheLoader.from(pk -> BusinessDataServiceHelper.loadSingleFromCache(pk, entityName, selectFields));
    }

    public RecyclableRowStorage getRowStorage() {
        return rowStorage;
    }

    /**
     * Nulls sort first and two nulls are equal; otherwise values compare by toString ignoring
     * case, so "ABC" equals "abc".
     */
    public Comparator<Object> getStringComparator() {
        return (o1, o2) -> {
            if (o1 == null) return o2 != null ? -1 : 0;
            if (o2 == null) return 1;
            return o1.toString().compareToIgnoreCase(o2.toString());
        };
    }

    /**
     * A value in the filter wins; otherwise the system parameter is read, falling back to def.
     */
    public String getProperty(String filterKey, String def, String propertyKey) {
        String res = filterInfo.getString(filterKey);
        return res != null ? res : BillParamUtil.getStringValue("83bfebc8000017ac", propertyKey, def);
    }

    /**
     * Inner class reading the enclosing filter on every call, so nothing is cached here.
     */
    public class QueryStateChart {
        public boolean showQtySummary() {
            return filterInfo.getBoolean("showsumqty");
        }

        public boolean showQty() {
            // Quantities also show when only the quantity summary is asked for.
            return filterInfo.getBoolean("showqty") || showQtySummary();
        }

        public boolean queryForeignCurrency() {
            // Any value other than "basecurrency", including a missing one, turns on the
            // foreign-currency query.
            return !"basecurrency".equals(filterInfo.getString("currency"));
        }

        public boolean showReportCurrency() {
            return filterInfo.getBoolean("showrpt");
        }

        public boolean showOpAccount() {
            return filterInfo.getBoolean("showopaccount");
        }

        public boolean isBindDescAssgrp() {
            // Checked against all the selected organisations and the filter's account table.
            return ReportUtils.isBindDescAssgrp(Arrays.asList(orgIDs), filterInfo.getLong("accounttable"));
        }

        public boolean isBindEntryBizDate() {
            // Depends on a global service setting, not on the filter.
            return GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled();
        }

        public boolean showDailySummary() {
            return filterInfo.getBoolean("showdailysum");
        }

        public boolean noZeroSumAmount() {
            return filterInfo.getBoolean("nodisplayforzeroamount");
        }

        public boolean noZeroAmount() {
            return filterInfo.getBoolean("nodisplayforzero");
        }

        public boolean showComAssistSummary() {
            return filterInfo.getBoolean("showsumcomassist");
        }
    }
}
