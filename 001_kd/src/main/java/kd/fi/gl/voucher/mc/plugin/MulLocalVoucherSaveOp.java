/*
 * Save-operation plugin that adds multi-local-currency support to voucher saving. Loading the
 * class registers the entry field builder, the plugin adds the currency fill-in and entry-building
 * validators, and it asks for the enabled currency fields to be loaded.
 */
package kd.fi.gl.voucher.mc.plugin;

import java.util.Arrays;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.voucher.mc.service.impl.MulLocalEntryFieldsBuilder;
import kd.fi.gl.voucher.mc.validator.BuildMCEntriesForDAPValidator;
import kd.fi.gl.voucher.mc.validator.MulLocalCurrencyInitValidator;
import kd.fi.gl.voucher.util.VoucherFieldKeyListProxy;

public class MulLocalVoucherSaveOp extends AbstractOperationServicePlugIn {

    static {
        // Runs once, when the class is loaded, not once per operation.
        VoucherFieldKeyListProxy.register(new MulLocalEntryFieldsBuilder());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new MulLocalCurrencyInitValidator());
        e.getValidators().add(new BuildMCEntriesForDAPValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the configured currency fields so MulLocalCurrencyInitValidator can find the empty
        // ones and fill them.
        e.getFieldKeys().addAll(Arrays.asList(MulLocalConfig.getEnabledCurrencyFieldKeys()));
    }
}
