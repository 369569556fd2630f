/*
 * Checks that the custom print-setting dialog refuses OK when adventryentity holds two rows of
 * filter type "2", showing the message that only one such condition is allowed.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EventObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.mvc.form.FormView;

class VoucherPrintSettingPluginTest {

    @AfterEach
    void tearDown() {
        RequestContext.remove();
    }

    @Test
    void okIsRefusedWithTwoOtherTypeConditions() {
        // Creates a request context for this thread; tearDown removes it again.
        RequestContext.getOrCreate();
        FormView view = new FormView("gl_voucher_customprintsetting", null);
        VoucherPrintSettingPlugin plugin = view.addPlugin(new VoucherPrintSettingPlugin());
        IDataModel model = view.getModel();
        for (int i = 0; i < 2; i++) {
            int row = model.createNewEntryRow("adventryentity");
            // Both rows get type "2" and template "tpl".
            model.setValue("filtertype", "2", row);
            model.setValue("filtertemplateid", "tpl", row);
        }
        plugin.click(new EventObject(new Button("btnok")));
        // The exact message text shown on refusal is asserted.
        assertEquals("仅允许添加一条类型为“其它”的条件。", view.lastMessage().text);
    }
}
