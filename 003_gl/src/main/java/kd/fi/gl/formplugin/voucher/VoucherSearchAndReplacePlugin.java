/*
 * Runs find and replace on the entry description column of the parent voucher edit form, through a
 * VoucherEditView built from the parent view. The search text is matched as a plain substring, and
 * each toolbar action first checks that search text was entered. Search and single replace start
 * after the current entry row and wrap back to the top. Replace-all scans forward from row zero
 * without wrapping and changes only rows whose description cell is editable. Changes are pushed to
 * the parent with sendFormAction, because this form is a separate view.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.gl.util.GLApp;

/**
 * 凭证查找替换
 */
public class VoucherSearchAndReplacePlugin extends AbstractFormPlugin {

    private static final String SEARCH_TEXT = "searchtext";
    private static final String REPLACE_TEXT = "replacetext";

    /**
     * Built on first use from the parent view and then reused for this plugin instance.
     */
    private VoucherEditView voucherEditView;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.click(evt);

        String key = evt.getItemKey();

        switch (key) {
            case "replaceall":
                if (verify()) {
                    replaceAll();
                }
                break;
            case "replace":
                if (verify()) {
                    replace();
                }
                break;
            case "searchnext":
                if (verify()) {
                    search();
                }
                break;
            default:
                break;
        }
    }

    void replaceAll() {
        String target = (String) getModel().getValue(SEARCH_TEXT);
        String replacement = (String) getModel().getValue(REPLACE_TEXT);
        // Starts at -1 so the first search begins at row 0; each hit moves the start past it, and
        // the loop ends at the last row of the current page.
        int nextIndex = -1;
        int successCnt = 0;
        IDataModel voucherModel = getVoucherEditView().getVoucherEditModel();
        // The description updates are grouped between beginInit and endInit on the voucher model,
        // and the entries are refreshed afterwards.
        voucherModel.beginInit();
        while ((nextIndex = findNext(nextIndex + 1, target, false)) != -1) {
            String description = getVoucherEditView().getValueGetter().getDescription(nextIndex);
            // Only rows whose description cell is editable, according to the state recorder, are
            // changed; skipped matches are not counted.
            if (getVoucherEditView().getControlStateRecoder().getEntryState("edescription", nextIndex)
                && !StringUtils.isEmpty(description)) {
                voucherModel.setValue("edescription", description.replace(target, replacement), nextIndex);
                successCnt++;
            }
        }
        voucherModel.endInit();
        // The parent entries are refreshed only when something changed; the notification reports
        // the count, even when it is zero.
        if (successCnt > 0) {
            getVoucherEditView().getVchFormView().updateView("entries");
            getView().sendFormAction(voucherEditView.getVchFormView());
        }
        getView().showSuccessNotification(
            ResManager.loadKDString("全部完成，共替换%s处。", "VoucherSearchAndReplacePlugin_2",
                GLApp.instance.formpluginModule(), successCnt));
    }

    boolean verify() {
        String val = (String) getModel().getValue(SEARCH_TEXT);
        if (StringUtils.isEmpty(val)) {
            getView().showTipNotification(ResManager.loadKDString("请先输入查找内容。", "VoucherSearchAndReplacePlugin_0",
                "fi-gl-formplugin"));
            return false;
        }
        return true;
    }

    void replace() {
        String target = (String) getModel().getValue(SEARCH_TEXT);
        String replacement = (String) getModel().getValue(REPLACE_TEXT);

        VoucherEditValueGetter valueGetter = getVoucherEditView().getValueGetter();

        int currentRowIndex = valueGetter.getEntriesCurrentRowIndex();
        String description = valueGetter.getDescription(currentRowIndex);

        // Replaces only when the current row itself contains the text and is editable; otherwise
        // it behaves like search next.
        if (!StringUtils.isBlank(description)
            && description.contains(target)
            && getVoucherEditView().getControlStateRecoder().getEntryState("edescription", currentRowIndex)) {
            getVoucherEditView().getVoucherEditModel().setValue("edescription",
                description.replace(target, replacement), currentRowIndex);

            // After a replace, focus moves to the next match, wrapping, so repeated clicks walk
            // through the matches.
            int next = findNext(currentRowIndex + 1, target, true);
            if (next >= 0) {
                getVoucherEditView().getVoucherEntryGrid().focusCell(next, "edescription");
            }
            getView().sendFormAction(getVoucherEditView().getVchFormView());
        } else {
            search();
        }
    }

    void search() {
        String target = (String) getModel().getValue(SEARCH_TEXT);

        int currentRowIndex = getVoucherEditView().getValueGetter().getEntriesCurrentRowIndex();
        EntryGrid entryGrid = getVoucherEditView().getVoucherEntryGrid();
        // Starts after the current row; if nothing is found anywhere, focus stays put and a tip is
        // shown.
        int next = findNext(currentRowIndex + 1, target, true);
        if (next >= 0) {
            entryGrid.focusCell(next, "edescription");
        } else {
            getView().showTipNotification(ResManager.loadKDString("无法找到您所查找的内容。", "VoucherSearchAndReplacePlugin_3",
                GLApp.instance.formpluginModule()));
        }
        getView().sendFormAction(getVoucherEditView().getVchFormView());
    }

    /**
     * Scans from beginIndex to the page size, then, when restarting, from 0 up to beginIndex; e.g.
     * page size 5 and start 3 check rows 3, 4, then 0, 1, 2. The current row is checked last, so a
     * match there is found again, and -1 means no match on the page.
     */
    int findNext(int beginIndex, String findStr, boolean restartFromStart) {
        int entryCurrentPageSize = getVoucherEditView().getEntryCurrentPageSize();

        VoucherEditValueGetter valueGetter = getVoucherEditView().getValueGetter();

        for (int i = beginIndex; i < entryCurrentPageSize; i++) {
            String description = valueGetter.getDescription(i);
            if (StringUtils.isNotEmpty(description) && description.contains(findStr)) {
                return i;
            }
        }
        if (!restartFromStart) {
            return -1;
        }
        for (int i = 0; i < Math.min(beginIndex, entryCurrentPageSize); i++) {
            String description = valueGetter.getDescription(i);
            if (StringUtils.isNotEmpty(description) && description.contains(findStr)) {
                return i;
            }
        }
        return -1;
    }

    VoucherEditView getVoucherEditView() {
        // The parent view is read on each call, but only the first call's view goes into the
        // cached VoucherEditView.
        IFormView voucherFormView = this.getView().getParentView();
        if (voucherEditView == null) {
            voucherEditView = new VoucherEditView(voucherFormView, voucherFormView.getModel(), voucherFormView.getPageCache());
        }
        return voucherEditView;
    }

}
