/*
 * Summary-stage step that writes the totals back onto the voucher through
 * VoucherValidateUtil.setSummary and returns a new ValidateResult.create() result; isEnable keeps
 * its default of true.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherValidateUtil;

/**
 * 分录汇总完成后，把汇总结果（现金流量主表、补充表状态、摘要、借贷合计）写回凭证
 */
public class VchEntriesSummarySetter implements IVchEntriesSummaryValidator {

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        VoucherValidateUtil.setSummary(vchExtDataEntityWrapper);
        return ValidateResult.create();
    }
}
