/*
 * Turns each initial-balance row into output rows for the account balance report. The constructor
 * caches query parameters and builds, once, a map from organization to its year profit
 * carry-forward account. output either runs one computation for the report's range, or, when
 * periods are shown, runs it per selected period from the organization's own start period. Each
 * computation derives year, opening, closing and year-begin amounts and fills reporting-currency
 * columns. For an organization with a carry-forward account, it also adds a negated mirror row
 * booked to that account.
 */
package kd.fi.gl.report.accbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.RateBean;

public class AccBalInitBalFunction implements OutPutFunction {

    private AccBalInitBalSelector selector;
    private AccBalOutPutIndex opIndex;
    private Map<Long, RateBean> orgRateMap;
    private long startPeriod;
    private long endPeriod;
    private Set<Long> periods;
    private boolean isShowPeriod;
    /**
     * Read by the row's organization when periods are shown, so every organization in the data
     * needs an entry here.
     */
    private Map<Long, Long> orgStartPeriodMap;
    private MulOrgQPRpt qpRpt;
    /**
     * 企业损益类科目
     */
    private Map<Long, Long> orgAccMap;

    public AccBalInitBalFunction(AccBalInitBalSelector selector) {
        this.selector = selector;
        AccBalReportQuery reportQuery = selector.getReportQuery();
        opIndex = reportQuery.getOutPutIndex();
        qpRpt = reportQuery.getQueryParam();
        orgRateMap = qpRpt.getRateMap();
        startPeriod = qpRpt.getStartPeriod();
        endPeriod = qpRpt.getEndPeriod();
        // 企业的损益类科目
        orgAccMap = getOrgProfitAccMap();
        periods = qpRpt.getPeriods();
        isShowPeriod = qpRpt.isShowPeriod();
        orgStartPeriodMap = qpRpt.getOrgStartPeriodMap();
    }

    /**
     * 企业的损益类科目
     */
    private Map<Long, Long> getOrgProfitAccMap() {
        // Keys of the report query's master id map, the accounts the report covers.
        Set<Object> masteridSet = selector.getReportQuery().getMasterIdMap().keySet();
        Map<Long, Long> result = new HashMap<>();
        Set<Long> filteredChildOrg = qpRpt.getFilteredChildOrg();

        // Organizations are queried in batches so no single IN filter carries the whole set; rows
        // are sorted by billno, so putIfAbsent keeps the account from the lowest bill number seen
        // for each organization.
        try (DataSet ds = BatchProcessUtil.batchQueryDataSet(filteredChildOrg, splitOrgList -> {
            QFilter[] filters = {new QFilter("org", "in", splitOrgList)};
            return QueryServiceHelper
                    .queryDataSet(this.getClass().getName(), "gl_transplprogram", "org,yearprofitacct.masterid masterid", filters, "billno");
        })) {
            for (Row d : ds) {
                long masterid = d.getLong("masterid");
                //每个组织只保留第一个结转科目
                result.putIfAbsent(d.getLong("org"), masterid);
            }
        }
        // Drops organizations whose carry-forward account is not among the report's accounts, so
        // no mirror row is made for an account outside the query.
        result = result.entrySet().stream().filter(x -> masteridSet.contains(x.getValue())).
                collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return result;
    }

    @Override
    public void output(Row row, ICollector collector) {
        if (isShowPeriod) {
            // With periods shown, the range starts at the organization's start period rather than
            // the report's. The computation runs once for each selected period at or after it, and
            // earlier periods get nothing from this row.
            long orgStartPeriod = orgStartPeriodMap.get(row.getLong(selector.getOrgIndex()));
            List<Object[]> results = new ArrayList<>(16);
            for (Long selectPeriod : periods) {
                if (selectPeriod >= orgStartPeriod) {
                    List<Object[]> tmpList = output(row, orgStartPeriod, selectPeriod);
                    tmpList.stream().forEach((Object[] obj) -> {
                        // Each returned array is copied before the period column is stamped, so
                        // every period keeps its own array.
                        Object[] result = copyObject(obj);
                        result[opIndex.getPeriodIndex()] = selectPeriod;
                        results.add(result);
                    });
                }
            }
            results.stream().forEach((Object[] obj) -> collector.collect(obj));
        } else {
            // Without periods, one computation covers the report's start to end period.
            List<Object[]> results = output(row, startPeriod, endPeriod);
            results.stream().forEach((Object[] obj) -> collector.collect(obj));
        }
    }

    /**
     * 输出结果
     */
    public List<Object[]> output(Row row, long startPeriod, long endPeriod) {
        List<Object[]> results = new ArrayList<>(2);
        Object[] result = new Object[opIndex.getFieldCount()];
        // building groups
        int[] groupIndexes = selector.getGroupIndexes();
        int[] opGrpIndexes = opIndex.getGroupIndexes();
        // building groups
        for (int i = 0; i < opGrpIndexes.length; i++) {
            result[opGrpIndexes[i]] = row.get(groupIndexes[i]);
        }
        result[opIndex.getAccountIndex()] = row.getLong(selector.getAccountIndex());
        //初始化交易笔数为0
        int countIndex = opIndex.getCountIndex();
        // -1 means the output layout has no count column.
        if (countIndex != -1) {
            result[countIndex] = 0;
        }
        int[] opYearDebitIndexes = opIndex.getYearDebitIndexes();
        int[] opYearCreditIndexes = opIndex.getYearCreditIndexes();
        int[] beginDebitIndexes = opIndex.getBeginDebitIndexes();
        int[] endDebitIndexes = opIndex.getEndDebitIndexes();
        //用实际的损益类本年数-初始化本年数
        int[] yearProfitDebitIndexes = selector.getYearProfitDebitIndexes();
        int[] yearProfitCreditIndexes = selector.getYearProfitCreditIndexes();
        int[] yearDebitIndexes = selector.getYearDebitIndexes();
        int[] yearCreditIndexes = selector.getYearCreditIndexes();

        //用本年数更新期初数
        int length = opYearCreditIndexes.length;
        for (int i = 0; i < length; i++) {
            // Position i in the selector's and the output's index arrays is the same amount type.
            // Example: year profit debit 100 minus initial year debit 30 gives debitVal 70; year
            // profit credit 20 minus initial year credit 5 gives creditVal 15.
            BigDecimal debitVal = row.getBigDecimal(yearProfitDebitIndexes[i]).subtract(row.getBigDecimal(yearDebitIndexes[i]));
            BigDecimal creditVal = row.getBigDecimal(yearProfitCreditIndexes[i]).subtract(row.getBigDecimal(yearCreditIndexes[i]));
            // Year columns are set only when both periods have the same quotient by
            // GLUtil.YEAR_PERIOD_L, i.e. lie in one year; otherwise they stay null.
            if (startPeriod / GLUtil.YEAR_PERIOD_L == endPeriod / GLUtil.YEAR_PERIOD_L) {
                result[opYearDebitIndexes[i]] = debitVal;
                result[opYearCreditIndexes[i]] = creditVal;
            }
            // In the example, opening is 70 - 15 = 55.
            result[beginDebitIndexes[i]] = RptUtil.subtract(debitVal, creditVal);
            // No current-period amounts are set here, so closing equals opening.
            result[endDebitIndexes[i]] = result[beginDebitIndexes[i]];
        }
        //年初数=期末数-本年数
        int[] opYearBDebitIndexes = opIndex.getYearBDebitIndexes();
        for (int i = 0; i < length; i++) {
            //本年数
            Object year = RptUtil.subtract(result[opYearDebitIndexes[i]], result[opYearCreditIndexes[i]]);
            // Continuing the example: the year net is 70 - 15 = 55, so year-begin is 55 - 55 = 0.
            result[opYearBDebitIndexes[i]] = RptUtil.subtract(result[endDebitIndexes[i]], year);
        }

        Map<Integer, Integer> rptLocalIndexMap = opIndex.getRptLocalIndexMap();
        //折算汇率基准组织
        int orgIndex = selector.getOrgIndex();
        // Reporting-currency columns are filled before the mirror is made, using the rate of the
        // organization read at orgIndex, so the mirror negates them as well.
        RptUtil.setRptAmount(row, result, rptLocalIndexMap, orgRateMap, orgIndex);
        results.add(result);

        Long org = row.getLong(orgIndex);
        Long profitAcc = orgAccMap.get(org);
        //有结转科目时，追加一行取反的数据记到结转科目上
        if (profitAcc != null && profitAcc != 0L) {
            //需要取反的金额列
            Set<Integer> rptIdxs = rptLocalIndexMap.keySet();
            List<int[]> ints = Arrays.asList(opYearDebitIndexes, opYearCreditIndexes, beginDebitIndexes, endDebitIndexes,
                    opYearBDebitIndexes);
            List<Integer> idxList = ints.stream().flatMap(x -> Arrays.stream(x).boxed()).collect(Collectors.toList());
            // The keys of rptLocalIndexMap are output positions of reporting-currency amounts, so
            // they join the negated columns.
            idxList.addAll(rptIdxs);
            // The listed columns become 0 - value, and all others are copied as they are, so group
            // values and the zero count stay unchanged.
            Object[] reverse = copyReverse(result, idxList);
            //交易笔数不取反
            for (int i = 0; i < length; i++) {
                //借贷反转
                reverse[opYearDebitIndexes[i]] = result[opYearCreditIndexes[i]];
                // The swap reads the original result, not the negated copy. In the example the
                // mirror gets year debit 15 and year credit 70, while its opening and closing
                // become -55.
                reverse[opYearCreditIndexes[i]] = result[opYearDebitIndexes[i]];
            }
            // The mirror keeps the source's group values but is booked to the carry-forward
            // account.
            reverse[opIndex.getAccountIndex()] = profitAcc;
            results.add(reverse);
        }
        return results;
    }

    private Object[] copyObject(Object[] original) {
        Object[] copy = new Object[original.length];
        // Shallow copy: the element objects are shared with the original.
        System.arraycopy(original, 0, copy, 0, original.length);
        return copy;
    }

    private Object[] copyReverse(Object[] source, List<Integer> idxList) {
        Object[] result = new Object[source.length];
        for (int i = 0; i < source.length; i++) {
            // contains scans the list for every column; an index listed twice is still negated
            // only once.
            if (idxList.contains(i)) {
                result[i] = RptUtil.subtract(BigDecimal.ZERO, source[i]);
            } else {
                result[i] = source[i];
            }
        }
        return result;
    }
}
