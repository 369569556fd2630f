/*
 * Marks a voucher cancelled by writing the current request user's id into canceller_id after the
 * base org check.
 */
package kd.fi.gl.voucher;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 作废凭证：记录作废人
 */
public class CancelVoucherService extends AbstractVoucherService {

    @Override
    protected void fillVoucher(DynamicObject voucher, OperateOption option) {
        voucher.set("canceller_id", RequestContext.get().getCurrUserId());
    }
}
