/*
 * Checks that picking a book type on the bill organisation template form is refused and the value
 * cleared. This happens first when no organisation is set, and then when the organisation has no
 * book with periods set up in the empty store. Each test opens a new bill view with fresh data.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.ORM;

class BillOrgTplEditTest {

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    /**
     * Builds an unsaved reference that holds just an id; nothing is stored.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    /**
     * The model is set and given new data before the plugin is added, because setValue below goes
     * through the view's model.
     */
    private static BillView open() {
        FormDataModel model = new FormDataModel("gl_billorgtpl");
        model.createNewData();
        BillView view = new BillView("gl_billorgtpl");
        view.setModel(model);
        view.addPlugin(new BillOrgTplEdit());
        return view;
    }

    @Test
    void bookTypeWithoutOrgIsRefusedAndCleared() {
        BillView view = open();
        view.getModel().setValue("bookstype", ref("bd_accountbookstype", 9L));

        assertEquals("核算组织为空，请先选择核算组织。", view.lastMessage().text);
        // Cleared means the field no longer holds a DynamicObject.
        assertFalse(view.getModel().getValue("bookstype") instanceof DynamicObject);
    }

    @Test
    void bookTypeWithoutPeriodSetUpIsRefusedAndCleared() {
        BillView view = open();
        // The org is set first so the plugin passes the organisation check and reaches the period
        // check; nothing is stored, so no book is found.
        view.getModel().setValue("org", ref("bos_org", 100L));
        view.getModel().setValue("bookstype", ref("bd_accountbookstype", 9L));

        assertEquals("还未对当前组织下的账簿进行期间设置。", view.lastMessage().text);
        assertFalse(view.getModel().getValue("bookstype") instanceof DynamicObject);
    }
}
