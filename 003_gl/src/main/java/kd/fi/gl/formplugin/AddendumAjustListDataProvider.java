package kd.fi.gl.formplugin;

import kd.bos.form.IFormView;
import kd.fi.gl.formplugin.voucher.VoucherListDataProvider;

/**
 * Rows of the cash-flow adjustment list: the vouchers of the chosen org and book, read the way the
 * voucher list reads them.
 */
public class AddendumAjustListDataProvider extends VoucherListDataProvider {

    /**
     * Adds nothing of its own: the view goes to the voucher list provider unchanged.
     */
    public AddendumAjustListDataProvider(IFormView view) {
        super(view);
    }
}
