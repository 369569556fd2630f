/*
 * Validates the flex values of an entry's account and of its main cash-flow item. Each path runs
 * the same fixed order: must-input of the account's required flexes, then availability of the
 * account's flex values, then required assistants of the cash-flow item, then availability of the
 * cash-flow item's flex values. It stops at the first error. The entry path works from the entry
 * wrapper and its dynamic object. The row path runs only when no entry wrapper is given, and works
 * from flex JSON that it fetches from the context's flex-id cache using the row's group ids.
 * Availability checks can be forced on by a bill parameter; otherwise they are skipped for several
 * kinds of voucher.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.Optional;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.validate.AssGrpMustInputValidator;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.CfMainItemWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

/**
 * 辅助核算项校验
 */
public class FlexValueValidator implements IVchEntryValidator {


    /**
     * Held as a supplier, so the parameter is looked up at each use rather than once when the
     * class loads. When it is true, availability checks run for every voucher regardless of source
     * or kind.
     */
    private static final Supplier<Boolean> alwaysCheckAvailable = () -> BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.flex.alwaysCheckAvailable", false);

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper entryWrapper, VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();
        AccountWrapper accountWrapper = entryWrapper.getAccount();
        // Starts empty, so that when must-input is skipped the availability check can still run.
        Optional<String> error = Optional.empty();
        if (this.isEnableMustInputValidate(vchExtDataEntityWrapper, entryWrapper, voucherContext)) {
            error = voucherContext.getAccountFlexValueValidateService().validateMustInput(accountWrapper, entryWrapper);
        }

        // Availability is checked only after must-input passes, so at most one account error is
        // reported.
        if (!error.isPresent() && this.isEnableAvailableValidate(vchExtDataEntityWrapper)) {
            error = voucherContext.getAccountFlexValueValidateService().validateAvailable(accountWrapper, entryWrapper, "assgrp", vchExtDataEntityWrapper.getOrgId());
        }

        if (error.isPresent()) {
            return result.setErrorMsg(error.get());
        }
        // The cash-flow item check runs on the entry's dynamic object with a null first argument,
        // and any non-empty message it returns wins over the cash-flow availability check.
        String errorMsg = AssGrpMustInputValidator.validateCFItem(null, entryWrapper.getEntryDyn());
        if (!StringUtils.isEmpty(errorMsg)) {
            return result.setErrorMsg(errorMsg);
        }
        // The error is still empty at this point, because a present one returned earlier. It
        // becomes present only if the cash-flow item availability check reports one.
        if (this.isEnableAvailableValidate(vchExtDataEntityWrapper)) {
            if (entryWrapper.getCfMainItem() != null) {
                CfMainItemWrapper cfMainItem = entryWrapper.getCfMainItem();
                error = voucherContext.getCashFlowItemFlexValueValidateService().validateAvailable(cfMainItem, entryWrapper, "maincfassgrp", vchExtDataEntityWrapper.getOrgId());
            }
        }
        if (error.isPresent()) {
            return result.setErrorMsg(error.get());
        }

        return result;
    }

    /**
     * Must-input applies only to assist accounts that declare required flexes. For profit
     * vouchers, accounts of type "4" are exempt.
     */
    private boolean isEnableMustInputValidate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper entryWrapper, VoucherContext voucherContext) {
        AccountWrapper accountWrapper = entryWrapper.getAccount();
        String accountType = accountWrapper.getAccountType();
        return (!vchExtDataEntityWrapper.isProfitVch() || !"4".equals(accountType)) && accountWrapper.isAssist() && !accountWrapper.getRequiredFlexs().isEmpty();
    }

    /**
     * When the parameter is off, availability is skipped for final-process, carry-over and
     * reversal vouchers, and for source types "4" and "a". For example, a reversed voucher returns
     * false whatever its source type.
     */
    private boolean isEnableAvailableValidate(VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        if (alwaysCheckAvailable.get()) {
            return true;
        } else {
            boolean dapVch = "4".equals(vchExtDataEntityWrapper.getVchDynWrapper().getSourceType());
            boolean isSyncVch = "a".equals(vchExtDataEntityWrapper.getVchDynWrapper().getSourceType());
            return !vchExtDataEntityWrapper.isFinalProcessVch()
                    && !dapVch
                    && !isSyncVch
                    && !vchExtDataEntityWrapper.getVchDynWrapper().isReverse()
                    && !vchExtDataEntityWrapper.isCarryOverVch();
        }
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper entryWrapper, VoucherRowWrapper mapper, VoucherContext voucherContext) {
        if (entryWrapper != null) {
            return this.validate(vchExtDataEntityWrapper, entryWrapper, voucherContext);
        } else {
            ValidateResult result = ValidateResult.create();
            Optional<String> error = Optional.empty();
            // The row stores only a flex group id; the JSON text passed to the services comes from
            // the context cache under that id.
            String flexJson = voucherContext.getFlexIdValueCache().get(mapper.getFlexGroupId());
            if (this.isEnableMustInputValidate(vchExtDataEntityWrapper, mapper)) {
                error = voucherContext.getAccountFlexValueValidateService().validateMustInput(mapper.getAccount(), flexJson);
            }

            // This uses the row variant of the condition, which also needs an assist account and a
            // flex group id above zero, so rows with no stored flex group skip availability.
            if (!error.isPresent() && this.isEnableAvailableValidate(vchExtDataEntityWrapper, mapper)) {
                error = voucherContext.getAccountFlexValueValidateService().validateAvailable(mapper.getAccount(), flexJson, vchExtDataEntityWrapper.getOrgId());
            }

            if (error.isPresent()) {
                return result.setErrorMsg(error.get());
            }

            // The cash-flow item's flex values sit under a separate group id and are looked up in
            // the same cache.
            String cfFlexJson = voucherContext.getFlexIdValueCache().get(mapper.getCfFlexGroupId());
            if (this.isEnableCashFlowMustInputValidate(mapper)) {
                String errorMsg = AssGrpMustInputValidator.validateCFItemAsstMuestInput(cfFlexJson, mapper.getMainCfItem());
                if (!StringUtils.isEmpty(errorMsg)) {
                    return result.setErrorMsg(errorMsg);
                }
            }

            // Unlike the account check, this uses the voucher-level condition, so it runs even
            // when the cash-flow group id is zero, provided a cash-flow main item exists.
            if (this.isEnableAvailableValidate(vchExtDataEntityWrapper)) {
                if (mapper.getCfMainItem() != null) {
                    error = voucherContext.getCashFlowItemFlexValueValidateService().validateAvailable(mapper.getCfMainItem(), cfFlexJson, vchExtDataEntityWrapper.getOrgId());
                }
            }

            if (error.isPresent()) {
                return result.setErrorMsg(error.get());
            }

            return result;
        }
    }

    private boolean isEnableMustInputValidate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherRowWrapper rowMapper) {
        AccountWrapper accountWrapper = rowMapper.getAccount();
        String accountType = accountWrapper.getAccountType();
        return (!vchExtDataEntityWrapper.isProfitVch() || !"4".equals(accountType)) && accountWrapper.isAssist() && !accountWrapper.getRequiredFlexs().isEmpty();
    }

    private boolean isEnableAvailableValidate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherRowWrapper rowMapper) {
        if (alwaysCheckAvailable.get()) {
            return true;
        } else {
            boolean dapVch = "4".equals(vchExtDataEntityWrapper.getVchDynWrapper().getSourceType());
            boolean isSyncVch = "a".equals(vchExtDataEntityWrapper.getVchDynWrapper().getSourceType());
            return !vchExtDataEntityWrapper.isFinalProcessVch()
                    && !dapVch
                    && !isSyncVch
                    && !vchExtDataEntityWrapper.getVchDynWrapper().isReverse()
                    && !vchExtDataEntityWrapper.isCarryOverVch()
                    && rowMapper.getAccount().isAssist()
                    && rowMapper.getFlexGroupId() > 0L;
        }
    }

    /**
     * Cash-flow must-input applies only when the main item is an assist item and at least one of
     * its assistentry rows has isrequire set. A null item disables the check.
     */
    private boolean isEnableCashFlowMustInputValidate(VoucherRowWrapper rowMapper) {
        DynamicObject cashFlowMainItem = rowMapper.getMainCfItem();
        return cashFlowMainItem != null && cashFlowMainItem.getBoolean("isassist")
                && cashFlowMainItem.getDynamicObjectCollection("assistentry").stream().anyMatch((x) -> x.getBoolean("isrequire"));
    }
}
