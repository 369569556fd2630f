/*
 * Carries one entry-row field change to the update listeners: the view, property key, row index,
 * and old and new values. Every field is final except a mutable cancel flag, which a listener can
 * raise, as the rate rounding handler does after it rewrites the value.
 */
package kd.fi.gl.formplugin.voucher.valuechange.events;

import kd.fi.gl.formplugin.voucher.VoucherEditView;

public class UpdateRowEventArgs {
    private final VoucherEditView voucherEditView;
    private final String propKey;
    private final int rowIndex;
    private final Object oldValue;
    private final Object newValue;

    /**
     * Starts false. The dispatcher does not stop on it, so only the code that created the args can
     * act on it.
     */
    private boolean cancel = false;

    public UpdateRowEventArgs(VoucherEditView voucherEditView, String propKey, int rowIndex, Object oldValue, Object newValue) {
        this.voucherEditView = voucherEditView;
        this.propKey = propKey;
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public VoucherEditView getVoucherEditView() {
        return voucherEditView;
    }

    public String getPropKey() {
        return propKey;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
