// Stand-in for the platform type kd.sdk.fi.gl.extpoint.bal.AccountKey: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.bal;

import java.util.List;

public class AccountKey extends BalKey {
    private static final long serialVersionUID = 1L;

    private final long accountId;
    private final long measureunitId;

    public AccountKey(long accountId, long assgrpId, long currencyId, long measureunitId, long periodId,
            long endPeriodId, long balId, List<Long> comassist) {
        super(assgrpId, currencyId, periodId, endPeriodId, balId, comassist);
        this.accountId = accountId;
        this.measureunitId = measureunitId;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getMeasureunitId() {
        return measureunitId;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && accountId == ((AccountKey) o).accountId && measureunitId == ((AccountKey) o).measureunitId;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Long.hashCode(accountId) * 17 + Long.hashCode(measureunitId);
    }
}
