/*
 * Covers two hooks of the assist-group default-value list plugin. Opening a bill passes the list's
 * org and accounttable parameters on to the bill, and is cancelled when either one is missing. The
 * data-provider hook supplies a provider that fills each entry row's txtval from the record its
 * basepk names, using that record's index fields. The test registers its own metadata for this and
 * restores the cached types afterwards.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

class AssgrpDefValListTest {

    /**
     * Builds a fresh list view on each call; a null argument leaves that custom parameter unset,
     * which the cancel cases rely on.
     */
    private static BeforeShowBillFormEvent show(Object org, Object table) {
        ListView view = new ListView("gl_assgrpdefval");
        if (org != null) {
            view.getFormShowParameter().setCustomParam("org", org);
        }
        if (table != null) {
            view.getFormShowParameter().setCustomParam("accounttable", table);
        }
        AssgrpDefValList plugin = view.addPlugin(new AssgrpDefValList());
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(view, new BillShowParameter());
        plugin.beforeShowBill(e);
        return e;
    }

    @Test
    void billOpensOnlyWithOrgAndAccountTableAndGetsThem() {
        BeforeShowBillFormEvent ok = show(100L, 7L);
        assertFalse(ok.isCancel());
        // Both values arrive on the bill as the Long ids 100 and 7.
        assertEquals(100L, (Long) ok.getParameter().getCustomParam("org"));
        assertEquals(7L, (Long) ok.getParameter().getCustomParam("accounttable"));

        // Either parameter missing on its own is enough to cancel.
        assertTrue(show(100L, null).isCancel());
        assertTrue(show(null, 7L).isCancel());
    }

    @Test
    void eachEntryRowOfTheListShowsItsValueAsTheSourcesIndexText() {
        // Keeps whatever is cached now for both entity ids so the finally block can put them back.
        MainEntityType[] before = {EntityMetadataCache.getDataEntityType("gl_assgrpdefval"), EntityMetadataCache.getDataEntityType("bd_customer")};
        MainEntityType customer = new MainEntityType("bd_customer");
        // Number then name are the customer's index fields, which yields the expected "C01 Alpha "
        // text.
        customer.getFullIndexFields().addAll(List.of("number", "name"));
        // The entry holds the assist type reference, the stored key as text, and the txtval column
        // the provider fills.
        EntryType entry = new EntryType("entryentity");
        BasedataProp assgrptype = new BasedataProp();
        assgrptype.setName("assgrptype");
        assgrptype.setBaseEntityId("bd_asstacttype");
        entry.addProperty(assgrptype);
        entry.addProperty(new DynamicSimpleProperty("basepk", String.class, null));
        entry.addProperty(new DynamicSimpleProperty("txtval", String.class, null));
        MainEntityType defaults = new MainEntityType("gl_assgrpdefval");
        defaults.addProperty(new EntryProp("entryentity", entry));
        try {
            EntityMetadataCache.register(customer);
            EntityMetadataCache.register(defaults);
            DynamicObject alpha = new DynamicObject(customer, 901L);
            alpha.set("number", "C01");
            alpha.set("name", "Alpha");
            ORM.storeSave(alpha);
            DynamicObject source = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_entityobject"), "bd_customer");
            source.set("number", "bd_customer");
            DynamicObject type = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_asstacttype"), 71L);
            type.set("valuetype", "1");
            // The type's value source names bd_customer, so basepk "901" resolves to the customer
            // saved above.
            type.set("valuesource", source);
            ORM.storeSave(type);
            DynamicObject stored = new DynamicObject(defaults, 5L);
            // One row points at customer 901 and the other has an empty key; both rows must still
            // come back.
            for (String pk : new String[] {"901", ""}) {
                DynamicObject row = stored.getDynamicObjectCollection("entryentity").addNew();
                row.set("assgrptype", type);
                row.set("basepk", pk);
            }
            ORM.storeSave(stored);
            ListView view = new ListView("gl_assgrpdefval");
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(view);
            // The hook only supplies the provider; the test then gives it the entity type and the
            // two list columns by hand.
            view.addPlugin(new AssgrpDefValList()).beforeCreateListDataProvider(args);
            ListDataProvider provider = (ListDataProvider) args.getListDataProvider();
            provider.setEntityType(defaults);
            provider.setListFields(new ArrayList<>(List.of(new ListField("entryentity.assgrptype"), new ListField("entryentity.txtval"))));

            List<DynamicObject> rows = provider.getData(0, 0);
            assertEquals(2, rows.size());
            // The first row shows the index fields each followed by a space: "C01 " plus "Alpha ".
            assertEquals("C01 Alpha ", rows.get(0).getString("entryentity.txtval"));
        } finally {
            // Restores the cached types and empties the store even when an assertion fails.
            EntityMetadataCache.register(before[0]);
            EntityMetadataCache.register(before[1]);
            ORM.storeClear();
        }
    }
}
