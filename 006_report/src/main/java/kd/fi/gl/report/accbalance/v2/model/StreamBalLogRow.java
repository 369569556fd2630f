/*
 * Adapts one movement row into begin, period, year-to-date and end figures for the account
 * balance. The row's period is classified once in the constructor into a single PeriodState, using
 * the query's start period and query year from the context. Every getter then reads that state to
 * decide whether to return the row's debit and credit columns or zero. The end figures never
 * depend on the state. The begin getters reuse them, so a row dated before the start period
 * carries its whole net movement into the opening balance.
 */
package kd.fi.gl.report.accbalance.v2.model;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.util.GLUtil;

public class StreamBalLogRow extends AbstractStreamBalRow{

    /**
     * Fixed at construction and never changed, so each getter gives a stable answer for the
     * lifetime of the object.
     */
    private final PeriodState periodState; //流水所属期间的情况（在起始期间之前且不在查询年，在起始期间之前且在查询年，在查询范围内）。
    
    public StreamBalLogRow(Row streamRow, AccBalQueryContext context) {
        super(streamRow, context);
        this.periodState = getPeriodState(streamRow.getLong("period"), context.getQueryParam().getStartPeriod(), context.getQueryYear());
    }

    @Override
    public BigDecimal getBeginQty() {
        // A row inside the range adds nothing to the opening balance. A row from any earlier
        // period, in this year or an earlier one, adds its full net amount, debit minus credit, as
        // the opening figure.
        return PeriodState.period == periodState ? BigDecimal.ZERO : getEndQty();
    }

    @Override
    public BigDecimal getBeginFor() {
        return PeriodState.period == periodState ? BigDecimal.ZERO : getEndFor();
    }

    @Override
    public BigDecimal getBeginLocal() {
        return PeriodState.period == periodState ? BigDecimal.ZERO : getEndLocal();
    }

    @Override
    public int getCount() {
        // Count and period debit and credit come only from rows in the period state. Rows before
        // the start period show zero movement even though they still feed the begin and end
        // figures.
        return PeriodState.period != periodState ? 0 : streamRow.getInteger("count");
    }

    @Override
    public BigDecimal getDebitQty() {
        return PeriodState.period != periodState ? BigDecimal.ZERO : streamRow.getBigDecimal("debitqty");
    }

    @Override
    public BigDecimal getDebitFor() {
        return PeriodState.period != periodState ? BigDecimal.ZERO : streamRow.getBigDecimal("debitfor");
    }

    @Override
    public BigDecimal getDebitLocal() {
        return PeriodState.period != periodState ? BigDecimal.ZERO : streamRow.getBigDecimal("debitlocal");
    }

    @Override
    public BigDecimal getCreditQty() {
        return PeriodState.period != periodState ? BigDecimal.ZERO : streamRow.getBigDecimal("creditqty");
    }

    @Override
    public BigDecimal getCreditFor() {
        return PeriodState.period != periodState ? BigDecimal.ZERO : streamRow.getBigDecimal("creditfor");
    }

    @Override
    public BigDecimal getCreditLocal() {
        return PeriodState.period != periodState ? BigDecimal.ZERO : streamRow.getBigDecimal("creditlocal");
    }

    @Override
    public BigDecimal getYearDebitQty() {
        // Year-to-date totals keep both begin and period rows and drop only veryBegin rows. For
        // example, a row before the start period but in the query year still adds its debit here.
        return PeriodState.veryBegin == periodState ? BigDecimal.ZERO : streamRow.getBigDecimal("debitqty");
    }

    @Override
    public BigDecimal getYearDebitFor() {
        return PeriodState.veryBegin == periodState ? BigDecimal.ZERO : streamRow.getBigDecimal("debitfor");
    }

    @Override
    public BigDecimal getYearDebitLocal() {
        return PeriodState.veryBegin == periodState ? BigDecimal.ZERO : streamRow.getBigDecimal("debitlocal");
    }

    @Override
    public BigDecimal getYearCreditQty() {
        return PeriodState.veryBegin == periodState ? BigDecimal.ZERO : streamRow.getBigDecimal("creditqty");
    }

    @Override
    public BigDecimal getYearCreditFor() {
        return PeriodState.veryBegin == periodState ? BigDecimal.ZERO : streamRow.getBigDecimal("creditfor");
    }

    @Override
    public BigDecimal getYearCreditLocal() {
        return PeriodState.veryBegin == periodState ? BigDecimal.ZERO : streamRow.getBigDecimal("creditlocal");
    }

    @Override
    public BigDecimal getEndQty() {
        // Computed whatever the state, so every row adds its net movement to the closing balance.
        // Example: debitqty 10 and creditqty 4 give 6.
        return streamRow.getBigDecimal("debitqty").subtract(streamRow.getBigDecimal("creditqty"));
    }

    @Override
    public BigDecimal getEndFor() {
        return streamRow.getBigDecimal("debitfor").subtract(streamRow.getBigDecimal("creditfor"));
    }

    @Override
    public BigDecimal getEndLocal() {
        return streamRow.getBigDecimal("debitlocal").subtract(streamRow.getBigDecimal("creditlocal"));
    }

    /**
     * Exactly one of these three values is assigned to each row.
     */
    enum PeriodState{
        /**
         * 在起始期间之前，并且不在查询年。
         */
        veryBegin,
        /**
         * 在起始期间之前，并且在查询年。
         */
        begin,
        /**
         * 在本次查询时间范围内。
         */
        period;
    }
    /**
     * Only rows before selStartPeriod are split by year: the same year as endPeriodYear gives
     * begin, any other year gives veryBegin. Any period at or after the start gives period, with
     * no upper bound checked here.
     */
    static PeriodState getPeriodState(long period, long selStartPeriod, long endPeriodYear){
        long periodYear = GLUtil.getYear(period);
        PeriodState periodStates;
        if(period < selStartPeriod){
            periodStates = periodYear == endPeriodYear ? PeriodState.begin : PeriodState.veryBegin;
        }else{
            periodStates=PeriodState.period;
        }
        return periodStates;
    }
}
