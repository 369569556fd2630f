/*
 * Describes the dimensions of a balance change as primitive longs plus a list of common-assist
 * ids, and builds a balance change log from them.
 */
package kd.fi.gl.balcal.log;

import java.util.List;

public interface IBalChangeKey {

    long getId();

    long getOrgId();

    long getBookTypeId();

    long getAcctTableId();

    long getAccountId();

    long getAssgrpId();

    long getCurrencyId();

    List<Long> getComAssist();

    long getPeriodId();

    long getEndPeriodId();

    /**
     * Each long is written as its decimal text, so org id 1001 becomes "1001". getComAssist must
     * return a non-null list, or the toArray call throws NullPointerException.
     */
    default BalChangeLog createBalChangeLog(String entity) {
        BalChangeLog entry = new BalChangeLog();
        entry.setEntity(entity);
        entry.setChangeId(getId() + "");
        entry.setOrgId(getOrgId() + "");
        entry.setBookTypeId(getBookTypeId() + "");
        entry.setAccountTableId(getAcctTableId() + "");
        entry.setAccountId(getAccountId() + "");
        entry.setCurrencyId(getCurrencyId() + "");
        entry.setAssgrpId(getAssgrpId() + "");
        entry.setPeriodId(getPeriodId() + "");
        entry.setEndPeriodId(getEndPeriodId() + "");
        entry.setComAssistIdStr(getComAssist().toArray());
        return entry;
    }
}
