/*
 * Checks, for one config, that an entry's amount equals the amount held in the field that the
 * config maps for the matching debit or credit side. The check runs only when the entry's currency
 * is the config's multi-local currency. Both the entry overload and the row overload hand their
 * wrapper to doValidate through the shared IVoucherEntry view. doValidate uses MulLocalVoucherWrap
 * to resolve the currency and the side amount.
 */
package kd.fi.gl.voucher.mc.validator.entry;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.CurrencyField;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.MetadataUtil;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.mc.wrap.MulLocalVoucherWrap;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

/**
 * 多币种金额必须相等校验
 */
public class MulLocalAmountValidator extends AbstractMulLocalEntryValidator{

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper entityWrapper, VchEntryWrapper vchEntryWrapper, VoucherContext voucherContext, MulLocalConfig config) {
        return doValidate(entityWrapper,vchEntryWrapper,config);
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper entityWrapper, VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext, MulLocalConfig config) {
        return doValidate(entityWrapper,vchRowWrapper,config);
    }

    private ValidateResult doValidate(VchExtDataEntityWrapper entityWrapper, IVoucherEntry entry, MulLocalConfig config){
        ValidateResult result = ValidateResult.create();
        // When this is true for the org, book type and voucher source type, the check uses the
        // voucher's local currency and the entry's local amount. Otherwise it uses the entry's own
        // currency and original amount.
        boolean usingLocalCalcMulLocal = config.isUsingLocalCalcMulLocal(entityWrapper.getOrgId(), entityWrapper.getBookTypeId(), entityWrapper.getVchDynWrapper().getSourceType());
        long currencyId;
        if (usingLocalCalcMulLocal) {
            currencyId = entityWrapper.getVchDynWrapper().getLocCurId();
        } else {
            currencyId = entry.getCurrencyId();
        }
        //币别与配置的多本位币币别相同时，金额须与多本位币金额一致
        if (currencyId == MulLocalVoucherWrap.getMulLocalCurrencyId(config, entityWrapper)){
            BigDecimal amount = usingLocalCalcMulLocal ? entry.getLocAmt() : entry.getOriAmt();
            String dc = entry.getEntryDC();
            // compareTo ignores scale, so 100.0 and 100.00 pass. The entry's debit or credit
            // direction selects which configured amount is compared.
            if (amount.compareTo(MulLocalVoucherWrap.getLocalAmount(config, entry, dc)) != 0) {
                String currencyName;
                if (usingLocalCalcMulLocal){
                    currencyName = CurrencyField.LOCAL.getDesc();
                }else {
                    currencyName = CurrencyField.ORIGINAL.getDesc();
                }
                // The message names the config's currency field as displayed on gl_voucher,
                // together with the local or original label chosen above.
                result.setErrorMsg(ResManager.loadKDString("“%1$s”金额需与“%2$s”金额一致。", "MulLocalAmountValidator_0", GLApp.instance.oppluginModule(),
                        MetadataUtil.getDisplayName("gl_voucher",config.getCurrencyField()), currencyName));
            }
        }

        return result;
    }
}
