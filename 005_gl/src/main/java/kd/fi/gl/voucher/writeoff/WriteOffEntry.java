/*
 * Holds the written-off result for one line: its direction, one Amount per amount field and a
 * quantity, which can be reset between uses.
 */
package kd.fi.gl.voucher.writeoff;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.fi.gl.business.vo.voucher.Amount;
import kd.fi.gl.business.vo.voucher.AmountField;

/**
 * 核销分录结果
 * 
 */
public class WriteOffEntry {
	private String dc = "-1";
	private Map<AmountField, Amount> amountMap = new HashMap<>(4);
	private BigDecimal quantity = BigDecimal.ZERO;

	public String getDc() {
		return dc;
	}

	public void setDc(String dc) {
		this.dc = dc;
	}

	public Map<AmountField, Amount> getAmountMap() {
		return amountMap;
	}

	public void setAmountMap(Map<AmountField, Amount> amountMap) {
		this.amountMap = amountMap;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public void reset() {
		this.dc = "-1";
		// Existing Amount objects are zeroed in place rather than removed, so the field keys stay
		// in the map and any holder of those objects sees the zeros.
		this.getAmountMap().values().forEach(x -> {
            x.setDebit(BigDecimal.ZERO);
            x.setCredit(BigDecimal.ZERO);
        });
		this.quantity = BigDecimal.ZERO;
	}

	public void resetAmount(AmountField field, BigDecimal debit, BigDecimal credit) {
		// A field without an Amount gets a new one before its debit and credit are overwritten.
		Amount amount = this.getAmountMap().computeIfAbsent(field, k -> new Amount());
		amount.setDebit(debit);
		amount.setCredit(credit);
	}

	public void resetQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}


}
