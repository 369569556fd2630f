/*
 * Exercises GLParamPlugin's response to the isbizvoucher switch on gl_param. Turning it on shows
 * and fills bizvoucherdate. Turning it off asks for confirmation: Cancel restores both the flag
 * and the date, and Yes keeps the flag off and hides the date field.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

class GLParamPluginTest {

    private static FormView open() {
        FormDataModel model = new FormDataModel("gl_param");
        model.createNewData();
        FormView view = new FormView("gl_param", model);
        view.addPlugin(new GLParamPlugin());
        return view;
    }

    @Test
    void enablingBizVoucherShowsAndStampsItsDate() {
        FormView view = open();
        view.getModel().setValue("isbizvoucher", true);
        assertTrue(view.isVisible("bizvoucherdate"));
        assertNotNull(view.getModel().getValue("bizvoucherdate"));
    }

    @Test
    void disablingBizVoucherAsksAndCancelRestoresIt() {
        FormView view = open();
        view.getModel().setValue("isbizvoucher", true);
        // The date is given as text, so the restored value can be compared with exactly this
        // string after Cancel.
        view.getModel().setValue("bizvoucherdate", "2024-01-01 00:00:00");
        view.getModel().setValue("isbizvoucher", false);
        assertEquals("禁用操作会导致历史数据不可查看，是否继续禁用？", view.lastMessage().text);

        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(true, view.getModel().getValue("isbizvoucher"));
        assertEquals("2024-01-01 00:00:00", view.getModel().getValue("bizvoucherdate"));

        // A second attempt, because the Cancel above turned the flag back on.
        view.getModel().setValue("isbizvoucher", false);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(false, view.getModel().getValue("isbizvoucher"));
        assertFalse(view.isVisible("bizvoucherdate"));
    }
}
