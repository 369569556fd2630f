/*
 * Runs the account-current upgrade against t_gl_acccurrent, t_gl_voucherentry and t_gl_voucher,
 * which are recreated for each test. The checks cover rows that match an entry and its voucher,
 * row counts beyond one batch, and a failing query.
 */
package kd.fi.gl.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

class GLAcccurrentUpgradeServiceTest {

    private static final DBRoute FI = DBRoute.of("fi");

    private final IUpgradeService service = new GLAcccurrentUpgradeService();

    private static void sql(String s, Object... p) {
        // The varargs are passed to DB.execute as the statement's parameters.
        DB.execute(FI, s, p);
    }

    private static String creatorAndDc(long id) {
        // Returns the creator id and the direction joined by "/", or null when no row has that id.
        return DB.query(FI, "select fcreatorid, fentrydc from t_gl_acccurrent where fid = ?", new Object[] {id},
            rs -> rs.next() ? rs.getLong(1) + "/" + rs.getString(2) : null);
    }

    @BeforeEach
    void tables() {
        sql("drop table if exists t_gl_acccurrent");
        sql("drop table if exists t_gl_voucherentry");
        sql("drop table if exists t_gl_voucher");
        // Only the columns the upgrade reads and writes are created.
        sql("create table t_gl_acccurrent (fid bigint, fvchentryid bigint, fcreatorid bigint, fentrydc varchar(2))");
        sql("create table t_gl_voucherentry (fid bigint, fentryid bigint, fentrydc varchar(2))");
        sql("create table t_gl_voucher (fid bigint, fcreatorid bigint)");
    }

    @Test
    void copiesCreatorAndDirectionFromTheVoucherEntryOntoMatchingRowsOnly() {
        sql("insert into t_gl_voucher values (1, 77)");
        // Voucher 1's entries are 11, a debit ("1"), and 12, a credit ("-1").
        sql("insert into t_gl_voucherentry values (1, 11, '1')");
        sql("insert into t_gl_voucherentry values (1, 12, '-1')");
        sql("insert into t_gl_acccurrent values (101, 11, 0, ' ')");
        sql("insert into t_gl_acccurrent values (102, 12, 0, ' ')");
        // entry 13 has no voucher row and entry 14 does not exist: both rows stay as they were
        sql("insert into t_gl_voucherentry values (2, 13, '1')");
        sql("insert into t_gl_acccurrent values (103, 13, 5, 'x')");
        sql("insert into t_gl_acccurrent values (104, 14, 6, 'y')");

        UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "fi", "gl.sql");

        assertTrue(result.isSuccess(), result.getErrorInfo());
        // Creator 77 comes from voucher 1, and "1" comes from entry 11.
        assertEquals("77/1", creatorAndDc(101));
        assertEquals("77/-1", creatorAndDc(102));
        // Rows 103 and 104 keep their creator and direction.
        assertEquals("5/x", creatorAndDc(103));
        assertEquals("6/y", creatorAndDc(104));
    }

    @Test
    void flushesFullBatchesAndTheRemainder() {
        sql("insert into t_gl_voucher values (1, 9)");
        // All 1030 rows, including any left over after the last full batch, must be written.
        for (long i = 1; i <= 1030; i++) {
            sql("insert into t_gl_voucherentry values (1, ?, '1')", i);
            sql("insert into t_gl_acccurrent values (?, ?, 0, ' ')", 1000 + i, i);
        }

        assertTrue(service.beforeExecuteSqlWithResult("1.0", "1", "fi", "gl.sql").isSuccess());
        assertEquals(1030L, (long) DB.query(FI, "select count(*) from t_gl_acccurrent where fcreatorid = 9",
            rs -> rs.next() ? rs.getLong(1) : 0L));
    }

    @Test
    void aFailingQueryIsReportedAsAnUnsuccessfulResult() {
        // Dropping the voucher table makes the upgrade's query fail.
        sql("drop table t_gl_voucher");

        UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "fi", "gl.sql");

        assertFalse(result.isSuccess());
        // The error info begins with "gl_acccurrent:".
        assertTrue(result.getErrorInfo().startsWith("gl_acccurrent:"), result.getErrorInfo());
    }
}
