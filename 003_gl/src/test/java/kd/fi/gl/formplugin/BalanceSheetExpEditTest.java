package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

class BalanceSheetExpEditTest {

    private static FormView confirm(String... projectSignRule) {
        FormDataModel model = new FormDataModel("gl_balancesheetexpression");
        FormView view = new FormView("gl_balancesheetexpression", model);
        model.setValue("isTotalRow", "false");
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        DynamicObjectType rowType = rows.getDynamicObjectType();
        rowType.addProperty(new DynamicSimpleProperty("id", Long.class, 0L));
        rowType.addProperty(new DynamicSimpleProperty("seq", Integer.class, 0));
        for (int i = 0; i < projectSignRule.length; i += 3) {
            int row = model.createNewEntryRow("entryentity");
            model.setValue("seq", i / 3 + 1, row);
            model.setValue("project", projectSignRule[i], row);
            model.setValue("sign", projectSignRule[i + 1], row);
            model.setValue("fetchrule", projectSignRule[i + 2], row);
        }
        BalanceSheetExpEdit plugin = view.addPlugin(new BalanceSheetExpEdit());
        plugin.click(new EventObject(view.getControl("btnok")));
        return view;
    }

    @Test
    void theExpressionIsReturnedOnlyWhenEveryRowIsComplete() {
        FormView incomplete = confirm("1001", "+", "1", "1002", "-", null);
        assertEquals("表达式第2行未填写完整。", incomplete.lastMessage().text);
        assertFalse(incomplete.isClosed());

        FormView complete = confirm("1001", "+", "1", "1002", "-", "2");
        assertTrue(complete.isClosed());
    }
}
