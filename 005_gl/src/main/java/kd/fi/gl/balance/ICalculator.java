package kd.fi.gl.balance;

import java.util.Set;

/**
 * Works the balance logs of a book into its balances; each call answers how many log rows it took
 * in.
 */
public interface ICalculator {

    /**
     * Takes in the logs not calculated yet.
     */
    int calculate(long orgId, long bookTypeId);

    /**
     * Builds the balances again from the period on.
     */
    int reCalculate(long orgId, long bookTypeId, long periodId);

    /**
     * Builds the balances of the accounts again from the period on.
     */
    int reCalculateByAccount(long orgId, long bookTypeId, long periodId, Set<Long> accountMasterIds);
}
