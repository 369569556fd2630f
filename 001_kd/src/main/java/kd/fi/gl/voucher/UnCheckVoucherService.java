/*
 * Undoes cashier review, the reverse of CheckVoucherService: the cashier is cleared and ischeck
 * goes back to code "b".
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取消出纳复核：清除出纳并标记为待复核（b）（操作键 uncheck）
 */
public class UnCheckVoucherService extends AbstractVoucherService {

    @Override
    protected void fillVoucher(DynamicObject voucher, OperateOption option) {
        voucher.set("cashier", null);
        voucher.set("ischeck", "b");
    }
}
