/*
 * Collects subsidiary-ledger rows into detail, begin-balance, daily, period-total and year-to-date
 * rows, then turns them into one sorted DataSet with running balances. initBeginValue reads the
 * balance selectors, writes period and year rows for every period of the query range, and builds
 * the period tree that links each period to the next one. It must run before collect, because
 * collect walks that tree. finish reads the registered selectors, whose output functions receive
 * this collector, flushes any pending opposite-account batch and calls createDataSet. When
 * opposite accounts are shown, detail rows are gathered per voucher in batches and split into one
 * row per opposite entry, using the nested voucher classes to match debit amounts against credit
 * amounts.
 */
package kd.fi.gl.report.subledger;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.dataset.GroupKey;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.IReportQuery;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulCurReportUtil;

public class SubLedgerCollector implements ICollector {
    private static final Log logger = LogFactory.getLog(SubLedgerCollector.class);

    /**
     * Rows of the result DataSet. Detail rows are added while collecting; createDataSet then
     * appends the begin, daily, period and year rows before sorting.
     */
    private List<Object[]> leafDataList;

    private SubLedgerReportQuery reportQuery;

    private SubLedgerOutPutIndex opIndex;

    private List<ISelector> selectors;

    private QueryParamRpt qpRpt;

    /**
     * Maps a period plus the group values to a node whose parent is the next period of the range.
     * It is null until initBeginValue runs, and collect needs it to emit totals.
     */
    private Map<GroupKey, TreeNode> periodTreeMap;

    private DateFormat dFormat;

    /**
     * Written to the book-date-string column of period and year rows. It compares greater than any
     * date string made of digits, so where that column is an ascending order key, these rows
     * follow the dated rows.
     */
    private static final String DATE_STR = "z";

    /**
     * Upper bound on the detail rows kept, read from a bill parameter with a default of 101000.
     * voucherCurIndex counts the non-begin rows seen so far.
     */
    private int voucherLimit;
    private int voucherCurIndex;
    /**
     * Current opposite-account batch keyed by voucher id. Each voucher holds the detail rows
     * collected for it.
     */
    private Map<Long, VoucherEntity> vouMap;

    /**
     * The same rows as vouMap in arrival order. They are added unchanged when the batch counts as
     * a large voucher.
     */
    private final List<Object[]> curOpAccountBatch = new ArrayList<>(1000);

    /**
     * The argument must be a SubLedgerReportQuery, or the cast below throws ClassCastException.
     * Its output indexes and query parameters are cached in fields.
     */
    public SubLedgerCollector(IReportQuery reportQuery) {
        this.voucherLimit = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.subledger.voucherlimit",
                101000);
        this.voucherCurIndex = 0;
        this.vouMap = new HashMap<>();
        this.reportQuery = (SubLedgerReportQuery) reportQuery;
        selectors = new ArrayList<>();
        leafDataList = new ArrayList<>();
        opIndex = this.reportQuery.getOutPutIndex();
        qpRpt = this.reportQuery.getQueryParam();
        dFormat = new SimpleDateFormat("yyyy-MM-dd");
    }

    @Override
    public void collect(Object[] data) {
        // Search type 2 filters by book date instead of by period. Rows before the start date
        // become begin-balance rows, and rows after the end date are dropped.
        int searchType = qpRpt.getSearchType();
        boolean needSumDaily = true;
        if (searchType == 2) {
            Date bookedate = (Date) data[opIndex.getBookDateIndex()];
            try {// 按 yyyy-MM-dd 格式化，去掉时间部分
                // Drops the time of day before the book date is compared with the start and end
                // dates.
                bookedate = dFormat.parse(dFormat.format(bookedate));
            } catch (ParseException e) {
                data[opIndex.getBookDateIndex()] = null;
            }
            Date startDate = qpRpt.getStartDate();
            Date endDate = qpRpt.getEndDate();
            if (bookedate.before(startDate)) {
                // 小于开始日期的记录都认为是期初
                Object[] beginData = copyData(data);
                int[] debIndex = opIndex.getDebitIndexes();
                for (int i : debIndex) {
                    beginData[i] = new BigDecimal(0);
                }
                int[] creIndex = opIndex.getCreditIndexes();
                for (int i : creIndex) {
                    beginData[i] = new BigDecimal(0);
                }
                beginData[opIndex.getPeriodIndex()] = 0L;
                beginData[opIndex.getRowTypeIndex()] = "1";// 期初
                beginData[opIndex.getRowIndex()] = "1";
                beginData[opIndex.getBookDateStrIndex()] = "";
                // These date-based begin rows join the begin rows from the balance selectors in
                // the same schema.
                reportQuery.getBeginPeriodSchema().outPutData(beginData);
                needSumDaily = false;
            } else if (bookedate.after(endDate)) {
                // 大于结束日期的记录不是本期的记录，无需处理
                return;
            }
        }
        boolean isSumYear = true;
        // 输出明细
        if (needSumDaily)
            voucherCurIndex++;
        if (voucherCurIndex <= voucherLimit) {// 明细超过上限后不再输出
            if (needSumDaily) { // 期初记录不输出明细
                // With opposite accounts shown, the row is held back for batch splitting instead
                // of being listed directly.
                if (qpRpt.isShowOpAccount()) {
                    handleOpAccount(data);
                } else {
                    leafDataList.add(data);
                }
            }
        }
        // 输出每日合计
        if (qpRpt.isShowDailySum() && needSumDaily) {// 显示每日合计
            // Daily rows use row type 3 and row index 2. They take their book date from the
            // yyyy-MM-dd string column, so every row of one day carries the same date value.
            Object[] dailyData = copyData(data);
            dailyData[opIndex.getRowTypeIndex()] = "3";
            dailyData[opIndex.getRowIndex()] = "2";
            String dateStr = (String) dailyData[opIndex.getBookDateStrIndex()];
            try {
                Date parse = dFormat.parse(dateStr);
                dailyData[opIndex.getBookDateIndex()] = parse;
            } catch (ParseException e) {
                dailyData[opIndex.getBookDateIndex()] = null;
            }
            reportQuery.getDailySchema().outPutData(dailyData);
        }
        // 输出本期合计
        outPutPeriodData(data, (Long) data[opIndex.getPeriodIndex()], needSumDaily);// 递归输出 本期/父期间合计
        // 输出本年累计
        outPutYearData(data, (Long) data[opIndex.getPeriodIndex()], needSumDaily, isSumYear);// 递归输出 本年累计
    }

    private void handleOpAccount(Object[] data) {
        // The cast unboxes the column, so the voucher id column must hold a non-null Long.
        long vouId = (long) data[opIndex.getVouIdIndex()];
        // The batch is flushed once more than 1000 vouchers are pending and a row of a new voucher
        // arrives. Rows of a voucher already pending join it even past that threshold.
        if (vouMap.size() > 1000 && !vouMap.containsKey(vouId)) {

            // 凭证数超过1000时先处理当前批次
            _handleOpAccount(vouMap, curOpAccountBatch);

            vouMap.clear();
            curOpAccountBatch.clear();
            // After the clears, the new voucher's row starts the next batch.
            collectEntry(data);
        } else {
            collectEntry(data);
        }
    }

    private void collectEntry(Object[] data) {
        // The voucher id, account and sequence columns must hold Long, Long and Integer values.
        // The entry built from seq and account is found again later through VoucherEntry.equals.
        long vouId = (long) data[opIndex.getVouIdIndex()];
        long accId = (long) data[opIndex.getAccountIndex()];
        int seq = (int) data[opIndex.getAccountSeqIndex()];
        vouMap.computeIfAbsent(vouId, k -> new VoucherEntity(vouId)).add(seq, accId, data);
        curOpAccountBatch.add(data);
    }

    private void _handleOpAccount(Map<Long, VoucherEntity> vouMap, List<Object[]> curOpAccountBatch) {
        // 凭证
        Map<Long, VoucherEntity> vouAllMap = new HashMap<>();
        Set<Long> vouIds = vouMap.keySet();
        // 大凭证不计算对方科目，直接输出原分录
        if (OpAccountUtil.checkIsLargeVoucher(new ArrayList<>(vouIds))) {
            leafDataList.addAll(curOpAccountBatch);
            return;
        }

        // Reads every entry of the pending vouchers, not only the collected ones, because matching
        // needs both sides of each voucher.
        QFilter[] filter = {new QFilter("id", "in", vouIds)};
        Table<Long, Integer, Long> accountIDTable = HashBasedTable.create();

        // The column positions 0 to 8 read below follow the order of this select list; the local
        // amount fields are adjusted for the local currency type. Reordering the list requires
        // changing the getters.
        try (DataSet vouSet = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher",
                MulCurReportUtil.replaceVchLocalAmountFields(
                        "id,entries.account.masterid,entries.seq,entries.assgrp,entries.entrydc,entries.debitlocal,entries.creditlocal,entries.account, org",
                        qpRpt.getLocaleCurType()),
                filter, null)) {
            for (Row row : vouSet) {
                Long vouId = row.getLong(0);
                // The account master id is mapped through the report's account level transfer,
                // using the org read from column 8.
                Long accMid = reportQuery.getAccountLevelTransfer().transfer(row.getLong(8), row.getLong(1));
                Integer seq = row.getInteger(2);
                Long assgrpId = row.getLong(3);
                String dc = row.getString(4);
                // Signed amount is debit minus credit. Positive values count as the debit side in
                // the matching, and negative values as the credit side.
                BigDecimal value = row.getBigDecimal(5).subtract(row.getBigDecimal(6));
                Long accountID = row.getLong(7);
                // Keeps the raw account id per voucher and sequence for the opposite-account
                // column, because the entity stores the transferred master id instead.
                accountIDTable.put(vouId, seq, accountID);
                vouAllMap.computeIfAbsent(vouId, k -> new VoucherEntity(vouId))
                        .add(seq, accMid, assgrpId, dc, value);
            }
        }
        for (Map.Entry<Long, VoucherEntity> mapEntry : vouMap.entrySet()) {
            // 凭证全部分录
            VoucherEntity voucherEntityAll = vouAllMap.get(mapEntry.getKey());
            // Each collected entry yields one row per opposite entry returned. An entry with an
            // empty opposite list adds no row.
            for (VoucherEntry entry : mapEntry.getValue().entryList) {
                // sum is created for each source entry and accumulates the split shares of the
                // non-first amount columns.
                BigDecimal[] sum = new BigDecimal[opIndex.getDebitIndexes().length];
                for (int i = 0; i < sum.length; i++) {
                    sum[i] = BigDecimal.ZERO;
                }
                Object[] data = entry.data;
                List<VoucherEntry> opList = voucherEntityAll.getOpAccountList(entry);
                for (int jj = 0; jj < opList.size(); jj++) {
                    VoucherEntry opEntry = opList.get(jj);
                    Object[] copy = copyData(data);
                    copy[opIndex.getAccountSeqIndex()] = opEntry.seq;
                    copy[opIndex.getOpAccountIndex()] = accountIDTable.get(opEntry.getVid(), opEntry.seq);
                    copy[opIndex.getOpAssgrpIndex()] = opEntry.assgrpId;
                    int[] opIndexDebitIndexes = opIndex.getDebitIndexes();
                    int[] opIndexCreditIndexes = opIndex.getCreditIndexes();
                    // The other amount columns are split before index 0 is overwritten below.
                    // copyValueByRate reads the original first-column amount at index 0 to get its
                    // rate.
                    if (opIndexDebitIndexes.length >= 2) {
                        copyValueByRate(jj == opList.size() - 1, sum, opEntry.opDebitLocal, copy, opIndexDebitIndexes);
                        copyValueByRate(jj == opList.size() - 1, sum, opEntry.opCreditLocal, copy, opIndexCreditIndexes);
                    }
                    // The first debit and credit columns become the share matched to this opposite
                    // entry, as set by getOpAccountList.
                    copy[opIndexDebitIndexes[0]] = opEntry.opDebitLocal;
                    copy[opIndexCreditIndexes[0]] = opEntry.opCreditLocal;

                    // End columns are recomputed as debit minus credit for each amount column of
                    // the copy.
                    int[] opEndIndexes = opIndex.getEndIndexesArr();
                    for (int i = 0; i < opEndIndexes.length; i++) {
                        copy[opEndIndexes[i]] = RptUtil.subtract(copy[opIndexDebitIndexes[i]],
                                copy[opIndexCreditIndexes[i]]);
                    }
                    leafDataList.add(copy);
                }
            }
        }
    }

    // 当前记录按比例拆分到多条记录
    private void copyValueByRate(boolean isLast, BigDecimal[] sum, BigDecimal opLocal, Object[] copy,
                                 int[] opIndexDebitIndexes) {
        // The rate is this opposite entry's share divided by the row's original first-column
        // amount, kept at opLocal's scale. Each further column is scaled by the rate, and the last
        // share takes the column value minus what earlier shares used. Example: first column 100,
        // second column 80, shares 60 then 40. The rate 0.60 gives 48 and sum becomes 48; the last
        // share gives 80 − 48 = 32.
        BigDecimal local = (BigDecimal) copy[opIndexDebitIndexes[0]];
        // A zero original amount gives no rate, and every further column of the copy is then set
        // to zero.
        BigDecimal rate = local.compareTo(BigDecimal.ZERO) == 0 ? null : opLocal.divide(local, 2);
        for (int i = 1; i < opIndexDebitIndexes.length; i++) {
            if (isLast) {
                copy[opIndexDebitIndexes[i]] = rate == null ? BigDecimal.ZERO
                        : ((BigDecimal) copy[opIndexDebitIndexes[i]]).subtract(sum[i]);
            } else {
                copy[opIndexDebitIndexes[i]] = rate == null ? BigDecimal.ZERO
                        : ((BigDecimal) copy[opIndexDebitIndexes[i]]).multiply(rate);
                sum[i] = sum[i].add((BigDecimal) copy[opIndexDebitIndexes[i]]);
            }
        }
    }

    private void outPutPeriodData(Object[] data, long period, boolean needSumDaily) {
        // Emits a period-total row for the given period, then recurses to the node's parent, the
        // next period. Example: a March row in a March to May range gives totals for March, April
        // and May. Only March keeps the row's debit and credit; April and May receive only its
        // balance columns.
        GroupKey groupKey = getPeriodGroupKey(period, data);
        TreeNode node = periodTreeMap.get(groupKey);
        // A missing node means the row's group had no begin row in initBeginValue, so no total is
        // emitted for it.
        if (node != null) {
            Object[] copy = copyData(data);
            copy[opIndex.getPeriodIndex()] = period;
            copy[opIndex.getRowTypeIndex()] = "4";// 本期合计
            copy[opIndex.getRowIndex()] = "4";
            copy[opIndex.getBookDateStrIndex()] = DATE_STR;
            if (!needSumDaily) {// 期初记录不计入发生额
                int[] debIndex = opIndex.getDebitIndexes();
                for (int i : debIndex) {
                    copy[i] = new BigDecimal(0);
                }
                int[] creIndex = opIndex.getCreditIndexes();
                for (int i : creIndex) {
                    copy[i] = new BigDecimal(0);
                }
            }
            long ipPeriod = (Long) data[opIndex.getPeriodIndex()];
            // The copy passed down carries the previous period, so every step after the first
            // clears debit and credit.
            if (ipPeriod != period) {
                clearPeriodValue(copy);
            }
            reportQuery.getPeriodSchema().outPutData(copy);
            // Zeroed after output and before the copy is passed on, so later periods receive a
            // count of 0.
            copy[reportQuery.getOutPutIndex().getCountIndex()] = 0;// 一张凭证只算一条凭证记录即可
            outPutPeriodData(copy, node.getParentId(), needSumDaily);
        }
    }

    private void outPutYearData(Object[] data, long period, boolean needSumDaily, boolean isSumYear) {
        // Same walk as outPutPeriodData, for year-to-date rows. The original data, not the copy,
        // is passed down, so the year test always compares against the row's own period.
        GroupKey groupKey = getPeriodGroupKey(period, data);
        TreeNode node = periodTreeMap.get(groupKey);
        if (node != null) {
            Object[] copy = copyData(data);
            copy[opIndex.getPeriodIndex()] = period;
            copy[opIndex.getRowTypeIndex()] = "5";// 本年累计
            copy[opIndex.getRowIndex()] = "5";
            copy[opIndex.getBookDateStrIndex()] = DATE_STR;
            // collect always passes isSumYear as true, so here only begin rows have their amounts
            // zeroed.
            if (!needSumDaily || !isSumYear) {// 期初记录不计入发生额
                int[] debIndex = opIndex.getDebitIndexes();
                for (int i : debIndex) {
                    copy[i] = new BigDecimal(0);
                }
                int[] creIndex = opIndex.getCreditIndexes();
                for (int i : creIndex) {
                    copy[i] = new BigDecimal(0);
                }
            }
            long ipPeriod = (Long) data[opIndex.getPeriodIndex()];
            // The quotient by GLUtil.YEAR_PERIOD_L is compared as the year. Later periods of the
            // same year keep the row's debit and credit; periods of another year get them cleared.
            if (ipPeriod / GLUtil.YEAR_PERIOD_L != period / GLUtil.YEAR_PERIOD_L) {
                clearPeriodValue(copy);
            }
            reportQuery.getYearSchema().outPutData(copy);
            copy[reportQuery.getOutPutIndex().getCountIndex()] = 0;// 一张凭证只算一条凭证记录即可
            outPutYearData(data, node.getParentId(), needSumDaily, isSumYear);
        }
    }

    /**
     * Zeroes every debit and credit column and leaves the balance columns as they are.
     */
    private void clearPeriodValue(Object[] copy) {
        int[] opIndexDebitIndexes = opIndex.getDebitIndexes();
        for (int opIndexDebitIndex : opIndexDebitIndexes) {
            copy[opIndexDebitIndex] = BigDecimal.ZERO;
        }
        int[] creditIndexes = opIndex.getCreditIndexes();
        for (int creditIndex : creditIndexes) {
            copy[creditIndex] = BigDecimal.ZERO;
        }
    }

    /**
     * Shallow copy of one row, so each derived row can have its slots reassigned without touching
     * the source row.
     */
    private Object[] copyData(Object[] data) {
        Object[] result = new Object[data.length];
        System.arraycopy(data, 0, result, 0, data.length);
        return result;
    }

    @Override
    public void addSelector(ISelector selector) {
        selectors.add(selector);
    }

    @Override
    public DataSet finish() {
        // startQuery feeds all selector rows first. Only then is the last partial opposite-account
        // batch split, before createDataSet sorts leafDataList.
        startQuery();
        if (qpRpt.isShowOpAccount()) {
            // 处理剩余未计算的分录
            _handleOpAccount(vouMap, curOpAccountBatch);
            vouMap.clear();
            curOpAccountBatch.clear();
        }
        return createDataSet();
    }

    private DataSet createDataSet() {
        long tick = System.currentTimeMillis();
        // Rows collected by the begin, period and year schemas are read back from their maps and
        // appended after the details.
        Collection<Object[]> beginDataList = reportQuery.getBeginPeriodSchema().getData().values();
        Collection<Object[]> periodList = reportQuery.getPeriodSchema().getData().values();
        Collection<Object[]> yearList = reportQuery.getYearSchema().getData().values();
        logger.info("report_query begin query" + " : beginDataList size:" + beginDataList.size());
        leafDataList.addAll(beginDataList);
        // 显示每日合计
        if (qpRpt.isShowDailySum()) {
            Collection<Object[]> dailyList = reportQuery.getDailySchema().getData().values();
            leafDataList.addAll(dailyList);
        }
        // The dc value of the selected object, or 0 when there is none, decides the direction of
        // order keys marked dc.
        String dc = reportQuery.getSelObj() == null ? "0" : reportQuery.getSelObj().getString("dc");
        leafDataList.addAll(periodList);// 本期合计
        leafDataList.addAll(yearList);// 本年累计

        // Each order index has the form column|direction, where the direction is 1 for ascending,
        // -1 for descending, or dc.
        List<String> orderIndexes = opIndex.getOrderIndexes();
        boolean isExportAll = qpRpt.isExportAll(); // 是否是全量导出
        logger.info("report_query leafDataList size: " + leafDataList.size() + ", cost：" + (System.currentTimeMillis() - tick));
        long sortTick = System.currentTimeMillis();
        // 记录参与排序的科目mid
        Set<Long> acctSet = new HashSet<>();
        int accountIndex = opIndex.getAccountIndex();
        // Maps a master id to an account number, loaded once per id from bd_accountview. A missing
        // account maps to an empty string.
        LoadingCache<Long, String> acctNumCache = CacheBuilder.newBuilder()
                .build(CacheLoader.from(mid -> Optional
                        .ofNullable(BusinessDataServiceHelper.loadSingleFromCache(mid, "bd_accountview", "number"))
                        .map(dyo -> dyo.getString("number")).orElse("")));

        // Compares by each order key in turn and returns at the first difference. Rows equal on
        // all keys compare as 0, and List.sort is stable, so such rows keep their appended order.
        leafDataList.sort((a, b) -> {
            for (String idx : orderIndexes) {
                String[] str = idx.split("\\|");
                String sort = str[1];// 升序1 降序-1
                int index = Integer.parseInt(str[0]);
                Object obj1 = a[index];
                Object obj2 = b[index];
                int compare = 0;
                // In a full export the account column is ordered by account number instead of
                // master id. That column must then hold non-null longs on every row.
                if (isExportAll && index == accountIndex) {
                    long mid1 = (long) obj1;
                    long mid2 = (long) obj2;

                    acctSet.add(mid1);
                    acctSet.add(mid2);

                    String accNum1 = acctNumCache.getUnchecked(mid1);
                    String accNum2 = acctNumCache.getUnchecked(mid2);
                    compare = accNum1.compareTo(accNum2);

                } else {
                    // Nulls sort after non-null values before the direction is applied, so a
                    // descending key puts them first.
                    if (obj1 == null && obj2 == null) {
                        compare = 0;
                    } else if (obj1 == null) {
                        compare = 1;
                    } else if (obj2 == null) {
                        compare = -1;
                    } else if (obj1 instanceof Long) {
                        // The type is taken from the first value. The second value must have the
                        // same type, or the cast throws.
                        compare = Long.compare((long) obj1, (long) obj2);
                    } else if (obj1 instanceof Integer) {
                        compare = Integer.compare((int) obj1, (int) obj2);
                    } else if (obj1 instanceof String) {
                        compare = ((String) obj1).compareTo((String) obj2);
                    } else if (obj1 instanceof Date) {
                        compare = ((Date) obj1).compareTo((Date) obj2);
                    } else if (obj1 instanceof Timestamp) {
                        compare = ((Timestamp) obj1).compareTo((Timestamp) obj2);
                    } else {
                        // Any other type compares as equal on this key, and the case is logged.
                        compare = 0;
                        logger.info("undeal type :index-> " + index + ", obj1->" + obj1.getClass() + ",obj2->"
                                + obj2.getClass());
                    }
                }
                if (compare != 0) {
                    if ("1".equals(sort)) {
                        return compare;
                    } else if ("-1".equals(sort)) {
                        return -compare;
                    } else if ("dc".equals(sort)) {
                        if ("1".equals(dc)) {
                            return -compare;
                        } else {
                            return compare;
                        }
                    }
                }
            }
            return 0;
        });
        logger.info("明细分类账科目MasterId集合：" + acctSet.toString());
        logger.info("report_query sort leafDataList, cost：" + (System.currentTimeMillis() - sortTick));
        int[] endIndexes = opIndex.getEndIndexesArr();
        // Running balances keyed by group columns without period, seeded from each begin row's end
        // values.
        Map<GroupKey, Object[]> sumMap = new HashMap<>(64);
        // 按分组记录期初的余额
        for (Object[] obj : beginDataList) {
            sumMap.put(getGroupKey(obj), getEndValues(obj));
        }
        long loopTick = System.currentTimeMillis();
        // Runs in sorted order, so each group's balance accumulates across its detail rows.
        for (int i = 0; i < leafDataList.size(); i++) {
            Object[] data = leafDataList.get(i);
            String rowType = (String) data[opIndex.getRowTypeIndex()];
            // A detail row of type 2 adds its own end values to its group's running balance and
            // shows the result. Rows of groups without a begin row keep their own values.
            if ("2".equals(rowType)) {// 明细
                if (!sumMap.isEmpty()) {
                    // 余额=上一余额+当前发生额
                    GroupKey groupKey = getGroupKey(data);
                    Object[] endValues = getEndValues(data);
                    Object[] oldEndValues = sumMap.get(groupKey);
                    if (Objects.nonNull(oldEndValues)) {
                        for (int j = 0; j < endIndexes.length; j++) {
                            oldEndValues[j] = RptUtil.sum(endValues[j], oldEndValues[j]);
                            data[endIndexes[j]] = oldEndValues[j];
                        }
                        if (qpRpt.isShowRpt()) {
                            // When the report currency is shown, the extra last slot carries the
                            // report-currency balance.
                            int rptValueIndex = oldEndValues.length - 1;
                            oldEndValues[rptValueIndex] = RptUtil.sum(endValues[rptValueIndex],
                                    oldEndValues[rptValueIndex]);
                            data[opIndex.getEndRptIndex()] = oldEndValues[oldEndValues.length - 1];
                        }
                    }
                }
            } else if ("3".equals(rowType)) {// 每日合计
                // 每日合计的累计值,取前一条记录的值
                Object[] preData = leafDataList.get(i - 1);
                for (int endIndex : endIndexes) {
                    data[endIndex] = preData[endIndex];
                }
                if (qpRpt.isShowRpt()) {
                    data[opIndex.getEndRptIndex()] = preData[opIndex.getEndRptIndex()];
                }
            }
        }
        logger.info("report_query loop leaf data list cost:" + (System.currentTimeMillis() - loopTick)
                + ", size:" + leafDataList.size());
        RowMeta rowMeta = reportQuery.getRowMeta();
        logger.info("report_query build result dataset with size: " + leafDataList.size());
        // All collected rows become the result DataSet, built with the query's row meta.
        DataSet finish = Algo.create(this.getClass().getName()).createDataSet(leafDataList.iterator(), rowMeta);
        int curIndex = rowMeta.getFieldIndex("currency", false);
        // When the meta has no currency field, an original-currency column is added. Under a
        // single base currency, the local currency is used as that original currency.
        if (curIndex == -1) {
            if (qpRpt.getCurType() == CurType.BASE) {// 单一本位币时，原币取本位币
                qpRpt.setCurrency(qpRpt.getCurLocal());
            }
            finish = qpRpt.addCurOri(finish);
        }

        // The local currency is added from org, and the report-currency id is added as a fixed
        // field only when it is shown.
        finish = qpRpt.addCurLocal("org", finish);
        if (qpRpt.isShowRpt()) {
            finish = finish.addField(qpRpt.getCurRpt() + "", "currencyrptid");
        }
        return finish;
    }

    private BigDecimal[] getEndValues(Object[] obj) {
        // Returns the balance columns in end-index order, plus the report-currency balance as an
        // extra last element when it is shown. Those columns must hold BigDecimal values.
        int[] endIndexes = opIndex.getEndIndexesArr();
        BigDecimal[] result;
        if (qpRpt.isShowRpt()) {
            result = new BigDecimal[endIndexes.length + 1];
            for (int i = 0; i < result.length - 1; i++) {
                result[i] = (BigDecimal) obj[endIndexes[i]];
            }
            result[result.length - 1] = (BigDecimal) obj[opIndex.getEndRptIndex()];
        } else {
            result = new BigDecimal[endIndexes.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = (BigDecimal) obj[endIndexes[i]];
            }
        }
        return result;
    }

    private void startQuery() {
        // Each selector's rows go to its output function together with this collector. The dataset
        // is closed after reading, and the row count and time are logged for each selector.
        for (ISelector selector : selectors) {
            OutPutFunction outPutFunction = selector.getOutPutFunction();
            int cnt = 0;
            long tick = System.currentTimeMillis();
            try (DataSet dataSet = selector.getDataSet(null);) {
                for (Row row : dataSet) {
                    cnt++;
                    outPutFunction.output(row, this);
                }
                logger.info("report_query_ISelector " + selector.getClass().getName() + " read rows count:" + cnt
                        + ", cost:" + (System.currentTimeMillis() - tick));
            }
        }
    }

    /**
     * 读取损益凭证数据并输出
     */
    public void initPlValue(SubLedgerPLVouSelector plVouSelector) {
        // Same read loop as startQuery for a single selector, without logging.
        OutPutFunction outPutFunction = plVouSelector.getOutPutFunction();
        try (DataSet dataSet = plVouSelector.getDataSet(null);) {
            for (Row row : dataSet) {
                outPutFunction.output(row, this);
            }
        }
    }

    /**
     * 根据损益凭证数据，构造每个期间的本年累计、本期合计及期初
     */
    public void collectPLVoucher(Object[] data) {
        // For every period from start to end, writes a year row, a period row and, for the first
        // period only, a begin row. Every one of these rows has its end columns multiplied by -1.
        long startPeriod = qpRpt.getStartPeriod();
        long endPeriod = qpRpt.getEndPeriod();
        List<Long> periodIds = GLUtil.getPeriodIds(startPeriod, endPeriod);
        // index stays 0, so the loop covers all periods and the begin row is written only at the
        // first one.
        int index = 0;
        BigDecimal flag = new BigDecimal(-1);
        // The year of the row's period decides which year rows keep the negated debit and credit;
        // in other years they are zeroed.
        long dataYear = GLUtil.getYear((long) data[opIndex.getPeriodIndex()]);
        for (int i = index; i < periodIds.size(); i++) {
            Long periodId = periodIds.get(i);
            long periodYear = GLUtil.getYear(periodId);

            // 年合计
            int[] debIndexs = opIndex.getDebitIndexes();
            int[] creIndexs = opIndex.getCreditIndexes();
            int[] endIndexs = opIndex.getEndIndexesArr();
            Object[] yearData = copyData(data);
            if (periodYear == dataYear) {
                for (int debIndex : debIndexs) {
                    yearData[debIndex] = flag.multiply((BigDecimal) yearData[debIndex]);
                }
                for (int creIndex : creIndexs) {
                    yearData[creIndex] = flag.multiply((BigDecimal) yearData[creIndex]);
                }
            } else {
                for (int debIndex : debIndexs) {
                    yearData[debIndex] = BigDecimal.ZERO;
                }
                for (int creIndex : creIndexs) {
                    yearData[creIndex] = BigDecimal.ZERO;
                }
            }
            for (int endIndex : endIndexs) {
                yearData[endIndex] = flag.multiply((BigDecimal) yearData[endIndex]);
            }
            yearData[opIndex.getPeriodIndex()] = periodId;
            yearData[opIndex.getRowTypeIndex()] = "5";// 本年累计
            yearData[opIndex.getRowIndex()] = "5";
            yearData[opIndex.getBookDateStrIndex()] = DATE_STR;
            reportQuery.getYearSchema().outPutData(yearData);

            if (i == index) {
                // 期初行数据
                Object[] beginData = copyData(data);
                for (int debIndex : debIndexs) {
                    beginData[debIndex] = new BigDecimal(0);
                }
                for (int creIndex : creIndexs) {
                    beginData[creIndex] = new BigDecimal(0);
                }
                for (int endIndex : endIndexs) {
                    beginData[endIndex] = flag.multiply((BigDecimal) beginData[endIndex]);
                }
                beginData[opIndex.getPeriodIndex()] = 0L;
                beginData[opIndex.getRowTypeIndex()] = "1";// 期初
                beginData[opIndex.getRowIndex()] = "1";
                beginData[opIndex.getBookDateStrIndex()] = "";
                reportQuery.getBeginPeriodSchema().outPutData(beginData);
            }

            // 期间合计，发生额置0
            Object[] periodData = copyData(data);
            for (int debIndex : debIndexs) {
                periodData[debIndex] = new BigDecimal(0);
            }
            for (int creIndex : creIndexs) {
                periodData[creIndex] = new BigDecimal(0);
            }
            for (int endIndex : endIndexs) {
                periodData[endIndex] = flag.multiply((BigDecimal) periodData[endIndex]);
            }
            periodData[opIndex.getPeriodIndex()] = periodId;
            periodData[opIndex.getRowTypeIndex()] = "4";// 本期合计
            periodData[opIndex.getRowIndex()] = "4";
            periodData[opIndex.getBookDateStrIndex()] = DATE_STR;
            reportQuery.getPeriodSchema().outPutData(periodData);
        }
    }

    /**
     * 根据期初余额构造数据
     */
    public void collectBeginData(Object[] data) {
        // Passes a begin-balance row straight to the begin schema. initBeginValue later reads
        // these rows to seed the totals and the tree.
        reportQuery.getBeginPeriodSchema().outPutData(data);
    }

    /**
     * 构建每个期间的期初值 构建每个期间的本期合计 构建每个期间的本年累计
     */
    public void initBeginValue(ISelector[] balSelectors) {
        // Selectors are read first, so the begin schema holds every begin row before the totals
        // and the tree are built from it.
        for (ISelector iSelector : balSelectors) {
            OutPutFunction outPutFunction = iSelector.getOutPutFunction();
            int cnt = 0;
            try (DataSet dataSet = iSelector.getDataSet(null);) {
                for (Row row : dataSet) {
                    outPutFunction.output(row, this);
                    cnt++;
                    if (cnt % 10000 == 0) {
                        logger.info("report_query ISelector " + iSelector.getClass().getName() + " read rows count:"
                                + cnt);
                    }
                }
            }
        }
        Collection<Object[]> beginDataList = reportQuery.getBeginPeriodSchema().getData().values();
        long startPeriod = qpRpt.getStartPeriod();
        long endPeriod = qpRpt.getEndPeriod();
        List<Long> periodIds = GLUtil.getPeriodIds(startPeriod, endPeriod);
        periodTreeMap = new HashMap<>();
        int[] opDebitIndexes = opIndex.getDebitIndexes();
        int length = opDebitIndexes.length;
        int[] opCreditIndexes = opIndex.getCreditIndexes();
        // For every period and every begin row, one year row, one period row and one tree node are
        // created, so the work grows with periods times groups.
        for (int i = 0; i < periodIds.size(); i++) {
            Long periodId = periodIds.get(i);
            for (Object[] beginData : beginDataList) {
                // 年合计
                Object[] yearValue = copyData(beginData);
                // Year rows in the start year keep the begin row's debit and credit; periods of
                // another year get them zeroed.
                if (startPeriod / GLUtil.YEAR_PERIOD_L != periodId / GLUtil.YEAR_PERIOD_L) {
                    for (int j = 0; j < length; j++) {
                        yearValue[opDebitIndexes[j]] = BigDecimal.ZERO;
                        yearValue[opCreditIndexes[j]] = BigDecimal.ZERO;
                    }
                }
                yearValue[opIndex.getPeriodIndex()] = periodId;
                yearValue[opIndex.getRowTypeIndex()] = "5";// 本年累计
                yearValue[opIndex.getRowIndex()] = "5";
                yearValue[opIndex.getBookDateStrIndex()] = DATE_STR;
                reportQuery.getYearSchema().outPutData(yearValue);
                // 期间合计，发生额置0
                Object[] periodData = copyData(beginData);
                periodData[opIndex.getPeriodIndex()] = periodId;
                periodData[opIndex.getRowTypeIndex()] = "4";// 本期合计
                periodData[opIndex.getRowIndex()] = "4";
                periodData[opIndex.getBookDateStrIndex()] = DATE_STR;
                for (int j = 0; j < length; j++) {
                    periodData[opDebitIndexes[j]] = BigDecimal.ZERO;
                    periodData[opCreditIndexes[j]] = BigDecimal.ZERO;
                }
                reportQuery.getPeriodSchema().outPutData(periodData);
                // 初始化treeMap
                GroupKey periodGroupKey = getPeriodGroupKey(periodId, beginData);
                TreeNode node = new TreeNode(periodId);
                // Each node records the key of the same group in the next period. The last period
                // has no parent, which ends the recursion in the output methods.
                if (i != periodIds.size() - 1) {
                    Long pid = periodIds.get(i + 1);
                    GroupKey periodGroupPKey = getPeriodGroupKey(pid, beginData);
                    node.setPropValue("key", periodGroupPKey);
                    node.setParentId(pid);
                }
                periodTreeMap.put(periodGroupKey, node);
            }
        }
        // Parents are linked in a second pass, because the next period's node is only created in a
        // later iteration of the outer loop.
        for (TreeNode node : periodTreeMap.values()) {
            GroupKey key = (GroupKey)node.getPropValue("key");
            TreeNode pNode = periodTreeMap.get(key);
            node.setParent(pNode);
        }
        // 初始化后将期初的借贷金额清0
        for (Object[] beginData : beginDataList) {
            for (int j = 0; j < opDebitIndexes.length; j++) {
                beginData[opDebitIndexes[j]] = BigDecimal.ZERO;
                beginData[opCreditIndexes[j]] = BigDecimal.ZERO;
            }
        }
    }

    private GroupKey getPeriodGroupKey(long period, Object[] data) {
        // Key is the period followed by the group columns, and is used for the period tree.
        int[] grpIndexes = opIndex.getGrpIndexes();
        Object[] grpKey = new Object[grpIndexes.length + 1];
        grpKey[0] = period;
        for (int j = 0; j < grpIndexes.length; j++) {
            grpKey[j + 1] = data[grpIndexes[j]];
        }
        return new GroupKey(grpKey);
    }

    private GroupKey getGroupKey(Object[] data) {
        // Key is the group columns only, so one running balance spans all periods of a group.
        int[] grpIndexes = opIndex.getGrpIndexes();
        Object[] grpKey = new Object[grpIndexes.length];
        for (int j = 0; j < grpIndexes.length; j++) {
            grpKey[j] = data[grpIndexes[j]];
        }
        return new GroupKey(grpKey);
    }

    /**
     * One voucher entry in opposite-account matching. Collected entries carry their source row in
     * data, while queried entries carry assgrp, dc and a signed value. VoucherEntity fills in
     * groupKey, the interval values and the op amounts.
     */
    public static class VoucherEntry {
        private long vid;
        private int seq;
        private long accountId;

        // 辅助核算
        private long assgrpId;
        private String dc;
        private BigDecimal value;
        /**
         * 0 means the entry is in no group.
         */
        private int groupKey;
        /**
         * startValue and endValue are the entry's half-open interval on the cumulative debit or
         * credit line of its group.
         */
        private BigDecimal startValue;

        private BigDecimal endValue;

        /**
         * The share of the source entry matched to this entry, overwritten on each
         * getOpAccountList call, so it must be read before the next call.
         */
        private BigDecimal opDebitLocal;
        private BigDecimal opCreditLocal;

        private Object[] data;

        VoucherEntry(int seq, long accountId) {
            this.seq = seq;
            this.accountId = accountId;
        }

        VoucherEntry(int seq, long accountId, Object[] data) {
            this(seq, accountId);
            this.data = data;
        }

        public VoucherEntry(int seq, long accountId, long assgrpId, String dc, BigDecimal value) {
            this(seq, accountId);
            this.assgrpId = assgrpId;
            this.dc = dc;
            this.value = value;
        }

        public int getSeq() {
            return seq;
        }

        public String getDc() {
            return dc;
        }

        public BigDecimal getValue() {
            return value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj instanceof VoucherEntry) {
                VoucherEntry other = (VoucherEntry) obj;
                // Identity is seq plus account id, which lets indexOf find a queried entry from a
                // collected one.
                return seq == other.seq && accountId == other.accountId;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal entries share a hash.
            return Integer.hashCode(seq) + 31 * Long.hashCode(accountId);
        }

        @Override
        public String toString() {
            return String.format("seq: %d; groupKey: %d; value: %f", seq, groupKey, value);
        }

        public long getAccountId() {
            return accountId;
        }

        public long getAssgrpId() {
            return assgrpId;
        }

        public BigDecimal getOpDebitLocal() {
            return opDebitLocal;
        }

        public long getVid() {
            return vid;
        }

        public void setVid(long vid) {
            this.vid = vid;
        }

        public BigDecimal getOpCreditLocal() {
            return opCreditLocal;
        }
    }

    /**
     * Entries of one voucher. Each add stamps the voucher id on the entry; getVid later uses it
     * for the opposite account lookup.
     */
    public static class VoucherEntity {
        private long vouId;
        private List<VoucherEntry> entryList;
        private int groupSize;
        private boolean isGrouped;

        public VoucherEntity(long vouId) {
            this.vouId = vouId;
            this.entryList = new ArrayList<>();
        }

        public void add(int seq, long accountId, long assgrpId, String dc, BigDecimal value) {
            VoucherEntry voucherEntry = new VoucherEntry(seq, accountId, assgrpId, dc, value);
            voucherEntry.setVid(vouId);
            entryList.add(voucherEntry);
        }

        public void add(VoucherEntry entry) {
            entry.setVid(vouId);
            entryList.add(entry);
        }

        public void add(int seq, long accountId, Object[] data) {
            VoucherEntry entry = new VoucherEntry(seq, accountId, data);
            entry.setVid(vouId);
            entryList.add(entry);
        }

        /**
         * Orders entries by seq; the cumulative intervals depend on this order.
         */
        private void sort() {
            entryList.sort(Comparator.comparingInt(VoucherEntry::getSeq));
        }

        /**
         * Marks pairs of equal and opposite values with a shared group number. If no more than
         * 1000 entries remain unpaired, it then looks for triples; the work runs once per entity.
         */
        private void group() {
            if (isGrouped) {
                return;
            }
            this.sort();
            groupSize = 0;
            Map<BigDecimal, List<VoucherEntry>> map = new HashMap<>();
            for (VoucherEntry entry : entryList) {
                BigDecimal value = entry.getValue();
                // Matches against an earlier unpaired entry with the negated value, taking and
                // removing the first one found. Example: values 50, -30, -50 pair 50 with -50 as
                // group 1, leaving -30 unpaired.
                List<VoucherEntry> entries = map.get(value.negate());
                if (entries != null && entries.size() > 0) {
                    // 成对
                    groupSize++;
                    VoucherEntry otherEntry = entries.get(0);
                    entry.groupKey = groupSize;
                    otherEntry.groupKey = groupSize;
                    entries.remove(otherEntry);
                } else {
                    // 未成对分组
                    map.computeIfAbsent(value, k -> new ArrayList<>()).add(entry);
                }
            }
            List<VoucherEntry> leftList =
                    entryList.stream().filter(x -> x.groupKey == 0).collect(Collectors.toList());
            if (leftList.size() > 1000) {
                // 未成对的分录过多时不再做三笔成对匹配
                isGrouped = true;
                return;
            }
            // 可能出现3笔成对的情况
            for (int i = 0; i < leftList.size(); i++) {
                VoucherEntry a = leftList.get(i);
                if (a.groupKey != 0) {
                    continue;
                }
                // For each unpaired a, later unpaired entries b are stored under a + b. A later b
                // whose negated value equals a stored key groups a, that b and the stored entry
                // together.
                Map<BigDecimal, List<VoucherEntry>> triMap = new HashMap<>();
                for (int j = i + 1; j < leftList.size(); j++) {
                    VoucherEntry b = leftList.get(j);
                    if (b.groupKey != 0) {
                        continue;
                    }
                    BigDecimal c = a.value.add(b.value);
                    List<VoucherEntry> entries = triMap.get(b.value.negate());
                    if (entries != null && entries.size() > 0) {
                        groupSize++;
                        VoucherEntry otherEntry = entries.get(0);
                        a.groupKey = groupSize;
                        b.groupKey = groupSize;
                        otherEntry.groupKey = groupSize;
                        entries.remove(otherEntry);
                        break;
                    } else {
                        triMap.computeIfAbsent(c, k -> new ArrayList<>()).add(b);
                    }
                }
            }
            isGrouped = true;
        }

        public List<SubLedgerCollector.VoucherEntry> getOpAccountList(SubLedgerCollector.VoucherEntry sourceEntry) {
            // Recomputes the intervals of the source's group in seq order and keeps the entries on
            // the other side of the sign. It returns those that cover the source's interval, with
            // their shares set. Example: debits A 100 and B 50, credits C 120 and D 30. B spans
            // 100 to 150, C 0 to 120 and D 120 to 150, so B gets 20 from C and 30 from D.
            this.sort();
            // The source must be present with an equal seq and account; otherwise indexOf gives -1
            // and get throws.
            int entryIdx = entryList.indexOf(sourceEntry);
            VoucherEntry entry = entryList.get(entryIdx);
            int groupKey = entry.groupKey;
            List<VoucherEntry> opList = new ArrayList<>();
            BigDecimal debitValue = BigDecimal.ZERO;
            BigDecimal creditValue = BigDecimal.ZERO;
            // A value of zero counts as the debit side.
            boolean accB = entry.value.compareTo(BigDecimal.ZERO) >= 0;
            for (VoucherEntry ve : entryList) {
                if (ve.groupKey == groupKey) {
                    boolean veB = ve.value.compareTo(BigDecimal.ZERO) >= 0;
                    if (veB) {
                        ve.startValue = debitValue;
                        debitValue = debitValue.add(ve.value);
                        ve.endValue = debitValue;
                    } else {
                        ve.startValue = creditValue;
                        creditValue = creditValue.add(ve.value.negate());
                        ve.endValue = creditValue;
                    }
                    if (accB != veB) {
                        opList.add(ve);
                    }
                }
            }
            List<VoucherEntry> result = new ArrayList<>();
            // Finds the opposite entry whose interval holds the source's start value.
            int idx = getEntryByValue(opList, entry.startValue, 0, opList.size() - 1);
            if (idx == -1) {
                return result;
            }
            // Shares are multiplied by dc read as a number, negated for a credit-side source. They
            // go to the debit amount when dc is 1 and to the credit amount otherwise.
            BigDecimal dcB = entry.value.compareTo(BigDecimal.ZERO) >= 0 ? new BigDecimal(entry.dc)
                    : new BigDecimal(entry.dc).negate();
            BigDecimal total = entry.endValue.subtract(entry.startValue);
            for (int i = idx; i < opList.size(); i++) {
                VoucherEntry ve = opList.get(i);
                BigDecimal opValue = ve.endValue.subtract(ve.startValue);
                // The first opposite entry contributes only the part after the source's start.
                if (i == idx) {
                    opValue = ve.endValue.subtract(entry.startValue);
                }
                // A share smaller than the remainder is taken whole and matching continues;
                // otherwise the remainder closes the list.
                if (opValue.compareTo(total) < 0) {
                    if ("1".equals(entry.dc)) {
                        ve.opDebitLocal = dcB.multiply(opValue);
                        ve.opCreditLocal = BigDecimal.ZERO;
                    } else {
                        ve.opCreditLocal = dcB.multiply(opValue);
                        ve.opDebitLocal = BigDecimal.ZERO;
                    }
                    result.add(ve);
                    total = total.subtract(opValue);
                } else {
                    if ("1".equals(entry.dc)) {
                        ve.opDebitLocal = dcB.multiply(total);
                        ve.opCreditLocal = BigDecimal.ZERO;
                    } else {
                        ve.opCreditLocal = dcB.multiply(total);
                        ve.opDebitLocal = BigDecimal.ZERO;
                    }
                    result.add(ve);
                    break;
                }
            }
            return result;
        }

        private int getEntryByValue(List<SubLedgerCollector.VoucherEntry> opList, BigDecimal value, int start, int end) {
            // Binary search over intervals that rise with list order. A value falls in an entry
            // when start <= value < end, and -1 means no entry holds it.
            if (start <= end) {
                int idx = (start + end) / 2;
                SubLedgerCollector.VoucherEntry entry = opList.get(idx);
                int cpStart = value.compareTo(entry.startValue);
                if (cpStart >= 0 && value.compareTo(entry.endValue) < 0) {
                    return idx;
                }
                if (cpStart < 0) {
                    return getEntryByValue(opList, value, start, idx - 1);
                } else {
                    return getEntryByValue(opList, value, idx + 1, end);
                }
            }
            return -1;
        }

        /**
         * Returns the live list, not a copy.
         */
        public List<SubLedgerCollector.VoucherEntry> getSourceEntryList() {
            return entryList;
        }

        @Override
        public String toString() {
            return String.format("vouId: %d, groupSize: %d", vouId, groupSize);
        }
    }

}
