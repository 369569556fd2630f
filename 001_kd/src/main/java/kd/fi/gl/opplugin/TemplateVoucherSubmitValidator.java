/*
 * Rejects each template voucher whose voucherentity row count is above the limit from
 * BillParamService, which is read once per validate call.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.util.BusinessLimitService;

public class TemplateVoucherSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        int templateVchEntityLimitSize = BillParamService.getTemplateVchEntityLimitSize();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject templateVoucher = dataEntity.getDataEntity();
            DynamicObjectCollection entries = templateVoucher.getDynamicObjectCollection("voucherentity");
            // checkSizeLimit builds the message, with one formatter giving "" and the other the
            // localized limit text.
            String message = BusinessLimitService.checkSizeLimit(templateVchEntityLimitSize, entries.size(),
                    size -> "",
                    size -> ResManager.loadKDString("模式凭证的分录行不能超过%s行，请修改后重试。", "TemplateVoucherSubmitValidator_0",
                            "fi-gl-opplugin", size));
            // The error is added only through this comparison: with a limit of 500, a voucher with
            // 501 rows fails and one with exactly 500 passes.
            if (entries.size() > templateVchEntityLimitSize) {
                addErrorMessage(dataEntity, message);
            }
        }
    }
}
