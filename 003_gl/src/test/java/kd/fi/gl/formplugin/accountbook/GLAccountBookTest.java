/*
 * Checks that declining the confirmation shown when a new account book's accounting system is
 * switched restores the previous system. Two accounting systems are stored, and the book's
 * metadata type is built with only the accountingsys basedata property. Values are set as client
 * edits, so the plug-in's change handling and confirmation run as they would for a user.
 */
package kd.fi.gl.formplugin.accountbook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

class GLAccountBookTest {

    @AfterEach
    void clear() {
        ORM.storeClear();
        // Removes the context created through getOrCreate in the test.
        RequestContext.remove();
    }

    private static void saved(String entity, long id, String number) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        o.set("number", number);
        ORM.storeSave(o);
    }

    @Test
    void answeringNoToTheAccountingSystemSwitchKeepsTheOldSystem() {
        saved("bd_accountingsys", 501L, "SYS1");
        saved("bd_accountingsys", 502L, "SYS2");
        RequestContext.getOrCreate().setUserId("7");
        MainEntityType type = new MainEntityType("gl_accountbook");
        BasedataProp sys = new BasedataProp();
        sys.setName("accountingsys");
        sys.setBaseEntityId("bd_accountingsys");
        type.addProperty(sys);
        FormView view = new FormView("gl_accountbook", new FormDataModel(type));
        view.getFormShowParameter().setStatus(OperationStatus.ADDNEW);
        view.addPlugin(new GLAccountBook());
        // The first choice, 501, fills the empty field; the switch to 502 is what raises the
        // confirmation.
        view.setValueFromClient("accountingsys", 501L, -1);

        view.setValueFromClient("accountingsys", 502L, -1);
        assertEquals("切换核算体系会清空数据。", view.lastMessage().text);
        view.answerConfirm(MessageBoxResult.No);

        // After answering No, the field holds system 501 again, read back through its number SYS1.
        assertEquals("SYS1", ((DynamicObject) view.getModel().getValue("accountingsys")).getString("number"));
    }
}
