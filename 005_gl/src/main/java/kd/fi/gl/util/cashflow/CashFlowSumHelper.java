package kd.fi.gl.util.cashflow;

public class CashFlowSumHelper {
}
