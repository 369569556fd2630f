/*
 * Checks that the voucher list fills dotted columns such as org.name and period.number with that
 * field of each row's referenced object. setUp registers a reduced gl_voucher type with billno
 * plus org and period references, and creates an empty common-assist table. tearDown undoes each
 * step: it drops the table, clears a cached flag, registers the type held in PLAIN again and
 * clears the store.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.FilterContainer;
import kd.bos.list.ListColumn;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;

class VoucherListRefColumnTest {

    private static final DBRoute FI = DBRoute.of("fi");
    /**
     * This is the gl_voucher type registered before setUp replaces it. It is read when the class
     * loads, so tearDown can put it back.
     */
    private static final MainEntityType PLAIN = EntityMetadataCache.getDataEntityType("gl_voucher");

    @BeforeEach
    void setUp() {
        // no common assist dimensions in use, so no account table check runs
        DB.execute(FI, "create table if not exists t_bd_comassistentry (fid bigint, fentryid bigint)");
        BillEntityType voucher = new BillEntityType("gl_voucher");
        voucher.addProperty(new DynamicSimpleProperty("billno", String.class, null));
        // Each pair is a property name and its base entity. Both become basedata references whose
        // complex type is the referenced entity's type, so a row holds a DynamicObject for each.
        for (String[] ref : new String[][] {{"org", "bos_org"}, {"period", "bd_period"}}) {
            BasedataProp p = new BasedataProp();
            p.setName(ref[0]);
            p.setBaseEntityId(ref[1]);
            p.setComplexType(EntityMetadataCache.getDataEntityType(ref[1]));
            voucher.addProperty(p);
        }
        EntityMetadataCache.register(voucher);
    }

    @AfterEach
    void tearDown() {
        // The cached result stored under CommonAssistUtil#isCommonAssistEnabled is removed, so the
        // next test works it out again against its own tables.
        new EntityLocalCacheService<Boolean>("bd_accounttable").remove("CommonAssistUtil#isCommonAssistEnabled");
        DB.execute(FI, "drop table if exists t_bd_comassistentry");
        EntityMetadataCache.register(PLAIN);
        ORM.storeClear();
    }

    private static DynamicObject stored(String entity, long id, Object... fields) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        // Returns what storeSave gives back, and that object is used as the reference in the
        // voucher.
        return ORM.storeSave(o);
    }

    @Test
    void aDottedColumnOfAReferenceFillsThatFieldOfTheRowsReferencedObject() {
        DynamicObject org = stored("bos_org", 1L, "number", "ORG1", "name", "org 1");
        stored("gl_voucher", 1L, "billno", "V-0001", "org", org, "period", stored("bd_period", 202405L, "number", "202405"));
        ListView view = new ListView("gl_voucher");
        view.addPlugin(new VoucherList());
        for (String key : new String[] {"billno", "org.name", "period.number"}) {
            view.getBillList().getShowListColumns().add(new ListColumn(key));
        }
        ((FilterContainer) view.getControl("filtercontainerap")).choose("org.id", new ArrayList<>(List.of(1L)));
        view.open();

        List<DynamicObject> rows = view.getRows();
        // Only the one voucher is listed. Its org and period objects carry "org 1" and "202405",
        // filled from the stored base data for the dotted columns.
        assertEquals(1, rows.size());
        assertEquals("V-0001", rows.get(0).getString("billno"));
        assertEquals("org 1", rows.get(0).getDynamicObject("org").getString("name"));
        assertEquals("202405", rows.get(0).getDynamicObject("period").getString("number"));
    }
}
