/*
 * Submit-operation counterpart of the save plugin, with the same two validators and the same
 * preloaded currency fields. Loading the class also registers the enabled amount columns for the
 * submit query, the per-voucher local amount fields for the bill context, and
 * MulLocalAmountValidator for voucher validation.
 */
package kd.fi.gl.voucher.mc.plugin;

import java.util.Arrays;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.voucher.mc.service.impl.MulLocalAmountFieldBuilder;
import kd.fi.gl.voucher.mc.service.impl.MulLocalEntryFieldsBuilder;
import kd.fi.gl.voucher.mc.service.impl.MulLocalSelectBuilder;
import kd.fi.gl.voucher.mc.validator.BuildMCEntriesForDAPValidator;
import kd.fi.gl.voucher.mc.validator.MulLocalCurrencyInitValidator;
import kd.fi.gl.voucher.mc.validator.entry.MulLocalAmountValidator;
import kd.fi.gl.voucher.util.VoucherFieldKeyListProxy;
import kd.fi.gl.voucher.validate.VoucherSubmitQueryUtil;
import kd.fi.gl.voucher.validate.VoucherValidateService;
import kd.fi.gl.voucher.validate.bill.BillContextInitializer;

public class MulLocalVoucherSubmitOp extends AbstractOperationServicePlugIn {

    static {
        // The four registrations happen once per class load; each passes a builder or validator to
        // a static register method of another class.
        VoucherFieldKeyListProxy.register(new MulLocalEntryFieldsBuilder());
        VoucherSubmitQueryUtil.register(new MulLocalSelectBuilder());
        BillContextInitializer.register(new MulLocalAmountFieldBuilder());
        VoucherValidateService.register(new MulLocalAmountValidator());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Added in the same order as on save: currency fill-in (seq 0), then entry building (seq
        // 1), both at First priority.
        e.getValidators().add(new MulLocalCurrencyInitValidator());
        e.getValidators().add(new BuildMCEntriesForDAPValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(Arrays.asList(MulLocalConfig.getEnabledCurrencyFieldKeys()));
    }
}
