/*
 * Tests VoucherAPISavePlugin.preHandleRequestData, which always hands back the same list object.
 * When a row's org and booktype numbers lead to a book,
 * ComAssistImportPlugin.ImportHandler.getEntityType afterwards returns a voucher type whose
 * comassist1 is based on the book's common-assist value source. The data chain is org, book type,
 * an account table with one assist entry, and a book referencing all three by id. tearDown clears
 * the handler's cached bill data, empties the store and ThreadCache, and registers a plain
 * MainEntityType for bd_project in place of the BasedataEntityType registered in the test.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;
import kd.fi.gl.formplugin.comassist.ComAssistImportPlugin;

class VoucherAPISavePluginTest {

    @AfterEach
    void tearDown() {
        // The cast selects the Map overload of cacheBillData for the null argument.
        ComAssistImportPlugin.ImportHandler.cacheBillData((Map<String, Object>) null, "gl_voucher");
        ORM.storeClear();
        ThreadCache.clear();
        EntityMetadataCache.register(new MainEntityType("bd_project"));
    }

    private static DynamicObject stored(String entity, Object... fields) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        return ORM.storeSave(o);
    }

    @Test
    void theVoucherRequestIsPassedOnAndItsBookRetypesTheCommonAssistField() {
        stored("bos_org", "id", 19001L, "number", "ORG-1");
        stored("bd_accountbookstype", "id", 19002L, "number", "01");
        DynamicObject table = stored("bd_accounttable", "id", 19003L);
        DynamicObjectCollection assists = table.getDynamicObjectCollection("comassistentry");
        // One assist entry, seq 1, whose value source type "1" points at the bd_project entity
        // object; its comassistname becomes the display name asserted at the end.
        DynamicObject assist = assists.addNew();
        assist.set("seq", 1);
        assist.set("comassistname", "项目");
        assist.set("valuesourcetype", "1");
        assist.set("valuesource", stored("bos_entityobject", "id", 19004L, "number", "bd_project"));
        // The book refers to org, book type and account table by their ids.
        stored("gl_accountbook", "id", 19005L, "org", 19001L, "bookstype", 19002L, "accounttable", 19003L);
        EntityMetadataCache.register(new BasedataEntityType("bd_project"));
        // comassist1 is added with only a name and no base entity, so the retyping below is
        // visible.
        MainEntityType voucherType = new MainEntityType("gl_voucher");
        BasedataProp comassist = new BasedataProp();
        comassist.setName("comassist1");
        voucherType.addProperty(comassist);

        // a mistake: the org given as bare text, not as a reference, finds no book
        List<Map<String, Object>> wrong = List.of(Map.of("org", "ORG-1", "booktype", Map.of("number", "01")));
        // With the bare-text org the same list comes back, and getEntityType returns voucherType
        // itself, so nothing was retyped.
        assertSame(wrong, new VoucherAPISavePlugin().preHandleRequestData(wrong));
        assertSame(voucherType, ComAssistImportPlugin.ImportHandler.getEntityType(voucherType));

        // Two rows for the same org and book type that differ only in description.
        List<Map<String, Object>> request = List.of(
                Map.of("org", Map.of("number", "ORG-1"), "booktype", Map.of("number", "01"), "description", "first"),
                Map.of("org", Map.of("number", "ORG-1"), "booktype", Map.of("number", "01"), "description", "second"));
        assertSame(request, new VoucherAPISavePlugin().preHandleRequestData(request));
        // After a matching request, comassist1 is based on bd_project and its display name is the
        // assist's comassistname.
        MainEntityType retyped = ComAssistImportPlugin.ImportHandler.getEntityType(voucherType);
        BasedataProp prop = (BasedataProp) retyped.findProperty("comassist1");
        assertEquals("bd_project", prop.getBaseEntityId());
        assertEquals("项目", prop.getDisplayName().getLocaleValue());
    }
}
