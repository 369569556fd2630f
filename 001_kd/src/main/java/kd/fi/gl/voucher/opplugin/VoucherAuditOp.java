/*
 * Runs the audit action on vouchers. It loads the error status and error message fields and
 * registers the audit and check-error validators. At the start of the transaction it clears the
 * recorded errors on the vouchers through VoucherMarkErrorUtil.removeError. After the transaction
 * it hands the vouchers to the real-time book synchronizer with the AUDIT timing.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.enums.synbook.TriggerTiming;
import kd.fi.gl.synbook.VoucherRealTimeSynchronizer;
import kd.fi.gl.voucher.validate.VoucherAuditCheckErrorValidator;
import kd.fi.gl.voucher.validate.VoucherAuditValidator;

public class VoucherAuditOp extends AbstractVoucherServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("errorstatus");
        fieldKeys.add("errormsg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only these two validators are added here; the parent's onAddValidators is not called.
        e.getValidators().add(new VoucherAuditValidator());
        e.getValidators().add(new VoucherAuditCheckErrorValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] voucherDyns = e.getDataEntities();
        // Runs after the parent's begin step, on the same entity array, inside the transaction.
        VoucherMarkErrorUtil.removeError(voucherDyns);
    }

    @Override
    protected String getVoucherAction() {
        return "audit";
    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Runs outside the operation transaction, after the parent's own after-transaction work,
        // with AUDIT as the trigger.
        VoucherRealTimeSynchronizer.doSynchronize(e.getDataEntities(), TriggerTiming.AUDIT);
    }

    private boolean getVoucherRule(Long orgId){
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("exeway", "=", "ontime"));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        filters.add(new QFilter("strikeopre", "=", "audit"));
        filters.add(BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", orgId));
        return QueryServiceHelper.exists("gl_voucher_rulecondition", filters.toArray(new QFilter[0]));
    }
}
