/*
 * Checks that the original-currency debit and credit totals of the voucher's entry summary agree
 * at the voucher's original amount precision. On a mismatch it reports the debit, the credit and
 * their difference.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/**
 * 已填金额分录的原币借贷方合计必须相等
 */
public class OriAmountTotalValidator implements IVchEntriesSummaryValidator {

    @Override
    public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        long orgId = vchExtDataEntityWrapper.getOrgId();
        // Profit vouchers and multi-currency vouchers are skipped. The check also requires the
        // organisation's original-amount configuration to be on, and applies the same
        // off-balance-sheet rule as the local-currency check.
        return !vchExtDataEntityWrapper.isProfitVch() && !vchExtDataEntityWrapper.isMultiCurrency() && (!vchExtDataEntityWrapper.isExistsOffBalanceSheetAccount() || voucherContext.getOffSheetAccountValidateConfigCache().get(orgId)) && voucherContext.getOriAmountValidateConfigCache().get(orgId);
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();
        VoucherEntriesSummary voucherEntriesSummary = vchExtDataEntityWrapper.getVoucherEntriesSummary();
        // Only one difference can come from this comparison; the lambda sets the message on the
        // same result object that is returned, and the difference is debit minus credit.
        voucherEntriesSummary.getDebitOriTotal().differenceWith(voucherEntriesSummary.getCreditOriTotal(), vchExtDataEntityWrapper.getOriAmtPrecision()).ifPresent((triple) -> {
            String description = triple.getLeft().getDescription(vchExtDataEntityWrapper, voucherContext);
            result.setErrorMsg(String.format(ResManager.loadKDString("%1$s原币借贷不相等，借方金额%2$s，贷方金额%3$s，差异金额%4$s。", "LocAmountTotalValidator_0", GLApp.instance.oppluginModule()), description, triple.getMiddle().toPlainString(), triple.getRight().toPlainString(), triple.getMiddle().subtract(triple.getRight())));
        });
        return result;
    }

}
