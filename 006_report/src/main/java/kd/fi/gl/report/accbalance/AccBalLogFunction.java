/*
 * Turns ledger rows into output rows for the account balance report. Comparing the row's period
 * with the start and end periods decides which columns its amounts fill: opening, current, year or
 * closing. Without shown periods, each row yields one output row measured from the report's start
 * period. With them, it yields one row for each selected period at or after the row's period, each
 * using that selected period as its start. Year-begin is then derived from closing and year
 * figures, and reporting-currency columns are filled.
 */
package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.RateBean;

public class AccBalLogFunction implements OutPutFunction {

    private AccBalLogSelector selector;
    private AccBalOutPutIndex opIndex;
    private Map<Long, RateBean> orgRateMap;
    private MulOrgQPRpt qpRpt;
    private long startPeriod;
    private Set<Long> periods;
    private boolean isShowPeriod;

    public AccBalLogFunction(AccBalLogSelector selector) {
        this.selector = selector;
        AccBalReportQuery reportQuery = selector.getReportQuery();
        opIndex = reportQuery.getOutPutIndex();
        qpRpt = reportQuery.getQueryParam();
        orgRateMap = qpRpt.getRateMap();
        startPeriod = qpRpt.getStartPeriod();
        periods = qpRpt.getPeriods();
        isShowPeriod = qpRpt.isShowPeriod();
    }

    @Override
    public void output(Row row, ICollector collector) {
        if (isShowPeriod) {
            long period = row.getLong(selector.getPeriodIndex());
            List<Object[]> results = new ArrayList<>(periods.size());
            for (Long selectPeriod : periods) {
                // A row contributes nothing to earlier selected periods. For a selected period
                // after the row's period the row counts as opening, and for an equal one as
                // current.
                if (selectPeriod >= period) {
                    Object[] result = outputData(row, selectPeriod);
                    // The output row is stamped with the selected period at its own period index.
                    result[opIndex.getPeriodIndex()] = selectPeriod;
                    results.add(result);
                }
            }
            for (Object[] obj : results) {
                collector.collect(obj);
            }
        } else {
            // One output row, where the report's start period separates opening from current.
            Object[] result = outputData(row, startPeriod);
            collector.collect(result);
        }
    }

    private Object[] outputData(Row row, long startPeriod) {
        Object[] result = new Object[opIndex.getFieldCount()];
        // building groups
        int[] groupIndexes = selector.getGroupIndexes();
        int[] opGrpIndexes = opIndex.getGroupIndexes();
        // building groups
        for (int i = 0; i < opGrpIndexes.length; i++) {
            result[opGrpIndexes[i]] = row.get(groupIndexes[i]);
        }
        result[opIndex.getAccountIndex()] = row.getLong(selector.getAccountIndex());
        // The row's own period decides each column group below.
        Long period = row.getLong(selector.getPeriodIndex());
        int[] beginIndexes = selector.getBeginIndexes();
        int[] debitIndexes = selector.getDebitIndexes();
        int[] creditIndexes = selector.getCreditIndexes();
        int[] opYearDebitIndexes = opIndex.getYearDebitIndexes();
        int[] opYearCreditIndexes = opIndex.getYearCreditIndexes();
        int[] opBeginDebitIndexes = opIndex.getBeginDebitIndexes();
        //期初数
        if (period < startPeriod) {
            copyValue(result, row, opBeginDebitIndexes, beginIndexes);
        }
        int countIndex = opIndex.getCountIndex();
        //本期数
        if (period >= startPeriod) {
            copyValue(result, row, opIndex.getDebitIndexes(), debitIndexes);
            copyValue(result, row, opIndex.getCreditIndexes(), creditIndexes);
            if (countIndex != -1) {
                //本期交易笔数
                result[countIndex] = row.get(selector.getCountIndex());
            }
        }
        //本年数
        if (period / GLUtil.YEAR_PERIOD_L == qpRpt.getEndPeriod() / GLUtil.YEAR_PERIOD_L) {
            copyValue(result, row, opYearDebitIndexes, debitIndexes);
            copyValue(result, row, opYearCreditIndexes, creditIndexes);
        }
        //期末数
        int[] opEndDebitIndexes = opIndex.getEndDebitIndexes();
        int[] opEndCreditIndexes = opIndex.getEndCreditIndexes();
        // A row after the end period leaves closing null.
        if (period <= qpRpt.getEndPeriod()) {
            copyValue(result, row, opEndDebitIndexes, debitIndexes);
            copyValue(result, row, opEndCreditIndexes, creditIndexes);
        }
        //本年累计
        int[] opYearBDebitIndexes = opIndex.getYearBDebitIndexes();
        for (int i = 0; i < opYearBDebitIndexes.length; i++) {
            //期末
            Object endDebit = RptUtil.subtract(result[opEndDebitIndexes[i]], result[opEndCreditIndexes[i]]);
            //本年数
            Object yearDebit = RptUtil.subtract(result[opYearDebitIndexes[i]], result[opYearCreditIndexes[i]]);
            // Example: a row in the end year, before the start period, with debit 100 and credit
            // 40 gets a closing net of 60 and a year net of 60, so year-begin is 0.
            result[opYearBDebitIndexes[i]] = RptUtil.subtract(endDebit, yearDebit);
        }

        Map<Integer, Integer> rptLocalIndexMap = opIndex.getRptLocalIndexMap();
        //折算汇率基准组织
        RptUtil.setRptAmount(row, result, rptLocalIndexMap, orgRateMap, selector.getOrgIndex());
        return result;
    }

    /**
     * Pairs output position i with input position i, reading each input as a BigDecimal; both
     * arrays must list amount types in the same order.
     */
    private void copyValue(Object[] result, Row row, int[] opIndexes, int[] ipIndexes) {
        for (int i = 0; i < opIndexes.length; i++) {
            result[opIndexes[i]] = row.getBigDecimal(ipIndexes[i]);
        }
    }
}
