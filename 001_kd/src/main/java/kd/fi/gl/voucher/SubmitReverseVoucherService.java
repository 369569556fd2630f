/*
 * Extends SubmitStandradVoucherService. Its afterDealSingleVoucher override only delegates to the
 * parent and adds no behaviour of its own.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

@Deprecated 
public class SubmitReverseVoucherService extends SubmitStandradVoucherService {

    @Override
    public void afterDealSingleVoucher(DynamicObject voucher, OperateOption option){
        super.afterDealSingleVoucher(voucher, option);
    }
}
