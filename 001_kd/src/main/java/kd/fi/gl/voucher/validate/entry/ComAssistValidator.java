/*
 * Checks common dimensions on entries when the voucher's account table has any. Required input is
 * checked first and availability second, both through ComAssistValidateService, stopping at the
 * first error. Loaded entries and database rows take the same path, and the entry wrapper is used
 * whenever one is present.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.Optional;

import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.voucher.validate.service.ComAssistValidateService;

/**
 * 公共维度校验：必录、可用（明细、未禁用）
 */
public class ComAssistValidator implements IVchEntryValidator {

    private static boolean hasComAssist(VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        ComAssistTable table = vchExtDataEntityWrapper.getAccountTable();
        // The table comes from the voucher, not the entry, so every entry of a voucher gets the
        // same enable answer.
        return table != null && table.existCommonAssists();
    }

    @Override
    public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherContext voucherContext) {
        return hasComAssist(vchExtDataEntityWrapper);
    }

    @Override
    public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
        return hasComAssist(vchExtDataEntityWrapper);
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherContext voucherContext) {
        ComAssistTable table = vchExtDataEntityWrapper.getAccountTable();
        Optional<String> error = ComAssistValidateService.validateMustInput(table, vchEntryWrapper);
        // Availability is checked only after required input passes, so each entry reports at most
        // one common dimension error.
        if (!error.isPresent()) {
            error = ComAssistValidateService.validateAvaiable(table, vchEntryWrapper);
        }
        return toResult(error);
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
        if (vchEntryWrapper != null) {
            return validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
        }
        ComAssistTable table = vchExtDataEntityWrapper.getAccountTable();
        // The row path mirrors the entry path, passing the row wrapper to the same two service
        // methods.
        Optional<String> error = ComAssistValidateService.validateMustInput(table, vchRowWrapper);
        if (!error.isPresent()) {
            error = ComAssistValidateService.validateAvaiable(table, vchRowWrapper);
        }
        return toResult(error);
    }

    private static ValidateResult toResult(Optional<String> error) {
        ValidateResult result = ValidateResult.create();
        // An empty Optional leaves the result as created; a present value sets its message.
        error.ifPresent(result::setErrorMsg);
        return result;
    }
}
