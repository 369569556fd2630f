package kd.fi.gl.voucher;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 作废凭证：记录作废人
 */
public class CancelVoucherService extends AbstractVoucherService {

    @Override
    public void beforDealSingleVoucher(DynamicObject voucher, OperateOption option) {
        if (voucher == null) {
            return;
        }
        super.beforDealSingleVoucher(voucher, option);
        voucher.set("canceller_id", RequestContext.get().getCurrUserId());
    }
}
