/*
 * Checks the rules the scheme edit plugin enforces before save. save fills the number and the
 * voucher filter, builds a save operation on the view and fires beforeDoOperation to every plugin.
 * It returns whether a plugin cancelled the operation. Messages are cleared first, so lastMessage
 * shows only the current attempt.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;

class ReciprocalSchemeEditPluginTest {

    /**
     * Each test gets its own view, since JUnit makes a new instance for each test method by
     * default.
     */
    private final FormView view = new FormView("gl_reciprocal_scheme", null);

    private boolean save(String number, String filterJson) {
        view.messages.clear();
        view.getModel().setValue("number", number);
        view.getModel().setValue("voucherfilterjson", filterJson);
        FormOperate save = new FormOperate();
        save.setOperateKey("save");
        save.setView(view);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(save, null);
        view.getPluginProxy().fire(p -> p.beforeDoOperation(args));
        return args.isCancel();
    }

    @Test
    void saveNeedsANumberAndAVoucherFilterOfAtMost2000Characters() {
        view.addPlugin(new ReciprocalSchemeEditPlugin());

        // An empty number cancels the save even with a short, valid filter.
        assertTrue(save("", "{\"filterRow\":[]}"));
        assertEquals("请输入编码。", view.lastMessage().text);

        assertTrue(save("S1", "x".repeat(2001)));
        assertEquals("“凭证过滤”输入长度超出限定范围【0，2000】。", view.lastMessage().text);

        // 2000 characters is the upper bound and is accepted with no message, while 2001 is
        // refused.
        assertFalse(save("S1", "x".repeat(2000)));
        assertNull(view.lastMessage());
    }
}
