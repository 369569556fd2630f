/*
 * Checks that binding data to the shortcut form fills its entry grid with shortcut keys and their
 * descriptions. A bare model and view are built and the plugin's afterBindData is called directly.
 * Spot checks on rows 0, 4 and 7 confirm that each key sits in the same row as its own
 * description.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

class VoucherShortCutDescriptionTest {

    @Test
    void afterBindDataListsEachShortcutBesideItsOwnDescription() {
        FormDataModel model = new FormDataModel("gl_vouchershortcut");
        FormView view = new FormView("gl_vouchershortcut", model);
        VoucherShortCutDescription plugin = view.addPlugin(new VoucherShortCutDescription());

        plugin.afterBindData(new EventObject(view));

        assertEquals(8, model.getEntryRowCount("entryentity"));
        assertEquals("Ctrl+S", model.getValue("shortcut", 0));
        assertEquals("保存当前凭证", model.getValue("functionid", 0));
        assertEquals("=", model.getValue("shortcut", 4));
        assertEquals("借贷自动平衡", model.getValue("functionid", 4));
        assertEquals("Shift + C", model.getValue("shortcut", 7));
        assertEquals("复制当前分录并向下插入一行。", model.getValue("functionid", 7));
        // The grid must also be refreshed on the view, not only filled in the model.
        assertTrue(view.updatedViews.contains("entryentity"));
    }
}
