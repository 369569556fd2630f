/*
 * Checks that once VoucherEdit has registered its listeners on the entries grid, a click on row 1
 * is stored as the text "1" under entryRowClick in the page cache.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

class VoucherEditTest {

    @Test
    void aClickOnAnEntryRowIsRemembered() {
        FormView view = new FormView("gl_voucher", new FormDataModel("gl_voucher"));
        EntryGrid entries = new EntryGrid("entries");
        view.addControl(entries);
        VoucherEdit plugin = view.addPlugin(new VoucherEdit());
        plugin.registerListener(new EventObject(view));

        entries.entryRowClick(1);

        assertEquals("1", view.getPageCache().get("entryRowClick"));
    }
}
