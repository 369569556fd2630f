/*
 * Checks the mark-error action on a voucher bill. Only a voucher in status "B" can be marked.
 * Marking opens the gl_markerror dialog, and its close callback stores the returned reason, runs
 * the markerror operation, disables audit and check, enables cancelmarkerror and shows the error
 * tab. A helper opens the view with a given status around the plugin's create and bind events.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;

class VoucherEditMarkErrorTest {

    /**
     * The status is set between afterCreateNewData and afterBindData, so the bind sees the status
     * under test. The change flag is then cleared so the view starts unchanged.
     */
    private static BillView open(String billStatus) {
        FormDataModel model = new FormDataModel("gl_voucher");
        BillView view = new BillView("gl_voucher");
        view.setModel(model);
        VoucherEditMarkError plugin = view.addPlugin(new VoucherEditMarkError());
        plugin.afterCreateNewData(new EventObject(view));
        model.setValue("billstatus", billStatus);
        model.setDataChanged(false);
        plugin.afterBindData(new EventObject(view));
        return view;
    }

    @Test
    void markingASubmittedVoucherStoresTheReasonAndBlocksAuditAndCheck() {
        BillView view = open("B");
        VoucherEditMarkError plugin = (VoucherEditMarkError) view.getPlugins().get(0);
        // Audit is enabled before marking, so its later disabled state comes from the mark.
        assertTrue(view.isEnable("bar_audit"));

        plugin.itemClick(new ItemClickEvent(view, "markerror", "markerror"));
        assertEquals("gl_markerror", view.shownForms.get(view.shownForms.size() - 1).getFormId());

        // The dialog's return data is the reason text that ends up in errormsg.
        plugin.closedCallBack(new ClosedCallBackEvent(view, "gl_markerror", "debit and credit differ"));
        assertEquals("1", view.getModel().getValue("errorstatus"));
        assertEquals("debit and credit differ", view.getModel().getValue("errormsg"));
        assertTrue(view.invokedOperations.contains("markerror"));
        assertFalse(view.isEnable("bar_audit"));
        assertFalse(view.isEnable("bar_check"));
        assertTrue(view.isEnable("cancelmarkerror"));
        assertTrue(view.isVisible("errortab"));
    }

    @Test
    void onlySubmittedVouchersCanBeMarked() {
        // Status "C" is refused: a message is shown and no form is opened.
        BillView view = open("C");
        ((VoucherEditMarkError) view.getPlugins().get(0)).itemClick(new ItemClickEvent(view, "markerror", "markerror"));
        assertEquals("只有提交状态的凭证可以审核驳回。", view.lastMessage().text);
        assertTrue(view.shownForms.isEmpty());
    }
}
