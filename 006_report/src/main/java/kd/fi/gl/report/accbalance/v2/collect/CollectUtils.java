/*
 * Static helpers for the balance collectors. The sum helpers add one source row's counts and
 * amounts into an accumulating BalanceRow, and StateChart flags decide whether quantity,
 * foreign-currency and report-currency columns take part. The getter-list helpers turn the query's
 * "hide zero" options into amount getters, which hasAmt uses to decide whether a row is kept. The
 * remaining helpers split an end balance into a debit or credit column, apply the report-currency
 * rate to a summed row, and wrap an iterator so a callback runs on each element it returns.
 */
package kd.fi.gl.report.accbalance.v2.collect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.IBalanceRow;
import kd.fi.gl.report.accbalance.v2.model.StateChart;
import kd.fi.gl.vo.RateBean;

public class CollectUtils {

    /**
     * Adds every amount through sumAmtTo, then adds the six quantity columns only when the state
     * chart shows quantities.
     */
    public static void sumTo(BalanceRow sumData, IBalanceRow sourceData, StateChart stateChart) {
        sumAmtTo(sumData, sourceData, stateChart);
        if (stateChart.isShowQty()) {
            sumData.addBeginQty(sourceData.getBeginQty());
            sumData.addCreditQty(sourceData.getCreditQty());
            sumData.addDebitQty(sourceData.getDebitQty());
            sumData.addYearCreditQty(sourceData.getYearCreditQty());
            sumData.addYearDebitQty(sourceData.getYearDebitQty());
            sumData.addEndQty(sourceData.getEndQty());
        }
    }

    /**
     * Count and local amounts are always added, and foreign amounts only when the query includes
     * currency. Report-currency amounts are read through a BalanceRow cast, so a source that is
     * any other IBalanceRow adds nothing to them.
     */
    public static void sumAmtTo(BalanceRow sumData, IBalanceRow sourceData, StateChart stateChart) {
        sumData.addCount(sourceData.getCount());

        sumData.addBeginLocal(sourceData.getBeginLocal());
        sumData.addCreditLocal(sourceData.getCreditLocal());
        sumData.addDebitLocal(sourceData.getDebitLocal());

        sumData.addYearCreditLocal(sourceData.getYearCreditLocal());
        sumData.addYearDebitLocal(sourceData.getYearDebitLocal());
        sumData.addEndLocal(sourceData.getEndLocal());

        if (stateChart.isQueryCurrency()) {
            sumData.addBeginFor(sourceData.getBeginFor());
            sumData.addCreditFor(sourceData.getCreditFor());
            sumData.addDebitFor(sourceData.getDebitFor());
            sumData.addYearCreditFor(sourceData.getYearCreditFor());
            sumData.addYearDebitFor(sourceData.getYearDebitFor());
            sumData.addEndFor(sourceData.getEndFor());
        }
        if (stateChart.isShowRptCurr() && sourceData instanceof BalanceRow) {
            sumData.addBeginRpt(((BalanceRow) sourceData).getBeginRpt());
            sumData.addCreditRpt(((BalanceRow) sourceData).getCreditRpt());
            sumData.addDebitRpt(((BalanceRow) sourceData).getDebitRpt());
            sumData.addYearCreditRpt(((BalanceRow) sourceData).getYearCreditRpt());
            sumData.addYearDebitRpt(((BalanceRow) sourceData).getYearDebitRpt());
            sumData.addEndRpt(((BalanceRow) sourceData).getEndRpt());
        }
    }

    /**
     * 判断输入的BalanceRow有无符合要求的数据
     */
    public static boolean hasAmt(BalanceRow row, List<Function<BalanceRow, BigDecimal>> amtGetters) {
        // An empty getter list applies no rule, so every row passes. Otherwise one non-zero getter
        // is enough: end local 0, end foreign 0 and end quantity 5 give true.
        return amtGetters.isEmpty()
            || amtGetters.stream().anyMatch(amtGetter -> amtGetter.apply(row).signum() != 0);
    }

    public static boolean hasAmt(BalanceRow row, MulOrgQPRpt param) {
        return hasAmt(row, getCheckAmtGetters(param));
    }

    public static List<Function<BalanceRow, BigDecimal>> getCheckAmtGetters(MulOrgQPRpt param) {
        List<Function<BalanceRow, BigDecimal>> checkAmtGetters =
            getCheckAmtGetters(param.isNoZeroBalance(), param.isNoZeroAmount(), param.isNoZeroYearBal());

        //全零不显示的需求，如果用户没有勾选任何页签，默认使用全部页签的规则，避免全查出来
        if (checkAmtGetters.isEmpty() && !param.isHideUnused()) {
            // When hideUnused is set and no option is ticked, the empty list is returned, so
            // hasAmt lets every row through.
            checkAmtGetters = getCheckAmtGetters(true, true, true);
        }
        return checkAmtGetters;
    }

    private static List<Function<BalanceRow, BigDecimal>> getCheckAmtGetters(boolean noZeroBal,
                                                                             boolean noZeroAmount,
                                                                             boolean noZeroYearBal) {
        // Getters are appended as end balances, then yearly debit and credit, then count. The
        // order only affects where anyMatch stops.
        List<Function<BalanceRow, BigDecimal>> checkAmtGetters = new ArrayList<>();
        if (noZeroBal) {
            checkAmtGetters.add(BalanceRow::getEndLocal);
            checkAmtGetters.add(BalanceRow::getEndFor);
            checkAmtGetters.add(BalanceRow::getEndQty);
        }
        if (noZeroYearBal) {
            checkAmtGetters.add(BalanceRow::getYearCreditLocal);
            checkAmtGetters.add(BalanceRow::getYearCreditFor);
            checkAmtGetters.add(BalanceRow::getYearCreditQty);
            checkAmtGetters.add(BalanceRow::getYearDebitLocal);
            checkAmtGetters.add(BalanceRow::getYearDebitFor);
            checkAmtGetters.add(BalanceRow::getYearDebitQty);
        }
        if (noZeroAmount) {
            // 因为每一笔是direction!=0的情况，所以此处可用count>0代表发生额为非零
            checkAmtGetters.add(r -> new BigDecimal(r.getCount()));
        }
        return checkAmtGetters;
    }

    /**
     * Returns the part of endAmt that belongs in the debit column (returnDebit true) or the credit
     * column. With showByDc, the account direction decides: for "1", endAmt goes to debit
     * unchanged, and for any other value the negated amount goes to credit (-100 becomes credit
     * 100). Without showByDc, the sign decides: 250 goes to debit 250, -40 goes to credit 40, and
     * 0 falls to the credit branch as 0.
     */
    public static BigDecimal balAdjust(BigDecimal endAmt, String acctDc, boolean showByDc, boolean returnDebit) {
        if (showByDc) {
            if (acctDc.equals("1")) {
                return returnDebit ? endAmt : BigDecimal.ZERO;
            } else {
                return returnDebit ? BigDecimal.ZERO : endAmt.negate();
            }
        } else {
            if (endAmt.signum() > 0) {
                return returnDebit ? endAmt : BigDecimal.ZERO;
            } else {
                return returnDebit ? BigDecimal.ZERO : endAmt.abs();
            }
        }
    }

    public static void setRptAmt(BalanceRow mySumRow, RateBean rptRate) {
        // A null rate leaves all report-currency amounts as they are. Otherwise each of the six
        // report columns receives the same rate.
        if (rptRate != null) {
            mySumRow.setBeginRpt(rptRate);
            mySumRow.setDebitRpt(rptRate);
            mySumRow.setCreditRpt(rptRate);
            mySumRow.setYearDebitRpt(rptRate);
            mySumRow.setYearCreditRpt(rptRate);
            mySumRow.setEndRpt(rptRate);
        }

    }

    /**
     * The enhancer runs lazily, once for each element as next() returns it, and hasNext has no
     * side effect. remove is not overridden, so the Iterator default applies.
     */
    public static <T> Iterator<T> enhanceItr(Iterator<T> itr, Consumer<T> enhancer) {
        return new Iterator<T>() {

            @Override
            public boolean hasNext() {
                return itr.hasNext();
            }

            @Override
            public T next() {
                T next = itr.next();
                enhancer.accept(next);
                return next;
            }
        };
    }
}
