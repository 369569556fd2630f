package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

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
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
    }

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    @Test
    void theBalanceIsRebuiltOnTheEntrysNewAssistGroup() throws IOException {
        RequestContext.getOrCreate().setUserId("1");
        BalanceRecalAllOpTest.schema();
        saved("bd_period", "id", 202401L, "periodtype", 3L, "periodyear", 2024, "periodnumber", 1);
        saved("gl_accountbook", "id", 410L, "number", "B41", "org", 41L, "bookstype", 9L, "accounttable", 30L,
                "periodtype", 3L, "startperiod", 202401L, "curperiod", 202401L, "isbizunit", true, "isendinit", true);
        DynamicObject customer = saved("bd_asstacttype", "id", 31L, "number", "customer", "flexfield", "f0001");
        DynamicObject account = saved("bd_accountview", "id", 501L, "masterid", 501L, "number", "501", "accounttable", 30L,
                "createorg", 41L, "isleaf", true, "accheck", true);
        DynamicObject item = account.getDynamicObjectCollection("checkitementry").addNew();
        item.set("asstactitem", customer);
        item.set("enaccheck", true);
        ORM.storeSave(account);
        DB.execute(GL, "insert into t_bd_account (fid, fmasterid, faccounttableid) values (501, 501, 30)");
        DB.execute(GL, "insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillstatus) values (1, 41, 9, 202401, 'C')");
        DB.execute(GL, "insert into t_gl_voucherentry (fid, fentryid, forgid, faccountid, fassgrpid, fmeasureunitid, fcurrencyid,"
                + " fentrydc, foriginaldebit, foriginalcredit, flocaldebit, flocalcredit, fquantity)"
                + " values (1, 11, 41, 501, 0, 0, 1, '1', 100, 0, 100, 0, 0)");
        DynamicObject fix = saved("gl_balancerecalculate", "id", 1L, "accounttable", saved("bd_accounttable", "id", 30L),
                "org", saved("bos_org", "id", 41L), "account", account);
        DynamicObject newItem = fix.getDynamicObjectCollection("checkitementry").addNew();
        newItem.set("asstactitem", customer);
        newItem.set("enaccheck", true);
        newItem.set("defaulid", "901");

        OperationResult result = OperationRunner.run("accountassistfix", EntityMetadataCache.getDataEntityType("gl_balancerecalculate"),
                new DynamicObject[] {fix}, null, new BalanceRecalByAccountAssistFixAddOp());
        assertTrue(result.isSuccess(), () -> result.getMessage() + result.getAllErrorOrValidateInfo());

        long group = DB.query(GL, "select fassgrpid from t_gl_voucherentry where fentryid = 11", rs -> rs.next() ? rs.getLong(1) : 0L);
        assertTrue(group > 0);
        String balance = DB.query(GL, "select fassgrpid, fdebitlocal, fendlocal from t_gl_balance where faccountid = 501",
                rs -> rs.next() ? rs.getLong(1) + " +" + rs.getBigDecimal(2).intValue() + " = " + rs.getBigDecimal(3).intValue() : null);
        assertEquals(group + " +100 = 100", balance);
    }
}
