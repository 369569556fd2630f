/*
 * Fixed-value carrier for a row-copy event: the voucher edit view, the row index, and the index
 * passed in as copyRow. The dispatcher passes it to each listener's onCopy.
 */
package kd.fi.gl.formplugin.voucher.valuechange.events;

import kd.fi.gl.formplugin.voucher.VoucherEditView;

public class CopyRowEventArgs {
    private final VoucherEditView voucherEditView;
    private final int rowIndex;
    private final int copyRowIndex;

    public CopyRowEventArgs(VoucherEditView voucherEditView, int rowIndex, int copyRow) {
        this.voucherEditView = voucherEditView;
        this.rowIndex = rowIndex;
        this.copyRowIndex = copyRow;
    }

    public VoucherEditView getVoucherEditView() {
        return voucherEditView;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getCopyRowIndex() {
        return copyRowIndex;
    }
}
