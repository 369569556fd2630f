/*
 * Describes a cashflow change by org, book type, cashflow item, assist group, currency,
 * common-assist ids and period range, and builds a cashflow change log from them.
 */
package kd.fi.gl.balcal.log;

import java.util.List;

public interface ICFChangeKey {
	Long getId();

	Long getOrgId();

	Long getBookTypeId();

	Long getCFItemId();

	Long getAssgrpId();

	Long getCurrencyId();

	List<Long> getComAssist();

	Long getPeriodId();

	Long getEndPeriodId();

	/**
	 * The ids are boxed Longs, so a null id is written as the text "null". Unlike the balance
	 * variant, no entity name is set.
	 */
	default CFChangeLog createCFChangeLog() {
		CFChangeLog log = new CFChangeLog();
		log.setChangeId(getId() + "");
		log.setOrgId(getOrgId() + "");
		log.setBookTypeId(getBookTypeId() + "");
		log.setCfItemId(getCFItemId() + "");
		log.setCurrencyId(getCurrencyId() + "");
		log.setAssgrpId(getAssgrpId() + "");
		log.setPeriodId(getPeriodId() + "");
		log.setEndPeriodId(getEndPeriodId() + "");
		log.setComAssistIdStr(getComAssist().toArray());
		return log;

	}
}
