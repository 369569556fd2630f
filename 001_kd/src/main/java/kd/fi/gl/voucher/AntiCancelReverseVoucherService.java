/*
 * Extends AntiCancelVoucherService. Its afterDealSingleVoucher override only calls the parent's
 * version and adds nothing of its own.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

@Deprecated 
public class AntiCancelReverseVoucherService extends AntiCancelVoucherService {
	@Override
	public void afterDealSingleVoucher(DynamicObject voucher, OperateOption option) {
		super.afterDealSingleVoucher(voucher, option);

	}

}
