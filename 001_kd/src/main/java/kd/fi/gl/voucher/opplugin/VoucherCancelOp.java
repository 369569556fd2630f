/*
 * Runs the cancel action on vouchers. It loads the voucher type, dates, source fields, entry
 * amounts and cash-flow items, and registers VoucherCancelValidator. Vouchers flagged isreverse
 * are routed to the cancelReverse service, and the others use the parent's choice. After the
 * transaction, reverse vouchers are passed to WriteOffService.ineffective, and the whole batch
 * goes to the inherited temp-voucher index updates.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.gl.business.service.voucher.writeoff.WriteOffService;
import kd.fi.gl.voucher.IVoucherService;
import kd.fi.gl.voucher.validate.VoucherCancelValidator;

public class VoucherCancelOp extends AbstractVoucherServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("vouchertype");
        keys.add("bookeddate");
        keys.add("bizdate");
        keys.add("sourcetype");
        keys.add("sourcebilltype");
        keys.add("entries.account");
        keys.add("assgrp");
        keys.add("measureunit");
        keys.add("debitori");
        keys.add("creditori");
        keys.add("debitlocal");
        keys.add("creditlocal");
        keys.add("quantity");
        keys.add("entrydc");
        keys.add("entries.maincfitem");
        keys.add("entries.maincfamount");
        keys.add("entries.suppcfitem");
        keys.add("entries.suppcfamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new VoucherCancelValidator());
    }

    @Override
    public IVoucherService getService(DynamicObject voucher) {
        IVoucherService service = null;
        // The service is chosen per voucher, so a batch may mix reverse and normal services.
        if(voucher.getBoolean("isreverse")){
            service = getServiceImpl("cancelReverse");
        }else{
            service =super.getService(voucher);
        }
        return service;
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        List<DynamicObject> reverseVouchers = Arrays.stream(e.getDataEntities()).filter(x -> x.getBoolean("isreverse")).collect(Collectors.toList());
        // An empty list is passed when the batch holds no reverse vouchers.
        WriteOffService.ineffective(reverseVouchers);
        // Both index updates get every voucher in the batch, whether reverse or not.
        updateTempVoucherIndex(e.getDataEntities());
        updateTempVoucherCFIndex(e.getDataEntities());
    }

    @Override
    protected String getVoucherAction() {
        return "cancel";
    }

}
