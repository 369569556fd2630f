/*
 * Cashier review operation with action key "check". It loads ischeck and cashier, and after the
 * base end-of-transaction step writes the vouchers back with SaveServiceHelper.update.
 */
package kd.fi.gl.voucher.opplugin;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 出纳复核：记录出纳，复核状态改为已复核
 */
public class VoucherCheckOp extends AbstractVoucherServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loading these fields lets the changes to ischeck and cashier be carried on the entities
        // that are written back.
        e.getFieldKeys().add("ischeck");
        e.getFieldKeys().add("cashier");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        SaveServiceHelper.update(e.getDataEntities());
    }

    @Override
    protected String getVoucherAction() {
        return "check";
    }
}
