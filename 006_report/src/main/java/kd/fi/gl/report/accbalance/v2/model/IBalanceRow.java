/*
 * Exposes read access to a balance row's identity ids, count, and quantity, original and local
 * amounts for opening, period, year and closing. BalanceRow implements it.
 */
package kd.fi.gl.report.accbalance.v2.model;

import java.math.BigDecimal;

/*
余额行的基础字段：组织、科目、币别、计量单位、核算维度，
以及凭证数和数量、原币、本位币的期初、本期借贷、本年借贷、期末金额。
报告币等二次运算字段不在此接口中。
*/
public interface IBalanceRow {
	long getOrgId();
	long getAccountMid();
	long getCurrencyId();
	long getMeasureUnit();
	long getAssgrpId();
	/**
	 * Returns an array rather than a single id, so a row can carry several assist ids.
	 */
	long[] getComAssistIds();
	int getCount();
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
