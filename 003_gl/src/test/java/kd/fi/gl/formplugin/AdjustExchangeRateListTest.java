/*
 * Checks that exporting exchange-rate adjustment schemes rewrites each row's comma-separated
 * local-currency numbers as the names of the matching enabled currency configs. This happens only
 * when the scheme's organisation and book type lead to a book that has those extra currency fields
 * set. Rows are changed in place, so the test reads the same objects back after the export hook.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

class AdjustExchangeRateListTest {

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    private static DynamicObject stored(String entity, long id, Object... fields) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        // Returns whatever storeSave returns rather than the object built here.
        return ORM.storeSave(o);
    }

    @Test
    void theExportNamesTheExtraLocalCurrenciesEnabledInTheSchemesBook() {
        DynamicObject bookType = stored("bd_accountbookstype", 9L);
        // Organisation 1's book has both currency2 and currency3 filled.
        stored("gl_accountbook", 100L, "org", 1L, "bookstype", 9L, "currency2", 2L, "currency3", 3L);
        stored("gl_accountbook", 101L, "org", 2L, "bookstype", 9L); // no extra local currency
        // Each config links a number used in the scheme text to a display name and to the book
        // field that must be set.
        stored("bd_localcurrencyconfig", 1L, "number", "lc2", "name", "第二本位币", "enable", true, "currencyfield", "currency2");
        stored("bd_localcurrencyconfig", 2L, "number", "lc3", "name", "第三本位币", "enable", true, "currencyfield", "currency3");
        MainEntityType type = new MainEntityType("gl_adjustexchangerate");
        // The property is added by hand so rows of this type can hold the mulcuradjust text.
        type.addProperty(new DynamicSimpleProperty("mulcuradjust", String.class, ""));
        List<DynamicObject> rows = new ArrayList<>();
        // Number, organisation id and currency text for each scheme; AD3 lists lc2 under
        // organisation 2, whose book lacks currency2.
        Object[][] schemes = {{"AD1", 1L, "lc2,lc3"}, {"AD2", 1L, ""}, {"AD3", 2L, "lc2"}};
        for (Object[] scheme : schemes) {
            DynamicObject row = new DynamicObject(type);
            row.set("number", scheme[0]);
            row.set("org", stored("bos_org", (Long) scheme[1]));
            row.set("bookstype", bookType);
            row.set("mulcuradjust", scheme[2]);
            rows.add(row);
        }
        ListView view = new ListView("gl_adjustexchangerate");
        AdjustExchangeRateList plugin = view.addPlugin(new AdjustExchangeRateList());

        plugin.afterQueryOfExport(new AfterQueryOfExportEvent(view, rows.toArray(new DynamicObject[0])));

        List<String> exported = new ArrayList<>();
        rows.forEach(r -> exported.add(r.getString("number") + " " + r.getString("mulcuradjust")));
        // AD1 becomes both names in order, the empty AD2 stays empty, and AD3 keeps "lc2" because
        // its book has no extra currency.
        assertEquals(List.of("AD1 第二本位币,第三本位币", "AD2 ", "AD3 lc2"), exported);
    }
}
