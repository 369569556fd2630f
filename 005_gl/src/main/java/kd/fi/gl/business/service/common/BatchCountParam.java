/*
 * Scales a batch count for assist-balance export by the configured factors for account level,
 * account count and organisation count.
 */
package kd.fi.gl.business.service.common;

public class BatchCountParam {

	private int acctCount;

	private int acctLevel;

	private int orgCount;

	public BatchCountParam(int acctCount, int acctLevel, int orgCount) {
		this.acctCount = acctCount;
		this.acctLevel = acctLevel;
		this.orgCount = orgCount;
	}

	/**
	 * The result is the product of the three factors; with the default settings, level 1, 500
	 * accounts and 5 orgs each map to 5, giving 125.
	 */
	public int getValue() {
		return BillParamService.getAssistBalAcctLevelFactor(getAcctLevel())
				* BillParamService.getAssistBalAcctCountFactor(getAcctCount())
				* BillParamService.getAssistBalOrgCountFactor(getOrgCount());
	}

	public int getAcctCount() {
		return acctCount;
	}

	public int getAcctLevel() {
		return acctLevel;
	}

	public int getOrgCount() {
		return orgCount;
	}
}
