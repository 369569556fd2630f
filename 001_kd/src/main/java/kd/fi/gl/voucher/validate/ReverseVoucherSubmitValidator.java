/*
 * Runs submit checks only on vouchers flagged isreverse. Each one goes to
 * VoucherAgainst.saveValidator, and any non-blank text it returns is reported as a message.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.gl.common.VoucherAgainst;

public class ReverseVoucherSubmitValidator extends VoucherSubmitValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            boolean isReverse = dataEntity.getDataEntity().getBoolean("isreverse");
            if (isReverse) {
                this.entryValidate(dataEntity);
            }
        }
    }

    @Override
    public void entryValidate(ExtendedDataEntity dataEntity) {
        DynamicObject v = dataEntity.getDataEntity();
        // The second argument is false, and the third is whether isFromDapOption accepts the
        // current operation option.
        String str = VoucherAgainst.saveValidator(v, false, VoucherAgainst.isFromDapOption(this.getOption()));
        if (StringUtils.isNotBlank(str)) {
            addMessage(dataEntity, str);
        }
    }

    /**
     * Always returns Error as the level.
     */
    public ErrorLevel getErrorLevl() {
        return ErrorLevel.Error;
    }
}
