package kd.fi.gl.formplugin.finalprocess.breakpoint;

import kd.bos.form.IFormView;
import kd.fi.gl.formplugin.voucher.VoucherListDataProvider;

/**
 * Rows of the voucher number break-point list: the vouchers of the checked org, book type and
 * period, read the way the voucher list reads them.
 */
public class VoucherListAndBreakPointLogProvider extends VoucherListDataProvider {

    /**
     * Behaves exactly as the voucher list provider does for the given view.
     */
    public VoucherListAndBreakPointLogProvider(IFormView view) {
        super(view);
    }
}
