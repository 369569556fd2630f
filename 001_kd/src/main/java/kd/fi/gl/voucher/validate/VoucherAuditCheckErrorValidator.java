/*
 * Rejects the audit of each voucher whose errorstatus is "1", with a message that includes the
 * stored error text when there is one.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 审核校验：被标记为错误且尚未修改提交（errorstatus 为 1）的凭证不允许审核
 */
public class VoucherAuditCheckErrorValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            // Only the exact value "1" blocks the audit; null or any other value passes.
            if ("1".equals(voucher.getString("errorstatus"))) {
                String errorMsg = voucher.getString("errormsg");
                // A blank errormsg gives the generic message; otherwise the text fills the %s
                // placeholder of the second message.
                addErrorMessage(entity, StringUtils.isBlank(errorMsg)
                        ? ResManager.loadKDString("凭证已被标记为错误，请修改后再审核。", "VoucherAuditCheckErrorValidator_0", "fi-gl-opplugin")
                        : String.format(ResManager.loadKDString("凭证已被标记为错误（%s），请修改后再审核。", "VoucherAuditCheckErrorValidator_1", "fi-gl-opplugin"), errorMsg));
            }
        }
    }
}
