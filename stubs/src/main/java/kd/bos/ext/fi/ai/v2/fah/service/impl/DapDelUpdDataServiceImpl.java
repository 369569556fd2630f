// Stand-in for the platform type kd.bos.ext.fi.ai.v2.fah.service.impl.DapDelUpdDataServiceImpl: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.ai.v2.fah.service.impl;

import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.ext.fi.ai.DapRecords;
import kd.bos.ext.fi.ai.v2.fah.service.DapDelUpdDataService;

public class DapDelUpdDataServiceImpl implements DapDelUpdDataService {
    @Override
    public void deleteTrackerAndBizVchOption(long orgId, Set<Long> voucherIds, OperateOption option) {
        if (voucherIds != null) {
            for (Long id : voucherIds) {
                DapRecords.removeVoucher(id);
            }
        }
    }
}
