/*
 * Reverses posting: after the base org check, poster and post time are cleared and the posted flag
 * is set to false.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 反过账：清除过账人、过账时间并取消过账标记（操作键 antipost）
 */
public class AntiPostVoucherService extends AbstractVoucherService {

    @Override
    protected void fillVoucher(DynamicObject voucher, OperateOption option) {
        voucher.set("poster", null);
        voucher.set("posttime", null);
        voucher.set("ispost", false);
    }
}
