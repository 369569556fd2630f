/*
 * Recreates five tables on the gl route before each test, with just the columns listed, and stores
 * an account book, accounts and a voucher in the ORM store. Account 100 is an older version of
 * master 100, and 200 is its replacement. updateVoucher receives the replacement as JSON. It must
 * move voucher entries off the old version, leave other accounts alone and rebuild balances from
 * the replacement's start. A parameter that is not JSON makes it throw.
 */
package kd.fi.gl.service.updatevoucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.util.JSONUtils;

class UpdateVoucherServiceImplTest {

    private static final DBRoute GL = DBRoute.of("gl");

    private final UpdateVoucherService service = new UpdateVoucherServiceImpl();

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Returns -1 when no entry row has that id.
     */
    private static long accountOfEntry(long entryId) {
        return DB.query(GL, "select faccountid from t_gl_voucherentry where fentryid = ?", new Object[] {entryId},
            rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        DB.execute(GL, "drop table if exists t_gl_voucherentry");
        DB.execute(GL, "create table t_gl_voucherentry (fid bigint, fentryid bigint, faccountid bigint, fassgrpid bigint, "
            + "fexpiredate timestamp, fmeasureunitid bigint, fcurrencyid bigint, foriginaldebit decimal(23,10), "
            + "foriginalcredit decimal(23,10), flocaldebit decimal(23,10), flocalcredit decimal(23,10), "
            + "fentrydc varchar(2), fquantity decimal(23,10))");
        DB.execute(GL, "drop table if exists t_gl_balance");
        DB.execute(GL, "create table t_gl_balance (forgid bigint, fbooktypeid bigint, fperiodid bigint, fendperiodid bigint, faccountid bigint)");
        DB.execute(GL, "drop table if exists t_gl_transaction");
        DB.execute(GL, "create table t_gl_transaction (fid varchar(200), fmodifytime timestamp)");
        DB.execute(GL, "drop table if exists t_bd_account");
        DB.execute(GL, "create table t_bd_account (fid bigint, faccounttableid bigint, fmasterid bigint)");
        DB.execute(GL, "drop table if exists t_gl_voucher");
        DB.execute(GL, "create table t_gl_voucher (fid bigint, forgid bigint, fbooktypeid bigint, fperiodid bigint, fbillstatus varchar(2))");
    }

    @Test
    void movesEntriesOfOldAccountVersionsOntoTheReplacementAndReopensItsBalances() throws Exception {
        DynamicObject start = saved("bd_period", "id", 202401L, "number", "202401", "periodtype", 3L,
            "begindate", Date.valueOf("2024-01-01"), "enddate", Date.valueOf("2024-01-31"));
        // Saves the book of org 10, book type 20 and account table 30, starting in period 202401
        // of period type 3.
        saved("gl_accountbook", "id", 1L, "org", 10L, "bookstype", 20L, "accounttable", 30L, "periodtype", 3L,
            "startperiod", start);
        DynamicObject oldAcct = saved("bd_accountview", "id", 100L, "masterid", 100L, "number", "1001");
        // This account has the same masterid and number as 100, so 200 is another version of that
        // account; 300 has a master of its own.
        saved("bd_accountview", "id", 200L, "masterid", 100L, "number", "1001");
        DynamicObject other = saved("bd_accountview", "id", 300L, "masterid", 300L, "number", "1002");
        DynamicObject voucher = saved("gl_voucher", "id", 5L, "org", 10L, "booktype", 20L, "period", start,
            "bizdate", Date.valueOf("2024-01-15"));
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
        DynamicObject e1 = entries.addNew();
        e1.set("id", 11L);
        e1.set("account", oldAcct);
        e1.set("assgrp", 0L);
        DynamicObject e2 = entries.addNew();
        e2.set("id", 12L);
        e2.set("account", other);
        e2.set("assgrp", 0L);
        // The voucher and its entries go to the ORM store. The matching entry rows go into
        // t_gl_voucherentry separately, and that table is what accountOfEntry reads.
        ORM.storeSave(voucher);
        // balances of the account from the replacement's start are rebuilt; the one closed there is reopened
        DB.execute(GL, "insert into t_gl_balance values (10, 20, 202401, 99999999999, 100), (10, 20, 202312, 202401, 100)");
        DB.execute(GL, "insert into t_gl_voucherentry (fid, fentryid, faccountid, fassgrpid) values (5, 11, 100, 0), (5, 12, 300, 0)");

        Map<String, Object> replace = Map.of("id", 200L, "masterId", 100L, "begindate", "2020-01-01",
            "reci", false, "assgrps", Map.of());
        // master2Id maps old master 100 to replacement id 200; the key is written as text, as JSON
        // object keys are.
        String param = JSONUtils.toString(Map.of("org", 10L, "accountTable", 30L, "accounts", List.of(replace),
            "accountIdSet", Set.of(200L), "accountMasteridSet", Set.of(100L), "master2Id", Map.of("100", 200L)));

        assertTrue(service.updateVoucher(param));
        assertEquals(200L, accountOfEntry(11L));
        assertEquals(300L, accountOfEntry(12L));
        // The query prints the first row as period:end, appends " and more" if a second row
        // exists, and gives "none" for no rows. So the expected text means exactly one row is
        // left: the row starting at 202401 is gone, and the row closed at 202401 is open again.
        assertEquals("202312:99999999999", DB.query(GL, "select fperiodid, fendperiodid from t_gl_balance",
            rs -> rs.next() ? rs.getLong(1) + ":" + rs.getLong(2) + (rs.next() ? " and more" : "") : "none"));
    }

    @Test
    void rejectsAParameterThatIsNotAnUpdateRequest() {
        Exception e = assertThrows(Exception.class, () -> service.updateVoucher("not json"));
        // The thrown message quotes the bad input.
        assertTrue(String.valueOf(e.getMessage()).contains("not json"), e.toString());
    }
}
