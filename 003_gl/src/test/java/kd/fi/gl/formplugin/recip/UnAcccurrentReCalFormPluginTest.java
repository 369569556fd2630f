package kd.fi.gl.formplugin.recip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

class UnAcccurrentReCalFormPluginTest {

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    /** The plug-in sets the reference by its id; a platform model would load the object. */
    private static long idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : (Long) value;
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        DynamicObject book = ref("gl_accountbook", 27501L);
        book.set("org", ref("bos_org", 1L));
        book.set("bookstype", ref("bd_accountbookstype", 2L));
        book.set("accounttable", ref("bd_accounttable", 66L));
        ORM.storeSave(book);
    }

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    @Test
    void choosingABookTypeFillsTheBooksAccountTableAndChangingTheOrgClearsBoth() {
        FormView view = new FormView("gl_unacccurrent_recal", null);
        view.addPlugin(new UnAcccurrentReCalFormPlugin());
        IDataModel model = view.getModel();

        model.setValue("org", ref("bos_org", 1L));
        model.setValue("booktype", ref("bd_accountbookstype", 2L));
        assertEquals(66L, idOf(model.getValue("accounttable")));

        model.setValue("org", ref("bos_org", 3L));
        assertNull(model.getValue("booktype"));
        assertNull(model.getValue("accounttable"));
    }
}
