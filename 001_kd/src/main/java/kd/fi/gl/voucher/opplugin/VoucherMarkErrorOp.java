/*
 * Marks vouchers in error inside the transaction. Error status and message are loaded, each
 * voucher goes to VoucherMarkErrorUtil.markError with its own errormsg, and all vouchers are then
 * written back in one update.
 */
package kd.fi.gl.voucher.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 标记错误（审核驳回）：凭证记为错误状态，保存驳回原因（由凭证界面写入 errormsg）
 */
public class VoucherMarkErrorOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("errorstatus");
        e.getFieldKeys().add("errormsg");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject vchDyn : e.getDataEntities()) {
            // The reason is read from the voucher itself, so errormsg must already be set on the
            // entity when the operation runs.
            VoucherMarkErrorUtil.markError(vchDyn, vchDyn.getString("errormsg"));
        }
        // A single update after the loop writes every marked voucher together.
        SaveServiceHelper.update(e.getDataEntities());
    }
}
