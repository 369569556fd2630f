/*
 * Declares a balance log calculation per organization and book type, and
 * calculateUnAcccurrentStatus narrowed to one account, currency, period and a given set of balance
 * logs.
 */
package kd.fi.gl.interfaces.service.reciprocal;

import java.util.Set;

public interface IFifoRealTimeWriteOffService{
    public void calculateBalanceLog(Long orgId, Long bookTypeId);

    public void calculateUnAcccurrentStatus(Long orgId, Long bookTypeId, Long accountId, Long currencyId, Long periodId, Set<Long> balanceLogs);
}
