/*
 * Exercises the voucher summary list plugin from end to end. A summary typed into the text area is
 * saved against the org passed in the show parameter. Editing the selected row and saving again
 * rewrites that same record instead of adding a second one. The plugin is driven in the order the
 * form runs its events: afterBindData, then a click on save, then itemClick on edit with a list
 * selection.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

class VoucherAbstractListTest {

    /**
     * The ORM store is cleared after each test so saved summaries do not carry over into the next
     * one.
     */
    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    @Test
    void saveAddsASummaryForTheOrgAndEditThenSaveUpdatesTheSameOne() {
        DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"));
        org.set("id", 100L);
        // The org with id 100 is stored first so the saved summary's org reference can be read
        // back with that id.
        ORM.storeSave(org);
        ListView view = new ListView("gl_voucherabstract");
        // The org id is passed as the string "100", yet it is read back from the saved record as
        // the long 100.
        view.getFormShowParameter().setCustomParam("orgid", "100");
        VoucherAbstractList plugin = view.addPlugin(new VoucherAbstractList());
        // afterBindData runs before any click, matching the order in which the form fires its
        // events.
        plugin.afterBindData(new EventObject(view));

        view.getModel().setValue("textarea", "pay rent");
        plugin.click(new EventObject(view.getControl("savebtn")));
        List<DynamicObject> saved = ORM.storeLoad("gl_voucherabstract", null);
        assertEquals(1, saved.size());
        assertEquals("pay rent", saved.get(0).getString("abstract"));
        assertEquals(100L, saved.get(0).getDynamicObject("org").getLong("id"));
        // After a save the text area is expected to be empty, ready for the next summary.
        assertEquals("", view.getModel().getValue("textarea"));

        Object id = saved.get(0).getPkValue();
        BillList list = view.getControl("billlistap");
        ListSelectedRow row = new ListSelectedRow(id);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        // The saved record is selected by its primary key as both the selection and the current
        // row, and edit then loads that summary into the text area.
        list.setSelectedRows(rows, row, id);
        plugin.itemClick(new ItemClickEvent(view, "editbtn", "editbtn"));
        assertEquals("pay rent", view.getModel().getValue("textarea"));

        view.getModel().setValue("textarea", "pay office rent");
        plugin.click(new EventObject(view.getControl("savebtn")));
        saved = ORM.storeLoad("gl_voucherabstract", null);
        // There is still a single record, so the second save updated the edited summary rather
        // than inserting another.
        assertEquals(1, saved.size());
        assertEquals("pay office rent", saved.get(0).getString("abstract"));
    }
}
