/*
 * Fills an entry list with the voucher keyboard shortcuts and their localized descriptions after
 * data binding. The two arrays are paired by position, so each shortcut needs a description at the
 * same index, and the row count comes from shortCut.length.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

public class VoucherShortCutDescription extends AbstractFormPlugin {

    /**
     * The key names as shown to the user; their order must match Description.
     */
    private final static String[] shortCut = new String[] {"Ctrl+S", "Alt + N", "//", "..", "=", "Alt + Up", "Alt + Down", "Shift + C"};
    private final static String[] Description = new String[] {
        ResManager.loadKDString("保存当前凭证", "VoucherShortCutDescription_0", "fi-gl-formplugin"),
        ResManager.loadKDString("保存当前凭证并新增", "VoucherShortCutDescription_1", "fi-gl-formplugin"),
        ResManager.loadKDString("复制第一条分录摘要", "VoucherShortCutDescription_2", "fi-gl-formplugin"),
        ResManager.loadKDString("复制上一条分录摘要", "VoucherShortCutDescription_3", "fi-gl-formplugin"),
        ResManager.loadKDString("借贷自动平衡", "VoucherShortCutDescription_4", "fi-gl-formplugin"),
        ResManager.loadKDString("当前分录上移一行", "VoucherShortCutDescription_5", "fi-gl-formplugin"),
        ResManager.loadKDString("当前分录下移一行。", "VoucherShortCutDescription_6", "fi-gl-formplugin"),
        ResManager.loadKDString("复制当前分录并向下插入一行。", "VoucherShortCutDescription_7", "fi-gl-formplugin")
    };

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Creates all rows first, sets both fields row by row, then refreshes the entry so the
        // rows appear.
        getModel().batchCreateNewEntryRow("entryentity", shortCut.length);
        for (int i = 0; i < shortCut.length; i++) {
            getModel().setValue("shortcut", shortCut[i], i);
            getModel().setValue("functionid", Description[i], i);
        }
        getView().updateView("entryentity");
    }
}
