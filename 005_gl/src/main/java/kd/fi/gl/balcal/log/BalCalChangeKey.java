package kd.fi.gl.balcal.log;

import java.util.List;

import kd.fi.gl.balcal.BalanceData;
import kd.fi.gl.balcal.BalanceKey;

/**
 * Adapts one balance calculation row to IBalChangeKey: id, org, book type and periods come from
 * the data, account, account table, currency, assist group and common assists from the key.
 */
public class BalCalChangeKey implements IBalChangeKey {
    private final BalanceKey key;
    private final BalanceData data;

    /**
     * Holds both objects; every getter reads them on each call, so later changes to either show
     * through.
     */
    public BalCalChangeKey(BalanceKey key, BalanceData data) {
        this.key = key;
        this.data = data;
    }

    @Override
    public long getId() {
        return data.getId();
    }

    @Override
    public long getOrgId() {
        return data.getOrgId();
    }

    @Override
    public long getBookTypeId() {
        // The book type and the periods come from the data, not from the key.
        return data.getBtId();
    }

    @Override
    public long getAcctTableId() {
        return key.getAccountTableId();
    }

    @Override
    public long getAccountId() {
        return key.getAccountId();
    }

    @Override
    public long getAssgrpId() {
        return key.getAssgrpId();
    }

    @Override
    public long getCurrencyId() {
        return key.getCurrencyId();
    }

    @Override
    public List<Long> getComAssist() {
        return key.getComassist();
    }

    @Override
    public long getPeriodId() {
        return data.getPeriodId();
    }

    @Override
    public long getEndPeriodId() {
        return data.getEndPeriodId();
    }
}
