/*
 * Contract for recalculating balances of given assist groups across a period range.
 */
package kd.fi.gl.balcal.repair;

import java.util.Set;

/**
 * 余额重新计算接口
 *
 */
public interface IBalanceRepairable {

	void reCalculateByAssist(long orgId, long bookTypeId, Set<Long> assistIds, long startPeriodId, long endPeriodId);
}
