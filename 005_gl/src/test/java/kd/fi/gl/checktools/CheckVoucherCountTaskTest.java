/*
 * Checks that CheckVoucherCountTask passes while the stored counts in t_gl_vouchercount equal the
 * real vouchers and entries, and fails, naming the org, when one book's entry count is off by one.
 * For each of two orgs, setUp saves a book, inserts two vouchers of two entries each, and writes
 * one count row of 2 vouchers and 4 entries with the same period, status and source columns and
 * booked date as those vouchers. VoucherEntryNoHeadCheckTask runs on the same data, where every
 * entry belongs to an existing voucher, and must add nothing. tearDown drops the three tables and
 * clears the store.
 */
package kd.fi.gl.checktools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.orm.ORM;

class CheckVoucherCountTaskTest {

    private static final DBRoute GL = DBRoute.of("gl");
    /**
     * One booked date used by every voucher and every count row.
     */
    private static final Date BOOKED = Date.valueOf("2024-03-31");

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        DB.execute(GL, "create table if not exists t_gl_voucher (fid bigint, forgid bigint, fbooktypeid bigint, fperiodid bigint,"
                + " fbookeddate date, fbillstatus char(1), fsourcetype varchar(10), fischeck char(1), fispost char(1),"
                + " fmainstatus char(1), fsuppstatus char(1))");
        DB.execute(GL, "create table if not exists t_gl_voucherentry (fentryid bigint, fid bigint)");
        DB.execute(GL, "create table if not exists t_gl_vouchercount (fid bigint, forgid bigint, fbooktypeid bigint, fperiodid bigint,"
                + " fbookeddate date, fbillstatus char(1), fischeck char(1), fispost char(1), fsourcetype varchar(10),"
                + " fmainstatus char(1), fsuppstatus char(1), fvouchercount int, fentrycount int)");
        for (long org : new long[] {137001L, 137002L}) {
            DynamicObject book = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_accountbook"));
            book.set("org", org);
            book.set("bookstype", 1L);
            book.set("curperiod", 202403L);
            ORM.storeSave(book);
            // two vouchers of two entries each, counted exactly
            for (long v = org * 10; v < org * 10 + 2; v++) {
                DB.execute(GL, "insert into t_gl_voucher values (?, ?, 1, 202403, ?, 'A', '0', '0', '0', '0', '0')", v, org, BOOKED);
                DB.execute(GL, "insert into t_gl_voucherentry values (?, ?)", v * 10, v);
                DB.execute(GL, "insert into t_gl_voucherentry values (?, ?)", v * 10 + 1, v);
            }
            // The counts 2 and 4 are the two vouchers and four entries just inserted for this org;
            // the row's fid is the org id.
            DB.execute(GL, "insert into t_gl_vouchercount values (?, ?, 1, 202403, ?, 'A', '0', '0', '0', '0', '0', 2, 4)", org, org, BOOKED);
        }
    }

    @AfterEach
    void tearDown() {
        DB.execute(GL, "drop table if exists t_gl_voucher");
        DB.execute(GL, "drop table if exists t_gl_voucherentry");
        DB.execute(GL, "drop table if exists t_gl_vouchercount");
        ORM.storeClear();
    }

    @Test
    void storedCountsEqualToTheVouchersPassAndACountOffByOnePerBookFails() {
        int before = FIDataCheckUtil.getResults().size();
        assertTrue(new CheckVoucherCountTask().execute());
        assertTrue(new VoucherEntryNoHeadCheckTask().execute());
        // A passing run of both tasks adds no result.
        assertEquals(before, FIDataCheckUtil.getResults().size());

        // Entry count 3 against 4 real entries, for org 137002 only; org 137001 still matches, so
        // exactly one result is expected.
        DB.execute(GL, "update t_gl_vouchercount set fentrycount = 3 where forgid = 137002");
        assertFalse(new CheckVoucherCountTask().execute());
        List<String[]> results = FIDataCheckUtil.getResults();
        assertEquals(before + 1, results.size());
        String[] failed = results.get(results.size() - 1);
        // Element 0 holds the check's key and element 3 its message, which starts with the fixed
        // prefix and must name the org.
        assertEquals("checkVoucherCount", failed[0]);
        assertTrue(failed[3].startsWith("数据问题：凭证计数不正确，"), failed[3]);
        assertTrue(failed[3].contains("137002"), failed[3]);
    }
}
