/*
 * Lists the eighteen OLAP balance measures, one for each pairing of the three AmountTypes with the
 * six figures begin, debit, credit, year debit, year credit and end. Each constant is tagged with
 * a PeriodType and holds a getter that reads its BigDecimal value from an IFlatBalanceRow. The
 * static VALUE_NAMES set collects every constant name. It is built after the constants exist, so
 * values() is already complete when the set is filled.
 */
package kd.fi.gl.interfaces.service.olap;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.fi.gl.business.service.olap.balflat.IFlatBalanceRow;

public enum MeasureType {
    /**
     * Opening balances are tagged begin, period debits and credits current, and the year totals
     * and closing balance end; the same pattern repeats for each amount type.
     */
    beginlocal(AmountType.localeCur, PeriodType.begin, IFlatBalanceRow::getBeginLocal),
    debitlocal(AmountType.localeCur, PeriodType.current, IFlatBalanceRow::getDebitLocal),
    creditlocal(AmountType.localeCur, PeriodType.current, IFlatBalanceRow::getCreditLocal),
    /**
     * Year-to-date debit and credit share PeriodType.end with the closing balance, because they
     * are read from the last period.
     */
    yeardebitlocal(AmountType.localeCur, PeriodType.end, IFlatBalanceRow::getYearDebitLocal),
    yearcreditlocal(AmountType.localeCur, PeriodType.end, IFlatBalanceRow::getYearCreditLocal),
    endlocal(AmountType.localeCur, PeriodType.end, IFlatBalanceRow::getEndLocal),
    beginfor(AmountType.foreignCur, PeriodType.begin, IFlatBalanceRow::getBeginFor),
    debitfor(AmountType.foreignCur, PeriodType.current, IFlatBalanceRow::getDebitFor),
    creditfor(AmountType.foreignCur, PeriodType.current, IFlatBalanceRow::getCreditFor),
    yeardebitfor(AmountType.foreignCur, PeriodType.end, IFlatBalanceRow::getYearDebitFor),
    yearcreditfor(AmountType.foreignCur, PeriodType.end, IFlatBalanceRow::getYearCreditFor),
    endfor(AmountType.foreignCur, PeriodType.end, IFlatBalanceRow::getEndFor),
    beginqty(AmountType.quantity, PeriodType.begin, IFlatBalanceRow::getBeginQty),
    debitqty(AmountType.quantity, PeriodType.current, IFlatBalanceRow::getDebitQty),
    creditqty(AmountType.quantity, PeriodType.current, IFlatBalanceRow::getCreditQty),
    yeardebitqty(AmountType.quantity, PeriodType.end, IFlatBalanceRow::getYearDebitQty),
    yearcreditqty(AmountType.quantity, PeriodType.end, IFlatBalanceRow::getYearCreditQty),
    endqty(AmountType.quantity, PeriodType.end, IFlatBalanceRow::getEndQty);
    
    private final AmountType amountType;
    private final PeriodType periodType;
    private final Function<IFlatBalanceRow, BigDecimal> valGetter;
    
    /**
     * Fields are assigned in a different order than the parameters, but each field receives its
     * matching argument.
     */
    private MeasureType(AmountType amountType, PeriodType periodType, Function<IFlatBalanceRow, BigDecimal> valGetter) {
        this.periodType = periodType;
        this.amountType = amountType;
        this.valGetter = valGetter;
    }
    
    /** 所有度量值的名称 */
    public static final Set<String> VALUE_NAMES =
            Arrays.stream(values()).map(MeasureType::name).collect(Collectors.toSet());
    
    public AmountType getAmountType() {
        return amountType;
    }
    
    /**
     * Apply the getter to a row to read this measure's value; for example,
     * endfor.valGetter().apply(row) calls row.getEndFor().
     */
    public Function<IFlatBalanceRow, BigDecimal> valGetter() {
        return valGetter;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }
    
}
