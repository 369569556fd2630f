/*
 * Checks the auxiliary-item (DescFlex) values on one voucher entry in two stages: a required-input
 * check, then an availability check against the voucher's organisation. Each stage is switched on
 * or off by properties of the voucher. Both validate overloads take the DescFlex definition from
 * the VoucherContext cache and hand the real checks to the context's validation service. The
 * availability stage runs only when the required stage found nothing, so at most one message comes
 * back. The row overload reads the values as a JSON string cached by group id instead of from an
 * entry wrapper.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.Optional;
import java.util.function.Supplier;

import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.DescFlexesWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

/**
 * 辅助项值校验
 */
public class DescFlexValueValidator implements IVchEntryValidator {

    /**
     * A Supplier, so the bill parameter lookup runs each time get() is called rather than once at
     * class load; it defaults to false when the parameter is absent.
     */
    private static final Supplier<Boolean> alwaysCheckAvailable = () -> BillParamUtil
            .getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.flex.alwaysCheckAvailable", false);

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();
        Optional<String> error = Optional.empty();
        // An id of 0 means the entry carries no DescFlex definition, so the empty success result
        // is returned unchanged.
        long descFlexesId = vchEntryWrapper.getDescFlexesId();
        if (descFlexesId != 0L) {
            DescFlexesWrapper descFlexes = voucherContext.getDescFlexesCache().get(descFlexesId);

            if (isEnableMustInputValidate(vchExtDataEntityWrapper, descFlexes)) {
                error = voucherContext.getDescFlexValueValidateService().validateMustInput(descFlexes, vchEntryWrapper);
            }
            // Availability is checked only after the required-input check passed, so a missing
            // value is reported before an unavailable one.
            if (!error.isPresent() && isEnableAvailableValidate(vchExtDataEntityWrapper)) {
                error = voucherContext.getDescFlexValueValidateService().validateAvailable(descFlexes, vchEntryWrapper,
                        "descassgrp", vchExtDataEntityWrapper.getOrgId());
            }
            if (error.isPresent()) {
                return result.setErrorMsg(error.get());
            }
        }
        return result;
    }

    private boolean isEnableMustInputValidate(VchExtDataEntityWrapper vchExtDataEntityWrapper,
            DescFlexesWrapper descFlexes) {
        // Source type "a" marks what the code calls a sync voucher; such vouchers, final-process,
        // reversal and carry-over vouchers, and definitions with no required fields all skip the
        // required-input check.
        boolean isSyncVch = "a".equals(vchExtDataEntityWrapper.getVchDynWrapper().getSourceType());
        return !vchExtDataEntityWrapper.isFinalProcessVch()
                && !isSyncVch
                && !vchExtDataEntityWrapper.getVchDynWrapper().isReverse()
                && !vchExtDataEntityWrapper.isCarryOverVch() && !descFlexes.getRequiredFlexs().isEmpty();
    }

    private boolean isEnableAvailableValidate(VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        // When the parameter is on it overrides every exclusion below, so availability is checked
        // for all vouchers.
        if (alwaysCheckAvailable.get()) {
            return true;
        }
        // Source type "4" is excluded here but not from the required-input check.
        boolean dapVch = "4".equals(vchExtDataEntityWrapper.getVchDynWrapper().getSourceType());
        boolean isSyncVch = "a".equals(vchExtDataEntityWrapper.getVchDynWrapper().getSourceType());
        return !vchExtDataEntityWrapper.isFinalProcessVch()
                && !dapVch
                && !isSyncVch
                && !vchExtDataEntityWrapper.getVchDynWrapper().isReverse()
                && !vchExtDataEntityWrapper.isCarryOverVch();
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
        // A non-null entry takes precedence, so callers holding an entry share the entry logic
        // above.
        if (vchEntryWrapper != null) {
            return validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
        }

        ValidateResult result = ValidateResult.create();
        Optional<String> error = Optional.empty();
        String flexJson = voucherContext.getDescFlexIdValueCache().get(vchRowWrapper.getDescFlexGrpId());
        DescFlexesWrapper descFlexes = voucherContext.getDescFlexesCache().get(vchRowWrapper.getDescFlexesId());
        // No cached definition for the row's id means nothing to check, and the row passes.
        if (descFlexes != null) {
            if (isEnableMustInputValidate(vchExtDataEntityWrapper, descFlexes)) {
                error = voucherContext.getDescFlexValueValidateService().validateMustInput(descFlexes, flexJson);
            }
            if (!error.isPresent() && isEnableAvailableValidate(vchExtDataEntityWrapper, vchRowWrapper)) {
                error = voucherContext.getDescFlexValueValidateService().validateAvailable(descFlexes, flexJson,
                        vchExtDataEntityWrapper.getOrgId());
            }
            if (error.isPresent()) {
                return result.setErrorMsg(error.get());
            }
        }
        return result;
    }

    private boolean isEnableAvailableValidate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherRowWrapper vchRowWrapper) {
        if (alwaysCheckAvailable.get()) {
            return true;
        }
        boolean dapVch = "4".equals(vchExtDataEntityWrapper.getVchDynWrapper().getSourceType());
        boolean isSyncVch = "a".equals(vchExtDataEntityWrapper.getVchDynWrapper().getSourceType());
        // Same exclusions as the entry variant, plus a positive group id: a group id of 0 means
        // the row has no recorded values, so availability is skipped.
        return !vchExtDataEntityWrapper.isFinalProcessVch()
                && !dapVch
                && !isSyncVch
                && !vchExtDataEntityWrapper.getVchDynWrapper().isReverse()
                && !vchExtDataEntityWrapper.isCarryOverVch() && vchRowWrapper.getDescFlexGrpId() > 0;
    }
}
