/*
 * Supplies the entry control-state hook with the enabled amount field keys from MulLocalConfig,
 * unchanged.
 */
package kd.fi.gl.formplugin.voucher.mc.service.impl;

import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.formplugin.voucher.service.IControlStateService;

public class MulLocalControlStateService implements IControlStateService {

    @Override
    public String[] getEntryConfig() {
        return MulLocalConfig.getEnabledAmountFieldKeys();
    }
}
