/*
 * When an operation comes from a navigation entry whose "entryId" parameter is "entries" (compared
 * case-insensitively), takes the focused row of the entries grid and passes it to
 * VoucherEditCashFlowPanelManager.updatePanelIfCurrentRow. Operations from any other source, or
 * for other entries, are ignored.
 */
package kd.fi.gl.formplugin.voucher.service;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.NavigationEntry;
import kd.fi.gl.formplugin.voucher.VoucherEditCashFlowPanelManager;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * 适用于凭证卡片页的导航条服务，用于刷新现金流量面板
 */
public class VoucherEditNavigationEntryService {

    private final VoucherEditView voucherEditView;

    public VoucherEditNavigationEntryService(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof NavigationEntry) {
            NavigationEntry navigationEntry = (NavigationEntry) source;
            String entryKey = (String) navigationEntry.getParameter().get("entryId");
            if ("entries".equalsIgnoreCase(entryKey)) {
                EntryGrid entryGrid = this.voucherEditView.getVchFormView().getControl("entries");
                // The focus row is read after the operation has run, so it reflects the row the
                // navigation moved to.
                int focusRow = entryGrid.getEntryState().getFocusRow();
                this.voucherEditView.getService(VoucherEditCashFlowPanelManager.class).updatePanelIfCurrentRow(focusRow);
            }
        }
    }
}
