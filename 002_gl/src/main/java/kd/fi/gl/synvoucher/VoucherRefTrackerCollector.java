/*
 * Buffers voucher reference tracking records, each stamped with the current user name and time. It
 * writes them in one batch through VoucherRefTrackerService on close, which suits
 * try-with-resources.
 */
package kd.fi.gl.synvoucher;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.fi.gl.business.service.synbook.VoucherRefTrackerService;
import kd.fi.gl.business.vo.synbook.VoucherRefTrackerVO;
import kd.fi.gl.util.TipsUtils;

public class VoucherRefTrackerCollector implements AutoCloseable{

	private final List<VoucherRefTrackerVO> voucherRefTrackerVOList;

	private boolean closeStatus = false;

	public VoucherRefTrackerCollector(int initialCapacity) {
		super();
		this.voucherRefTrackerVOList =  new ArrayList<>(initialCapacity);
	}

	public void addTracker(Long sourceVoucherId, Long targetBookId, String msg) {
		ensureCloseStatus();

		// The message is cut to 500 by TipsUtils for the fi database route before it is stored.
		msg = TipsUtils.safeTruncate(msg, 500, DBRoute.of("fi"));
		VoucherRefTrackerVO voucherRefTrackerVO = new VoucherRefTrackerVO(RequestContext.get().getUserName(), msg, new Date(), sourceVoucherId, targetBookId);
		voucherRefTrackerVOList.add(voucherRefTrackerVO);
	}

	private void ensureCloseStatus() {
		if(closeStatus) {
			throw new IllegalStateException("Collector was already closed.");
		}
	}

	@Override
	public void close() {
		// An empty collector returns without marking itself closed, so it still accepts trackers.
		// closeStatus is set only after the save returns, so a failed save leaves the collector
		// open.
		if(closeStatus || voucherRefTrackerVOList.isEmpty()) {
			return;
		}
		VoucherRefTrackerService.clearAndSaveVoucherRefTrackers(voucherRefTrackerVOList);
		closeStatus = true;
	}
}
