/*
 * Common view of a report row: its type, its account, currency and unit ids, and its debit, credit
 * and closing figures in original currency, local currency and quantity, with setters so totals
 * can be written back.
 */
package kd.fi.gl.report.subsidiary.v2.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

public interface IRptRow {

	RowType getRowType();
	
	Long getAccountMasterId();
	
	Long getCurrencyId();
	Long getMeasureUnitId();
	
	BigDecimal getCreditFor();

	void setCreditFor(BigDecimal creditFor);

	BigDecimal getDebitFor();

	void setDebitFor(BigDecimal debitFor);

	BigDecimal getCreditLocal();

	void setCreditLocal(BigDecimal creditLocal);

	BigDecimal getDebitLocal();

	void setDebitLocal(BigDecimal debitLocal);

	BigDecimal getCreditQty();

	void setCreditQty(BigDecimal creditQty);

	BigDecimal getDebitQty();

	void setDebitQty(BigDecimal debitQty);

	Integer getEndDC();

	void setEndDC(Integer endDC);

	BigDecimal getEndLocal();

	void setEndLocal(BigDecimal endLocal);

	BigDecimal getEndFor();

	void setEndFor(BigDecimal endFor);

	BigDecimal getEndQty();

	void setEndQty(BigDecimal endQty);
	
	@JsonIgnore
	default boolean isQueryCurrency(){
		// The result is true whenever the id is not 0, so the id must be non-null; the unit check
		// below works the same way.
		return getCurrencyId().longValue() != 0L;
	}
	
	@JsonIgnore
	default boolean isQueryMeasureUnit(){
		return getMeasureUnitId().longValue() != 0L;
	}
}
