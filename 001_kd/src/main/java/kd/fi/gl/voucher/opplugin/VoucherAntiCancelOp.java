/*
 * Runs the anticancel action, which restores cancelled vouchers. It loads entry amounts, account,
 * currency and cash-flow fields, and registers a general validator and a reverse-voucher
 * validator. Each voucher is routed to a service: vouchers flagged isreverse use the
 * anticancelReverse implementation, and the others use the parent's choice. After the transaction,
 * the reverse vouchers in the batch are passed to WriteOffService.effective.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.gl.business.service.voucher.writeoff.WriteOffService;
import kd.fi.gl.voucher.IVoucherService;
import kd.fi.gl.voucher.validate.ReverseVoucherAntiCancelValidator;
import kd.fi.gl.voucher.validate.VoucherAntiCancelValidator;

public class VoucherAntiCancelOp extends AbstractVoucherServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        // These keys add entry amounts, currencies, dates, descriptions and cash-flow items to
        // what the parent already loads for each voucher.
        keys.add("entries.account");
        keys.add("assgrp");
        keys.add("measureunit");
        keys.add("debitori");
        keys.add("creditori");
        keys.add("debitlocal");
        keys.add("creditlocal");
        keys.add("quantity");
        keys.add("entrydc");
        keys.add("sourcetype");
        keys.add("localcur");
        keys.add("currency");
        keys.add("entries.expiredate");
        keys.add("entries.businessnum");
        keys.add("entries.edescription");
        keys.add("entries.maincfitem");
        keys.add("entries.maincfassgrp");
        keys.add("entries.maincfamount");
        keys.add("entries.suppcfitem");
        keys.add("entries.suppcfamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new VoucherAntiCancelValidator());
        e.getValidators().add(new ReverseVoucherAntiCancelValidator());
    }

    @Override
    public IVoucherService getService(DynamicObject voucher) {
        IVoucherService service = null;
        // The service is chosen per voucher, so one batch can mix reverse and normal services.
        if(voucher.getBoolean("isreverse")){
            service = getServiceImpl("anticancelReverse");
        }else{
            service =super.getService(voucher);
        }
        return service;
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Only reverse vouchers are passed on; an empty list is passed when the batch has none.
        List<DynamicObject> reverseVouchers = Arrays.stream(e.getDataEntities()).filter(x -> x.getBoolean("isreverse")).collect(Collectors.toList());
        WriteOffService.effective(reverseVouchers);
    }

    @Override
    protected String getVoucherAction() {
        return "anticancel";
    }

}
