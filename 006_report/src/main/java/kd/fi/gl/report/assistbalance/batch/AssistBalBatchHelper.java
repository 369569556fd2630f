/*
 * Splits an assist-dimension balance report into batches and builds the datasets each batch needs.
 * collectBatchRows reads the distinct non-zero dimension combinations from gl_balance and, while
 * still under the configured limit, from gl_balance_log. queryBatchBy sorts those combinations by
 * their dimension numbers, groups them through generateFinalBatchList and emits one JSON-encoded
 * batch per dataset row. For each batch, getBatchBalanceDataset, getBatchBalanceLogDataset and
 * getBatchPLVoucherDataset query balance, balance-log and profit-and-loss voucher rows and narrow
 * them with flexValueRangeFilter. Shared context travels through MulOrgQPRpt custom parameters
 * such as accMasterIdSet, accIdSet, assistFilterEntries, srcAssistFilterEntries and periodMap,
 * which callers must fill before these static methods run.
 */
package kd.fi.gl.report.assistbalance.batch;

import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.business.service.common.BatchCountParam;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.assistbalance.AssistBalanceDSMeta;
import kd.fi.gl.report.assistbalance.BalancePureQueryService;
import kd.fi.gl.report.assistbalance.model.AssistBalanceAmountRow;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.RawBalanceRow;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.FastKey;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulCurReportUtil;
import kd.fi.gl.vo.RateBean;

/**
 * Holds only static helpers and a logger and keeps no per-query state, so all context arrives
 * through the method parameters.
 */
public class AssistBalBatchHelper {
    private static final Log LOG = LogFactory.getLog(AssistBalBatchHelper.class);
    /**
     * Voucher header and entry columns for the profit-and-loss query, aliased so that entry debit
     * and credit in original currency arrive as vdebitfor and vcreditfor, the names
     * PL_VOUCHER_AMOUNT_FIELDS expects.
     */
    private static final String VOUCHER_SEL_FIELDS = "org,booktype,period,period.periodyear periodyear," + "entries.assgrp assgrp,entries.account account,entries.currency currency,"
            + "entries.measureunit measureunit," + "entries.quantity quantity,"
            + "entries.debitori vdebitfor,entries.creditori vcreditfor";
    /**
     * Amount columns summed in the profit-and-loss pipeline; getPLVoucherDataset reads entries 7,
     * 8 and 9 by index as vbeginfor, vbeginlocal and vbeginqty, so reordering this array changes
     * which columns get zero-filled.
     */
    private static String[] PL_VOUCHER_AMOUNT_FIELDS = {"vdebitfor", "vdebitlocal", "vcreditfor", "vcreditlocal",
            "vdebitqty", "vcreditqty", "vcount", "vbeginfor", "vbeginlocal", "vbeginqty"};

    /**
     * Produces the batch dataset for the report framework: a single string column named batch
     * holding one JSON-encoded AssistBalBatchRow per row. Returns an empty dataset when the
     * strategy yields no batches, and sets countPerBatch to 1 so that each dataset row is handed
     * out as its own batch.
     */
    public static DataSet queryBatchBy(ReportQueryParam reportQueryParam, MulOrgQPRpt qpRpt) {
        AssistBalBatchStrategy assistBalBatchStrategy = AssistBalBatchStrategy.getStrategy(qpRpt);
        long tick = System.currentTimeMillis();
        List<AssistBalBatchRow> batches = assistBalBatchStrategy.getBatches(qpRpt);
        if (CollectionUtils.isEmpty(batches)) {
            return GLUtil.getEmptyDS(AssistBalBatchHelper.class);
        }
        int assistBalBatchLimit = BillParamService.getAssistBalBatchLimit();
        String batchId = (String) reportQueryParam.getCustomParam().get("batchId");
        LOG.info("assistbal_statisticinfo:batchId: {} queryBatchBy batchByCount:{},limit:{},cost:{}ms", batchId,
                batches.size(), assistBalBatchLimit, System.currentTimeMillis() - tick);
        // 超出限制，提前做个标记
        if (batches.size() >= assistBalBatchLimit) {
            // The flag is keyed by page id, so a page id p1 gives the key p1:overlimit, stored
            // with the value true for later steps on the same page to read.
            String cacheKey = String.format("%s:%s", reportQueryParam.getCustomParam().get("pageId"), "overlimit");
            CacheHelper.getDistributeCache(CacheModule.report).put(cacheKey, "true");
        }
        // 构建只有batch一列的dataset
        RowMeta rowMeta = new RowMeta(new String[] {"batch"}, new DataType[] {DataType.StringType});
        DataSetBuilder batchByDSBuilder = Algo.create("#createBatchBy").createDataSetBuilder(rowMeta);
        List<AssistBalBatchRow> sortedBatches = batches;
        // The OLD strategy keeps the order returned by getBatches; any other strategy re-sorts the
        // rows by their dimension numbers.
        if (assistBalBatchStrategy != AssistBalBatchStrategy.OLD) {
            // 分批排序界面显示
            // 按编码排序;最后一条是空专项排序的时候不参与排序
            AssistBalBatchRow lastRow = batches.get(batches.size() - 1);
            // Taking the trailing empty row out also means its getAssistValue is never read by the
            // per-dimension id collection below, and it is re-appended after sorting so it stays
            // last.
            boolean isEmptyRow = lastRow.isSingleEmpty() || lastRow.isMultiEmpty();
            if (isEmptyRow) {
                batches.remove(lastRow);
            }
            List<AssistFilterEntry> assistFilterEntries = qpRpt.getCustomParam("srcAssistFilterEntries");
            // Builds one id set per dimension position: set i holds the i-th value of every
            // remaining row, so each row must carry one value per entry in srcAssistFilterEntries.
            final List<Set<Long>> assistIds = IntStream.range(0, assistFilterEntries.size()).mapToObj(
                    i -> batches.stream().map(row -> row.getAssistValue().get(i)).collect(Collectors.toSet()))
                    .collect(Collectors.toList());
            List<Map<Long, String>> entityNumbers = getAssistNumbers(assistFilterEntries, assistIds);// id对应number
            batches.forEach(row -> {
                // The sort key concatenates each dimension's number with no separator, and an id
                // with no number contributes an empty string; for example numbers A01 and B7 give
                // the key A01B7.
                StringBuilder assistNumberKey = new StringBuilder();
                for (int i = 0; i < row.getAssistValue().size(); i++) {
                    Map<Long, String> entityNumberMap = entityNumbers.get(i);
                    assistNumberKey.append(entityNumberMap.get(row.getAssistValue().get(i)) == null ? ""
                            : entityNumberMap.get(row.getAssistValue().get(i)));
                }
                row.setAssistNumberKey(assistNumberKey.toString());
            });
            // Ascending String order of the concatenated keys; rows with equal keys keep their
            // relative order because sorting an ordered stream is stable.
            sortedBatches = batches.stream().sorted(Comparator.comparing(AssistBalBatchRow::getAssistNumberKey))
                    .collect(Collectors.toList());
            if (isEmptyRow) {
                sortedBatches.add(lastRow);
            }
        }
        // When an empty row was present it is the last element here, so generateFinalBatchList
        // turns it into the final separate batch.
        List<AssistBalBatchRow> finalBatchList = generateFinalBatchList(qpRpt, sortedBatches, batchId);
        finalBatchList.stream().forEach(x -> batchByDSBuilder.append(SerializationUtils.toJsonString(x)));
        DataSet dataSet = batchByDSBuilder.build();
        // 必须设置每批一条记录
        reportQueryParam.byBatchInfo().setCountPerBatch(1);
        LOG.info("assistbal_statisticinfo:batchId: {},queryBatchBy finalBatchList: {}", batchId,
                finalBatchList.size());
        return dataSet;
    }

    /**
     * Folds single-combination rows into batch rows of at most countPerBatch combinations. Each
     * group is represented by its last row, whose assistValues receives every combination in the
     * group and whose own assistValue is cleared. An empty-dimension row at the end becomes a
     * separate final batch. Mutates both the rows and the passed list, and needs a non-empty list.
     */
    public static List<AssistBalBatchRow> generateFinalBatchList(MulOrgQPRpt qpRpt, List<AssistBalBatchRow> batches,
            String batchId) {
        Set<Long> accMasterIdSet = qpRpt.getCustomParam("accMasterIdSet");
        // Without account master ids the account count is taken as Integer.MAX_VALUE when
        // BatchCountParam sizes the batches.
        int acctCount = CollectionUtils.isEmpty(accMasterIdSet) ? Integer.MAX_VALUE : accMasterIdSet.size();
        BatchCountParam batchCountParam =
                new BatchCountParam(acctCount, qpRpt.getAccountLevel(), qpRpt.getAllEntityOrgSet().size());
        int countPerBatch = batchCountParam.getValue();
        LOG.info("assistbal_statisticinfo:batchId: {},queryBatchBy countPerBatch: {}", batchId, countPerBatch);
        // 空专项批次单独放在最后
        AssistBalBatchRow lastAssistBalBatchRow = batches.get(batches.size() - 1);
        // Flagged before the empty check, so either the empty row or, when there is none, the last
        // real row (which becomes the carrier of the final group) ends up marked as last batch.
        lastAssistBalBatchRow.setLastBatch(true);
        boolean containEmpty = lastAssistBalBatchRow.isMultiEmpty() || lastAssistBalBatchRow.isSingleEmpty();
        if (containEmpty) {
            batches.remove(lastAssistBalBatchRow);
        }
        // Lists.partition cuts consecutive groups and needs a positive size; for example 25 rows
        // with countPerBatch 10 give groups of 10, 10 and 5, so three batch rows plus the empty
        // batch if one exists.
        List<List<AssistBalBatchRow>> batchList = Lists.partition(batches, countPerBatch);// 每批条件
        List<AssistBalBatchRow> finalBatchList = new ArrayList<>(batchList.size() + 1);
        for (List<AssistBalBatchRow> batchRows : batchList) {
            // The group's last row is reused as carrier, so no new row objects are created for the
            // batches.
            AssistBalBatchRow assistBalBatchRow = batchRows.get(batchRows.size() - 1);
            assistBalBatchRow.setAssistValues(batchRows.stream().map(x -> x.getAssistValue()).collect(Collectors.toList()));
            assistBalBatchRow.setAssistValue(Collections.emptyList());
            finalBatchList.add(assistBalBatchRow);
            if (DebugTrace.enable()) {
                LOG.info("assistbal_statisticinfo:batchId: {},queryBatchBy assistBalBatchRow： {}", batchId,
                        assistBalBatchRow);
            }
        }
        if (containEmpty) {
            // The empty batch wraps its own assistValue in a one-element list so consumers can
            // read assistValues the same way for every batch.
            lastAssistBalBatchRow.setAssistValues(Collections.singletonList(lastAssistBalBatchRow.getAssistValue()));
            finalBatchList.add(lastAssistBalBatchRow);
            if (DebugTrace.enable()) {
                LOG.info("assistbal_statisticinfo:batchId: {},queryBatchBy assistBalBatchRow： {}", batchId,
                        lastAssistBalBatchRow);
            }
        }
        return finalBatchList;
    }

    /**
     * 获取gl_balance中所有专项组合
     */
    public static DataSet queryBalanceAssistGroup(MulOrgQPRpt qpRpt, FlexDynamicOrmVO flexDynamicOrmVO,
            QFilter acctFilter, WithDistinctable withDistinctable) {
        // Queries gl_balance through an ORM bound to the flex entity type of flexDynamicOrmVO,
        // combining the common filters, the optional account filter and the flex filters; only the
        // flex select fields come back, and withDistinctable is passed through unchanged.
        long tick = System.currentTimeMillis();
        List<QFilter> filters = buildCommonFilters(qpRpt);
        // Only balance rows whose endperiod is among the ids PeriodUtil.getAvailableEndPeriodIds
        // returns for the start period and the report's entity orgs are kept.
        filters.add(new QFilter("endperiod", "in",
                PeriodUtil.getAvailableEndPeriodIds(">", qpRpt.getStartPeriod(), qpRpt.getAllEntityOrgs().toArray(new Long[0]))));
        if (Objects.nonNull(acctFilter)) {
            filters.add(acctFilter);
        }
        ORM orm = ORM.create();
        // Registering the flex entity type under gl_balance makes the query below, which names
        // gl_balance, resolve its fields against the entity built for the assist entries.
        orm.setDataEntityType("gl_balance", flexDynamicOrmVO.getMainEntityType());
        filters.addAll(flexDynamicOrmVO.getFilters());
        DataSet dataSet =
                        orm.queryDataSet(AssistBalBatchHelper.class.getName() + "#" + "queryBalanceAssistGroup", "gl_balance",
                                        String.join(",", flexDynamicOrmVO.getSelectFields()), filters.toArray(new QFilter[0]),
                                        null, -1, withDistinctable);
        LOG.info("assistbal_statisticinfo:batchId: {},queryBalanceAssistGroup cost:{}ms", qpRpt.getCustomParam("batchId"), System.currentTimeMillis() - tick);
        return dataSet;
    }

    public static DataSet queryBalanceLogAssistGroup(MulOrgQPRpt qpRpt, FlexDynamicOrmVO flexDynamicOrmVO,
            QFilter acctFilter) {
        // Same approach as queryBalanceAssistGroup but on gl_balance_log, limited to log rows with
        // calculated equal to 0, without the endperiod restriction and without a distinct option.
        long tick = System.currentTimeMillis();
        List<QFilter> balanceLogFilters = buildCommonFilters(qpRpt);
        balanceLogFilters.add(new QFilter("calculated", "=", "0"));
        if (Objects.nonNull(acctFilter)) {
            balanceLogFilters.add(acctFilter);
        }
        ORM orm = ORM.create();
        orm.setDataEntityType("gl_balance_log", flexDynamicOrmVO.getMainEntityType());
        balanceLogFilters.addAll(flexDynamicOrmVO.getFilters());
        DataSet dataSet =
                        orm.queryDataSet(AssistBalBatchHelper.class.getName() + "#" + "queryBalanceLogAssistGroup",
                                        "gl_balance_log", String.join(",", flexDynamicOrmVO.getSelectFields()),
                                        balanceLogFilters.toArray(new QFilter[0]), null, -1);
        LOG.info("assistbal_statisticinfo:batchId: {},queryBalanceLogAssistGroup cost:{}ms",
                        qpRpt.getCustomParam("batchId"), System.currentTimeMillis() - tick);
        return dataSet;
    }

    public static List<QFilter> buildQueryCommonFilters(MulOrgQPRpt qpRpt) {
        // Adds the account restriction from accMasterIdSet in the custom parameters on top of
        // buildCommonFilters.
        List<QFilter> filters = buildCommonFilters(qpRpt);
        Set<Long> accMasterIdSet = qpRpt.getCustomParam("accMasterIdSet");
        filters.add(new QFilter("account", "in", accMasterIdSet));
        return filters;
    }

    public static List<QFilter> buildCommonFilters(MulOrgQPRpt qpRpt) {
        // Builds the shared filters for balance and balance-log queries: book type, account table,
        // orgs, optional currency and measure unit, common assist filters and a period window.
        // Returns a new mutable list so callers can append their own filters.
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        filters.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
        // 如果是最外组织则避免放入org组织集合
        List<Long> selectOrgs = qpRpt.getOrgs();
        // When the only selected org is the root org, the org filter is dropped instead of listing
        // every entity org beneath it.
        boolean ignoreOrgFilter = selectOrgs.size() == 1 && selectOrgs.get(0).longValue() == OrgUnitServiceHelper.getRootOrgId();
        if (!ignoreOrgFilter) {
            filters.add(new QFilter("org", "in", qpRpt.getAllEntityOrgs()));
        }
        Set<Long> currencyIds = parseCurrencyIds(qpRpt);
        // An empty set, which parseCurrencyIds returns when isSynCurrency or isAllCurrency is
        // true, adds no currency filter at all.
        if (!CollectionUtils.isEmpty(currencyIds)) {
            filters.add(new QFilter("currency", "in", currencyIds));
        }
        Set<Long> measureUnitIds = parseMeasureUnits(qpRpt);
        if (!CollectionUtils.isEmpty(measureUnitIds)) {
            filters.add(new QFilter("measureunit", "in", measureUnitIds));
        }
        filters.addAll(qpRpt.getComAssistFiltersForBal());
        filters.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
        // Integer division rounds the end period id down to a multiple of GLUtil.TYPE_PERIOD_L, so
        // the window runs from that boundary up to the end period inclusive.
        filters.add(new QFilter("period", ">=", qpRpt.getEndPeriod() / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
        return filters;
    }

    /**
     * Ids of the measure units picked in the measureunits filter item; the set is empty when the
     * item or its value is absent, which buildCommonFilters treats as no unit filter.
     */
    public static Set<Long> parseMeasureUnits(MulOrgQPRpt qpRpt) {
        Set<Long> measureunitList = new HashSet<>(8);
        FilterItemInfo unitInfo = qpRpt.getFilterInfo().getFilterItem("measureunits");
        if (unitInfo != null) {
            List<DynamicObject> value = (List<DynamicObject>) unitInfo.getValue();
            if (value != null) {
                for (DynamicObject dyn : value) {
                    measureunitList.add(dyn.getLong("id"));
                }
            }
        }
        return measureunitList;
    }

    /**
     * Returns a one-element set with the filtered currency only when neither isSynCurrency nor
     * isAllCurrency is set, otherwise an empty set.
     */
    public static Set<Long> parseCurrencyIds(MulOrgQPRpt qpRpt) {
        Set<Long> currencyIds = new HashSet<>(1);
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            currencyIds.add(qpRpt.getCurrency()); // 滤选币别
        }
        return currencyIds;
    }

    /**
     * Gathers distinct non-zero dimension combinations up to the batch limit and turns each into a
     * batch row. gl_balance is read first, and gl_balance_log tops the set up only when the limit
     * has not yet been reached.
     */
    public static List<AssistBalBatchRow> collectBatchRows(MulOrgQPRpt qpRpt,
            FlexDynamicOrmVO balanceFlexDynamicOrmVO, FlexDynamicOrmVO balanceLogflexDynamicOrmVO,
            QFilter acctFilter) {
        List<AssistBalBatchRow> batchRows = new ArrayList<>(64);
        List<AssistFilterEntry> assistFilterEntries = qpRpt.getCustomParam("assistFilterEntries");
        int assistBalBatchLimit = BillParamService.getAssistBalBatchLimit();
        List<String> flexfields =
                assistFilterEntries.stream().map(x -> x.getProperty()).collect(Collectors.toList());
        // Combinations are kept as colon-joined id strings in a HashSet, so a combination found in
        // both tables counts once.
        Set<String> assistValues = new HashSet<>(64);
        DataSet dataSet = queryBalanceAssistGroup(qpRpt, balanceFlexDynamicOrmVO, acctFilter, null);
        collectAssgrp(qpRpt, assistBalBatchLimit, flexfields, assistValues, dataSet);
        if (assistValues.size() < assistBalBatchLimit) {
            dataSet = queryBalanceLogAssistGroup(qpRpt, balanceLogflexDynamicOrmVO, acctFilter);
            collectAssgrp(qpRpt, assistBalBatchLimit, flexfields, assistValues, dataSet);
        }
        // Reverse String order is lexicographic, not numeric: 9:1 comes before 10:1.
        List<String> sortedAssistValues =
                assistValues.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        for (int i = 0; i < sortedAssistValues.size(); i++) {
            AssistBalBatchRow batchRow = new AssistBalBatchRow();
            List<Long> assistValue =
                    Arrays.stream(sortedAssistValues.get(i).split(":")).map(x -> Long.valueOf(x)).collect(Collectors.toList());
            batchRow.setAssistValue(assistValue);
            batchRows.add(batchRow);
        }
        // 只有一条判定 和不足一批需要设置lastBatch
        if (assistValues.size() < assistBalBatchLimit) {
            // Under the limit an extra multi-empty row is appended as last batch to pick up rows
            // holding a zero dimension value; at the limit no such row is added and the last real
            // row is marked last instead.
            AssistBalBatchRow batchRow = new AssistBalBatchRow();
            batchRow.setMultiEmpty(true);
            batchRow.setLastBatch(true);
            batchRows.add(batchRow);
        } else if (!CollectionUtils.isEmpty(batchRows)) {
            AssistBalBatchRow batchRow = batchRows.get(batchRows.size() - 1);
            batchRow.setLastBatch(true);
        }
        return batchRows;
    }

    /**
     * Scans dataSet and adds one key per row whose dimension values are all non-zero, stopping
     * once the set reaches the limit, then closes the dataset.
     */
    private static void collectAssgrp(MulOrgQPRpt qpRpt, int assistBalBatchLimit, List<String> flexfields,
            Set<String> assistValues, DataSet dataSet) {
        long tick = System.currentTimeMillis();
        AtomicInteger counter = new AtomicInteger();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (assistValues.size() < assistBalBatchLimit) {
                // The counter counts every row inspected while under the limit, including rows
                // skipped for a zero value, and is only used for logging.
                counter.getAndIncrement();
                // Rows with a zero in any dimension are skipped here; the multi-empty branch of
                // flexValueRangeFilter selects exactly such rows.
                boolean hasEmptyFlex = flexfields.stream().anyMatch(x -> Objects.equals(row.getLong(x), 0L));
                if (!hasEmptyFlex) {
                    StringBuilder assistKey = new StringBuilder();
                    flexfields.forEach(x -> assistKey.append(row.getLong(x)).append(":"));
                    // Drops the trailing colon; flexfields must be non-empty, since an empty
                    // builder would make this call fail.
                    assistKey.deleteCharAt(assistKey.length() - 1);
                    assistValues.add(assistKey.toString());
                }
            } else {
                break;
            }
        }
        dataSet.close();
        LOG.info("assistbal_statisticinfo:batchId: {},collectAssgrp balance count: {},assistValues.size: {},cost: {}ms",
                        qpRpt.getCustomParam("batchId"), counter.get(), assistValues.size(),
                        System.currentTimeMillis() - tick);
    }

    public static DataSet buildEmptyBatchTotal(ReportQueryParam reportQueryParam, MulOrgQPRpt qpRpt,
            boolean isShowByDC, int maxRowLimit, int comAssistSize) {
        // Builds a dataset holding only a Total subtotal with a zero key and zero amounts, merging
        // the totalAmount table from the custom parameters when it is present, and adds a
        // namectrldate column taken from the end period's end date.
        AssistBalanceSubtotal totalSubtotal = new AssistBalanceSubtotal(SubtotalType.Total,
                new AssistBalanceKey(0L, 0L, 0L, 0L, new ArrayList<>(8), new ArrayList<>(8)),
                FastKey.EMPTY);
        RawBalanceRow rawRow = new RawBalanceRow();
        RateBean rateBean = null;
        if (qpRpt.isShowRpt()) {
            // With report display on, the rate is the first value the org rate map yields, or null
            // when the map is empty.
            rateBean = qpRpt.getOrgRateMap().values().stream().findFirst().orElse(null);
        }
        AssistBalanceAmountRow assistBalanceAmountRow =
                new AssistBalanceAmountRow(isShowByDC, 0, qpRpt.isQueryCurrency(), qpRpt.isShowQty(), rawRow, rateBean, 0);
        totalSubtotal.setAmount(assistBalanceAmountRow);
        Table<String, String, Object> totalAmount =
                (Table<String, String, Object>) reportQueryParam.getCustomParam().get("totalAmount");
        if (Objects.nonNull(totalAmount)) {
            // The table is merged with the true flag into the zero amounts built from the empty
            // RawBalanceRow.
            totalSubtotal.getAmount().mergeTotal(totalAmount, true);
        }
        List<AssistFilterEntry> assistFilterEntries = qpRpt.getCustomParam("srcAssistFilterEntries");
        DataSet result =
                DataSetHelper.buildDataSet(Collections.singletonList(totalSubtotal),
                        new AssistBalanceDSMeta(assistFilterEntries, qpRpt, comAssistSize).build(), maxRowLimit,
                        x -> SubtotalType.Total != x.getType());
        // 增加namectrldate字段
        Map<Long, SubsidiaryPeriod> periodMap = qpRpt.getCustomParam("periodMap");
        // periodMap must contain the end period, otherwise getEnddate is called on null.
        Date nameCtrlDate = periodMap.get(qpRpt.getEndPeriod()).getEnddate();
        result = result.addField(DateUtils.getYearMonthDayFuncStr(nameCtrlDate), "namectrldate");
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet(AssistBalBatchHelper.class.getSimpleName() + "/assistbalance_total_dataset",
                    result);
        }
        return result;
    }

    public static DataSet flexValueRangeFilter(DataSet dataSet, AssistBalBatchRow assistBalBatchRow,
            List<Tuple<String, String>> assistFieldAndProps) {
        int size = assistFieldAndProps.size();
        // Narrows dataSet to one batch's rows: a multi-empty batch keeps rows with a zero in at
        // least one dimension, a batch over several dimensions keeps rows whose value combination
        // is in assistValues, and a non-empty single-dimension batch is returned unfiltered by
        // this method.
        if (assistBalBatchRow.isMultiEmpty()) {
            final StringBuilder filter = new StringBuilder();
            for (int i = 0; i < size; i++) {
                final String field = assistFieldAndProps.get(i).item1;
                // With fields a and b the expression becomes a=0 or b=0.
                filter.append(field).append("=").append(0);
                if (i != size - 1) {
                    filter.append(" or ");
                }
            }
            dataSet = dataSet.filter(filter.toString());
        } else if (size > 1) {// 过滤多个维度 组合一 组合二 ... 组合n, 注意用filer
            List<String> fields =
                    assistFieldAndProps.stream().map(x -> x.item1).collect(Collectors.toList());
            // A set of DimensionKey gives one lookup per row instead of a scan over all
            // combinations; the row's values are read in the same field order as the stored
            // combinations.
            final Set<DimensionKey> filterKeys =
                    assistBalBatchRow.getAssistValues().stream().map(DimensionKey::new).collect(Collectors.toSet());
            dataSet = dataSet.filter(new FilterFunction() {
                @Override
                public boolean test(Row row) {
                    List<Long> dimensions =
                            fields.stream().map(x -> row.getLong(x)).collect(Collectors.toList());
                    DimensionKey dimensionKey = new DimensionKey(dimensions);
                    return filterKeys.contains(dimensionKey);
                }
            });
        }
        return dataSet;
    }

    public static kd.fi.gl.common.Tuple getAccountFromBalance(String batchId, DataSet balanceDataSet,
            DataSet balanceLogDataSet) {
        // Collects distinct ids from the account and orgid columns of both datasets and returns
        // them as (accounts, orgs). Both datasets are fully consumed and closed, so callers cannot
        // read them again.
        long tick = System.currentTimeMillis();
        Set<Long> accountSet = new HashSet<>(64);
        Set<Long> orgSet = new HashSet<>(64);
        balanceDataSet.forEachRemaining(row -> {
            accountSet.add(row.getLong("account"));
            orgSet.add(row.getLong("orgid"));
        });
        balanceDataSet.close();
        balanceLogDataSet.forEachRemaining(row -> {
            accountSet.add(row.getLong("account"));
            orgSet.add(row.getLong("orgid"));
        });
        balanceLogDataSet.close();
        LOG.info("assistbal_statisticinfo:batchId: {},getAccountFromBalance cost:{}ms", batchId,
                System.currentTimeMillis() - tick);
        return kd.fi.gl.common.Tuple.create(accountSet, orgSet);
    }

    public static List<Tuple<String, Integer>> getAssistFieldIndex(List<String> balanceFieldIndexes) {
        // Returns name and position of each column whose name starts with assval, in column order;
        // [account, assval1, org, assval2] yields (assval1,1) and (assval2,3).
        List<Tuple<String, Integer>> assistFields = new ArrayList<>(2);
        for (int index = 0; index < balanceFieldIndexes.size(); index++) {
            if (balanceFieldIndexes.get(index).startsWith("assval")) {
                assistFields.add(Tuple.create(balanceFieldIndexes.get(index), index));
            }
        }
        return assistFields;
    }

    /**
     * 获取通用专项维度字段索引
     */
    public static List<Tuple<String, Integer>> getComAssistFieldIndex(List<String> balanceFieldIndexes) {
        // Positions are indexes into balanceFieldIndexes, matched on the prefix comassist instead
        // of assval.
        List<Tuple<String, Integer>> assistFields = new ArrayList<>(2);
        for (int index = 0; index < balanceFieldIndexes.size(); index++) {
            if (balanceFieldIndexes.get(index).startsWith("comassist")) {
                assistFields.add(Tuple.create(balanceFieldIndexes.get(index), index));
            }
        }
        return assistFields;
    }

    /**
     * Replaces account ids in the account column with their master ids from bd_accountview; a
     * dataset without an account column is returned as is.
     */
    public static DataSet actIdToMasterId(DataSet voucherSet) {
        List<String> voucherList = DataSetHelper.getDataSetCols(voucherSet);
        if (voucherList.contains("account")) {
            Set<Long> acctIds = new HashSet<Long>(100);
            // Iterates a copy so that voucherSet itself is still unread for the join below.
            for (Row row : voucherSet.copy()) {
                long acctId = row.getLong("account");
                acctIds.add(acctId);
            }
            DataSet acctSet = QueryServiceHelper.queryDataSet(
                    AssistBalBatchHelper.class.getName() + "#" + "account", "bd_accountview",
                    "id, masterid account", new QFilter("id", "in", acctIds).toArray(), null);
            voucherList.remove("account");
            // The inner join drops rows whose account id is not found in bd_accountview, and
            // account moves to the last column because it is taken from the joined side.
            voucherSet = voucherSet.join(acctSet, JoinType.INNER).on("account", "id")
                    .select(voucherList.toArray(new String[0]), new String[] {"account"}).finish();
        }
        return voucherSet;
    }

    /**
     * Builds group fields in a fixed order: org, booktype, account, currency, assist fields,
     * common assist fields, measureunit when quantities are shown, then periodyear.
     */
    public static List<String> buildGroupList(List<String> assistFieldAndAlias,
            List<String> comAssistListAlias, boolean isShowQty, boolean isForQueryDB) {
        List<String> groupList = new ArrayList<String>(8);
        groupList.add("org");
        groupList.add("booktype");
        groupList.add("account");
        groupList.add("currency");
        if (isForQueryDB) {
            groupList.addAll(assistFieldAndAlias);
        } else {
            // For in-memory grouping only the part after the first space is kept, so entries.x f1
            // becomes f1; every entry must therefore contain a space.
            groupList.addAll(assistFieldAndAlias.stream()
                    .map(x -> x.split(" ")[1]).collect(Collectors.toList()));
        }
        groupList.addAll(comAssistListAlias);
        if (isShowQty) {
            groupList.add("measureunit");
        }
        groupList.add("periodyear");
        return groupList;
    }

    public static DataSet getBatchPLVoucherDataset(MulOrgQPRpt qpRpt, List<AssistFilterEntry> assistFilterEntries,
            Set<Long> accMasterIds, List<String> comAssistBalList, List<String> comAssistVoucherList,
            AssistBalBatchRow assistBalBatchRow, List<Tuple<String, String>> assistFieldAndProps) {
        // A batch holding the empty row queries through the flex ORM built without the account
        // set; the result is then narrowed to this batch's combinations.
        boolean isContainEmpty = assistBalBatchRow.isSingleEmpty() || assistBalBatchRow.isMultiEmpty();
        DataSet plVoucherSet = getPLVoucherDataset(qpRpt, assistFilterEntries, accMasterIds, comAssistBalList, comAssistVoucherList, isContainEmpty);
        plVoucherSet = flexValueRangeFilter(plVoucherSet, assistBalBatchRow, assistFieldAndProps);
        return plVoucherSet;
    }

    /**
     * 损益凭证数据集
     */
    public static DataSet getPLVoucherDataset(MulOrgQPRpt qpRpt, List<AssistFilterEntry> assistFilterEntries,
            Set<Long> accMasterIds, List<String> comAssistBalList, List<String> comAssistVoucherList, boolean isContainEmpty) {
        // Year-to-date pipeline: vouchers from the first period of the start period's year to the
        // end period are merged with initial balances, converted to account master ids, summed per
        // period and finally folded into opening, period and year amounts per group.
        long yearMinPeriodId = PeriodUtil.getCurYearMinPeriod(qpRpt.getStartPeriod()).getLong("id");
        // 获取损益凭证在过滤条件、期间范围内的启用的科目
        Set<Long> availableAccIds =
                AccountVersionUtil.batchGetAvailableAccIds(accMasterIds, qpRpt.getFilteredChildOrg(),
                        yearMinPeriodId, qpRpt.getEndPeriod(), true);
        if (DebugTrace.enable()) {
            LOG.info(
                    "PL voucher query avaliable AccIds: masterIds: {}, orgs: {}, startPeriod: {}, endPeriod:{}, result: {}",
                    accMasterIds, qpRpt.getFilteredChildOrg(), yearMinPeriodId, qpRpt.getEndPeriod(), availableAccIds);
        }
        Long[] childOrgs = qpRpt.getFilteredChildOrg().toArray(new Long[0]);
        // 获取本年损益凭证
        List<QFilter> plFilters = BalancePureQueryService.buildPLVoucherQfilters(childOrgs,
                qpRpt.getBookType(), yearMinPeriodId, qpRpt.getEndPeriod(), parseCurrencyIds(qpRpt),
                parseMeasureUnits(qpRpt), availableAccIds, qpRpt);
        FlexDynamicOrmVO flexDynamicOrmVO;
        // Empty-dimension batches build the flex ORM without the account restriction; other
        // batches pass availableAccIds to buildWithAccountSet.
        if (isContainEmpty) {
            flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_voucher", assistFilterEntries, OrmJoinType.AUTO, false);
        } else {
            flexDynamicOrmVO = FlexDynamicOrmBuildHelper.buildWithAccountSet("gl_voucher", assistFilterEntries, availableAccIds, false);
        }
        MainEntityType plVoucherEntity = flexDynamicOrmVO.getMainEntityType();
        plFilters.addAll(flexDynamicOrmVO.getFilters());
        // Aliases are used (isForQueryDB false) because grouping happens on the in-memory dataset.
        List<String> plVoucherGroups = buildGroupList(flexDynamicOrmVO.getSelectFields(), qpRpt.getComAssistList(),
                qpRpt.isShowQty(), false);
        List<String> voucherSelFields = new ArrayList<>(8);
        // The select list joins the fixed voucher columns, the local amount columns chosen by the
        // mulcur option, the flex fields and the common assist voucher fields.
        voucherSelFields.add(VOUCHER_SEL_FIELDS);
        String mulcur = qpRpt.getFilterInfo().getString("mulcur");
        String localAmountField = MulCurReportUtil.getVoucherLocalAmountFields(mulcur);
        voucherSelFields.add(localAmountField);
        voucherSelFields.addAll(flexDynamicOrmVO.getSelectFields());
        voucherSelFields.addAll(comAssistVoucherList);
        DataSet plVoucherSet = BalancePureQueryService.queryVoucher(plVoucherEntity,
                String.join(",", voucherSelFields), plFilters.toArray(new QFilter[0]), null, -1);
        //计算凭证数量
        List<String> selectedFields = new ArrayList<>(Arrays.asList(PL_VOUCHER_AMOUNT_FIELDS));
        selectedFields.addAll(plVoucherGroups);
        if (!selectedFields.contains("period")) {
            selectedFields.add("period");
        }
        selectedFields.add("quantity");
        selectedFields.remove("vdebitqty");
        selectedFields.remove("vcreditqty");
        selectedFields.remove("vcount");
        // Quantity counts as debit only when the local debit is non-zero and as credit only when
        // the local credit is non-zero; quantity 5 with vdebitlocal 100 and vcreditlocal 0 gives
        // vdebitqty 5 and vcreditqty 0.
        selectedFields.add("case when vdebitlocal!=0 then quantity else 0 end as vdebitqty");
        selectedFields.add("case when vcreditlocal!=0 then quantity else 0 end as vcreditqty");

        // Adds zero vbeginfor, vbeginlocal and vbeginqty so voucher rows match the initial-balance
        // columns. The select also needs vdebitlocal and vcreditlocal, which VOUCHER_SEL_FIELDS
        // does not provide, so localAmountField must supply them.
        plVoucherSet = plVoucherSet.addField("0", PL_VOUCHER_AMOUNT_FIELDS[7]).addField("0", PL_VOUCHER_AMOUNT_FIELDS[8])
                .addField("0", PL_VOUCHER_AMOUNT_FIELDS[9]).select(selectedFields.toArray(new String[0]))
                .removeFields("quantity");
        // Every voucher entry row counts as 1, so the later sums of vcount give entry counts.
        plVoucherSet = plVoucherSet.addField("1", "vcount");
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet("plvoucherDebug", plVoucherSet);
        }
        // begin for / local都需要
        List<QFilter> initBalanceFilters = BalancePureQueryService.buildInitBalanceQfilters(childOrgs,
                qpRpt.getBookType(), parseCurrencyIds(qpRpt), parseMeasureUnits(qpRpt), availableAccIds, qpRpt);
        // The initial-balance ORM follows the same empty-row rule as the voucher ORM.
        FlexDynamicOrmVO initBalFlexDynamicOrmVO;
        if (isContainEmpty) {
            initBalFlexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_initbalance", assistFilterEntries,
                    OrmJoinType.AUTO, false);
        } else {
            initBalFlexDynamicOrmVO = FlexDynamicOrmBuildHelper.buildWithAccountSet("gl_initbalance", assistFilterEntries,
                    availableAccIds, false);
        }
        initBalanceFilters.addAll(initBalFlexDynamicOrmVO.getFilters());
        List<String> initBalanceGroups = buildGroupList(initBalFlexDynamicOrmVO.getSelectFields(),
                qpRpt.getComAssistList(), qpRpt.isShowQty(), false);
        // initBalanceGroups uses aliases and the report's common assist list, while
        // initBalanceSelectors keeps the database select expressions together with
        // comAssistBalList.
        List<String> initBalanceSelectors = buildGroupList(initBalFlexDynamicOrmVO.getSelectFields(),
                comAssistBalList, qpRpt.isShowQty(), true);
        DataSet initBalance = BalancePureQueryService.queryInitBalance(initBalFlexDynamicOrmVO.getMainEntityType(),
                Arrays.asList(childOrgs), qpRpt, yearMinPeriodId, initBalanceFilters,
                initBalanceGroups, initBalanceSelectors);
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet("initBalancelog", initBalance);
        }
        // Opening amounts are net debit minus credit, so debit 100 and credit 30 give vbeginlocal
        // 70.
        initBalance = initBalance.addBalanceField("vdebitfor-vcreditfor", "vbeginfor")
                .addBalanceField("vdebitlocal-vcreditlocal", "vbeginlocal")
                .addBalanceField("vdebitqty-vcreditqty", "vbeginqty");
        // 保证顺序
        if (!initBalance.isEmpty()) {
            // The initial balance is re-selected with exactly the voucher dataset's columns in the
            // same order before the union; an empty initial balance is left out.
            List<String> voucherList = DataSetHelper.getDataSetCols(plVoucherSet);
            initBalance = initBalance.select(voucherList.toArray(new String[0]));
            plVoucherSet = plVoucherSet.union(initBalance);
        }
        // 将账户Id换为masterid
        plVoucherSet = actIdToMasterId(plVoucherSet);
        if (!plVoucherGroups.contains("period")) {
            plVoucherGroups.add("period");//带上期间周期计算借贷金额
        }
        // Grouping by the group fields plus period collapses entries into one row per group and
        // period.
        GroupbyDataSet gVoucherSet = plVoucherSet.groupBy(plVoucherGroups.toArray(new String[0]));
        for (String amount : PL_VOUCHER_AMOUNT_FIELDS) {
            gVoucherSet = gVoucherSet.sum(amount);
        }
        plVoucherSet = gVoucherSet.finish();
        plVoucherSet = plVoucherSet.orderBy(plVoucherGroups.toArray(new String[0]));
        // 复制一份金额字段作为本年累计字段
        String[] vamountList = PL_VOUCHER_AMOUNT_FIELDS;
        // Each amount is duplicated under a year prefix, so vdebitlocal also appears as
        // yearvdebitlocal and the next grouping can sum the two copies under different conditions.
        List<String> yearInitList = new ArrayList<>(vamountList.length);
        for (String field : vamountList) {
            yearInitList.add(field + " year" + field);
        }
        yearInitList.addAll(plVoucherGroups);
        yearInitList.addAll(Arrays.asList(vamountList));
        plVoucherSet = plVoucherSet.select(yearInitList.toArray(new String[0]));
        // Dropping period and periodyear from the keys folds all periods of a group into one row.
        List<String> refinedGroupFields = plVoucherGroups.stream().filter(
                x -> !x.equals("period") && !x.equals("periodyear")).collect(Collectors.toList());
        GroupbyDataSet byVoucherSet = plVoucherSet.groupBy(refinedGroupFields.toArray(new String[0]));
        long beginPeriodId = qpRpt.getStartPeriod();
        // Year of the end period from bd_period; the lookup must find the end period or getInt is
        // called on null.
        int endPeriodYear = QueryServiceHelper.queryOne("bd_period", "periodyear", new QFilter("id", "=", qpRpt.getEndPeriod()).toArray()).getInt("periodyear");
        for (String gfield : vamountList) {
            // Begin fields sum debit minus credit of rows before the start period; with suffix
            // local, a row before the start with vdebitlocal 100 and vcreditlocal 30 adds 70 to
            // vbeginlocal. The vbegin column itself is not summed.
            if (gfield.startsWith("vbegin")) {
                String suffix = gfield.replace("vbegin", "");
                byVoucherSet.sum(String.format("case when period< %d then vdebit%s-vcredit%s else 0 end", beginPeriodId, suffix, suffix), gfield);
            } else {
                // Other amounts count only rows from the start period on, while their year copies
                // count rows whose periodyear equals the end period's year.
                byVoucherSet.sum(String.format("case when period>=%d then %s else 0 end", beginPeriodId, gfield), gfield);
                byVoucherSet.sum(String.format("case when periodyear=%d then year%s else 0 end", endPeriodYear, gfield), "year" + gfield);
            }
        }
        plVoucherSet = byVoucherSet.finish();
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet(AssistBalBatchHelper.class + "/plVoucherSet", plVoucherSet);
        }
        return plVoucherSet;
    }

    /**
     * 查询余额日志数据集
     */
    public static DataSet getBalanceLogDataset(List<QFilter> balanceLogFilters, MulOrgQPRpt qpRpt,
            FlexDynamicOrmVO flexDynamicOrmVO, List<String> comAssistBalList) {
        // Selects balance-log columns with the org aliased orgid and, when the currency is not
        // synthetic, the currency aliased currencyid, the same aliases getBatchBalanceDataset
        // uses.
        boolean isZeroAmtNoDisplay = qpRpt.isNoZeroAmount();
        // 这里queryBalance的order没有意义,去掉，提高性能
        MainEntityType balanceLogEntity = flexDynamicOrmVO.getMainEntityType();
        // The flex filters are appended to the caller's balanceLogFilters list, so that list is
        // changed by this call.
        balanceLogFilters.addAll(flexDynamicOrmVO.getFilters());
        List<String> selectLogFields = new ArrayList<>(8);
        String mulcur = qpRpt.getFilterInfo().getString("mulcur");
        String localAmountField = MulCurReportUtil.getBalanceLogAmountFields(mulcur);
        selectLogFields.add("org orgid,account,period,creditqty,debitqty,debitfor,creditfor," + localAmountField);
        if (!comAssistBalList.isEmpty()) {// 通用核算维度
            selectLogFields.addAll(comAssistBalList);
        }
        if (qpRpt.isShowQty()) {// 计量单位
            selectLogFields.add("measureunit");
        }
        if (!qpRpt.isSynCurrency()) {
            // 非综合本位币取币别
            selectLogFields.add("currency currencyid");
        }
        // count is selected only when zero-amount rows are to be hidden.
        if (isZeroAmtNoDisplay) {// 非零条件
            selectLogFields.add("count");
        }
        selectLogFields.addAll(flexDynamicOrmVO.getSelectFields());
        DataSet balanceLogDs = BalancePureQueryService.queryBalanceLog(balanceLogEntity,
                String.join(",", selectLogFields), balanceLogFilters.toArray(new QFilter[0]), "", -1);
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet(AssistBalBatchHelper.class + "/balanceLog", balanceLogDs);
        }
        return balanceLogDs;
    }

    public static DataSet getBatchBalanceDataset(MulOrgQPRpt qpRpt, AssistBalBatchRow assistBalBatchRow,
        List<Tuple<String, String>> assistFieldAndProps, List<String> comAssistBalList) {
        assistBalBatchRow.getAssistValues();
        assistBalBatchRow.isMultiEmpty();
        // Queries one batch's gl_balance rows: amount columns follow the original-currency, mulcur
        // and quantity options, filters add the accMasterIdSet accounts and the endperiod
        // restriction, and the result is narrowed to the batch's combinations.
        boolean isShowOrigin = qpRpt.isQueryCurrency();
        boolean isZeroAmtNoDisplay = qpRpt.isNoZeroAmount();
        // A HashSet keeps the amount names unique but gives the select list no fixed order.
        Set<String> amountFields = new HashSet<>(8);
        if (isShowOrigin) {
            amountFields.add("beginfor");
            amountFields.add("debitfor");
            amountFields.add("creditfor");
            amountFields.add("yeardebitfor");
            amountFields.add("yearcreditfor");
            amountFields.add("endfor");
        }
        String mulcur = qpRpt.getFilterInfo().getString("mulcur");
        MulCurReportUtil.addBalanceAmountFields(amountFields, mulcur);
        if (qpRpt.isShowQty()) {
            amountFields.add("beginqty");
            amountFields.add("debitqty");
            amountFields.add("creditqty");
            amountFields.add("yeardebitqty");
            amountFields.add("yearcreditqty");
            amountFields.add("endqty");
        }
        List<String> allSelectFields = new ArrayList<>(8);
        allSelectFields.addAll(amountFields);
        allSelectFields.addAll(comAssistBalList);
        // One entry holds several comma-separated fields; String.join later flattens everything
        // into a single select string.
        allSelectFields.add("account,org orgid,period,endperiod");
        if (isZeroAmtNoDisplay) {
            allSelectFields.add("count");
        }
        if (qpRpt.isShowQty()) {
            allSelectFields.add("measureunit");
        }
        if (!qpRpt.isSynCurrency()) {// 非综合本位币取币别字段
            allSelectFields.add("currency currencyid");
        }
        // 账簿下核算类别 gl_balance
        List<AssistFilterEntry> assistFilterEntries = qpRpt.getCustomParam("assistFilterEntries");
        Set<Long> accIdSet = qpRpt.getCustomParam("accIdSet");
        FlexDynamicOrmVO flexDynamicOrmVO;
        // Empty-dimension batches build the flex ORM without accIdSet; other batches restrict it
        // to accIdSet.
        if (assistBalBatchRow.isSingleEmpty() || assistBalBatchRow.isMultiEmpty()) {
            flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", assistFilterEntries, OrmJoinType.AUTO, false);
        } else {
            flexDynamicOrmVO = FlexDynamicOrmBuildHelper.buildWithAccountSet("gl_balance", assistFilterEntries, accIdSet, false);
        }
        MainEntityType mainEntityType = flexDynamicOrmVO.getMainEntityType();
        List<QFilter> balanceCommonFilters = buildQueryCommonFilters(qpRpt);
        List<QFilter> filters = new ArrayList<>(balanceCommonFilters);
        filters.add(new QFilter("endperiod", "in",
            PeriodUtil.getAvailableEndPeriodIds(">", qpRpt.getStartPeriod(), qpRpt.getAllEntityOrgs().toArray(new Long[0]))));
        filters.addAll(flexDynamicOrmVO.getFilters());
        allSelectFields.addAll(flexDynamicOrmVO.getSelectFields());
        DataSet balanceDataSet =
            BalancePureQueryService.queryBalanceByAssist(mainEntityType,String.join(",", allSelectFields), filters.toArray(new QFilter[0]),"",-1, "gl_balance");
        balanceDataSet = flexValueRangeFilter(balanceDataSet, assistBalBatchRow, assistFieldAndProps);
        if (DebugTrace.enable()) {
            DataSetHelper.logDataSet(AssistBalBatchHelper.class + "/balance", balanceDataSet);
        }
        return balanceDataSet;
    }

    public static DataSet getBatchBalanceLogDataset(MulOrgQPRpt qpRpt, AssistBalBatchRow assistBalBatchRow,
            List<Tuple<String, String>> assistFieldAndProps, List<String> comAssistBalList) {
        // Like getBatchBalanceDataset but on gl_balance_log and without the endperiod restriction;
        // getBalanceLogDataset appends the flex filters to this local copy of the filters.
        List<QFilter> balanceCommonFilters = buildQueryCommonFilters(qpRpt);
        List<QFilter> filters = new ArrayList<>(balanceCommonFilters);
        filters.add(new QFilter("calculated", "=", "0"));// 排除已计算
        Set<Long> accIdSet = qpRpt.getCustomParam("accIdSet");
        List<AssistFilterEntry> assistFilterEntries = qpRpt.getCustomParam("assistFilterEntries");
        FlexDynamicOrmVO flexDynamicOrmVO;
        if (assistBalBatchRow.isSingleEmpty() || assistBalBatchRow.isMultiEmpty()) {
            flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance_log", assistFilterEntries, OrmJoinType.AUTO, false);
        } else {
            flexDynamicOrmVO = FlexDynamicOrmBuildHelper.buildWithAccountSet("gl_balance_log", assistFilterEntries, accIdSet, false);
        }
        DataSet balanceLogDataSet = getBalanceLogDataset(filters, qpRpt, flexDynamicOrmVO, comAssistBalList);
        balanceLogDataSet = flexValueRangeFilter(balanceLogDataSet, assistBalBatchRow, assistFieldAndProps);
        return balanceLogDataSet;
    }

    public static List<Map<Long, String>> getAssistNumbersWithSubtotals(
            Collection<AssistFilterEntry> assistFilterEntries, List<AssistBalanceSubtotal> showSubtotals) {
        // Collects, for each dimension position, the Long ids found in the sample balance keys of
        // the shown subtotals, then resolves them to numbers; values that are not Long are
        // ignored.
        List<Set<Long>> assistIds = new ArrayList<>(assistFilterEntries.size());//查询当前页
        // One set per filter entry, so no key's value list may be longer than the entry list.
        assistFilterEntries.stream().forEach(x -> assistIds.add(new HashSet<Long>(assistFilterEntries.size())));
        showSubtotals.stream().forEach(x -> {
            List<Object> assistValues = x.getSampleBalanceKey().getAssistValues();
            for (int j = 0; j < assistValues.size(); j++) {
                Set<Long> idSet = assistIds.get(j);
                if (assistValues.get(j) instanceof Long) {
                    idSet.add((Long) assistValues.get(j));
                }
            }
        });
        return getAssistNumbers(assistFilterEntries, assistIds);
    }

    public static List<Map<Long, String>> getAssistNumbers(Collection<AssistFilterEntry> assistFilterEntries,
            List<Set<Long>> assistIds) {
        // Resolves ids to numbers per dimension in entry order: manual-text dimensions get an
        // empty map, others query their value source for id and number. A missing id gives a null
        // lookup, which queryBatchBy turns into an empty string.
        List<FlexProperty> orderAssistFlexProps = assistFilterEntries.stream()
                .map(AssistFilterEntry::getFlexProperty).collect(Collectors.toList());
        List<Map<Long, String>> assistNumbers = new ArrayList<>(2);
        for (int j = 0; j < assistIds.size(); j++) {
            if (AssistValueType.isManualTxt(orderAssistFlexProps.get(j).getValueType())) {
                assistNumbers.add(Collections.EMPTY_MAP);
            } else {
                String numberProp = "number";
                // Base-data sources take their number field from the entity's number property;
                // other value types keep the field name number.
                if (AssistValueType.isBaseData(orderAssistFlexProps.get(j).getValueType())) {
                    BasedataEntityType entity = (BasedataEntityType) (Object) MetadataServiceHelper.getDataEntityType(orderAssistFlexProps.get(j).getValueSource());
                    numberProp = entity.getNumberProperty();
                }
                long tick = System.currentTimeMillis();
                // One query per dimension with an in-filter on that dimension's ids, the number
                // field aliased as number.
                DataSet idNumberDS = QueryServiceHelper.queryDataSet(
                        AssistBalBatchHelper.class.getName() + "/assistquerynumber",
                        orderAssistFlexProps.get(j).getValueSource(), String.format("id,%s number", numberProp),
                        new QFilter("id", "in", assistIds.get(j)).toArray(), null);
                LOG.info("query assist number by id cost: {}, total ids: {}", System.currentTimeMillis() - tick,
                        assistIds.get(j).size());
                Map<Long, String> pkNumbers = new HashMap<>(16);
                while (idNumberDS.hasNext()) {
                    Row row = idNumberDS.next();
                    pkNumbers.put(row.getLong("id"), row.getString("number"));
                }
                assistNumbers.add(pkNumbers);
            }
        }
        return assistNumbers;
    }


}
