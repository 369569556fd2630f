/*
 * Runs the upgrade that stores the largest booked-minus-business day gap as the maxdiffday value
 * of t_gl_sysstatus. Account books are saved to the ORM store, and account-current rows go to
 * t_gl_acccurrent on the fi route. The stored value is read back from the gl route. The test
 * covers excluded rows, the case with no books, and a missing status table.
 */
package kd.fi.gl.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

class ReciproDateDiffUpgradeServiceTest {

    private static final DBRoute FI = DBRoute.of("fi");
    /**
     * Account-current rows are on the fi route, while the status table is on the gl route.
     */
    private static final DBRoute GL = DBRoute.of("gl");

    private final IUpgradeService service = new ReciproDateDiffUpgradeService();

    private static void book(long id, long org, long booksType, String isBizUnit) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_accountbook"));
        o.set("id", id);
        o.set("org", org);
        o.set("bookstype", booksType);
        // isbizunit is given as the string "1" or "0".
        o.set("isbizunit", isBizUnit);
        ORM.storeSave(o);
    }

    private static void entry(long org, long booksType, String bizDate, String bookedDate) {
        // A null business date is stored as SQL NULL.
        DB.execute(FI, "insert into t_gl_acccurrent values (?, ?, ?, ?)", org, booksType,
            bizDate == null ? null : Date.valueOf(bizDate), Date.valueOf(bookedDate));
    }

    private static String storedMaxDiff() {
        // Returns the stored maxdiffday value, or null if the row is absent.
        return DB.query(GL, "select fvalue from t_gl_sysstatus where fnumber = 'maxdiffday'",
            rs -> rs.next() ? rs.getString(1) : null);
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        DB.execute(FI, "drop table if exists t_gl_acccurrent");
        DB.execute(FI, "create table t_gl_acccurrent (forgid bigint, fbooktypeid bigint, fbizdate date, fbookeddate date)");
        DB.execute(GL, "drop table if exists t_gl_sysstatus");
        DB.execute(GL, "create table t_gl_sysstatus (fid bigint, fnumber varchar(50), fvalue varchar(50), fdesc varchar(200))");
    }

    @Test
    void storesTheLargestBookedMinusBusinessDaysOverTheBooksOfBusinessUnits() {
        book(1L, 100L, 1L, "1");
        book(2L, 200L, 1L, "1");
        // Org 300 is not a business unit.
        book(3L, 300L, 1L, "0");
        // From 1 January to 11 January is 10 days. The 3 days of the March entry below are
        // smaller, so 10 is the largest gap.
        entry(100L, 1L, "2024-01-01", "2024-01-11");
        entry(200L, 1L, "2024-03-01", "2024-03-04");
        // booked before the business date, or without a business date: ignored
        entry(200L, 1L, "2024-05-30", "2024-03-01");
        entry(200L, 1L, null, "2024-12-31");
        // another books type of a listed org, and an org that is not a business unit: not read
        entry(100L, 2L, "2023-01-01", "2024-01-01");
        entry(300L, 1L, "2023-01-01", "2024-01-01");

        UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "fi", "gl.sql");

        assertTrue(result.isSuccess(), result.getErrorInfo());
        // The value is stored as the text "10".
        assertEquals("10", storedMaxDiff());
    }

    @Test
    void withoutBooksZeroIsStoredAndAMissingTableIsAFailure() {
        assertTrue(service.beforeExecuteSqlWithResult("1.0", "1", "fi", "gl.sql").isSuccess());
        // With no books at all, the value 0 is stored.
        assertEquals("0", storedMaxDiff());

        // Without the status table the value cannot be written, and the result carries error info.
        DB.execute(GL, "drop table t_gl_sysstatus");
        UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "fi", "gl.sql");
        assertFalse(result.isSuccess());
        assertFalse(result.getErrorInfo().isEmpty());
    }
}
