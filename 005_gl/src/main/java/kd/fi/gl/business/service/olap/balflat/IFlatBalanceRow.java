/*
 * Read-only view of one balance row flattened to a single period: dimension ids, the period,
 * assist values by flex field, and Qty, For and Local figures for begin, debit, credit, year
 * debit, year credit and end.
 */
package kd.fi.gl.business.service.olap.balflat;

import java.math.BigDecimal;

/**
 * 平铺后余额行信息接口
 */
public interface IFlatBalanceRow {
    long getOrgId();

    long getBookTypeId();

    long getAccountMid();

    long getCurrencyId();

    long getMeasureUnit();

    long getAssgrpId();

    long getComAssist1();

    long getComAssist2();

    /**
     * The period the row was flattened to, which can differ from the stored row's starting period.
     */
    long getPeriodId();

    int getCount();

    /**
     * Null when the flex field has no value for this row's assist group.
     */
    String getAssistVal(String flexField);

    BigDecimal getBeginQty();

    BigDecimal getBeginFor();

    BigDecimal getBeginLocal();

    BigDecimal getDebitQty();

    BigDecimal getDebitFor();

    BigDecimal getDebitLocal();

    BigDecimal getCreditQty();

    BigDecimal getCreditFor();

    BigDecimal getCreditLocal();

    BigDecimal getYearDebitQty();

    BigDecimal getYearDebitFor();

    BigDecimal getYearDebitLocal();

    BigDecimal getYearCreditQty();

    BigDecimal getYearCreditFor();

    BigDecimal getYearCreditLocal();

    BigDecimal getEndQty();

    BigDecimal getEndFor();

    BigDecimal getEndLocal();
}
