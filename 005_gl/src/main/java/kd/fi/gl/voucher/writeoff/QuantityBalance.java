/*
 * Tracks a quantity balance as a signed BigDecimal, adding values in the current direction and
 * subtracting those given in any other direction.
 */
package kd.fi.gl.voucher.writeoff;

import java.math.BigDecimal;

import kd.fi.gl.util.BigDecimalUtil;

public class QuantityBalance extends AbstractBalance<BigDecimal>{
	private BigDecimal bal = BigDecimal.ZERO;
	private String dc = "-1";
	private boolean negative = false;
	
	public void setInitValue(BigDecimal q, String orgDc){
		negative = BigDecimalUtil.nullToZero(q).signum() < 0;
		// This compares with the direction held before the call; on the first call bal is zero, so
		// either branch yields q, for example 5 gives 5.
		if(dc.equalsIgnoreCase(orgDc)){
			bal = BigDecimalUtil.add(q, bal);
		}else{
			bal = BigDecimalUtil.subtract(q, bal);
		}
		dc =  orgDc;
	}
	
	public void addValue(BigDecimal q, String openDc){
		if(dc.equalsIgnoreCase(openDc)){
			// A matching openDc adds, so 5 and 2 give 7; any other openDc subtracts, giving 3.
			bal = BigDecimalUtil.add(bal, q);
		}else{
			bal = BigDecimalUtil.subtract(bal, q);
		}
	}
	
	public boolean isNegative() {
        return negative;
    }

	@Override
	public BigDecimal getBalance() {
		return bal;
	}
}
