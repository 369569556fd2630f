/*
 * Supplies the enabled multi-local entry field keys as a fixed-size list; both voucher plugins
 * register it with VoucherFieldKeyListProxy.
 */
package kd.fi.gl.voucher.mc.service.impl;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;

public class MulLocalEntryFieldsBuilder implements Supplier<List<String>> {

    @Override
    public List<String> get() {
        return Arrays.asList(MulLocalConfig.getEnabledEntryFieldKeys());
    }
}
