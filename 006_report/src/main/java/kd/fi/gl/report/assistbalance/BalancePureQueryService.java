/*
 * Builds QFilter lists and runs ORM queries that feed a balance report: balance rows, balance log
 * rows, vouchers and initial balances. buildBalanceQFilters resolves the account tree model and
 * the common booktype/org/accounttable/currency/unit/account filters. It stores copies of those
 * common filters in the thread-local ThreadCache, then appends period and combined-assist filters.
 * buildBalanceLogQFilters reads that cache, so it must run afterwards on the same thread. The
 * query methods bind a MainEntityType to an ORM for their entity before querying, and
 * queryInitBalance merges account-book start periods with initial balance year amounts into one
 * DataSet.
 */
package kd.fi.gl.report.assistbalance;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountBookInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.service.balance.account.IAccountTreeModel;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.ReportHelper;
import kd.fi.gl.util.MulCurReportUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 余额表计算取数服务。
 *
 */
public class BalancePureQueryService {
    private static final Log LOG = LogFactory.getLog(BalancePureQueryService.class);
    private static final String ENTITY_BALANCE_LOG = "gl_balance_log";
    /**
     * Built from the class's toString plus a suffix, so the ThreadCache slot is specific to this
     * class; it is written by buildBalanceQFilters and read by buildBalanceLogQFilters.
     */
    private static final String QFILTER_CACHE_KEY = BalancePureQueryService.class + "commonfilter";
    /**
     * Voucher bill statuses whose vouchers are included by buildPLVoucherQfilters.
     */
    private static final String[] VOUCHER_BALANCE_STATUS = {"B", "C", "P"};

    /**
     * 构建余额查询的filter及科目树模型。
     */
    @SdkDeprecated
    public static Tuple<List<QFilter>, IAccountTreeModel> buildBalanceQFilters(Long[] orgIds, long bookTypeId,
            long accountTableId, Long beginPeriodId, Long endPeriodId, boolean isShowPeriod, Set<Long> currencies,
            Set<Long> measureUnitIds, Set<Long> accountIds, boolean isShowLeafAccount, QueryParamRpt qParam) {
        // endPeriodId must be positive because it bounds every period filter below and anchors the
        // account tree model; a missing org list is rejected with a business exception rather than
        // an argument error.
        Preconditions.checkArgument(null != endPeriodId && endPeriodId > 0);
        if (null == orgIds || orgIds.length == 0) {
            throw new KDBizException("no orgs specificed. ");
        }

        QueryParam queryParam = new QueryParam();
        queryParam.setAccountFilter(new QFilter("id", "in", accountIds));
        queryParam.setSpecialAccount(Boolean.FALSE);

        // When the account filter item has a value and ReportHelper's level filter is on, the
        // caller's isShowLeafAccount is overridden to true before being passed to the account
        // query parameter.
        FilterItemInfo itemInfo = qParam.getFilterInfo().getFilterItem("account");
        if (itemInfo != null && itemInfo.getValue() != null && ReportHelper.getLevelFilter()) {
            isShowLeafAccount = true;
        }
        queryParam.setOnlyLeafAcctBal(isShowLeafAccount);

        IAccountTreeModel accTreeModel =
                IAccountTreeModel.getInstance(orgIds, accountTableId, endPeriodId, queryParam);
        Set<Long> refinedFilterAccIds = accTreeModel.getFilterAccountIds();
        LOG.info("Acc_masterIds: {}", refinedFilterAccIds);

        List<QFilter> qFilters = buildCommonQFilters(orgIds, bookTypeId, accountTableId, currencies, measureUnitIds,
                accountIds);
        // Each filter is copied before caching, and caching happens before the period and assist
        // filters are added. The cached list therefore holds only the common filters that
        // buildBalanceLogQFilters extends later.
        ThreadCache.put(QFILTER_CACHE_KEY, qFilters.stream().map(QFilter::copy).collect(Collectors.toList()));

        // 最近期间(考虑年份)
        if (null != beginPeriodId && beginPeriodId > 0) {
            // Only applied when a positive begin period is given; rows are kept if their endperiod
            // is one of the ids PeriodUtil reports as available after beginPeriodId for these
            // orgs.
            qFilters.add(new QFilter("endperiod", "in",
                    PeriodUtil.getAvailableEndPeriodIds(">", beginPeriodId, orgIds)));
        }
        if (isShowPeriod) {
            // 区间(不仅限于1个年);
            List<Long> periodIds = PeriodUtil.getPeriodIds(beginPeriodId, endPeriodId);
            qFilters.add(new QFilter("period", "in", periodIds));
        } else {
            // Without period detail, the range runs from endPeriodId rounded down to a multiple of
            // PeriodUtil.TYPE_PERIOD_L (integer division then multiplication) up to endPeriodId
            // itself.
            qFilters.add(new QFilter("period", "<=", endPeriodId));
            qFilters.add(new QFilter("period", ">=",
                    (endPeriodId / PeriodUtil.TYPE_PERIOD_L) * PeriodUtil.TYPE_PERIOD_L));
        }
        // 辅助组合过滤
        qFilters.addAll(buildComAssistQFilters("", qParam));

        return Tuple.create(qFilters, accTreeModel);
    }

    /**
     * With prefix "entries." the bill-level assist filters are used and each key k becomes
     * "entries.k"; any other prefix, including the empty one, returns the balance-level filters
     * and the prefix is not applied.
     */
    private static List<QFilter> buildComAssistQFilters(String prefix, QueryParamRpt qParam) {
        if ("entries.".equals(prefix)) {
            return qParam.getComAssistFiltersForBill(key -> prefix + key);
        } else {
            return qParam.getComAssistFiltersForBal();
        }
    }

    /**
     * Throws IllegalStateException unless buildBalanceQFilters already ran on this thread. The
     * period range and the calculated = "0" condition are appended to the cached list itself, and
     * that same list is returned.
     */
    @SdkDeprecated
    public static List<QFilter> buildBalanceLogQFilters(Long endPeriodId) {
        List<QFilter> qFilters = (List<QFilter>)ThreadCache.get(QFILTER_CACHE_KEY);
        Preconditions.checkState(null != qFilters);

        // Same lower bound as in buildBalanceQFilters: endPeriodId divided by
        // PeriodUtil.TYPE_PERIOD_L, then multiplied back.
        qFilters.add(new QFilter("period", ">=",
                (endPeriodId / PeriodUtil.TYPE_PERIOD_L) * PeriodUtil.TYPE_PERIOD_L));
        qFilters.add(new QFilter("period", "<=", endPeriodId));

        qFilters.add(new QFilter("calculated", "=", "0"));
        return qFilters;
    }

    /**
     * Voucher header conditions are always added; currency, measure unit and account conditions
     * are added at entry level only when their set is non-empty, so a null or empty set means no
     * restriction on that dimension.
     */
    @SdkDeprecated
    public static List<QFilter> buildPLVoucherQfilters(Long[] orgIds, long bookTypeId, long yearMinPeriodId,
            long endPeriodId, Set<Long> currencies, Set<Long> measureUnitIds, Set<Long> accIds, QueryParamRpt qParam) {
        List<QFilter> plQfilters = new ArrayList<>(8);
        plQfilters.add(new QFilter("sourcetype", "=", "1"));
        plQfilters.add(new QFilter("period.id", ">=", yearMinPeriodId));
        plQfilters.add(new QFilter("period.id", "<=", endPeriodId));
        plQfilters.add(new QFilter("billstatus", "in", VOUCHER_BALANCE_STATUS));
        plQfilters.add(new QFilter("booktype", "=", bookTypeId));
        plQfilters.add(new QFilter("org", "in", orgIds));

        if (!CollectionUtils.isEmpty(currencies)) {
            plQfilters.add(new QFilter("entries.currency", "in", currencies));
        }
        if (!CollectionUtils.isEmpty(measureUnitIds)) {
            plQfilters.add(new QFilter("entries.measureunit", "in", measureUnitIds));
        }
        if (!CollectionUtils.isEmpty(accIds)) {
            plQfilters.add(new QFilter("entries.account.id", "in", accIds));
        }
        // The "entries." prefix selects bill-level assist filters whose keys address voucher entry
        // fields.
        plQfilters.addAll(buildComAssistQFilters("entries.", qParam));
        return plQfilters;
    }

    /**
     * Initial balance filters have no period condition, and null or empty sets add no filter, as
     * in buildPLVoucherQfilters; fields are addressed directly without an entries prefix.
     */
    @SdkDeprecated
    public static List<QFilter> buildInitBalanceQfilters(Long[] orgIds, long bookTypeId, Set<Long> currencies,
            Set<Long> measureUnitIds, Set<Long> accIds, QueryParamRpt qParam) {

        List<QFilter> plQfilters = new ArrayList<>(8);
        plQfilters.add(new QFilter("org", "in", orgIds));
        plQfilters.add(new QFilter("booktype", "=", bookTypeId));

        if (!CollectionUtils.isEmpty(currencies)) {
            plQfilters.add(new QFilter("currency", "in", currencies));
        }
        if (!CollectionUtils.isEmpty(measureUnitIds)) {
            plQfilters.add(new QFilter("measureunit", "in", measureUnitIds));
        }
        if (!CollectionUtils.isEmpty(accIds)) {
            plQfilters.add(new QFilter("account.id", "in", accIds));
        }
        plQfilters.addAll(buildComAssistQFilters("", qParam));
        return plQfilters;
    }


    /**
     * 构建parameters中的filter。
     *
     * @return QFilter items
     */
    private static List<QFilter> buildCommonQFilters(Long[] orgIds, long bookTypeId, long accountTableId,
            Set<Long> currencies, Set<Long> measureUnitIds, Set<Long> accountIds) {
        // Unlike currency and measure unit, the account condition is always added, even when
        // accountIds is null or empty.
        List<QFilter> qFilters = new ArrayList<>(8);

        // booktype
        qFilters.add(new QFilter("booktype", "=", bookTypeId));

        // orgs
        qFilters.add(new QFilter("org", "in", orgIds));

        // accounttable
        qFilters.add(new QFilter("accounttable", "=", accountTableId));

        // currencies
        if (!CollectionUtils.isEmpty(currencies)) {
            qFilters.add(new QFilter("currency", "in", currencies));
        }
        // measureunits
        if (!CollectionUtils.isEmpty(measureUnitIds)) {
            qFilters.add(new QFilter("measureunit", "in", measureUnitIds));
        }
        // accounts
        qFilters.add(new QFilter("account", "in", accountIds));

        return qFilters;
    }

    /**
     * The entity name passed by the caller is both the ORM binding key and the queried entity. The
     * filter array is copied before the query, and elapsed time is always logged.
     */
    @SdkDeprecated
    public static DataSet queryBalanceByAssist(MainEntityType ormBalanceEntity, String selectors, QFilter[] filters,
            String queryOrder, int limit, String entity) {
        Preconditions.checkArgument(ormBalanceEntity != null);
        ORM orm = ORM.create();
        orm.setDataEntityType(entity, ormBalanceEntity);

        // Each filter's text is cut to 1000 characters so large "in" lists do not flood the debug
        // log.
        if (DebugTrace.enable()) {
            LOG.info("balance_query filters :{}, order: {}, limit: {}",
                    String.join(" | ", Arrays.asList(filters).stream()
                            .map(x -> StringUtils.truncate(x.toString(), 1000)).collect(Collectors.toList())),
                    queryOrder, limit);
        }
        long qTick = System.currentTimeMillis();
        DataSet balance =
                orm.queryDataSet(BalancePureQueryService.class.getName(), entity, selectors,
                        Arrays.asList(filters).toArray(new QFilter[0]), queryOrder, limit);
        LOG.info("query balance table cost: {}", System.currentTimeMillis() - qTick);
        return balance;
    }

    /**
     * Same flow as queryBalanceByAssist, but bound to the fixed gl_balance_log entity and without
     * timing.
     */
    @SdkDeprecated
    public static DataSet queryBalanceLog(MainEntityType ormBalanceLogEntity, String selectors, QFilter[] filters,
            String queryOrder, int limit) {
        Preconditions.checkArgument(ormBalanceLogEntity != null);
        ORM orm = ORM.create();
        orm.setDataEntityType(ENTITY_BALANCE_LOG, ormBalanceLogEntity);

        if (DebugTrace.enable()) {
            LOG.info("balance_log_query filters :{}, order: {}, limit: {}",
                    String.join(" | ", Arrays.asList(filters).stream()
                            .map(x -> StringUtils.truncate(x.toString(), 1000)).collect(Collectors.toList())),
                    queryOrder, limit);
        }
        DataSet balance =
                orm.queryDataSet(BalancePureQueryService.class.getName(), ENTITY_BALANCE_LOG, selectors,
                        Arrays.asList(filters).toArray(new QFilter[0]), queryOrder, limit);
        return balance;
    }

    /**
     * The query itself is delegated to VoucherQueryUtils with a limit of -1.
     */
    @SdkDeprecated
    public static DataSet queryVoucher(MainEntityType ormVoucherEntity, String selectors, QFilter[] filters,
            String queryOrder, int limit) {
        Preconditions.checkArgument(ormVoucherEntity != null);
        ORM orm = ORM.create();
        orm.setDataEntityType("gl_voucher", ormVoucherEntity);

        if (DebugTrace.enable()) {
            LOG.info("voucher_query filters :{}, order: {}, limit: {}",
                    String.join(" | ", Arrays.asList(filters).stream()
                            .map(x -> StringUtils.truncate(x.toString(), 1000)).collect(Collectors.toList())),
                    queryOrder, limit);
        }
        return VoucherQueryUtils.ormQueryDataSet(ormVoucherEntity, selectors, filters, queryOrder, -1);
    }

    /**
     * Returns null when there are no orgs or the book type is 0. The caller's initBalanceFilters
     * list is extended with an account-type condition, so that list changes after the call.
     */
    @SdkDeprecated
    public static DataSet queryInitBalance(MainEntityType ormInitBalanceEntity, List<Long> orgList, MulOrgQPRpt qParam,
            long yearMinPeriodId, List<QFilter> initBalanceFilters, List<String> groupFields,
            List<String> initBalanceSelectors) {
        long bookTypeId = qParam.getBookType();
        long endPeriod = qParam.getEndPeriod();

        if (CollectionUtils.isEmpty(orgList) || bookTypeId == 0) {
            return null;
        }
        List<AccountBookInfo> bookList = BDUtil.getBookFromAccSys(new HashSet<>(orgList), bookTypeId);
        Map<Long, Long> startMap = new HashMap<>();
        Set<Long> startPeriodIds = new HashSet<>(10);
        // Only books that have finished initialisation and whose start period lies in
        // [yearMinPeriodId, endPeriod] count; if one org has several such books, the last one seen
        // keeps its start period in startMap.
        for (AccountBookInfo bookInfo : bookList) {
            if (!bookInfo.isIsendinit()) {
                continue;
            }
            long startPeriodId = bookInfo.getStartPeriodId();
            if (startPeriodId < yearMinPeriodId || startPeriodId > endPeriod) {
                continue;
            }
            long orgId = bookInfo.getOrgId();
            startMap.put(orgId, startPeriodId);
            startPeriodIds.add(startPeriodId);
        }
        String selPeriod = "id period, periodyear";
        QFilter fperiodId = new QFilter("id", "in", startPeriodIds);
        DataSet startPeriodSet = getPeriodSet(selPeriod, fperiodId.toArray());

        DataSet orgPeriodSet = getOrgPeriodDS(startMap);
        // Attaches the org to each start period; a period shared by two orgs yields one row per
        // org.
        startPeriodSet = startPeriodSet.join(orgPeriodSet, JoinType.LEFT).on("period", "period")
                .select(new String[] {"period", "periodyear"}, new String[] {"org"}).finish();

        // period and periodyear are removed because they come from the start period set, not from
        // gl_initbalance.
        List<String> refinedSelectFields = initBalanceSelectors.stream()
                .filter(x -> !x.equals("period") && !x.equals("periodyear")).collect(Collectors.toList());
        // hard coded。
        String mulcur = qParam.getFilterInfo().getString("mulcur");
        // The local amount columns differ by the mulcur filter value, so they are chosen by
        // MulCurReportUtil rather than listed with the fixed year quantity and foreign amount
        // fields.
        String localAmountField = MulCurReportUtil.getInitBalanceLocalAmountFields(mulcur);
        String initSel = String.join(",", refinedSelectFields)
                + (",yeardebitqty,yearcreditqty,yeardebitfor,yearcreditfor,yearprofitdebitqty,yearprofitcreditqty,yearprofitdebitfor,yearprofitcreditfor")
                + "," + localAmountField;

        // 损益
        List<String> acctTypes = new ArrayList<>();
        acctTypes.add("4");
        initBalanceFilters.add(new QFilter("account.accounttype.accounttype", "in", acctTypes));

        // 直接取余额初始化的金额。+ 损益金额
        ORM orm = ORM.create();
        orm.setDataEntityType("gl_initbalance", ormInitBalanceEntity);
        DataSet initBalanceSet = orm.queryDataSet(BalancePureQueryService.class.getName(), "gl_initbalance", initSel,
                initBalanceFilters.toArray(new QFilter[0]), null);

        List<String> refinedGroupFields =
                groupFields.stream().filter(x -> !x.equals("period") && !x.equals("periodyear"))
                        .collect(Collectors.toList());
        String groupSel = sqltList(refinedGroupFields);
        // Each v* column is the year amount less its profit-loss part; for example yeardebitqty 10
        // and yearprofitdebitqty 4 give vdebitqty 6.
        initBalanceSet = initBalanceSet.select(
                groupSel
                        + ",yeardebitqty-yearprofitdebitqty vdebitqty,yearcreditqty-yearprofitcreditqty vcreditqty,yeardebitfor-yearprofitdebitfor vdebitfor,yearcreditfor-yearprofitcreditfor vcreditfor,yeardebitlocal-yearprofitdebitlocal vdebitlocal,yearcreditlocal-yearprofitcreditlocal vcreditlocal");

        List<String> initAmountList = new ArrayList<>();
        initAmountList.addAll(refinedGroupFields);
        initAmountList.addAll(Arrays.asList(vamoutFileds));
        // The inner join on org drops balances of orgs without a qualifying start period. period
        // is set to the constant 0L and periodyear taken from the start period.
        initBalanceSet = initBalanceSet.join(startPeriodSet, JoinType.INNER).on("org", "org").select(
                initAmountList.toArray(new String[] {}), new String[] {"0L period", "periodyear"}).finish();
        // vcount is added as the constant "0" on every row.
        initBalanceSet = initBalanceSet.addField("0", "vcount");
        return initBalanceSet;
    }

    /**
     * Builds an in-memory two-column DataSet (org, period) with one row per map entry, so start
     * periods can be joined like query results.
     */
    private static DataSet getOrgPeriodDS(Map<Long, Long> map) {
        String[] fieldNames = {"org", "period"};
        DataType[] dataTypes = {DataType.LongType, DataType.LongType};
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
        DataSetBuilder builder = Algo.create(BalancePureQueryService.class.getName()).createDataSetBuilder(rowMeta);
        for (Map.Entry<Long, Long> entry : map.entrySet()) {
            builder.append(new Object[] {entry.getKey(), entry.getValue()});
        }
        return builder.build();
    }

    /**
     * Strips the brackets from List.toString, e.g. [org, account] gives "org, account"; an empty
     * list gives an empty string.
     */
    private static String sqltList(List<String> list) {
        String sel = list.toString();
        return sel.substring(1, sel.length() - 1);
    }

    /**
     * Returns the field aliases in row-meta order; these are the names used by select and join
     * calls.
     */
    public List<String> getDSFileds(DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<String> result = new ArrayList<>(fields.length);
        for (Field field : fields) {
            String alias = field.getAlias();
            result.add(alias);
        }
        return result;
    }

    /**
     * Replaces each voucher's account id with the account's masterid while keeping the column name
     * "account". Inputs without an account column are returned unchanged.
     */
    private DataSet actIdToMasterId(DataSet voucherSet) {
        List<String> voucherList = getDSFileds(voucherSet);
        if (!voucherList.contains("account")) {
            return voucherSet;
        }
        Set<Long> acctIds = new HashSet<>(100);
        // Iterates a copy so voucherSet itself stays available for the join below.
        for (Row row : voucherSet.copy()) {
            long acctId = row.getLong("account");
            acctIds.add(acctId);
        }
        DataSet acctSet = getAccountSet("id, masterid account", new QFilter("id", "in", acctIds));
        List<String> fieldList = getDSFileds(voucherSet);
        fieldList.remove("account");
        // Inner join: voucher rows whose account id is not found in bd_accountview are dropped.
        voucherSet = voucherSet.join(acctSet, JoinType.INNER).on("account", "id")
                .select(fieldList.toArray(new String[] {}), new String[] {"account"}).finish();
        return voucherSet;
    }

    /**
     * The algo key gets a ".account" suffix to keep this lookup apart from the other queries of
     * this class.
     */
    private static DataSet getAccountSet(String selector, QFilter filter) {
        return QueryServiceHelper.queryDataSet(BalancePureQueryService.class.getName() + ".account", "bd_accountview",
                selector, filter.toArray(), null);
    }

    /**
     * Queries bd_period under its own ".period" algo key; callers pass aliases such as "id
     * period".
     */
    private static DataSet getPeriodSet(String selector, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(BalancePureQueryService.class.getName() + ".period", "bd_period",
                selector, filters, null);
    }

    /**
     * Names of the six derived amount columns produced in queryInitBalance; they must match the
     * aliases in that select, because the join there selects these names.
     */
    private static final String[] vamoutFileds =
            new String[] {"vdebitqty", "vcreditqty", "vdebitfor", "vcreditfor", "vdebitlocal", "vcreditlocal"};

}
