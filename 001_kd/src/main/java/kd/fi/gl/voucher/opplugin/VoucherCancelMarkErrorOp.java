package kd.fi.gl.voucher.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 取消标记错误：清除凭证的错误状态和驳回原因
 */
public class VoucherCancelMarkErrorOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Both fields must be loaded for update to write the changes removeError makes.
        e.getFieldKeys().add("errorstatus");
        e.getFieldKeys().add("errormsg");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        VoucherMarkErrorUtil.removeError(e.getDataEntities());
        // Writes the cleared status and message inside the operation transaction.
        SaveServiceHelper.update(e.getDataEntities());
    }
}
