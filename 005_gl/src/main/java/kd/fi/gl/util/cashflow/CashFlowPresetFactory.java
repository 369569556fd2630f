package kd.fi.gl.util.cashflow;

import kd.fi.gl.util.cashflow.impl.CashFlowPresetImpl;
import kd.fi.gl.util.cashflow.impl.MainPresetImpl;

/**
 * Makes the preset of the main cash-flow items or of the supplementary (cash-flow) items.
 */
public class CashFlowPresetFactory {

    /**
     * Each call makes a new instance, so item caches are never shared between presets.
     */
    public static ICashFlowPreset createMainPreset() {
        return new MainPresetImpl();
    }

    public static ICashFlowPreset createCashflowPreset() {
        return new CashFlowPresetImpl();
    }
}
