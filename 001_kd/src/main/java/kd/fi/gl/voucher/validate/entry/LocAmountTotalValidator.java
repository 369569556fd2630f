/*
 * Checks that local-currency debits equal credits across the voucher's filled entries. It first
 * compares the voucher summary's totals at the voucher's local amount precision. It then compares
 * each additional local-amount aggregator's totals at that aggregator's own precision. Every
 * imbalance found is collected and joined into one error message, so a single voucher can report
 * several differences at once.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.util.LocalAmountAggregator;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherValidateMsgFormatter;

/**
 * 已填金额分录的本位币借贷方合计必须相等
 */
public class LocAmountTotalValidator implements IVchEntriesSummaryValidator {

    @Override
    public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        long orgId = vchExtDataEntityWrapper.getOrgId();
        // Vouchers containing off-balance-sheet accounts are checked only when the organisation's
        // cached configuration allows it.
        return !vchExtDataEntityWrapper.isExistsOffBalanceSheetAccount() || voucherContext.getOffSheetAccountValidateConfigCache().get(orgId);
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();
        VoucherEntriesSummary voucherEntriesSummary = vchExtDataEntityWrapper.getVoucherEntriesSummary();
        List<String> errors = new ArrayList(2);
        // differenceWith yields a triple only when the totals differ at the given precision. Left
        // supplies the description, middle the debit total and right the credit total. The
        // difference shown is debit minus credit, so debit 100.00 against credit 90.00 reports
        // 10.00.
        voucherEntriesSummary.getDebitLocTotal().differenceWith(voucherEntriesSummary.getCreditLocTotal(), vchExtDataEntityWrapper.getVchDynWrapper().getLocCurAmtPrecision()).ifPresent((triple) -> {
            String description = triple.getLeft().getDescription(vchExtDataEntityWrapper, voucherContext);
            errors.add(String.format(ResManager.loadKDString("%1$s本位币借贷不相等，借方金额%2$s，贷方金额%3$s，差异金额%4$s。", "LocAmountTotalValidator_0", GLApp.instance.oppluginModule()), description, triple.getMiddle().toPlainString(), triple.getRight().toPlainString(), triple.getMiddle().subtract(triple.getRight())));
        });
        List<LocalAmountAggregator> amountAggregators = vchExtDataEntityWrapper.getLocalAmtAggregators();

        for (LocalAmountAggregator amountAggregator : amountAggregators) {
            // Each aggregator is compared at its own precision, and its message also names the
            // aggregator's currency field.
            amountAggregator.getDebitTotal().differenceWith(amountAggregator.getCreditTotal(), amountAggregator.getAmtPrecision()).ifPresent((triple) -> {
                String description = triple.getLeft().getDescription(vchExtDataEntityWrapper, voucherContext);
                errors.add(String.format(ResManager.loadKDString("%1$s%2$s借贷不相等。（借方金额：%3$s；贷方金额：%4$s；差异金额：%5$s）", "LocAmountTotalValidator_1", GLApp.instance.oppluginModule()), description, amountAggregator.getField().getCurrencyField().getDesc(), triple.getMiddle().toPlainString(), triple.getRight().toPlainString(), triple.getMiddle().subtract(triple.getRight())));
            });
        }

        // All collected imbalances are joined into a single message, and the result stays
        // successful when none were found.
        if (!errors.isEmpty()) {
            result.setErrorMsg(VoucherValidateMsgFormatter.get().join(errors));
        }

        return result;
    }

}
