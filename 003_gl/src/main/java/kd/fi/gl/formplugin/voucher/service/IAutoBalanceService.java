/*
 * Auto-balancing contract: the fields handled and the balancing action.
 */
package kd.fi.gl.formplugin.voucher.service;

import kd.fi.gl.formplugin.voucher.args.AutoBalanceArg;

public interface IAutoBalanceService {

    String[] fields();

    void autoBalance(AutoBalanceArg arg);
}
