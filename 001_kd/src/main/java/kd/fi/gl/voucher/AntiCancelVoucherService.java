/*
 * Reverses a cancellation by clearing the canceller once the base org check on the voucher passes.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 凭证生效（反作废）：清除作废人
 */
public class AntiCancelVoucherService extends AbstractVoucherService {

    @Override
    protected void fillVoucher(DynamicObject voucher, OperateOption option) {
        voucher.set("canceller", null);
    }
}
