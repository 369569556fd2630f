package kd.fi.gl.acccurrentfloat.matchdata;

import java.util.Objects;

/**
 * Map key for an account and a currency; a null currency stands for the base currency, so it matches
 * every row currency of the account.
 */
public class AcctCurrencyKey {

    private final Long accountId;

    private final Long currencyId;

    public AcctCurrencyKey(Long accountId, Long currencyId) {
        this.accountId = accountId;
        this.currencyId = currencyId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AcctCurrencyKey that = (AcctCurrencyKey) o;
        return Objects.equals(accountId, that.accountId) && Objects.equals(currencyId, that.currencyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountId, currencyId);
    }

    @Override
    public String toString() {
        return "AcctCurrencyKey{" + "accountId=" + accountId + ", currencyId=" + currencyId + '}';
    }
}
