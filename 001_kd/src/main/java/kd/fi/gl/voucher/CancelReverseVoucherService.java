/*
 * Extends CancelVoucherService. Its afterDealSingleVoucher override only delegates to the parent,
 * so each voucher is handled exactly as the parent handles it.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class CancelReverseVoucherService  extends CancelVoucherService{
	@Override
    public void afterDealSingleVoucher(DynamicObject voucher, OperateOption option){
        super.afterDealSingleVoucher(voucher, option);
    }

}
