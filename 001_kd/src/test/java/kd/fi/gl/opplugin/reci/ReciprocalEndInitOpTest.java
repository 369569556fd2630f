/*
 * Checks the endinit operation on reciprocal init-state rows. A row is refused when it has no
 * period or a period other than the book's current one. On success, the opening records are
 * converted into open records of the init period and the state is marked ended. setUp seeds org
 * 27401, book type 27402, current period 202405, book 27403 and accounts 1 and 2. tables() creates
 * or drops the application's tables from the schema resource, and tearDown always drops them.
 */
package kd.fi.gl.opplugin.reci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

class ReciprocalEndInitOpTest {

    /**
     * The rows passed to endinit are reciprocal init-state records.
     */
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_reci_init_state");

    /**
     * Sets alternating key and value arguments and returns the stored object, which later saves
     * reference as a loaded object.
     */
    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Builds a reference holding only an id, for fields whose other properties the operation does
     * not need.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    /**
     * Period id 0 stands for a row without an init period in the first test.
     */
    private static DynamicObject row(long id, long accountId, long periodId) {
        DynamicObject o = new DynamicObject(TYPE);
        o.set("id", id);
        o.set("account", ref("bd_accountview", accountId));
        o.set("period", ref("bd_period", periodId));
        return o;
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        ThreadCache.clear();
        saved("bos_org", "id", 27401L, "number", "ORG27");
        saved("bd_accountbookstype", "id", 27402L, "number", "BT27");
        DynamicObject cur = saved("bd_period", "id", 202405L, "number", "202405");
        // The book is ended in setUp; the conversion test saves it again with isendinit false and
        // a base currency.
        saved("gl_accountbook", "id", 27403L, "org", 27401L, "bookstype", 27402L, "curperiod", cur,
                "isendinit", true, "isbizunit", true);
        // The account number and fullname are what the refusal messages quote, as in
        // "1122Receivable".
        saved("bd_accountview", "id", 1L, "masterid", 1L, "number", "1122", "fullname", "Receivable");
        saved("bd_accountview", "id", 2L, "masterid", 2L, "number", "2202", "fullname", "Payable");
    }

    /** The application's tables, created as the host creates them (or dropped again). */
    private static void tables(boolean create) throws java.io.IOException {
        // Reads the schema line by line, so only CREATE statements written on a single line are
        // picked up. The sixth space-separated word is the table name after "CREATE TABLE IF NOT
        // EXISTS".
        try (java.io.InputStream in = ReciprocalEndInitOpTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            for (String line : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    // Dropping first means each table is recreated empty even if an earlier run
                    // left it behind.
                    kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("gl"), "drop table if exists " + line.split(" ")[5]);
                    if (create) {
                        // The statement is cut at its last semicolon before executing it.
                        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("gl"), line.substring(0, line.lastIndexOf(';')));
                    }
                }
            }
        }
    }

    @AfterEach
    void tearDown() throws java.io.IOException {
        // Tables are dropped even for the test that never created them; the drop uses "if exists",
        // so that is harmless.
        tables(false);
        kd.bos.context.RequestContext.remove();
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void rowsWithoutTheBooksCurrentPeriodCannotEndInit() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("org", "27401");
        option.setVariableValue("bookstype", "27402");

        // Row 11 has period 0, meaning none; row 12 has 202404, which differs from the current
        // 202405. Each fails a different rule.
        OperationResult result = OperationRunner.run("endinit", TYPE,
                new DynamicObject[] {row(11L, 1L, 0L), row(12L, 2L, 202404L)}, option, new ReciprocalEndInitOp());

        Map<Object, String> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // Messages for the same row are joined with "|", so the assertion also proves each row
            // got exactly one message.
            messages.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        assertEquals(Map.of(11L, "科目“1122Receivable”没有设置初始化期间，不能结束初始化。",
                12L, "科目“2202Payable”初始化期间不是账簿当前期间，不能结束初始化。"), messages);
        // No row passes, because every row fails a period check.
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    void endingInitTurnsTheOpeningRecordsIntoOpenRecordsOfTheInitPeriod() throws java.io.IOException {
        tables(true);
        // Saves period 202405 again with a begin date of 1 May 2024; GregorianCalendar counts
        // months from 0, so 4 is May.
        DynamicObject cur = saved("bd_period", "id", 202405L, "number", "202405", "begindate", new java.util.GregorianCalendar(2024, 4, 1).getTime());
        saved("gl_accountbook", "id", 27403L, "org", 27401L, "bookstype", 27402L, "curperiod", cur, "isendinit", false, "isbizunit", true,
                "basecurrency", 11L);
        // One opening record of 30 in currency 11 for account 1, with business number "O-1" and no
        // reciprocal record yet (0).
        saved("gl_initacccurrent", "id", 31L, "org", ref("bos_org", 27401L), "booktype", ref("bd_accountbookstype", 27402L),
                "account", ORM.storeGet("bd_accountview", 1L), "currency", ref("bd_currency", 11L), "amountfor", new BigDecimal("30"),
                "amountlocal", new BigDecimal("30"), "bizbillno", "O-1", "reciprocalrecord", 0L);
        kd.bos.context.RequestContext.getOrCreate().setUserId("7");
        OperateOption option = OperateOption.create();
        option.setVariableValue("org", "27401");
        option.setVariableValue("bookstype", "27402");

        DynamicObject row = row(1L, 1L, 202405L);
        row.set("account", ORM.storeGet("bd_accountview", 1L)); // the dialog's row holds the account as loaded

        OperationResult result = OperationRunner.run("endinit", TYPE, new DynamicObject[] {row}, option, new ReciprocalEndInitOp());

        assertTrue(result.isSuccess());
        List<DynamicObject> records = ORM.storeLoad("gl_acccurrent", null);
        assertEquals(1, records.size());
        // The new open record is in the init period 202405, takes its biznum from the opening
        // bizbillno, and has status "0". compareTo returning 0 checks that the balance equals 30
        // whatever its scale.
        assertEquals(List.of(202405L, "O-1", "0", 0), List.of(records.get(0).get("period.id"), records.get(0).get("biznum"),
                records.get(0).get("status"), new BigDecimal("30").compareTo(records.get(0).getBigDecimal("amountbal"))));
        // The only init state in the store is now ended.
        assertEquals(Boolean.TRUE, ORM.storeLoad("gl_reci_init_state", null).get(0).get("isendinit"));
    }
}
