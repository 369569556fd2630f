/*
 * Checks that MulLocalVoucherSaveOp, run as a plug-in of a save operation, fills a voucher's empty
 * localcur2 from the stored account book whose org and book type match the voucher's. The config
 * helper stores one enabled bd_localcurrencyconfig record whose field entry maps each mct key to a
 * voucher metaid. The test then stores the book and the currency before running the operation.
 * tearDown clears the ORM store and the MulLocalConfig factory so the saved configuration cannot
 * carry into another test.
 */
package kd.fi.gl.voucher.mc.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;

class MulLocalVoucherSaveOpTest {

    @AfterEach
    void tearDown() {
        ORM.storeClear();
        MulLocalConfig.FACTORY.clear();
    }

    private static DynamicObject obj(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    private static void config() {
        DynamicObject c = obj("bd_localcurrencyconfig", 1L);
        c.set("number", "lc2");
        c.set("name", "second local");
        c.set("enable", true);
        c.set("currencyfield", "localcur2");
        DynamicObjectType rowType = new DynamicObjectType("fieldentry");
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, c);
        // Five rows, each pairing an mct key with a voucher field under tabletype "voucher";
        // CURRENCY points at localcur2, the field the test expects to be filled.
        String[][] fields = {{"CURRENCY", "localcur2"}, {"DEBIT", "debitlocal2"}, {"CREDIT", "creditlocal2"},
                {"EX_RATE", "localrate2"}, {"EX_RATE_TYPE", "ratetype2"}};
        for (String[] f : fields) {
            DynamicObject row = new DynamicObject(rowType);
            row.set("tabletype", "voucher");
            row.set("mct", f[0]);
            row.set("metaid", f[1]);
            rows.add(row);
        }
        c.set("fieldentry", rows);
        ORM.storeSave(c);
    }

    @Test
    void saveFillsAnEmptySecondLocalCurrencyFromTheBook() {
        config();
        DynamicObject book = obj("gl_accountbook", 100L);
        book.set("org", obj("bos_org", 1L));
        book.set("bookstype", obj("bd_accountbookstype", 2L));
        // The book's currency reference holds only id 7, and the number "USD" exists only on the
        // bd_currency row saved below, so the final assertion shows the filled value is the loaded
        // currency rather than this bare reference.
        book.set("localcur2", obj("bd_currency", 7L));
        ORM.storeSave(book);
        DynamicObject cny = obj("bd_currency", 7L);
        cny.set("number", "USD");
        ORM.storeSave(cny);

        // A hand-built voucher type with a single localcur2 basedata property typed as
        // bd_currency, so the voucher has the field and it starts empty.
        BillEntityType type = new BillEntityType("gl_voucher");
        BasedataProp cur = new BasedataProp();
        cur.setName("localcur2");
        cur.setComplexType(EntityMetadataCache.getDataEntityType("bd_currency"));
        type.addProperty(cur);
        DynamicObject v = new DynamicObject(type);
        v.set("id", 1L);
        v.set("org", obj("bos_org", 1L));
        v.set("booktype", obj("bd_accountbookstype", 2L));

        OperationResult result = new OperationRunner("save", type, null).addPlugIn(new MulLocalVoucherSaveOp())
                .execute(new DynamicObject[] {v});

        assertTrue(result.getAllErrorOrValidateInfo().isEmpty(), String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals("USD", v.getDynamicObject("localcur2").getString("number"));
    }
}
