package kd.fi.gl.balance;

import kd.fi.gl.balcal.BalanceCalculator;
import kd.fi.gl.balcal.CashflowCalculator;

/**
 * Makes the calculator of the balance logs (gl_balance_log) or of the cash-flow logs.
 */
public class CalculatorFactory {

    /**
     * Each call returns a new calculator; none is shared between callers.
     */
    public static ICalculator createBalanceCalculator() {
        return new BalanceCalculator();
    }

    public static ICalculator createCashflowCalculator() {
        return new CashflowCalculator();
    }
}
