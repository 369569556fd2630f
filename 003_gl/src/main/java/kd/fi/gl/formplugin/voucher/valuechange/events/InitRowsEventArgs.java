/*
 * Tells row listeners that the voucher's entry rows were loaded, giving only the edit view.
 */
package kd.fi.gl.formplugin.voucher.valuechange.events;

import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * The entry rows of the voucher were (re)loaded.
 */
public class InitRowsEventArgs {
    private final VoucherEditView voucherEditView;

    public InitRowsEventArgs(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    public VoucherEditView getVoucherEditView() {
        return voucherEditView;
    }
}
