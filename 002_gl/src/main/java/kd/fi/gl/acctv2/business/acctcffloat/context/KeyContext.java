/*
 * Mutable holder that carries a PeriodKey and a CashFlowKey as one value.
 */
package kd.fi.gl.acctv2.business.acctcffloat.context;

import kd.fi.gl.acctv2.business.acctcffloat.batchprocess.CashFlowKey;
import kd.fi.gl.acctv2.business.acctcffloat.batchprocess.PeriodKey;

/**
 * 期间键与现金流键的上下文
 */
public class KeyContext {
    private PeriodKey periodKey;
    private CashFlowKey cashFlowKey;

    /**
     * Leaves both keys null until the setters are called.
     */
    public KeyContext() {}

    /**
     * The cash-flow key stays null until setCashFlowKey is called.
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

    public CashFlowKey getCashFlowKey() {
        return cashFlowKey;
    }

    public void setCashFlowKey(CashFlowKey cashFlowKey) {
        this.cashFlowKey = cashFlowKey;
    }
}
