/*
 * Undoes an audit by clearing the auditor and audit date once the base class has checked the
 * voucher's org.
 */
package kd.fi.gl.voucher;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 反审核凭证：清除审核人、审核日期（操作键 antiaudit）
 */
public class AntiAuditVoucherService extends AbstractVoucherService {

    @Override
    protected void fillVoucher(DynamicObject voucher, OperateOption option) {
        voucher.set("auditor", null);
        voucher.set("auditdate", null);
    }
}
