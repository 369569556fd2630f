/*
 * Static service for voucher reference trackers, records linking a source voucher to a target
 * book. Saving runs in one required transaction: trackers for each (source voucher, target book)
 * pair in the batch are deleted first and the new ones inserted, so a failure rolls both back.
 * Reads return trackers for source vouchers in a target book, optionally reduced to the latest one
 * per source voucher.
 */
package kd.fi.gl.business.service.synbook;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.gl.business.dao.synbook.VoucherRefTrackerDao;
import kd.fi.gl.business.vo.synbook.VoucherRefTrackerVO;
import kd.fi.gl.common.Tuple;

public class VoucherRefTrackerService {
    public static void clearAndSaveVoucherRefTrackers(Collection<VoucherRefTrackerVO> voucherRefTrackerVOList) {
        try (TXHandle txHandle = TX.required()) {
            try {
                List<Tuple<Long, Long>> voucherIdBookIdTupleList = voucherRefTrackerVOList.stream()
                        .map(tracker -> Tuple.create(tracker.getSourceVoucherId(), tracker.getTargetBookId()))
                        .collect(Collectors.toList());
                deleteBySrcVoucherAndTargetBook(voucherIdBookIdTupleList);

                VoucherRefTrackerDao.batchSaveVoucherRefTrackers(voucherRefTrackerVOList);
            } catch (Exception e) {
                // Marks rollback before rethrowing so the delete is not kept without the insert.
                txHandle.markRollback();
                throw e;
            }
        }
    }

    public static List<VoucherRefTrackerVO> getTrackersBySourceVouchers(
            Collection<Long> sourceVoucherIds, Long targetBookId) {
        return VoucherRefTrackerDao.getTrackersBySourceVouchers(sourceVoucherIds, targetBookId);
    }

    public static Map<Long, VoucherRefTrackerVO> getLatestLogsBySourceAndTarget(
            Collection<Long> sourceVoucherIds, Long targetBookId) {
        List<VoucherRefTrackerVO> voucherRefTrackerVOList = getTrackersBySourceVouchers(sourceVoucherIds, targetBookId);

        if (voucherRefTrackerVOList.isEmpty()) {
            return Collections.emptyMap();
        }

        // When one source voucher has several trackers, the one with the later opDate is kept; on
        // equal dates after() is false, so the one met later replaces the earlier.
        return voucherRefTrackerVOList.stream()
                .collect(Collectors.toMap(
                        VoucherRefTrackerVO::getSourceVoucherId,
                        log -> log,
                        (existing, replacement) -> existing.getOpDate().after(replacement.getOpDate()) ? existing : replacement
                ));
    }

    public static void deleteBySrcVoucherAndTargetBook(List<Tuple<Long, Long>> voucherIdBookIdTupleList) {
        // An empty list skips the DAO call.
        if (voucherIdBookIdTupleList.isEmpty()) {
            return;
        }
        // Each pair becomes one parameter row of [sourceVoucherId, targetBookId].
        List<Object[]> params = voucherIdBookIdTupleList.stream()
                .map(tuple -> new Object[]{tuple.item1, tuple.item2})
                .collect(Collectors.toList());

        VoucherRefTrackerDao.deleteBySrcVoucherAndTargetBook(params);
    }
}
