package kd.fi.gl.formplugin.voucher.valuechange.impl;

import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.valuechange.IRowValueChangedListener;
import kd.fi.gl.formplugin.voucher.valuechange.events.CreateRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.DeleteRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.InitRowsEventArgs;

/**
 * Budget books: the budget controls depend on the number of entry rows (the sum panel is shown only
 * while all rows fit on one page), so they are refreshed whenever rows are loaded, added or removed.
 */
public class VoucherBudgetHandler implements IRowValueChangedListener {

    @Override
    public void onInit(InitRowsEventArgs e) {
        refresh(e.getVoucherEditView());
    }

    @Override
    public void onCreate(CreateRowEventArgs e) {
        refresh(e.getVoucherEditView());
    }

    @Override
    public void onDelete(DeleteRowEventArgs args) {
        // The deleted indexes don't matter here; only the new row count does.
        refresh(args.getVoucherEditView());
    }

    /**
     * Field edits never change the row count, so this listener takes no update events.
     */
    @Override
    public boolean isOnUpdate(String propKey) {
        return false;
    }

    /**
     * A null view or a non-budget book leaves the controls as they are.
     */
    private void refresh(VoucherEditView view) {
        if (view != null && view.getValueGetter().isBudget()) {
            view.setBudgetVisiable();
        }
    }
}
