/*
 * Post operation plugin for vouchers that builds on AbstractVoucherServicePlugIn and reports
 * "post" as its action. It asks for extra fields to be loaded and adds VoucherPostValidator to the
 * base class's validators. After the transaction, it first runs the base class's handling. It then
 * synchronizes the posted vouchers in real time under the POST trigger. Last, it creates automatic
 * against vouchers and reports to the shared operationResult.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.enums.synbook.TriggerTiming;
import kd.fi.gl.finalprocess.opservice.AutoAgainstService;
import kd.fi.gl.synbook.VoucherRealTimeSynchronizer;
import kd.fi.gl.voucher.validate.VoucherPostValidator;

public class VoucherPostOp extends AbstractVoucherServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The base class adds its keys first. The list is then extended in place, so ischeck,
        // posttime and org are loaded alongside them.
        List<String> keys = e.getFieldKeys();
        keys.add("ischeck");
        keys.add("posttime");
        keys.add("org");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new VoucherPostValidator());
    }

    @Override
    protected String getVoucherAction() {
        return "post";
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // The super call comes first, so the base class finishes its post-transaction work before
        // the synchronization and the against-voucher generation. Both steps get the same data
        // entities.
        VoucherRealTimeSynchronizer.doSynchronize(e.getDataEntities(), TriggerTiming.POST);
        AutoAgainstService.autoCreateAgainstVoucher(e.getDataEntities(), operationResult);
    }

    /**
     * Returns true if at least one enabled rule condition exists that runs "ontime", is triggered
     * by "post", and is visible to the given org through the base-data filter.
     */
    private boolean getVoucherRule(Long orgId) {

        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("exeway", "=", "ontime"));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        filters.add(new QFilter("strikeopre", "=", "post"));
        filters.add(BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", orgId));

        return QueryServiceHelper.exists("gl_voucher_rulecondition", filters.toArray(new QFilter[0]));
    }
}
