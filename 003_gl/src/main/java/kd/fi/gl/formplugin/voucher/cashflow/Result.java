/*
 * Holds the totals that a cash-flow calculator returns; both calculators set every field before
 * returning it. Amounts start at zero, counts at 0 and hasSupp at false.
 */
package kd.fi.gl.formplugin.voucher.cashflow;

import java.math.BigDecimal;

public class Result {
	/**
	 * The two totalamt fields are net debit-minus-credit local amounts on cash and P&L accounts.
	 * cashtotalused is the signed main-flow sum, and pltotalused is the sum of supplementary
	 * amounts.
	 */
	BigDecimal cashtotalamt = BigDecimal.ZERO;
	BigDecimal pltotalamt = BigDecimal.ZERO;
	BigDecimal cashtotalused = BigDecimal.ZERO;
	BigDecimal pltotalused = BigDecimal.ZERO;

	/**
	 * Entry counts per account kind; nnCount counts entries on accounts that are neither cash nor
	 * P&L.
	 */
	int cashCount = 0;
	int plCount = 0;

	int nnCount = 0;
	boolean hasSupp;

	public Result() {
	}

	public BigDecimal getCashtotalamt() {
		return cashtotalamt;
	}

	public void setCashtotalamt(BigDecimal cashtotalamt) {
		this.cashtotalamt = cashtotalamt;
	}

	public BigDecimal getPltotalamt() {
		return pltotalamt;
	}

	public void setPltotalamt(BigDecimal pltotalamt) {
		this.pltotalamt = pltotalamt;
	}

	public BigDecimal getCashtotalused() {
		return cashtotalused;
	}

	public void setCashtotalused(BigDecimal cashtotalused) {
		this.cashtotalused = cashtotalused;
	}

	public BigDecimal getPltotalused() {
		return pltotalused;
	}

	public void setPltotalused(BigDecimal pltotalused) {
		this.pltotalused = pltotalused;
	}

	public int getCashCount() {
		return cashCount;
	}

	public void setCashCount(int cashCount) {
		this.cashCount = cashCount;
	}

	public int getPlCount() {
		return plCount;
	}

	public void setPlCount(int plCount) {
		this.plCount = plCount;
	}

	public int getNnCount() {
		return nnCount;
	}

	public void setNnCount(int nnCount) {
		this.nnCount = nnCount;
	}

	public boolean isHasSupp() {
		return hasSupp;
	}

	public void setHasSupp(boolean hasSupp) {
		this.hasSupp = hasSupp;
	}
	
}
