/*
 * Checks the voucher options dialog in which a user picks which entry fields are carried over. The
 * autofill entry lists one row per field mark, ticking quantity also ticks measureunit, and saving
 * stores one gl_fieldautofill record for org 100 and user 7 with a boolean per field before
 * closing the view. setUp registers that entity with one Boolean property per CarryKey value and
 * sets the request context. tearDown clears the store and thread cache, registers an empty type
 * and removes the context.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.mvc.form.FormDataModel;
import kd.fi.gl.business.service.voucher.option.key.CarryKey;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

class VoucherOptionsPluginTest {

    @BeforeEach
    void setUp() {
        RequestContext rc = new RequestContext();
        rc.setUserId("7");
        // The default and the current context both carry user 7, which is why the saved user_id
        // reads 7.
        RequestContext.setDefault(rc);
        RequestContext.set(rc);
        MainEntityType type = new MainEntityType("gl_fieldautofill");
        for (CarryKey key : CarryKey.values()) {
            // Each property defaults to false and is labelled "label-" followed by the key name.
            DynamicSimpleProperty p = new DynamicSimpleProperty(key.name(), Boolean.class, false);
            p.setDisplayName(new LocaleString("label-" + key.name()));
            type.addProperty(p);
        }
        EntityMetadataCache.register(type);
    }

    @AfterEach
    void tearDown() {
        ORM.storeClear();
        ThreadCache.clear();
        // A type with no properties replaces the one built in setUp.
        EntityMetadataCache.register(new MainEntityType("gl_fieldautofill"));
        RequestContext.setDefault(null);
        RequestContext.remove();
    }

    private static FormView open() {
        FormDataModel model = new FormDataModel("gl_voucheroptions");
        FormView view = new FormView("gl_voucheroptions", model);
        // orgId is passed as the long 100, which is what org_id reads back.
        view.getFormShowParameter().setCustomParam("orgId", 100L);
        VoucherOptionsPlugin plugin = view.addPlugin(new VoucherOptionsPlugin());
        plugin.afterCreateNewData(new EventObject(view));
        return view;
    }

    /**
     * Returns the index of the entry row whose fieldmark equals mark, or -1 when no row matches.
     */
    private static int row(FormView view, String mark) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("autofillentry");
        for (int i = 0; i < rows.size(); i++) {
            if (mark.equals(rows.get(i).getString("fieldmark"))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void checkingQuantityAlsoCarriesTheUnitAndSaveStoresBothForTheOrgAndUser() {
        FormView view = open();
        // ebizdate gets no row in the dialog.
        assertEquals(-1, row(view, "ebizdate"));
        int quantity = row(view, "quantity");
        assertEquals(false, view.getModel().getValue("isautofill", quantity));

        view.getModel().setValue("isautofill", true, quantity);
        // Setting the quantity row's flag also sets the measureunit row to true.
        assertEquals(true, view.getModel().getValue("isautofill", row(view, "measureunit")));
        ((VoucherOptionsPlugin) view.getPlugins().get(0)).click(new EventObject(view.getControl("btn_save")));
        assertTrue(view.isClosed());

        List<DynamicObject> saved = ORM.storeLoad("gl_fieldautofill", null);
        assertEquals(1, saved.size());
        assertEquals(100L, saved.get(0).getLong("org_id"));
        assertEquals(7L, saved.get(0).getLong("user_id"));
        assertTrue(saved.get(0).getBoolean("quantity"));
        assertTrue(saved.get(0).getBoolean("measureunit"));
        // price was never ticked, so it is stored as false.
        assertFalse(saved.get(0).getBoolean("price"));
    }
}
