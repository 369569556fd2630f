package kd.fi.gl.formplugin.accountbook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

class RecalBalThreadTest {
    private static final DBRoute GL = DBRoute.of("gl");

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
    }

    private static void saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        ORM.storeSave(o);
    }

    @Test
    void recalculatingAPeriodAndLaterWithNoBalancesYetRunsUpToTheCurrentPeriod() throws Exception {
        RequestContext.getOrCreate().setUserId("1");
        try (InputStream in = RecalBalThreadTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    DB.execute(GL, "drop table if exists " + line.split(" ")[5]);
                    DB.execute(GL, line.substring(0, line.lastIndexOf(';')));
                }
            }
        }
        saved("bd_period", "id", 202401L, "periodtype", 3L, "periodyear", 2024, "periodnumber", 1);
        saved("bd_period", "id", 202402L, "periodtype", 3L, "periodyear", 2024, "periodnumber", 2);
        saved("gl_accountbook", "id", 100L, "number", "B1", "org", 1L, "bookstype", 9L, "accounttable", 30L,
                "periodtype", 3L, "startperiod", 202401L, "curperiod", 202402L, "isbizunit", true, "isendinit", true);
        DB.execute(GL, "insert into t_bd_account (fid, fmasterid, faccounttableid) values (1001, 1001, 30)");
        DB.execute(GL, "insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillstatus) values (1, 1, 9, 202401, 'C'), (2, 1, 9, 202402, 'C')");
        DB.execute(GL, "insert into t_gl_voucherentry (fid, fentryid, forgid, faccountid, fassgrpid, fmeasureunitid, fcurrencyid,"
                + " fentrydc, foriginaldebit, foriginalcredit, flocaldebit, flocalcredit, fquantity)"
                + " values (1, 11, 1, 1001, 0, 0, 1, '1', 100, 0, 100, 0, 0), (2, 21, 1, 1001, 0, 0, 1, '1', 30, 0, 30, 0, 0)");

        // the form's "recalculate this period and later" from 202401, current period 202402
        new RecalBalThread(1L, 9L, 202401L, 3L, 202402L, new FormView(), true).run();

        List<String> balances = new ArrayList<>();
        DB.query(GL, "select fperiodid, fbeginlocal, fdebitlocal, fendlocal from t_gl_acctbalance order by fperiodid", rs -> {
            while (rs.next()) {
                balances.add(rs.getLong(1) + ": " + rs.getBigDecimal(2).intValue() + " +" + rs.getBigDecimal(3).intValue()
                        + " = " + rs.getBigDecimal(4).intValue());
            }
            return null;
        });
        assertEquals(List.of("202401: 0 +100 = 100", "202402: 100 +30 = 130"), balances);
    }
}
