// Stand-in for the platform type kd.bos.ext.fi.ai.v2.fah.service.DapDelUpdDataService: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.ai.v2.fah.service;

import java.util.Set;

import kd.bos.dataentity.OperateOption;

public interface DapDelUpdDataService {
    void deleteTrackerAndBizVchOption(long orgId, Set<Long> voucherIds, OperateOption option);
}
