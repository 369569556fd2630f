/*
 * Extends DeleteVoucherService. Its afterDealSingleVoucher override only calls the parent's
 * version, so each voucher is handled exactly as the parent handles it.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

@Deprecated 
public class DeleteReverseVoucherService extends DeleteVoucherService {
    @Override
    public void afterDealSingleVoucher(DynamicObject voucher, OperateOption option) {
    	super.afterDealSingleVoucher(voucher , option);
    }
}
