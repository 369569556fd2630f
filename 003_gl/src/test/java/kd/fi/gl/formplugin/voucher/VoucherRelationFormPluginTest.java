/*
 * Checks the bill-number link in the voucher relation form. A row whose billid2 holds one id opens
 * that bill of the entity named in entityid2. A row holding comma-separated ids opens that
 * entity's list, limited to those ids, with the org passed on.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

class VoucherRelationFormPluginTest {

    @Test
    void aBillNumberLinkOpensTheBillOfItsGroupOrAListWhenTheRowJoinsSeveral() {
        FormDataModel model = new FormDataModel("gl_voucherrelation");
        FormView view = new FormView("gl_voucherrelation", model);
        view.getFormShowParameter().setCustomParam("orgid", "100");
        VoucherRelationFormPlugin plugin = view.addPlugin(new VoucherRelationFormPlugin());
        model.setValue("entityid2", "ar_finarbill");
        int one = model.createNewEntryRow("entryentity2");
        // Row one holds the single id "101", and row two holds "102,103".
        model.setValue("billid2", "101", one);
        int two = model.createNewEntryRow("entryentity2");
        model.setValue("billid2", "102,103", two);

        plugin.hyperLinkClick(new HyperLinkClickEvent(view, "billno2", one));
        BillShowParameter bill = (BillShowParameter) view.shownForms.get(view.shownForms.size() - 1);
        assertEquals("ar_finarbill", bill.getFormId());
        // The string "101" becomes the long pk id 101.
        assertEquals(101L, bill.getPkId());

        plugin.hyperLinkClick(new HyperLinkClickEvent(view, "billno2", two));
        ListShowParameter list = (ListShowParameter) view.shownForms.get(view.shownForms.size() - 1);
        assertEquals("ar_finarbill", list.getBillFormId());
        // Two ids come from splitting "102,103".
        assertEquals(2, list.getLinkQueryPkIdCollection().size());
        // The orgid "100" from the show parameter is passed on as the custom param "org".
        assertEquals("100", list.getCustomParam("org"));
    }
}
