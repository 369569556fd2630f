/*
 * Wires multi-local-currency handling into voucher auto-balancing. fields() returns the enabled
 * amount field keys from MulLocalConfig, and autoBalance passes its argument to the
 * MCVoucherFormService obtained for the argument's view.
 */
package kd.fi.gl.formplugin.voucher.mc.service.impl;

import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.formplugin.voucher.args.AutoBalanceArg;
import kd.fi.gl.formplugin.voucher.mc.service.MCVoucherFormService;
import kd.fi.gl.formplugin.voucher.service.IAutoBalanceService;

public class MulLocalAutoBalanceService implements IAutoBalanceService {


    @Override
    public String[] fields() {
        return MulLocalConfig.getEnabledAmountFieldKeys();
    }

    @Override
    public void autoBalance(AutoBalanceArg arg) {
        MCVoucherFormService.get(arg.getView()).autoBalance(arg);
    }

}
