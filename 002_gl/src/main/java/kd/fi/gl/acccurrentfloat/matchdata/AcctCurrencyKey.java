package kd.fi.gl.acccurrentfloat.matchdata;

import kd.fi.gl.business.service.reciprocal.realtime.BaseKey;

/**
 * Map key for an account and a currency (the account-currency key the reciprocal write-off uses); a null
 * currency stands for the base currency, so it matches every row currency of the account.
 */
public class AcctCurrencyKey extends BaseKey {

    /**
     * Equality and hashing come from BaseKey; this class overrides neither.
     */
    public AcctCurrencyKey(Long accountId, Long currencyId) {
        super(accountId, currencyId);
    }
}
