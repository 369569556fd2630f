/*
 * Shows one stored balance row as it reads for a single flat period. Dimension getters read
 * straight through to the row. Amount getters return either a row field or zero, decided by period
 * flags computed once in the constructor. The opening balance comes from the row's end* fields
 * when the row started earlier, and from begin* when it starts in the flat period. Movements and
 * count apply only when the row starts in the period. End and year figures need the row's range to
 * extend past the flat period.
 */
package kd.fi.gl.business.service.olap.balflat;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.dataset.PersistedArrayRow;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 平铺余额行
 */
public class FlatBalanceRow implements IFlatBalanceRow {
    /**
     * Fixed at construction; every amount getter only tests membership in this set.
     */
    private final Set<PeriodState> periodStates;
    private final PersistedArrayRow balRow;
    /**
     * Null when no assist-group record was found for the row.
     */
    private final Map<String, String> assistGrpMap;
    private final Long flatPeriod;

    public FlatBalanceRow(PersistedArrayRow row, Long flatPeriod, Map<String, String> assistGrpMap) {
        this.balRow = row;
        this.flatPeriod = flatPeriod;
        // flatPeriod is passed as both the start and the end of the selection, so the flags
        // describe a window of exactly one period; the query year is that period's year.
        this.periodStates = getPeriodState(balRow.getLong("period"), balRow.getLong("endperiod"), flatPeriod, flatPeriod, PeriodUtil.getYear(flatPeriod));
        this.assistGrpMap = assistGrpMap;
    }

    @Override
    public long getOrgId() {
        return this.balRow.getLong("org");
    }

    @Override
    public long getBookTypeId() {
        return this.balRow.getLong("booktype");
    }

    @Override
    public long getAccountMid() {
        return this.balRow.getLong("account");
    }

    @Override
    public long getCurrencyId() {
        return this.balRow.getLong("currency");
    }

    @Override
    public long getMeasureUnit() {
        return this.balRow.getLong("measureunit");
    }

    @Override
    public long getAssgrpId() {
        return this.balRow.getLong("assgrp");
    }

    @Override
    public long getComAssist1() {
        return this.balRow.getLong("comassist1");
    }

    @Override
    public long getComAssist2() {
        return this.balRow.getLong("comassist2");
    }

    @Override
    public long getPeriodId() {
        // The flat period, not the row's own period field.
        return this.flatPeriod;
    }

    @Override
    public BigDecimal getBeginQty() {
        // veryBegin means the row started before this period, so its closing balance is the
        // opening balance here; begin means it starts here, so its stored opening applies. Rows
        // from flatBalance always have period <= flatPeriod, so one of the two holds.
        if (periodStates.contains(PeriodState.veryBegin)) {
            return this.balRow.getBigDecimal("endqty");
        }
        if (periodStates.contains(PeriodState.begin)) {
            return this.balRow.getBigDecimal("beginqty");
        }
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getBeginFor() {
        if (periodStates.contains(PeriodState.veryBegin)) {
            return this.balRow.getBigDecimal("endfor");
        }
        if (periodStates.contains(PeriodState.begin)) {
            return this.balRow.getBigDecimal("beginfor");
        }
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getBeginLocal() {
        if (periodStates.contains(PeriodState.veryBegin)) {
            return this.balRow.getBigDecimal("endlocal");
        }
        if (periodStates.contains(PeriodState.begin)) {
            return this.balRow.getBigDecimal("beginlocal");
        }
        return BigDecimal.ZERO;
    }

    @Override
    public int getCount() {
        // The period flag needs period >= flatPeriod, and flatBalance already guarantees period <=
        // flatPeriod, so count shows only for the row's starting period.
        if (periodStates.contains(PeriodState.period)) {
            return this.balRow.getInteger("count");
        }
        return 0;
    }

    @Override
    public String getAssistVal(String flexField) {
        // Null when there is no map or the flex field has no entry.
        if (assistGrpMap != null && assistGrpMap.containsKey(flexField)) {
            return assistGrpMap.get(flexField);
        }
        return null;
    }

    @Override
    public BigDecimal getDebitQty() {
        if (periodStates.contains(PeriodState.period)) {
            return this.balRow.getBigDecimal("debitqty");
        }
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getDebitFor() {
        if (periodStates.contains(PeriodState.period)) {
            return this.balRow.getBigDecimal("debitfor");
        }
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getDebitLocal() {
        if (periodStates.contains(PeriodState.period)) {
            return this.balRow.getBigDecimal("debitlocal");
        }
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getCreditQty() {
        if (periodStates.contains(PeriodState.period)) {
            return this.balRow.getBigDecimal("creditqty");
        }
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getCreditFor() {
        if (periodStates.contains(PeriodState.period)) {
            return this.balRow.getBigDecimal("creditfor");
        }
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getCreditLocal() {
        if (periodStates.contains(PeriodState.period)) {
            return this.balRow.getBigDecimal("creditlocal");
        }
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getYearDebitQty() {
        // The year flag is set only alongside end, and only when the row's own period falls in the
        // flat period's year.
        if (periodStates.contains(PeriodState.year)) {
            return this.balRow.getBigDecimal("yeardebitqty");
        }
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getYearDebitFor() {
        if (periodStates.contains(PeriodState.year)) {
            return this.balRow.getBigDecimal("yeardebitfor");
        }
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getYearDebitLocal() {
        if (periodStates.contains(PeriodState.year)) {
            return this.balRow.getBigDecimal("yeardebitlocal");
        }
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getYearCreditQty() {
        if (periodStates.contains(PeriodState.year)) {
            return this.balRow.getBigDecimal("yearcreditqty");
        }
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getYearCreditFor() {
        if (periodStates.contains(PeriodState.year)) {
            return this.balRow.getBigDecimal("yearcreditfor");
        }
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getYearCreditLocal() {
        if (periodStates.contains(PeriodState.year)) {
            return this.balRow.getBigDecimal("yearcreditlocal");
        }
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getEndQty() {
        // The end flag needs endperiod > flatPeriod, which flatBalance's range check already
        // ensures.
        if (periodStates.contains(PeriodState.end)) {
            return this.balRow.getBigDecimal("endqty");
        }
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getEndFor() {
        if (periodStates.contains(PeriodState.end)) {
            return this.balRow.getBigDecimal("endfor");
        }
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getEndLocal() {
        if (periodStates.contains(PeriodState.end)) {
            return this.balRow.getBigDecimal("endlocal");
        }
        return BigDecimal.ZERO;
    }

    public PersistedArrayRow getBalRow() {
        return this.balRow;
    }

    /**
     * Flags telling which kinds of amounts a row contributes to the selected window.
     */
    enum PeriodState {
        veryBegin, begin, period, end, year,
    }

    /**
     * Example: with period 3, endPeriod 6 and window 4..4, the flags are veryBegin and end. With
     * period 4 they are begin, period and end. Year is added when the year of period equals
     * queryYear.
     */
    static Set<PeriodState> getPeriodState(long period, long endPeriod,
                                           long selStartPeriod, long selEndPeriod, long queryYear) {
        Set<PeriodState> periodStates = new HashSet<>(4);
        if (period < selStartPeriod) {
            periodStates.add(PeriodState.veryBegin);
        } else if (period == selStartPeriod) {
            periodStates.add(PeriodState.begin);
        }
        if (period >= selStartPeriod) {
            periodStates.add(PeriodState.period);
        }
        // End and year test against selEndPeriod, while the begin flags test against
        // selStartPeriod.
        if (endPeriod > selEndPeriod) {
            periodStates.add(PeriodState.end);
            if (queryYear == GLUtil.getYear(period)) {
                periodStates.add(PeriodState.year);
            }
        }
        return periodStates;
    }
}
