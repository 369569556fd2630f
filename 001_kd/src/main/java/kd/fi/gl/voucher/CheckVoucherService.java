/*
 * Cashier review: after the base org check, the current user's id is stored as cashier_id and
 * ischeck becomes the code "c".
 */
package kd.fi.gl.voucher;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 出纳复核：记录出纳并标记为已复核（c）（操作键 check）
 */
public class CheckVoucherService extends AbstractVoucherService {

    @Override
    protected void fillVoucher(DynamicObject voucher, OperateOption option) {
        voucher.set("cashier_id", RequestContext.get().getCurrUserId());
        voucher.set("ischeck", "c");
    }
}
