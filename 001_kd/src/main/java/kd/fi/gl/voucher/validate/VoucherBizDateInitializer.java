/*
 * Runs as a validator only to fill in business dates. For each voucher it looks up its org's
 * business date option, then hands the option, the voucher and each entry that has an account to
 * the business date service.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.enums.voucher.VoucherBizDateOption;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;

/**
 * 保存时按组织的业务日期选项（只在表头或只在分录）初始化凭证及分录的业务日期；不报错
 */
public class VoucherBizDateInitializer extends AbstractValidator {

    @Override
    public void validate() {
        IVoucherBizDateService bizDateService = GLServiceFactory.getService(IVoucherBizDateService.class);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject voucherDyn = dataEntity.getDataEntity();
            VchDynWrapper voucher = new VchDynWrapper(voucherDyn);
            // The option is read per voucher because vouchers in one batch may belong to different
            // orgs.
            VoucherBizDateOption option = bizDateService.getOption(voucher.getOrgId());
            DynamicObjectCollection entries = voucherDyn.getDynamicObjectCollection("entries");
            for (DynamicObject entryDyn : entries) {
                // Entries without an account are skipped, so blank rows get no business date.
                if (entryDyn.getDynamicObject("account") == null) {
                    continue;
                }
                bizDateService.init(option, voucher, new VchEntryWrapper(entryDyn));
            }
        }
    }
}
