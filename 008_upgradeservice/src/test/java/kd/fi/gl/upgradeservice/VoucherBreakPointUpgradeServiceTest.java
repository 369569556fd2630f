/*
 * Checks that the break point upgrade rewrites every stale break point and reports completion only
 * after all its tasks are done. A batch size of 2000 splits the 2001 break points into one task of
 * 2000 and one of 1.
 */
package kd.fi.gl.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import kd.bos.service.upgrade.UpgradeResult;

class VoucherBreakPointUpgradeServiceTest {

    private static final DBRoute FI = DBRoute.of("fi");

    /**
     * Saves a voucher with the given id, book type and bill number to the ORM store, where the
     * upgrade's voucher query reads it.
     */
    private static void voucher(long id, long bookType, String billNo) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_voucher"));
        o.set("id", id);
        o.set("booktype", bookType);
        o.set("billno", billNo);
        ORM.storeSave(o);
    }

    @BeforeEach
    void setUp() {
        // Each test starts with no saved vouchers and a newly created, empty break point table.
        ORM.storeClear();
        DB.execute(FI, "drop table if exists t_gl_voucherbreakpoint");
        DB.execute(FI, "create table t_gl_voucherbreakpoint (fid bigint, fbooktypeid bigint, fcurvoucherno varchar(255),"
            + " fnewvoucherno varchar(255), fvoucherid bigint)");
    }

    @Test
    void reportsDoneOnlyWhenTheEarlierLargerTaskIsDoneToo() {
        System.setProperty("fi.gl.voucherbreakpoint.update.batchidscnt", "2000"); // tasks of 2000 break points and of 1
        try {
            StringBuilder values = new StringBuilder();
            for (long id = 1; id <= 2001; id++) {
                voucher(id, 9L, "V-" + id);
                // Break point i points at voucher i and has book type 0 and number 'old'; both
                // differ from the voucher's 9 and 'V-i', so all 2001 rows need an update.
                values.append(id == 1 ? "" : ", ").append("(").append(id).append(", 0, 'old', ").append(id).append(")");
            }
            DB.execute(FI, "insert into t_gl_voucherbreakpoint (fid, fbooktypeid, fcurvoucherno, fvoucherid) values " + values);

            // The preemptive timeout turns a latch that is never released into a failure after 60
            // seconds instead of a hung run.
            UpgradeResult result = assertTimeoutPreemptively(Duration.ofSeconds(60),
                () -> new VoucherBreakPointUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "fi", "gl.sql"));

            assertTrue(result.isSuccess(), result.getLog());
            // The count of 2001 shows that the updates of both tasks were summed before the result
            // was built.
            assertEquals("voucher break point upgrade finished, updated rows: 2001", result.getLog());
        } finally {
            System.clearProperty("fi.gl.voucherbreakpoint.update.batchidscnt");
        }
    }
}
