/*
 * Adapts a balance row that already carries begin, movement, year-to-date and end columns, plus
 * its own "endperiod", into figures for the balance query. A row can hold several PeriodStates at
 * once, so they are kept as a set. For example, a row at exactly the start period is both begin
 * and period. The static classifier builds the set from the query's start and end periods and
 * query year. The constructor then adds begin for a row at its organization's start period. Each
 * dimension getter returns 0 when the context hides that dimension, and each amount getter picks a
 * column or zero by checking the set.
 */
package kd.fi.gl.report.accbalance.v2.model;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.util.GLUtil;

public class StreamBalRow extends AbstractStreamBalRow {

    /**
     * Built in the constructor and only added to there afterwards. The getters treat its contents
     * as final.
     */
    private final Set<PeriodState> periodStates; //流水所属期间的情况（在起始期间之前，在起始期间，在终止期间之后）。
    /**
     * When false, getAssgrpId reports 0 instead of the row's "assgrp" column.
     */
    private final boolean queryAssgrp; //是否查询辅助组对象

    public StreamBalRow(Row streamRow, AccBalQueryContext context, boolean queryAssgrp) {
        super(streamRow, context);
        Long period = streamRow.getLong("period");
        Long orgId = streamRow.getLong("org");
        long selStartPeriod = context.getQueryParam().getStartPeriod();
        this.periodStates = getPeriodState(period, streamRow.getLong("endperiod"), selStartPeriod, context.getQueryParam().getEndPeriod(), context.getQueryYear());
        // The org start period is looked up by the row's "org" value. An org missing from the map
        // gives null, and equals then returns false. Example: query start 3, org start 5, row
        // period 5: the row gets period from the classifier and begin here, so both its begin
        // columns and its movements are counted.
        boolean isInitPeriod = period > selStartPeriod && period.equals(context.getQueryParam().getOrgStartPeriodMap().get(orgId)); //流水期间在查询起始期间之后，且该期间为核算组织的启用期间。
        if(isInitPeriod){
            periodStates.add(PeriodState.begin);
        }
        this.queryAssgrp = queryAssgrp;
    }

    @Override
    public long getOrgId() {
        // stateChart decides which dimensions are reported. A hidden dimension always reads as 0
        // rather than the row's value.
        return stateChart.isShowOrg() ? streamRow.getLong("org") : 0L;
    }

    @Override
    public long getAccountMid() {
        return streamRow.getLong("account");
    }

    @Override
    public long getCurrencyId() {
        return stateChart.isQueryCurrency() ? streamRow.getLong("currency") : 0L;
    }

    @Override
    public long getMeasureUnit() {
        return stateChart.isShowQty() ? streamRow.getLong("measureunit") : 0L;
    }

    @Override
    public long getAssgrpId() {
        return queryAssgrp ? streamRow.getLong("assgrp") : 0L;
    }

    @Override
    public long[] getComAssistIds() {
        // Each key names a long column read from the row. The resulting array follows the order of
        // the context's key list.
        List<String> commonAssistKeys = context.getCommonAssistKeys();
        if(!commonAssistKeys.isEmpty()){
            return commonAssistKeys.stream().mapToLong(streamRow::getLong).toArray();
        }else{
            // An empty key list returns the shared BalDetailGroup constant instead of a new empty
            // array.
            return BalDetailGroup.NO_COM_ASSIST;
        }
    }

    @Override
    public BigDecimal getBeginQty() {
        // veryBegin is checked first. It never coexists with begin, because the classifier sets
        // begin only at the start period and the constructor only after it. A row wholly before
        // the range uses its end column as its opening balance.
        if(periodStates.contains(PeriodState.veryBegin)){
            //在起始期间之前。
            return streamRow.getBigDecimal("endqty");
        }else if(periodStates.contains(PeriodState.begin)){
            // At the start period, or at the org's start period, the row's own begin column is the
            // opening balance.
            return streamRow.getBigDecimal("beginqty");
        }else{
            return BigDecimal.ZERO;
        }
    }

    @Override
    public BigDecimal getBeginFor() {
        if(periodStates.contains(PeriodState.veryBegin)){
            //在起始期间之前。
            return streamRow.getBigDecimal("endfor");
        }else if(periodStates.contains(PeriodState.begin)){
            return streamRow.getBigDecimal("beginfor");
        }else{
            return BigDecimal.ZERO;
        }
    }

    @Override
    public BigDecimal getBeginLocal() {
        if(periodStates.contains(PeriodState.veryBegin)){
            //在起始期间之前。
            return streamRow.getBigDecimal("endlocal");
        }else if(periodStates.contains(PeriodState.begin)){
            return streamRow.getBigDecimal("beginlocal");
        }else{
            return BigDecimal.ZERO;
        }
    }

    @Override
    public int getCount() {
        // Count and debit/credit movement are taken only from rows at or after the start period.
        if(periodStates.contains(PeriodState.period)){
            return streamRow.getInteger("count");
        }else{
            return 0;
        }
    }

    @Override
    public BigDecimal getDebitQty() {
        if(periodStates.contains(PeriodState.period)){
            return streamRow.getBigDecimal("debitqty");
        }else{
            return BigDecimal.ZERO;
        }
    }

    @Override
    public BigDecimal getDebitFor() {
        if(periodStates.contains(PeriodState.period)){
            return streamRow.getBigDecimal("debitfor");
        }else{
            return BigDecimal.ZERO;
        }
    }

    @Override
    public BigDecimal getDebitLocal() {
        if(periodStates.contains(PeriodState.period)){
            return streamRow.getBigDecimal("debitlocal");
        }else{
            return BigDecimal.ZERO;
        }
    }

    @Override
    public BigDecimal getCreditQty() {
        if(periodStates.contains(PeriodState.period)){
            return streamRow.getBigDecimal("creditqty");
        }else{
            return BigDecimal.ZERO;
        }
    }

    @Override
    public BigDecimal getCreditFor() {
        if(periodStates.contains(PeriodState.period)){
            return streamRow.getBigDecimal("creditfor");
        }else{
            return BigDecimal.ZERO;
        }
    }

    @Override
    public BigDecimal getCreditLocal() {
        if(periodStates.contains(PeriodState.period)){
            return streamRow.getBigDecimal("creditlocal");
        }else{
            return BigDecimal.ZERO;
        }
    }

    @Override
    public BigDecimal getYearDebitQty() {
        // The year state is only set together with end, so year-to-date columns come only from
        // rows whose end period lies beyond the query's end period and whose period is in the
        // query year.
        if(periodStates.contains(PeriodState.year)){
            return streamRow.getBigDecimal("yeardebitqty");
        }else{
            return BigDecimal.ZERO;
        }
    }

    @Override
    public BigDecimal getYearDebitFor() {
        if(periodStates.contains(PeriodState.year)){
            return streamRow.getBigDecimal("yeardebitfor");
        }else{
            return BigDecimal.ZERO;
        }
    }

    @Override
    public BigDecimal getYearDebitLocal() {
        if(periodStates.contains(PeriodState.year)){
            return streamRow.getBigDecimal("yeardebitlocal");
        }else{
            return BigDecimal.ZERO;
        }
    }

    @Override
    public BigDecimal getYearCreditQty() {
        if(periodStates.contains(PeriodState.year)){
            return streamRow.getBigDecimal("yearcreditqty");
        }else{
            return BigDecimal.ZERO;
        }
    }

    @Override
    public BigDecimal getYearCreditFor() {
        if(periodStates.contains(PeriodState.year)){
            return streamRow.getBigDecimal("yearcreditfor");
        }else{
            return BigDecimal.ZERO;
        }
    }

    @Override
    public BigDecimal getYearCreditLocal() {
        if(periodStates.contains(PeriodState.year)){
            return streamRow.getBigDecimal("yearcreditlocal");
        }else{
            return BigDecimal.ZERO;
        }
    }

    @Override
    public BigDecimal getEndQty() {
        // End columns count only when the row's "endperiod" is later than the query's end period.
        // Otherwise closing figures are zero for this row.
        if(periodStates.contains(PeriodState.end)){
            return streamRow.getBigDecimal("endqty");
        }else{
            return BigDecimal.ZERO;
        }
    }

    @Override
    public BigDecimal getEndFor() {
        if(periodStates.contains(PeriodState.end)){
            return streamRow.getBigDecimal("endfor");
        }else{
            return BigDecimal.ZERO;
        }
    }

    @Override
    public BigDecimal getEndLocal() {
        if(periodStates.contains(PeriodState.end)){
            return streamRow.getBigDecimal("endlocal");
        }else{
            return BigDecimal.ZERO;
        }
    }

    /**
     * Values are independent flags, and a row may hold any combination the classifier and
     * constructor produce.
     */
    enum PeriodState{
        /**
         * 在起始期间之前。
         */
        veryBegin,
        /**
         * 在起始期间，或为核算组织的启用期间。
         */
        begin,
        /**
         * 在本次查询时间范围内。
         */
        period,
        /**
         * 在本次查询时间范围之后。
         */
        end,
        /**
         *在本次查询时间范围之后且为当前查询年份。
         */
        year;
    }
    /**
     * Example: period equals selStartPeriod, endPeriod is greater than selEndPeriod, and the
     * period's year equals queryYear, giving {begin, period, end, year}. A period before the start
     * with endPeriod not beyond selEndPeriod gives just {veryBegin}.
     */
    static Set<PeriodState> getPeriodState(long period, long endPeriod, long selStartPeriod, long selEndPeriod, long queryYear){
        Set<PeriodState> periodStates = new HashSet<>(4);
        if(period < selStartPeriod){
            periodStates.add(PeriodState.veryBegin);
        }else if (period == selStartPeriod){
            periodStates.add(PeriodState.begin);
        }
        // Deliberately separate from the branch above, so a start-period row gets both begin and
        // period.
        if(period >= selStartPeriod){
            periodStates.add(PeriodState.period);
        }
        if(endPeriod > selEndPeriod){
            //先按照期末期间大于查询条件的终止期间来判断，如果查询的是上一年，则可能是期末期间在别的年度。
            periodStates.add(PeriodState.end);
            // The year is taken from the row's own period, not from endPeriod.
            if( queryYear == GLUtil.getYear(period) ){
                periodStates.add(PeriodState.year);
            }
        }
        return periodStates;
    }
}
