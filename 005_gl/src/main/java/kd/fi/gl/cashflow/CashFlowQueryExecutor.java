package kd.fi.gl.cashflow;

public class CashFlowQueryExecutor {
}
