/*
 * Tests GlTxtAssgrpEdit, which opens with a "params" list in its show parameter. The values are
 * trimmed and joined with newlines into "content", and an empty list leaves content null. OK
 * returns the edited text and closes the form. A line over 300 characters blocks OK with a
 * message. Closing without OK returns the opening values joined as before.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

class GlTxtAssgrpEditTest {

    private FormView view;
    private GlTxtAssgrpEdit plugin;

    /**
     * Calls registerListener and then afterCreateNewData by hand. Replacing view and plugin means
     * a second open() in the same test starts fresh.
     */
    private void open(Object params) {
        FormDataModel model = new FormDataModel("gl_txtassgrp");
        model.createNewData();
        view = new FormView("gl_txtassgrp", model);
        view.getFormShowParameter().setCustomParam("params", params);
        plugin = view.addPlugin(new GlTxtAssgrpEdit());
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
    }

    @Test
    void editsParamListAsLinesAndReturnsTextOnOk() {
        open(List.of(" a ", "b"));
        assertEquals("a\nb", view.getModel().getValue("content"));

        view.getModel().setValue("content", "a\nc");
        plugin.click(new EventObject(view.getControl("btnok")));

        assertEquals("a\nc", view.getReturnData());
        assertTrue(view.isClosed());

        open(List.of());
        assertNull(view.getModel().getValue("content"));
    }

    @Test
    void lineOver300CharsIsRefusedAndPlainCloseReturnsOriginal() {
        open(List.of("x"));
        // The first line, "ok", is short. The second has 301 characters, one over the limit, and
        // that line alone causes the refusal.
        view.getModel().setValue("content", "ok\n" + "y".repeat(301));
        plugin.click(new EventObject(view.getControl("btnok")));

        assertEquals("手工维度值最多300个字符。", view.lastMessage().text);
        assertFalse(view.isClosed());
        assertNull(view.getReturnData());

        // Closing without OK returns "x", the text built from the params at open.
        plugin.beforeClosed(new kd.bos.form.events.BeforeClosedEvent(view));
        assertEquals("x", view.getReturnData());
    }
}
