/*
 * Keeps a running Amount sum and reads it in the direction recorded by setInitValue.
 */
package kd.fi.gl.voucher.writeoff;

import java.math.BigDecimal;

import kd.fi.gl.business.vo.voucher.Amount;

public class AmountBalance extends AbstractBalance<Amount>{
	private final Amount bal = new Amount();
	private String dc = "-1";
	private boolean negative = false;
	
	/**
	 * 从当前分录恢复出原始值。
	 */
	public void setInitValue(Amount v, String orgDc){
		dc = orgDc;
		// The sign of the initial value in that direction fixes isNegative for the later remaining
		// and beyond checks.
		negative = v.getAmount(dc).signum() < 0;
		bal.add(v);
	}
	
	/**
	 * 根据对方分录，恢复原始值。
	 */
	public void addValue(Amount v, String openDc){
		// openDc is not read here; every added value goes into the sum, which is later read
		// through dc.
		bal.add(v);
	}
	
	public boolean isNegative() {
        return negative;
    }

	@Override
	public BigDecimal getBalance() {
		return bal.getAmount(dc);
	}
}
