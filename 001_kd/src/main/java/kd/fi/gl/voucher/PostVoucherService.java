/*
 * Posting: each voucher that passes the base org check gets the current user's id as poster_id,
 * the current time as posttime, and ispost set to true.
 */
package kd.fi.gl.voucher;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 过账：记录过账人、过账时间并标记已过账（操作键 post）
 */
public class PostVoucherService extends AbstractVoucherService {

    @Override
    protected void fillVoucher(DynamicObject voucher, OperateOption option) {
        voucher.set("poster_id", RequestContext.get().getCurrUserId());
        voucher.set("posttime", new Date());
        voucher.set("ispost", true);
    }
}
