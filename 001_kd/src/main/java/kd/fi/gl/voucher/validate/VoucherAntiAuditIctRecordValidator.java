/*
 * Blocks unaudit for vouchers reported by IctRecordUtil.checkIctRecordStatus. The whole batch is
 * passed in one call, and each entity whose id is in the returned set gets an error.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.util.IctRecordUtil;

/**
 * 反审核校验：已进入内部往来对账记录的凭证不允许反审核
 */
public class VoucherAntiAuditIctRecordValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<DynamicObject> vouchers = new ArrayList<>(this.dataEntities.length);
        for (ExtendedDataEntity entity : this.dataEntities) {
            vouchers.add(entity.getDataEntity());
        }
        // A single call covers the whole batch and returns the voucher ids to reject.
        Set<Long> inIctRecord = IctRecordUtil.checkIctRecordStatus(vouchers);
        // An empty result means no voucher is rejected, so the second loop is skipped.
        if (inIctRecord.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity entity : this.dataEntities) {
            if (inIctRecord.contains(entity.getDataEntity().getLong("id"))) {
                addErrorMessage(entity, ResManager.loadKDString("凭证已存在内部往来对账记录，不允许反审核。",
                        "VoucherAntiAuditIctRecordValidator_0", "fi-gl-opplugin"));
            }
        }
    }
}
