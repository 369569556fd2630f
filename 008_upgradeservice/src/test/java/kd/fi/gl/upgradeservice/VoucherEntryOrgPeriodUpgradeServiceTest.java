/*
 * Checks the upgrade that copies each voucher's org and period onto its entry rows in four runs: a
 * normal run, a run split into an uneven pair of tasks, a run with nothing to change, and a run on
 * an entry table without IDX_GL_VOUCHERENTRY that fails. Vouchers are saved through the ORM store,
 * while entries are inserted and read back with plain SQL.
 */
package kd.fi.gl.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

class VoucherEntryOrgPeriodUpgradeServiceTest {

    private static final DBRoute FI = DBRoute.of("fi");
    private static final DBRoute GL = DBRoute.of("gl");

    private final IUpgradeService service = new VoucherEntryOrgPeriodUpgradeService();

    /**
     * Recreates the entry table empty; passing false leaves out the index, and the last test
     * expects the upgrade to fail without it.
     */
    private static void entryTable(boolean withIndex) {
        DB.execute(FI, "drop table if exists t_gl_voucherentry");
        DB.execute(FI, "create table t_gl_voucherentry (fid bigint, fentryid bigint, forgid bigint, fperiodid bigint)");
        if (withIndex) {
            DB.execute(FI, "create index IDX_GL_VOUCHERENTRY on t_gl_voucherentry (fid)");
        }
    }

    private static void entries(String values) {
        DB.execute(GL, "insert into t_gl_voucherentry values " + values);
    }

    private static void voucher(long id, long org, long period) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_voucher"));
        o.set("id", id);
        o.set("org", org);
        o.set("period", period);
        ORM.storeSave(o);
    }

    /**
     * Returns "org/period" for the entry, or null when no row has that entry id.
     */
    private static String orgAndPeriod(long entryId) {
        return DB.query(GL, "select forgid, fperiodid from t_gl_voucherentry where fentryid = ?", new Object[] {entryId},
            rs -> rs.next() ? rs.getLong(1) + "/" + rs.getLong(2) : null);
    }

    /**
     * A 60-second preemptive timeout fails the test instead of letting a run that never finishes
     * hang.
     */
    private UpgradeResult run() {
        return assertTimeoutPreemptively(Duration.ofSeconds(60),
            () -> service.beforeExecuteSqlWithResult("1.0", "1", "fi", "gl.sql"));
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        entryTable(true);
    }

    @Test
    void copiesEachVouchersOrgAndPeriodOntoItsEntries() {
        voucher(1L, 100L, 202401L);
        voucher(2L, 200L, 202402L);
        // All three entries start with org and period 0, so each needs the copy; entries 11 and 12
        // share voucher 1.
        entries("(1, 11, 0, 0), (1, 12, 0, 0), (2, 21, 0, 0)");

        UpgradeResult result = run();

        assertTrue(result.isSuccess(), result.getLog());
        assertEquals("100/202401", orgAndPeriod(11));
        assertEquals("100/202401", orgAndPeriod(12));
        assertEquals("200/202402", orgAndPeriod(21));
        // The log ends with the number of entries updated, here 3, followed by a full-width
        // closing parenthesis.
        assertTrue(result.getLog().endsWith("：3）"), result.getLog());
    }

    @Test
    void reportsDoneOnlyWhenTheEarlierLargerTaskIsDoneToo() {
        // A task size of 2000 splits the 2001 vouchers into one task of 2000 and one of 1.
        System.setProperty("fi.gl.voucher.entryredundant.taskidcnt", "2000"); // tasks of 2000 vouchers and of 1
        try {
            // Voucher 1 has entry 10, and each voucher i from 2 to 2001 has entry 10·i, so there
            // are 2001 entries, all with org 0.
            StringBuilder values = new StringBuilder("(1, 10, 0, 0)");
            voucher(1L, 100L, 202401L);
            for (long id = 2; id <= 2001; id++) {
                voucher(id, 100L, 202401L);
                values.append(", (").append(id).append(", ").append(id * 10).append(", 0, 0)");
            }
            entries(values.toString());

            UpgradeResult result = run();

            // A count of 2001 shows that the result waited for the larger first task as well as
            // the one-voucher task.
            assertTrue(result.getLog().endsWith("：2001）"), result.getLog());
        } finally {
            System.clearProperty("fi.gl.voucher.entryredundant.taskidcnt");
        }
    }

    @Test
    void doesNothingWhenEveryEntryHasAnOrgAndFailsWithoutTheIndex() {
        voucher(1L, 100L, 202401L);
        // The only entry already has org 5 and period 6, so nothing needs upgrading and the run
        // only reports success.
        entries("(1, 11, 5, 6)");

        UpgradeResult noNeed = run();
        assertTrue(noNeed.isSuccess());
        assertEquals("凭证分录升级“组织”和“期间”字段成功。", noNeed.getLog());
        assertEquals("5/6", orgAndPeriod(11));

        // The table is recreated without the index, with one entry still at 0/0; the failed run
        // must leave that entry unwritten.
        entryTable(false);
        entries("(1, 12, 0, 0)");
        UpgradeResult missingIndex = run();
        assertFalse(missingIndex.isSuccess());
        assertTrue(missingIndex.getLog().contains("IDX_GL_VOUCHERENTRY"), missingIndex.getLog());
        assertEquals("0/0", orgAndPeriod(12));
    }
}
