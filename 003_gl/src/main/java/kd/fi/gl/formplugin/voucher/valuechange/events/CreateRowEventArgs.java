/*
 * Tells row listeners that an entry row was created, giving the edit view and the new row's index,
 * both fixed at construction.
 */
package kd.fi.gl.formplugin.voucher.valuechange.events;

import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * An entry row was created at rowIndex.
 */
public class CreateRowEventArgs {
    private final VoucherEditView voucherEditView;
    private final int rowIndex;

    public CreateRowEventArgs(VoucherEditView voucherEditView, int rowIndex) {
        this.voucherEditView = voucherEditView;
        this.rowIndex = rowIndex;
    }

    public VoucherEditView getVoucherEditView() {
        return voucherEditView;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
