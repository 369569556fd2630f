/*
 * Declares lookups of checked voucher entries, either for one voucher or in batch as a map from
 * voucher id to entry ids.
 */
package kd.fi.gl.interfaces.service.voucher.journal;

import java.util.Map;
import java.util.Set;

/**
 * 凭证日记账接口
 * */
public interface IVoucherJournalService {

    // 获取已经过账或被过账的凭证分录
    Set<Long> getCheckedVoucherEntryIds(Long vId, Set<Long> vEntryIds);

    Map<Long, Set<Long>> batchGetCheckedVoucherEntryIds(Map<Long, Set<Long>> vEntryIds);
}
