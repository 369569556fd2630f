/*
 * Submit operation built on the voucher service plugin. It loads submitter, local currency and
 * error fields, registers four validators, and picks the reverse or standard submit service per
 * voucher from isreverse. It touches error status at transaction start. At transaction end it
 * passes reverse vouchers to WriteOffService and writes carry-over logs. On return it appends
 * deficit reminders gathered during validation and closes the lock validator.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.fi.gl.business.service.voucher.writeoff.WriteOffService;
import kd.fi.gl.voucher.IVoucherService;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;
import kd.fi.gl.voucher.validate.ReverseVoucherSubmitValidator;
import kd.fi.gl.voucher.validate.VoucherLockValidator;
import kd.fi.gl.voucher.validate.VoucherSubmitDeficitValidator;
import kd.fi.gl.voucher.validate.VoucherSubmitValidator;

/**
 * 凭证提交：标准凭证与冲销凭证各用其提交服务（填提交人、本位币），被标记错误的凭证提交后转为已修改，余额结转凭证记录结转来源
 */
public class VoucherSubmitOp extends AbstractVoucherServicePlugIn {

    /** 往来类科目超支仅提醒时，提交成功后的提示 */
    private final List<ValidationErrorInfo> deficitInfos = new ArrayList<>();

    /**
     * Kept as a field so onReturnOperation can close the same lock validator that onAddValidators
     * created.
     */
    private VoucherLockValidator lockValidator;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("localcur");
        keys.add("submitter");
        keys.add("errorstatus");
        keys.add("errormsg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new VoucherSubmitValidator());
        // The validator receives the shared deficitInfos list, so reminders it gathers are later
        // copied into the operation result.
        e.addValidator(new VoucherSubmitDeficitValidator(deficitInfos));
        e.addValidator(new ReverseVoucherSubmitValidator());
        e.addValidator(lockValidator = new VoucherLockValidator());
    }

    @Override
    public IVoucherService getService(DynamicObject voucher) {
        // The service name comes from isreverse: true selects "submitReverse", false selects
        // "submitStandrad".
        return getServiceImpl(voucher.getBoolean("isreverse") ? "submitReverse" : "submitStandrad");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Every voucher in the batch is passed to touchStatusWhenSubmit after the base begin step.
        VoucherMarkErrorUtil.touchStatusWhenSubmit(e.getDataEntities());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 冲销凭证：标记源凭证已冲销
        WriteOffService.submit(Arrays.stream(e.getDataEntities()).filter(x -> x.getBoolean("isreverse")).collect(Collectors.toList()));
        // 余额结转凭证：记录结转来源（删除凭证时 VoucherDeleteOp 清除）
        BalanceCarryOverUtils.writeLog(e.getDataEntities(), getOption());
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        try {
            super.onReturnOperation(e);
            // Deficit reminders are added as error infos on the result after the base return
            // handling, so a successful submit still carries them.
            deficitInfos.forEach(e.getOperationResult()::addErrorInfo);
        } finally {
            // close runs in finally, so it happens even if the base handling or adding infos
            // throws; it is skipped when onAddValidators never ran.
            if (lockValidator != null) {
                lockValidator.close();
            }
        }
    }

    @Override
    protected String getVoucherAction() {
        return "submit";
    }
}
