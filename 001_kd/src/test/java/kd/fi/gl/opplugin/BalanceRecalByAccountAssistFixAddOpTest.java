/*
 * Checks the accountassistfix operation of BalanceRecalByAccountAssistFixAddOp on
 * gl_balancerecalculate records that give an account a new assist item. Accounts, fix records and
 * reference data go into the ORM store, while voucher rows are inserted straight into tables over
 * the gl route and read back as text through row(). The first test traces a 100 debit entry and a
 * 50 opening through the rebuild. The second runs two fixes together and expects only the first to
 * succeed.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

class BalanceRecalByAccountAssistFixAddOpTest {
    private static final DBRoute GL = DBRoute.of("gl");

    @AfterEach
    void clear() {
        // Both tests save the customer item as id 31 and org 41, so the store is emptied after
        // each one.
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
    }

    /**
     * kv holds field names and values in turn, as name, value, name, value; an odd count makes
     * kv[i + 1] run past the end.
     */
    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Formats the first result row as "c1 c2 +c3 = c4" and truncates the three amounts with
     * intValue, so a group 77 row with 50, 100 and 150 reads "77 50 +100 = 150"; with no row the
     * result is null.
     */
    private static String row(String sql) {
        return DB.query(GL, sql, rs -> rs.next() ? rs.getLong(1) + " " + rs.getBigDecimal(2).intValue() + " +"
                + rs.getBigDecimal(3).intValue() + " = " + rs.getBigDecimal(4).intValue() : null);
    }

    /**
     * Id, master id and number all equal id, and the one flag sets both accheck and the entry's
     * enaccheck. The account is saved before its entry is added and saved again afterwards, so the
     * stored account carries the entry.
     */
    private static DynamicObject account(long id, DynamicObject item, boolean checked) {
        DynamicObject account = saved("bd_accountview", "id", id, "masterid", id, "number", "" + id, "accounttable", 30L,
                "createorg", 41L, "isleaf", true, "accheck", checked);
        DynamicObject entry = account.getDynamicObjectCollection("checkitementry").addNew();
        entry.set("asstactitem", item);
        entry.set("enaccheck", checked);
        return ORM.storeSave(account);
    }

    /**
     * The account table and org are saved inline here; the check item entry is added after the
     * save and not saved again, so it rides on the object that is passed to run.
     */
    private static DynamicObject fix(long id, DynamicObject account, DynamicObject item) {
        DynamicObject fix = saved("gl_balancerecalculate", "id", id, "accounttable", saved("bd_accounttable", "id", 30L),
                "org", saved("bos_org", "id", 41L, "name", "Org 41"), "account", account);
        DynamicObject newItem = fix.getDynamicObjectCollection("checkitementry").addNew();
        newItem.set("asstactitem", item);
        newItem.set("enaccheck", true);
        newItem.set("defaulid", "901");
        return fix;
    }

    private static OperationResult run(DynamicObject... fixes) {
        return OperationRunner.run("accountassistfix", EntityMetadataCache.getDataEntityType("gl_balancerecalculate"),
                fixes, null, new BalanceRecalByAccountAssistFixAddOp());
    }

    @Test
    void theBalanceIsRebuiltOnTheEntrysNewAssistGroup() throws IOException {
        RequestContext.getOrCreate().setUserId("1");
        BalanceRecalAllOpTest.schema();
        saved("bd_period", "id", 202401L, "periodtype", 3L, "periodyear", 2024, "periodnumber", 1);
        saved("gl_accountbook", "id", 410L, "number", "B41", "org", 41L, "bookstype", 9L, "accounttable", 30L,
                "periodtype", 3L, "startperiod", 202401L, "curperiod", 202401L, "isbizunit", true, "isendinit", true);
        DynamicObject customer = saved("bd_asstacttype", "id", 31L, "number", "customer", "flexfield", "f0001");
        DynamicObject account = account(501L, customer, true);
        // an opening balance on the account: the rebuild must count it once at account level too
        DynamicObject opening = saved("gl_initbalance", "id", 7001L, "org", 41L, "booktype", 9L, "accounttable", 30L,
                "account", account, "assgrp", 0L, "currency", 1L, "measureunit", 0L);
        for (String side : new String[] {"begindebit", "begincredit", "yeardebit", "yearcredit"}) {
            for (String amount : new String[] {"qty", "for", "local"}) {
                // Only begindebitfor and begindebitlocal get 50; the quantity and every other side
                // stay 0.
                opening.set(side + amount, BigDecimal.valueOf(side.equals("begindebit") && !amount.equals("qty") ? 50 : 0));
            }
        }
        ORM.storeWriteTable(ORM.storeSave(opening));
        DB.execute(GL, "insert into t_bd_account (fid, fmasterid, faccounttableid) values (501, 501, 30)");
        DB.execute(GL, "insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillstatus) values (1, 41, 9, 202401, 'C')");
        // Voucher 1 has status 'C', and its entry 11 debits 100 to account 501 on assist group 0,
        // which is the state the fix runs against.
        DB.execute(GL, "insert into t_gl_voucherentry (fid, fentryid, forgid, faccountid, fassgrpid, fmeasureunitid, fcurrencyid,"
                + " fentrydc, foriginaldebit, foriginalcredit, flocaldebit, flocalcredit, fquantity)"
                + " values (1, 11, 41, 501, 0, 0, 1, '1', 100, 0, 100, 0, 0)");
        OperationResult result = run(fix(1L, account, customer));
        assertTrue(result.isSuccess(), () -> result.getMessage() + result.getAllErrorOrValidateInfo());

        // Falls back to 0 when the row is missing, so the next check fails both then and when the
        // group is still 0.
        long group = DB.query(GL, "select fassgrpid from t_gl_voucherentry where fentryid = 11", rs -> rs.next() ? rs.getLong(1) : 0L);
        assertTrue(group > 0);
        assertEquals(group + " 50 +100 = 150", row("select fassgrpid, fbeginlocal, fdebitlocal, fendlocal from t_gl_balance where faccountid = 501"));
        // The account-level row must show 50 + 100 = 150, not 200, which is what counting the
        // opening twice would give.
        assertEquals("501 50 +100 = 150", row("select faccountid, fbeginlocal, fdebitlocal, fendlocal from t_gl_acctbalance where faccountid = 501"));
    }

    @Test
    void anAccountWithAReciprocalOpeningIsRefusedAfterOneThatChangesNothing() throws IOException {
        BalanceRecalAllOpTest.schema();
        saved("bos_org_structure", "id", 4101L, "org", 41L, "view", 10L);
        DynamicObject customer = saved("bd_asstacttype", "id", 31L, "number", "customer", "flexfield", "f0001");
        DynamicObject payable = account(2202L, customer, false);
        saved("gl_initacccurrent", "id", 3001L, "org", 41L, "account", payable);

        // Fix 1 targets a fresh checked account 503 and fix 2 the payable one; the message names
        // the org by the name and id that fix() saves.
        OperationResult result = run(fix(1L, account(503L, customer, true), customer), fix(2L, payable, customer));
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals("组织Org 41（id：41）存在往来账余额初始化", result.getAllErrorOrValidateInfo().get(0).getMessage());
    }
}
