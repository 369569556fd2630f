/*
 * Stores org 92 with book 91 of book type 93 and account table 94, plus the current period 202405
 * and an older period 202402. It then calls getAcctCurrentData with JSON carrying the book, the
 * table and needEndInit. With needEndInit "true", the answer lists the reciprocal accounts not yet
 * ended, under the book's current period. With "false", it lists those whose init state is ended,
 * under that state's end-init period.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.util.JSONUtils;

class ReciprocalInitEndInitServiceImplTest {

    private final ReciprocalInitEndInitService service = new ReciprocalInitEndInitServiceImpl();

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Saves a top-level leaf account whose masterid equals its id and whose validity span covers
     * the test periods; accheck marks whether the account is reciprocal.
     */
    private static DynamicObject account(long id, String number, boolean accheck) {
        return saved("bd_accountview", "id", id, "masterid", id, "number", number, "name", "acct" + number,
            "accounttable", 94L, "isleaf", true, "accheck", accheck, "parent", 0L,
            "startdate", Date.valueOf("2020-01-01"), "enddate", Date.valueOf("2999-12-31"));
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        DynamicObject org = saved("bos_org", "id", 92L, "number", "ORG9", "name", "Org nine");
        DynamicObject cur = saved("bd_period", "id", 202405L, "number", "202405", "name", "2024-05",
            "enddate", Date.valueOf("2024-05-31"));
        saved("bd_period", "id", 202402L, "number", "202402", "name", "2024-02");
        saved("gl_accountbook", "id", 91L, "org", org, "bookstype", 93L, "accounttable", 94L, "curperiod", cur,
            "isbizunit", true);
    }

    @Test
    void listsTheReciprocalAccountsStillToEndOrAlreadyEndedWithTheirInitPeriod() throws Exception {
        account(1L, "1122", true);
        DynamicObject ended = account(2L, "2202", true);
        // 6001 has accheck false, so it shows in neither list.
        account(3L, "6001", false);
        // Marks 2202 as ended in period 202402 for org 92 and book type 93, both given as bare
        // ids.
        saved("gl_reci_init_state", "id", 50L, "org", 92L, "booktype", 93L, "account", ended,
            "endinitperiod", 202402L, "isendinit", true);

        List<Map<String, Object>> open = JSONUtils.cast(service.getAcctCurrentData(
            "{\"bookId\":\"91\",\"accountTable\":\"94\",\"needEndInit\":\"true\"}"), List.class);
        assertEquals(1, open.size(), open.toString());
        // accountName joins the number and the name with a dot.
        assertEquals("1122.acct1122", open.get(0).get("accountName"));
        assertEquals("2024-05", open.get(0).get("periodName"));
        assertEquals("ORG9", open.get(0).get("orgNumber"));

        List<Map<String, Object>> done = JSONUtils.cast(service.getAcctCurrentData(
            "{\"bookId\":\"91\",\"accountTable\":\"94\",\"needEndInit\":\"false\"}"), List.class);
        assertEquals(1, done.size(), done.toString());
        assertEquals("2202.acct2202", done.get(0).get("accountName"));
        // The ended account shows its end-init period, not the book's current period.
        assertEquals("2024-02", done.get(0).get("periodName"));
    }
}
