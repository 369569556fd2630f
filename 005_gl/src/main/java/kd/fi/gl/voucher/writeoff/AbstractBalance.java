/*
 * Tracks how much of an original value remains after write-offs, where the sign of the original
 * decides which direction counts as remaining; subclasses supply the balance and the original
 * sign.
 */
package kd.fi.gl.voucher.writeoff;

import java.math.BigDecimal;

/**
 * 核销后的余额
 * 
 */
public abstract class AbstractBalance<V> {
	public abstract void setInitValue(V v, String orgDc);
	public abstract void addValue(V v, String openDc);
	public abstract boolean isNegative();
	public abstract BigDecimal getBalance();
	
	/**
	 * Example: an original of -100 is negative, so a balance of -30 still has remaining, while a
	 * balance of +10 counts as beyond.
	 */
	public boolean hasRemaining(){
		if(isNegative()){
			return getBalance().signum() < 0;
		}else{
			return getBalance().signum() > 0;
		}
	}
	
	public boolean isBeyond(){
		if(isNegative()){
			return getBalance().signum() > 0;
		}else{
			return getBalance().signum() < 0;
		}
	}
	
	public boolean isZero(){
		return getBalance().signum() == 0;
	}
}
