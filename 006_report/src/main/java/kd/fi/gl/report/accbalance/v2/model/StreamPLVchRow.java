/*
 * Turns a movement row into figures with every sign reversed. The constructor records a set of
 * states from the row's period, the query's start period and the query year. A period before the
 * start gives begin; any other period gives period; and a period in the query year also gives
 * year. End is always the negated net amount, and begin reuses it for earlier periods. Movement
 * and year totals are the negated debit and credit columns, or zero when the state is missing.
 * Example: debitlocal 40 and creditlocal 10 in an earlier period of the query year give begin -30,
 * year debit -40, year credit -10, no movement, and end -30.
 */
package kd.fi.gl.report.accbalance.v2.model;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.Row;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.util.GLUtil;

public class StreamPLVchRow extends AbstractStreamBalRow{

    /**
     * Always holds exactly one of begin or period, plus year when the years match.
     */
    private final Set<PeriodState> periodState;

    public StreamPLVchRow(Row streamRow, AccBalQueryContext context) {
        super(streamRow, context);
        this.periodState = getPeriodState(streamRow.getLong("period"), context.getQueryParam().getStartPeriod(), context.getQueryYear());
    }

    @Override
    public int getCount() {
        // Returns -1 whatever the state, unlike the other row types here, which give 0 or the
        // row's count.
        return -1;
    }

    @Override
    public BigDecimal getBeginQty() {
        return !periodState.contains(PeriodState.begin) ? BigDecimal.ZERO : getEndQty();
    }

    @Override
    public BigDecimal getBeginFor() {
        return !periodState.contains(PeriodState.begin) ? BigDecimal.ZERO : getEndFor();
    }

    @Override
    public BigDecimal getBeginLocal() {
        return !periodState.contains(PeriodState.begin) ? BigDecimal.ZERO : getEndLocal();
    }

    @Override
    public BigDecimal getDebitQty() {
        // Each side is negated on its own, so reversed debits stay in the debit column rather than
        // moving to credit.
        return !periodState.contains(PeriodState.period) ? BigDecimal.ZERO : streamRow.getBigDecimal("debitqty").negate();
    }

    @Override
    public BigDecimal getDebitFor() {
        return !periodState.contains(PeriodState.period) ? BigDecimal.ZERO : streamRow.getBigDecimal("debitfor").negate();
    }

    @Override
    public BigDecimal getDebitLocal() {
        return !periodState.contains(PeriodState.period) ? BigDecimal.ZERO : streamRow.getBigDecimal("debitlocal").negate();
    }

    @Override
    public BigDecimal getCreditQty() {
        return !periodState.contains(PeriodState.period) ? BigDecimal.ZERO : streamRow.getBigDecimal("creditqty").negate();
    }

    @Override
    public BigDecimal getCreditFor() {
        return !periodState.contains(PeriodState.period) ? BigDecimal.ZERO : streamRow.getBigDecimal("creditfor").negate();
    }

    @Override
    public BigDecimal getCreditLocal() {
        return !periodState.contains(PeriodState.period) ? BigDecimal.ZERO : streamRow.getBigDecimal("creditlocal").negate();
    }

    @Override
    public BigDecimal getYearDebitQty() {
        // Year totals depend only on the year match. They include rows both before and inside the
        // range, but only from the query year.
        return !periodState.contains(PeriodState.year) ? BigDecimal.ZERO : streamRow.getBigDecimal("debitqty").negate();
    }

    @Override
    public BigDecimal getYearDebitFor() {
        return !periodState.contains(PeriodState.year) ? BigDecimal.ZERO : streamRow.getBigDecimal("debitfor").negate();
    }

    @Override
    public BigDecimal getYearDebitLocal() {
        return !periodState.contains(PeriodState.year) ? BigDecimal.ZERO : streamRow.getBigDecimal("debitlocal").negate();
    }

    @Override
    public BigDecimal getYearCreditQty() {
        return !periodState.contains(PeriodState.year)? BigDecimal.ZERO : streamRow.getBigDecimal("creditqty").negate();
    }

    @Override
    public BigDecimal getYearCreditFor() {
        return !periodState.contains(PeriodState.year)? BigDecimal.ZERO : streamRow.getBigDecimal("creditfor").negate();
    }

    @Override
    public BigDecimal getYearCreditLocal() {
        return !periodState.contains(PeriodState.year) ? BigDecimal.ZERO : streamRow.getBigDecimal("creditlocal").negate();
    }

    @Override
    public BigDecimal getEndQty() {
        // Negated net, computed for every row whatever its state: debit 10 and credit 4 give -6.
        return streamRow.getBigDecimal("debitqty").subtract(streamRow.getBigDecimal("creditqty")).negate();
    }

    @Override
    public BigDecimal getEndFor() {
        return streamRow.getBigDecimal("debitfor").subtract(streamRow.getBigDecimal("creditfor")).negate();
    }

    @Override
    public BigDecimal getEndLocal() {
        return streamRow.getBigDecimal("debitlocal").subtract(streamRow.getBigDecimal("creditlocal")).negate();
    }

    enum PeriodState{
        /**
         * 在起始期间之前。
         */
        begin,
        /**
         * 在当前查询年份内。
         */
        year,
        /**
         * 在本次查询时间范围内。
         */
        period;
    }
    /**
     * The year test runs independently of the start-period test. A row inside the range but from
     * another year gets only period, and a row before the start in the query year gets begin and
     * year.
     */
    static Set<PeriodState> getPeriodState(long period, long selStartPeriod, long endPeriodYear){
        long periodYear = GLUtil.getYear(period);
        Set<PeriodState> periodStates = new HashSet<>(4);
        if(period < selStartPeriod){
            periodStates.add(PeriodState.begin);
        }else {
            periodStates.add(PeriodState.period);
        }
        if(periodYear == endPeriodYear){
            periodStates.add(PeriodState.year);
        }
        return periodStates;
    }
}
