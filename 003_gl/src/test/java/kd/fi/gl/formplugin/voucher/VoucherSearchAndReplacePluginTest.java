/*
 * Checks the search-and-replace dialog that edits the entry summaries (edescription) of its parent
 * voucher view. "replaceall" replaces every occurrence of the search text in each row and reports
 * a count. An empty search text only shows a prompt and changes nothing. Helpers build a voucher
 * view with one entry row per description, and a dialog whose parent is that view.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

class VoucherSearchAndReplacePluginTest {

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    private static FormView voucher(String... descriptions) {
        FormDataModel model = new FormDataModel("gl_voucher");
        FormView view = new FormView("gl_voucher", model);
        for (String d : descriptions) {
            int row = model.createNewEntryRow("entries");
            model.setValue("edescription", d, row);
        }
        return view;
    }

    private static FormView dialog(FormView parent, String search, String replace) {
        FormDataModel model = new FormDataModel("gl_vchsearchreplace");
        FormView view = new FormView("gl_vchsearchreplace", model);
        // The dialog works on the rows of the view set as its parent.
        view.setParentView(parent);
        model.setValue("searchtext", search);
        model.setValue("replacetext", replace);
        view.addPlugin(new VoucherSearchAndReplacePlugin());
        return view;
    }

    @Test
    void replaceAllRewritesEveryMatchingSummaryOnceAndCountsThem() {
        // Worked example: "pay rent" has one match, "sales" none and "rent deposit rent" two, so
        // three occurrences spread over two rows.
        FormView vch = voucher("pay rent", "sales", "rent deposit rent");
        FormView dlg = dialog(vch, "rent", "rental");
        ((VoucherSearchAndReplacePlugin) dlg.getPlugins().get(0)).itemClick(new ItemClickEvent(dlg, "replaceall", "replaceall"));

        assertEquals("pay rental", vch.getModel().getValue("edescription", 0));
        assertEquals("sales", vch.getModel().getValue("edescription", 1));
        // "rental" contains "rent", yet the result does not become "rentalal", so replaced text is
        // not searched again.
        assertEquals("rental deposit rental", vch.getModel().getValue("edescription", 2));
        // The reported 2 is the number of rows changed, not the three occurrences.
        assertEquals("全部完成，共替换2处。", dlg.lastMessage().text);
    }

    @Test
    void anEmptySearchTextOnlyAsksForInputAndChangesNothing() {
        FormView vch = voucher("pay rent");
        FormView dlg = dialog(vch, "", "x");
        ((VoucherSearchAndReplacePlugin) dlg.getPlugins().get(0)).itemClick(new ItemClickEvent(dlg, "replaceall", "replaceall"));

        // The summary stays as it was.
        assertEquals("pay rent", vch.getModel().getValue("edescription", 0));
        assertEquals("请先输入查找内容。", dlg.lastMessage().text);
    }
}
