// Stand-in for the platform type kd.sdk.fi.gl.extpoint.bal.CashflowItemKey: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.bal;

import java.util.List;

public class CashflowItemKey extends BalKey {
    private static final long serialVersionUID = 1L;

    private final long cfitemId;

    public CashflowItemKey(long cfitemId, long assgrpId, long currencyId, long periodId, long endPeriodId,
            long balId, List<Long> comassist) {
        super(assgrpId, currencyId, periodId, endPeriodId, balId, comassist);
        this.cfitemId = cfitemId;
    }

    public long getCfitemId() {
        return cfitemId;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && cfitemId == ((CashflowItemKey) o).cfitemId;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Long.hashCode(cfitemId);
    }
}
