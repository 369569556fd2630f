package kd.fi.gl.formplugin;

import kd.fi.gl.util.cashflow.PresetCashFlowDesignateNew;

/**
 * The designate plug-ins' name for the preset cash-flow row structure; the structure itself is the
 * shared one in kd.fi.gl.util.cashflow.
 */
public class PresetCashFlowDesignate extends PresetCashFlowDesignateNew {
}
