/*
 * Saves four account books and asks FinancialBooksServiceImpl.queryAccountBooks for the books of
 * orgs 1 and 2 under app gl, reading the JSON answer as a list of maps. Only two come back. Book
 * 11 of org 1 has enable "0" and a type of accounttype "2", and book 30 belongs to org 3, which is
 * not asked for. Without appNum the same call throws KDBizException.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.util.JSONUtils;

class FinancialBooksServiceImplTest {

    @AfterEach
    void clear() {
        ORM.storeClear();
    }

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Each call saves its org, current period 202400005, start period 202400001 and period type 7
     * again under the same ids; only enable and isendinit vary per book.
     */
    private static void book(long id, long org, DynamicObject type, String enable, boolean ended) {
        saved("gl_accountbook", "id", id, "org", saved("bos_org", "id", org), "bookstype", type,
                "curperiod", saved("bd_period", "id", 202400005L), "startperiod", saved("bd_period", "id", 202400001L),
                "periodtype", saved("bd_period_type", "id", 7L), "isbizunit", true, "enable", enable, "isendinit", ended);
    }

    @Test
    @SuppressWarnings("unchecked")
    void glListsTheEnabledBooksOfTheRequestedOrgs() throws Exception {
        DynamicObject main = saved("bd_accountbookstype", "id", 2L, "accounttype", "1");
        book(10L, 1L, main, "1", true);
        book(11L, 1L, saved("bd_accountbookstype", "id", 3L, "accounttype", "2"), "0", false);
        book(20L, 2L, main, "1", false);
        book(30L, 3L, main, "1", true);

        Map<String, Object> param = new HashMap<>();
        param.put("appNum", "gl");
        param.put("orgIds", List.of(1L, 2L));
        List<Map<String, Object>> books = JSONUtils.cast(new FinancialBooksServiceImpl().queryAccountBooks(param), List.class);
        assertEquals(2, books.size());
        Map<String, Object> first = books.get(0);
        assertEquals("1", String.valueOf(first.get("orgId")));
        assertEquals("2", String.valueOf(first.get("bookTypeId")));
        assertEquals("202400005", String.valueOf(first.get("currentPeriodId")));
        // isendinit true is reported as "1" and false as "0", as book 20 shows next.
        assertEquals("1", String.valueOf(first.get("isEndInit")));
        assertEquals("0", String.valueOf(books.get(1).get("isEndInit")));

        // The same map is reused, so only appNum differs from the request that worked.
        param.remove("appNum");
        assertThrows(KDBizException.class, () -> new FinancialBooksServiceImpl().queryAccountBooks(param));
    }
}
