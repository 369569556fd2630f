/*
 * Asks a remote voucherbook service, through MServiceHelper, which of a voucher's entries are
 * checked. The single-voucher method validates its input and then delegates to the batch method
 * through a one-entry map.
 */
package kd.fi.gl.business.service.voucher.journal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.util.CollectionUtils;
import kd.fi.gl.business.service.ms.Result;
import kd.fi.gl.helper.service.ms.MServiceHelper;
import kd.fi.gl.interfaces.service.voucher.journal.IVoucherJournalService;

import org.apache.commons.collections4.MapUtils;

/**
 * 日记账服务类实现
 */
public class VoucherJournalServiceImpl implements IVoucherJournalService {

    @Override
    public Set<Long> getCheckedVoucherEntryIds(Long voucherId, Set<Long> entryIds) {
        // Null, zero or negative ids, and empty entry sets, are rejected with
        // IllegalArgumentException rather than sent remotely.
        if (voucherId == null || voucherId <= 0) {
            throw new IllegalArgumentException("VoucherId is invalid");
        }
        if (CollectionUtils.isEmpty(entryIds)) {
            throw new IllegalArgumentException("EntryIds cannot be empty");
        }
        Map<Long, Set<Long>> voucherId2entryIds = new HashMap<>(1);
        voucherId2entryIds.put(voucherId, entryIds);
        // A voucher missing from the batch result yields an empty set, never null.
        return batchGetCheckedVoucherEntryIds(voucherId2entryIds).getOrDefault(voucherId, new HashSet<>(1));
    }

    @Override
    public Map<Long, Set<Long>> batchGetCheckedVoucherEntryIds(Map<Long, Set<Long>> voucherId2entryIds) {
        // An empty or null map returns an empty map without any remote call.
        if (MapUtils.isEmpty(voucherId2entryIds)) {
            return new HashMap<>(1);
        }
        Result<Map<Long, Set<Long>>> result =
            MServiceHelper.invoke("fi", "cas", "voucherbook", "getCheckedVoucherEntryIds", voucherId2entryIds);
        // When the Result holds no value, an empty map is returned.
        return result.orElse(new HashMap<>(1));
    }
}
