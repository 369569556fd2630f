package kd.fi.gl.formplugin.voucher.valuechange.events;

import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * Entry rows were deleted; the indexes are those the rows had before deletion.
 */
public class DeleteRowEventArgs {
    private final VoucherEditView voucherEditView;
    private final int[] rowIndexes;

    public DeleteRowEventArgs(VoucherEditView voucherEditView, int[] rowIndexes) {
        this.voucherEditView = voucherEditView;
        // Null becomes an empty array, so listeners can loop without a check. A given array is
        // kept, not copied.
        this.rowIndexes = rowIndexes == null ? new int[0] : rowIndexes;
    }

    public VoucherEditView getVoucherEditView() {
        return voucherEditView;
    }

    public int[] getRowIndexes() {
        return rowIndexes;
    }
}
