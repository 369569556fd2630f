/*
 * Checks that rebuilding voucher counts for an org, with no period list given, writes one count
 * row for each period of that org's book. The test creates the count table itself and drops it
 * afterwards. Books, periods and vouchers live in the in-memory store.
 */
package kd.fi.gl.formplugin.voucher.count;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

class VoucherCountFixServiceTest {

    private static final DBRoute GL = DBRoute.of("gl");

    @AfterEach
    void tearDown() {
        DB.execute(GL, "drop table if exists t_gl_vouchercount");
        ORM.storeClear();
    }

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    @Test
    void withoutPeriodsEveryPeriodOfTheOrgsBookIsRebuilt() {
        DB.execute(GL, "create table if not exists t_gl_vouchercount (fid bigint, forgid bigint, fbooktypeid bigint, fperiodid bigint,"
                + " fbookeddate date, fbillstatus char(1), fischeck char(1), fispost char(1), fsourcetype varchar(10),"
                + " fmainstatus char(1), fsuppstatus char(1), fvouchercount int, fentrycount int)");
        // The book and both periods share period type 3, and each period gets one voucher of org 1
        // and book type 9.
        saved("gl_accountbook", "id", 100L, "org", 1L, "bookstype", 9L, "periodtype", 3L);
        for (long p = 1; p <= 2; p++) {
            saved("bd_period", "id", 20240000L + p, "periodtype", 3L);
            saved("gl_voucher", "id", p, "org", 1L, "booktype", 9L, "period", 20240000L + p, "billstatus", "C");
        }

        // Passing null for the periods is the case under test, and the service reports success
        // with true.
        assertTrue(new VoucherCountFixService().fixVoucherCount(List.of(1L), null));

        List<Long> periods = DB.query(GL, "select fperiodid from t_gl_vouchercount order by fperiodid", rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
        // Periods 20240001 and 20240002 each appear exactly once.
        assertEquals(List.of(20240001L, 20240002L), periods);
    }
}
