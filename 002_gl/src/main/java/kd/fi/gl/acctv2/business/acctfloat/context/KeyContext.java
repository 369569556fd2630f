/*
 * Mutable holder pairing a PeriodKey with a BalanceKey; the no-argument constructor leaves both
 * null.
 */
package kd.fi.gl.acctv2.business.acctfloat.context;

import kd.fi.gl.acctv2.business.acctfloat.batchprocess.BalanceKey;
import kd.fi.gl.acctv2.business.acctfloat.batchprocess.PeriodKey;

public class KeyContext {

    private PeriodKey periodKey;

    private BalanceKey balanceKey;

    public KeyContext() {
    }

    /**
     * Only the period key is set here, so the balance key stays null until setBalanceKey is
     * called.
     */
    public KeyContext(PeriodKey periodKey) {
        this.periodKey = periodKey;
    }

    public PeriodKey getPeriodKey() {
        return periodKey;
    }

    public void setPeriodKey(PeriodKey periodKey) {
        this.periodKey = periodKey;
    }

    public BalanceKey getBalanceKey() {
        return balanceKey;
    }

    public void setBalanceKey(BalanceKey balanceKey) {
        this.balanceKey = balanceKey;
    }
}
