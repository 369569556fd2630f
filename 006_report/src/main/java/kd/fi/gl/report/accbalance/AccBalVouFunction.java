/*
 * Turns each voucher row into output rows whose amounts are negated, so that collecting them
 * subtracts the voucher from the balances. A row whose period is before the start period feeds the
 * begin and end columns. Any other row feeds the period-occurrence and end columns, and a row in
 * the same year as the end period also feeds the year columns. The year-begin columns and the
 * report-currency columns are then derived from what was filled.
 */
package kd.fi.gl.report.accbalance;

import java.math.BigDecimal;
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

public class AccBalVouFunction implements OutPutFunction {
    private AccBalVouSelector selector;
    private AccBalOutPutIndex opIndex;
    private MulOrgQPRpt qpRpt;
    /**
     * Exchange rates by org, used to fill the report-currency columns.
     */
    private Map<Long, RateBean> orgRateMap;
    private long startPeriod;
    private Set<Long> periods;
    private boolean isShowPeriod;


    public AccBalVouFunction(AccBalVouSelector selector) {
        this.selector = selector;
        AccBalReportQuery reportQuery = selector.getReportQuery();
        this.opIndex = reportQuery.getOutPutIndex();
        this.qpRpt = reportQuery.getQueryParam();
        this.orgRateMap = qpRpt.getOrgRateMap();
        this.startPeriod = qpRpt.getStartPeriod();
        this.periods = qpRpt.getPeriods();
        this.isShowPeriod = qpRpt.isShowPeriod();
    }

    @Override
    public void output(Row row, ICollector collector) {
        // With periods shown, a row is emitted once for each selected period at or after its own
        // period. For a row in 202403 with periods {202402, 202403, 202404}, two rows are emitted,
        // stamped 202403 and 202404.
        if (isShowPeriod){
            //分期间时,区间内有发生额的期间需要显示
            long period = row.getLong((selector.getPeriodIndex()));
            List<Object[]> results = new ArrayList<>(periods.size());
            for(long selectPeriod : periods){
                if (selectPeriod >= period){
                    // The loop's selectPeriod becomes both the start and the end period for that
                    // output row.
                    Object[] result = outputData(row, selectPeriod);
                    result[opIndex.getPeriodIndex()] = selectPeriod;
                    results.add(result);
                }
            }
            for(Object[] obj:results){
                collector.collect(obj);
            }
        } else {
            Object[] result = outputData(row,startPeriod);
            collector.collect(result);
        }
    }

    /**
     * The startPeriod parameter shadows the field, so with periods shown the begin/occurrence
     * split is judged against each emitted period.
     */
    private Object[] outputData(Row row,long startPeriod){
        Object[] result = new Object[opIndex.getFieldCount()];
        //set groups
        int[] groupIndexes = selector.getGroupIndexes();
        int[] opGrpIndexes = opIndex.getGroupIndexes();
        for (int i=0;i < opGrpIndexes.length;i++){
            result[opGrpIndexes[i]] = row.get(groupIndexes[i]);
        }

        //set account
        result[opIndex.getAccountIndex()] = row.getLong(selector.getAccountIndex());

        //get直接用输出列的序号即可,不需要按字段获取
        String entrydc = row.getString(selector.getEntryDCIndex());
        // Null here would fail on the unboxing in the comparisons below.
        Long period = row.getLong(selector.getPeriodIndex());

        int[] debitIndexes = selector.getDebitIndexes();
        int[] creditIndexes = selector.getCreditIndexes();
        int[] opYearDebitIndexes = opIndex.getYearDebitIndexes();
        int[] opYearCreditIndexes = opIndex.getYearCreditIndexes();
        Long endPeriod = qpRpt.getEndPeriod();
        // 分期间时结束期间需要为开始期间
        if (isShowPeriod) {
            endPeriod = startPeriod;
        }
        //如果当前期间在会计年度范围内，则写入到本年数据中去
        if (period / GLUtil.YEAR_PERIOD_L == endPeriod / GLUtil.YEAR_PERIOD_L) {
            copyValue(result, row, opYearDebitIndexes, debitIndexes);
            copyValue(result, row, opYearCreditIndexes, creditIndexes);
        }

        //set yearQty
        handleQty(result, entrydc, "year");

        //set Debit/Credit Amt
        int[] opEndDebitIndexes  = opIndex.getEndDebitIndexes();
        int[] opEndCreditIndexes = opIndex.getEndCreditIndexes();
        // Vouchers before the start period count as opening balance, and all vouchers also count
        // toward the closing balance.
        if (period < startPeriod) { //期初
            //merge.use coping to avoid findIndex
            copyValue(result, row, opIndex.getBeginDebitIndexes(), debitIndexes);
            copyValue(result, row, opIndex.getBeginCreditIndexes(), creditIndexes);
            copyValue(result, row, opEndDebitIndexes, debitIndexes);
            copyValue(result, row, opEndCreditIndexes, creditIndexes);

            //set Begin Qty
            handleQty(result, entrydc, "begin");
            handleQty(result, entrydc, "end");

        } else {
            int countIndex = opIndex.getCountIndex();
            // An index of -1 means the output has no count column.
            if (countIndex != -1) {
                result[countIndex] = -1;
            }

            copyValue(result, row, opIndex.getDebitIndexes(), debitIndexes);
            copyValue(result, row, opIndex.getCreditIndexes(), creditIndexes);
            copyValue(result, row, opEndDebitIndexes, debitIndexes);
            copyValue(result, row, opEndCreditIndexes, creditIndexes);

            //set Qty
            handleQty(result, entrydc, "");
            handleQty(result, entrydc, "end");
        }

        //set yearB
        int[] opYearBDebitIndexes  = opIndex.getYearBDebitIndexes();
        // yearB is (endDebit - endCredit) minus (yearDebit - yearCredit). For example, end -70 and
        // -30 with year -60 and -10 gives -40 - (-50) = 10. The three index arrays are read in
        // parallel position by position.
        for(int i=0;i < opYearBDebitIndexes.length;i++){
            Object endDebit = RptUtil.subtract(result[opEndDebitIndexes[i]], result[opEndCreditIndexes[i]]);
            Object yearDebit = RptUtil.subtract(result[opYearDebitIndexes[i]], result[opYearCreditIndexes[i]]);
            result[opYearBDebitIndexes[i]] = RptUtil.subtract(endDebit, yearDebit);
        }

        //set Rpt
        Map<Integer, Integer> rptLocalIndexMap = opIndex.getRptLocalIndexMap();
        // Fills the report-currency columns from the local amounts, using the rate of the org
        // found in the row's org column.
        RptUtil.setRptAmount(row, result, rptLocalIndexMap, orgRateMap, selector.getOrgIndex());

        return result;
    }

    /**
     * The opposite side's quantity is set to zero: entrydc "1" zeroes creditqty, and anything else
     * zeroes debitqty. An empty prefix names the period columns, such as creditqty.
     */
    private void handleQty(Object[] result,String entrydc,String prefix){
        if (qpRpt.isShowQty()) {
            if ("1".equals(entrydc)){
                result[opIndex.getFieldIndex(prefix+"creditqty")] = BigDecimal.ZERO;
            } else  {
                result[opIndex.getFieldIndex(prefix+"debitqty")] = BigDecimal.ZERO;
            }
        }
    }

    /**
     * opIndexes and ipIndexes are parallel arrays, so output column opIndexes[i] gets the negated
     * value of input column ipIndexes[i].
     */
    private void copyValue(Object[] result,Row row,int[] opIndexes,int[] ipIndexes){
        for (int i=0;i < opIndexes.length;i++){
            //凭证金额取反
            result[opIndexes[i]] = row.getBigDecimal(ipIndexes[i]).negate();
        }
    }
}
