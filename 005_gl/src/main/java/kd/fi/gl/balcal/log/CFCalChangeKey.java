/*
 * Adapts a cashflow key and its calculated data to ICFChangeKey, so a cashflow change log can be
 * built from them. Id, org, book type and both periods are read from the data; cashflow item,
 * assist group, currency and the common-assist list are read from the key.
 */
package kd.fi.gl.balcal.log;

import java.util.List;

import kd.fi.gl.balcal.CashflowData;
import kd.fi.gl.balcal.CashflowKey;

public class CFCalChangeKey implements ICFChangeKey {
    private final CashflowKey key;
    private final CashflowData data;

    /**
     * Neither argument is checked; a null one throws NullPointerException only when a getter that
     * reads it is first called.
     */
    public CFCalChangeKey(CashflowKey key, CashflowData data) {
        this.key = key;
        this.data = data;
    }

    @Override
    public Long getId() {
        return data.getId();
    }

    @Override
    public Long getOrgId() {
        return data.getOrgId();
    }

    @Override
    public Long getBookTypeId() {
        return data.getBtId();
    }

    @Override
    public Long getCFItemId() {
        return key.getCfItemId();
    }

    @Override
    public Long getAssgrpId() {
        return key.getAssgrpId();
    }

    @Override
    public Long getCurrencyId() {
        return key.getCurrencyId();
    }

    @Override
    public List<Long> getComAssist() {
        return key.getComassist();
    }

    @Override
    public Long getPeriodId() {
        return data.getPeriodId();
    }

    @Override
    public Long getEndPeriodId() {
        return data.getEndPeriodId();
    }
}
