// Stand-in for the platform type kd.sdk.fi.gl.extpoint.bal.BalKey: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.bal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class BalKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long assgrpId;
    private final long currencyId;
    private final long periodId;
    private final long endPeriodId;
    private final long balId;
    private final List<Long> comassist;

    protected BalKey(long assgrpId, long currencyId, long periodId, long endPeriodId, long balId, List<Long> comassist) {
        this.assgrpId = assgrpId;
        this.currencyId = currencyId;
        this.periodId = periodId;
        this.endPeriodId = endPeriodId;
        this.balId = balId;
        this.comassist = comassist == null ? new ArrayList<>() : comassist;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public long getEndPeriodId() {
        return endPeriodId;
    }

    public long getBalId() {
        return balId;
    }

    public List<Long> getComassist() {
        return comassist;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BalKey that = (BalKey) o;
        return balId == that.balId && assgrpId == that.assgrpId && currencyId == that.currencyId
                && periodId == that.periodId && endPeriodId == that.endPeriodId && comassist.equals(that.comassist);
    }

    @Override
    public int hashCode() {
        return Objects.hash(assgrpId, currencyId, periodId, endPeriodId, balId, comassist);
    }
}
