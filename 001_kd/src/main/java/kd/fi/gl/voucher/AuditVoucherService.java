/*
 * Records an audit on each voucher that passes the base org check. The current request user's id
 * goes into auditor_id and the audit date is the present moment.
 */
package kd.fi.gl.voucher;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 审核凭证：记录审核人、审核日期（由操作插件按操作键 audit 反射创建）
 */
public class AuditVoucherService extends AbstractVoucherService {

    @Override
    protected void fillVoucher(DynamicObject voucher, OperateOption option) {
        voucher.set("auditor_id", RequestContext.get().getCurrUserId());
        voucher.set("auditdate", new Date());
    }
}
