/*
 * Runs the notice data upgrade's after-SQL hook against t_gl_acnotice and t_ai_daptracker. It
 * counts the entries that DapRecords adds to its write-back list. Those entries should cover only
 * the notices that have no tracker row, across more than one batch. A missing tracker table should
 * give a failed result with nothing written.
 */
package kd.fi.gl.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.DapRecords;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

class NoticeWhiteBillDataUpgradeServiceTest {

    private static final DBRoute GL = DBRoute.of("gl");

    private final IUpgradeService service = new NoticeWhiteBillDataUpgradeService();

    /**
     * The write-back list grows across tests, so callers note its size first and read only the
     * tail added since.
     */
    private static List<String> writeBacksAfter(int before) {
        List<String> all = DapRecords.getWriteBacks();
        return all.subList(before, all.size());
    }

    @BeforeEach
    void tables() {
        DB.execute(GL, "drop table if exists t_gl_acnotice");
        DB.execute(GL, "drop table if exists t_ai_daptracker");
        DB.execute(GL, "create table t_gl_acnotice (fid bigint)");
        DB.execute(GL, "create table t_ai_daptracker (fid bigint, fsourcebillid bigint)");
    }

    @Test
    void writesTrackerDataForNoticesWithoutATrackerOnly() {
        DB.execute(GL, "insert into t_gl_acnotice values (1), (2), (3)");
        // Notice 2 already has tracker 50, so only notices 1 and 3 need writing.
        DB.execute(GL, "insert into t_ai_daptracker values (50, 2)");
        int before = DapRecords.getWriteBacks().size();

        // This service does its work in the after-SQL hook, not the before hook.
        UpgradeResult result = service.afterExecuteSqlWithResult("1.0", "1", "gl", "gl.sql");

        assertTrue(result.isSuccess(), result.getErrorInfo());
        List<String> written = writeBacksAfter(before);
        // The order of written entries is not fixed, so they are sorted before comparing.
        written.sort(null);
        assertEquals(List.of("INSERTWRITE:gl_acnotice:audit:1", "INSERTWRITE:gl_acnotice:audit:3"), written);
    }

    @Test
    void writesAFullBatchOfTwoThousandAndThenTheRest() {
        // system_range(1, 2001) inserts ids 1 to 2001.
        DB.execute(GL, "insert into t_gl_acnotice select x from system_range(1, 2001)");
        int before = DapRecords.getWriteBacks().size();

        assertTrue(service.afterExecuteSqlWithResult("1.0", "1", "gl", "gl.sql").isSuccess());
        assertEquals(2001, writeBacksAfter(before).size());
        // A count of 2001 distinct entries shows that no notice is written twice across the batch
        // boundary.
        assertEquals(2001, writeBacksAfter(before).stream().distinct().count());
    }

    @Test
    void aMissingTrackerTableIsReportedAsAFailure() {
        DB.execute(GL, "insert into t_gl_acnotice values (1)");
        DB.execute(GL, "drop table t_ai_daptracker");
        int before = DapRecords.getWriteBacks().size();

        UpgradeResult result = service.afterExecuteSqlWithResult("1.0", "1", "gl", "gl.sql");

        assertFalse(result.isSuccess());
        assertFalse(result.getErrorInfo().isEmpty());
        // Nothing is written when the tracker table is missing.
        assertEquals(0, writeBacksAfter(before).size());
    }
}
