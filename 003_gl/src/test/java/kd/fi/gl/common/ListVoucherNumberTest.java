/*
 * Checks that ListVoucherNumber fills each auto-transfer scheme row with the numbers of its
 * related vouchers in the book's current period, joined by ";", and leaves a row with none empty.
 * Test data goes into the ORM store, which is cleared after each test.
 */
package kd.fi.gl.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

class ListVoucherNumberTest {

    /**
     * An unsaved reference holding only an id, used as a base-data value.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    /**
     * Pairs run key, value; an odd count of arguments throws.
     */
    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    @AfterEach
    void clear() {
        ORM.storeClear();
    }

    @Test
    void eachSchemeRowShowsTheNumbersOfItsVouchersInTheBooksCurrentPeriod() {
        // Book of org 62001 and book type 62002, whose current period is 62010; both scheme rows
        // share that org and book type.
        saved("gl_accountbook", "id", 62003L, "org", ref("bos_org", 62001L),
                "bookstype", ref("bd_accountbookstype", 62002L), "curperiod", ref("bd_period", 62010L));
        List<DynamicObject> rows = new ArrayList<>();
        for (long id : new long[] {621L, 622L}) {
            rows.add(saved("gl_autotrans", "id", id, "org", ref("bos_org", 62001L),
                    "bookstype", ref("bd_accountbookstype", 62002L)));
        }
        saved("gl_voucher", "id", 71L, "billno", "V-1", "period", ref("bd_period", 62010L));
        saved("gl_voucher", "id", 72L, "billno", "V-2", "period", ref("bd_period", 62010L));
        saved("gl_voucher", "id", 73L, "billno", "OLD", "period", ref("bd_period", 62009L));
        // Scheme 621 is related to vouchers 71 and 72 in period 62010; scheme 622 only to voucher
        // 73 in period 62009, which is not the current period.
        saved("gl_voucherrelation", "id", 81L, "srcentity", 621L, "period", 62010L, "targentity", 71L);
        saved("gl_voucherrelation", "id", 82L, "srcentity", 621L, "period", 62010L, "targentity", 72L);
        saved("gl_voucherrelation", "id", 83L, "srcentity", 622L, "period", 62009L, "targentity", 73L);

        ListVoucherNumber provider = new ListVoucherNumber("gl_autotrans", new ListView("gl_autotrans"));
        provider.setRows(rows);
        DynamicObjectCollection page = provider.getData(0, 0);

        // Both numbers of scheme 621 in relation order; voucher 73 of scheme 622 is in another
        // period, so that row gets nothing.
        assertEquals("V-1;V-2", page.get(0).getString("vouchernumber"));
        assertEquals(null, page.get(1).getString("vouchernumber"));
    }
}
