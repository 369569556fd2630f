/*
 * Cancels cashier review under action key "uncheck". It loads ischeck, cashier and errorstatus,
 * adds VoucherUnCheckValidator to the validators, and writes the vouchers with
 * SaveServiceHelper.update after the base end-of-transaction step.
 */
package kd.fi.gl.voucher.opplugin;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.voucher.validate.VoucherUnCheckValidator;

/**
 * 取消出纳复核：清除出纳，复核状态改回待复核
 */
public class VoucherUnCheckOp extends AbstractVoucherServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("ischeck");
        e.getFieldKeys().add("cashier");
        // Unlike the check operation, errorstatus is loaded here as well.
        e.getFieldKeys().add("errorstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator is added after the base validators from super.onAddValidators.
        e.addValidator(new VoucherUnCheckValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        SaveServiceHelper.update(e.getDataEntities());
    }

    @Override
    protected String getVoucherAction() {
        return "uncheck";
    }
}
