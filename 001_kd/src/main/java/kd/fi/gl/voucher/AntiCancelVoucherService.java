package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 凭证生效（反作废）：清除作废人
 */
public class AntiCancelVoucherService extends AbstractVoucherService {

    @Override
    public void beforDealSingleVoucher(DynamicObject voucher, OperateOption option) {
        if (voucher == null) {
            return;
        }
        super.beforDealSingleVoucher(voucher, option);
        voucher.set("canceller", null);
    }
}
