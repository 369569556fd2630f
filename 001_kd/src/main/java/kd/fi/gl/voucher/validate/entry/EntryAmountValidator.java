/*
 * Checks the debit and credit amounts on one voucher entry. Both overloads gather the same five
 * values, local and original debit and credit plus quantity, from named fields of an entry or from
 * column positions of a row, and pass them to doValidate. doValidate also looks at every extra
 * local amount field the voucher defines, read through IVoucherEntry.getAmount. It rejects an
 * all-zero entry unless a bill parameter allows it, then an entry with both sides filled, then an
 * original amount without a local one, and last an entry with no amount when zero amounts are not
 * allowed. The first failure is returned.
 */
package kd.fi.gl.voucher.validate.entry;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.business.vo.voucher.Amount;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

/**
 * 借贷金额校验
 */
public class EntryAmountValidator implements IVchEntryValidator {

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherContext voucherContext) {
        return doValidate(vchExtDataEntityWrapper, vchEntryWrapper, vchEntryWrapper.getDebitLocAmt(),
                vchEntryWrapper.getCreditLocAmt(), vchEntryWrapper.getDebitOriAmt(), vchEntryWrapper.getCreditOriAmt(),
                vchEntryWrapper.getBigDecimal("quantity"));
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
        if (vchEntryWrapper != null) {
            return validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
        }

        // 第 19 列为数量
        return doValidate(vchExtDataEntityWrapper, vchRowWrapper, vchRowWrapper.getDebitLocAmt(),
                vchRowWrapper.getCreditLocAmt(), vchRowWrapper.getDebitOriAmt(), vchRowWrapper.getCreditOriAmt(),
                vchRowWrapper.getBigDecimal(19));
    }

    private ValidateResult doValidate(VchExtDataEntityWrapper vchExtDataEntityWrapper, IVoucherEntry entry,
            BigDecimal localDebit, BigDecimal localCredit, BigDecimal originalDebit, BigDecimal originalCredit,
            BigDecimal quantity) {
        // Maps each extra local amount field configured on the voucher to this entry's amount in
        // it; these count alongside the main local debit and credit in every check below.
        Map<AmountField, Amount> localAmounts = vchExtDataEntityWrapper.getLocalAmountFields().stream()
                .collect(Collectors.toMap(x -> x, entry::getAmount));

        // 数量、原币金额、本位币金额不能同时为空
        if (isEmptyEntry(localDebit, localCredit, originalDebit, originalCredit, quantity)
                && isEmptyEntry(localAmounts.values().stream()
                .flatMap(x -> Stream.of(x.getDebit(), x.getCredit())).toArray(BigDecimal[]::new))) {
            // Empty means quantity, original and local amounts and the debit and credit of every
            // extra local field are all null or zero; EMPTY_ENTRY_SUBMITTABLE then decides between
            // pass and error.
            if (emptyEntrySubmittable()) {
            	return ValidateResult.create();
            }
            return ValidateResult.create()
                    .setErrorMsg(ResManager.loadKDString("数量、原币金额、本位币金额不允许全部为零，请检查。", "EntryAmountValidator_0", GLApp.instance.oppluginModule()));
        }
        // 判断借贷金额是不是都有值 各取一个非空值判断
        boolean isDebit =
                !nullOrZero(localDebit) || !nullOrZero(originalDebit) || localAmounts.values().stream()
                        .anyMatch(x -> !nullOrZero(x.getDebit()));
        // A side counts as filled when any of its local, original or extra local amounts is
        // non-zero; for example, local debit 100 with original credit 5 makes both true and fails.
        boolean isCredit =
                !nullOrZero(localCredit) || !nullOrZero(originalCredit) || localAmounts.values().stream()
                        .anyMatch(x -> !nullOrZero(x.getCredit()));
        if (isDebit && isCredit) {
            return ValidateResult.create().setErrorMsg(ResManager.loadKDString("借贷方都有值","EntryAmountValidator_1", GLApp.instance.oppluginModule()));
        }
        // 本位币为0
        boolean isLocalNonValue =
                nullOrZero(localDebit) && nullOrZero(localCredit) && localAmounts.values().stream()
                        .allMatch(x -> nullOrZero(x.getDebit()) && nullOrZero(x.getCredit()));
        // 原币为0
        boolean isOriginalNonValue = nullOrZero(originalDebit) && nullOrZero(originalCredit);
        // 参数未勾选【金额为零允许提交】：原币有值 且 本位币无值 ==> 报错。
        if (!vchExtDataEntityWrapper.isAmountNonMustInput() && !isOriginalNonValue && isLocalNonValue) {
            // Reached when zero amounts are not allowed, the original side has a value and all
            // local amounts are zero, for example original debit 50 with local debit 0.
            return ValidateResult.create()
                    .setErrorMsg(ResManager.loadKDString("“原币”有值，不允许“本位币”为零。", "EntryAmountValidator_2", GLApp.instance.oppluginModule()));
        }
        // True only when zero amounts are not allowed and the voucher is neither a reversal nor a
        // final-process voucher.
        boolean validateAmountMustInput = validateAmountMustInput(vchExtDataEntityWrapper);
        if (validateAmountMustInput) {
            if (vchExtDataEntityWrapper.isFinalProcessVch()) {
                // 期末凭证：本位币无值 => 报错
                if (isLocalNonValue) {
                    return ValidateResult.create()
                            .setErrorMsg(ResManager.loadKDString("未勾选“金额为零允许提交”参数，请检查本位币是否录入。", "EntryAmountValidator_3", GLApp.instance.oppluginModule()));
                }
            } else {
                // 非期末凭证：参数未勾选【金额为零允许提交】，原币和本位币均无值 ==> 报错。
                if (isOriginalNonValue && isLocalNonValue) {
                    // An entry with quantity 3 and every amount zero gets here: it is not empty,
                    // no side is filled, and the original-without-local rule does not apply.
                    return ValidateResult.create()
                            .setErrorMsg(ResManager.loadKDString("未勾选“金额为零允许提交”参数，请检查本位币和原币是否录入。", "EntryAmountValidator_4", GLApp.instance.oppluginModule()));
                }
            }
        }
        return ValidateResult.create();
    }

    private boolean validateAmountMustInput(VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        return !vchExtDataEntityWrapper.isAmountNonMustInput()
                && !vchExtDataEntityWrapper.getVchDynWrapper().isReverse() && !vchExtDataEntityWrapper.isFinalProcessVch();
    }

    private boolean emptyEntrySubmittable() {
        // Reads the EMPTY_ENTRY_SUBMITTABLE bill parameter on each call.
        return GLBillParamEnum.EMPTY_ENTRY_SUBMITTABLE.getBooleanValue();
    }

    /**
     * 不存在一个以上非空值。空分录判断
     */
    private static boolean isEmptyEntry(BigDecimal... allValues) {
        // With no extra local fields configured, the second isEmptyEntry call gets an empty array
        // and returns true, so only the five main values decide.
        if (allValues == null || allValues.length == 0) {
            return true;
        }
        return Arrays.stream(allValues).allMatch(EntryAmountValidator::nullOrZero);
    }

    private static boolean nullOrZero(BigDecimal bigDecimal) {
        // Uses signum so that scale is ignored: 0.00 counts as zero, whereas
        // equals(BigDecimal.ZERO) would not.
        return bigDecimal == null || bigDecimal.signum() == 0;
    }
}
