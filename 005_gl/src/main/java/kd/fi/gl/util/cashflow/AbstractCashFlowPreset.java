package kd.fi.gl.util.cashflow;

public abstract class AbstractCashFlowPreset {
}
