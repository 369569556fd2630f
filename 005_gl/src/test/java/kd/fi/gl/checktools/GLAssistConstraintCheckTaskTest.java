/*
 * Tests GLAssistConstraintCheckTask against two tables on the fi route. KSQL_INDEXES holds the
 * index definition the task reads, and T_GL_ASSIST holds assist values. Each test seeds both
 * tables and counts the entries FIDataCheckUtil.getResults() already holds. It then runs execute()
 * and compares the count, so the tests assume results are added to a shared list that is never
 * reset. setUp creates and empties both tables, so the inserts depend on it running first.
 */
package kd.fi.gl.checktools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.util.FIDataCheckUtil;

class GLAssistConstraintCheckTaskTest {

    private static final DBRoute FI = DBRoute.of("fi");

    @BeforeEach
    void setUp() {
        // The tenant is set before any execute call and removed again in tearDown.
        RequestContext.getOrCreate().setTenantId("prod");
        DB.execute(FI, "create table if not exists KSQL_INDEXES (KSQL_TABNAME varchar(64), KSQL_INDNAME varchar(64), INDEXDEF varchar(255))");
        DB.execute(FI, "create table if not exists T_GL_ASSIST (FID bigint, FVALUE varchar(255))");
        DB.execute(FI, "delete from KSQL_INDEXES");
        DB.execute(FI, "delete from T_GL_ASSIST");
    }

    @AfterEach
    void tearDown() {
        DB.execute(FI, "drop table if exists KSQL_INDEXES");
        DB.execute(FI, "drop table if exists T_GL_ASSIST");
        RequestContext.remove();
    }

    @Test
    void missingUniqueIndexWithDuplicateValuesFailsAndSavesResult() {
        DB.execute(FI, "insert into KSQL_INDEXES values ('T_GL_ASSIST', 'IDX_GL_T_GL_ASSIST', 'create index IDX_GL_T_GL_ASSIST on T_GL_ASSIST (FVALUE)')");
        // Two rows share FVALUE 'a', so the data holds duplicates while the stored definition is a
        // plain, non-unique index.
        DB.execute(FI, "insert into T_GL_ASSIST values (1, 'a'), (2, 'a'), (3, 'b')");
        int before = FIDataCheckUtil.getResults().size();

        assertFalse(new GLAssistConstraintCheckTask().execute());

        List<String[]> results = FIDataCheckUtil.getResults();
        assertEquals(before + 1, results.size());
        String[] last = results.get(results.size() - 1);
        // The saved row carries the check key at index 0, the outcome text at index 2 and the
        // task's class name at index 4.
        assertEquals("glassistindexcheck", last[0]);
        assertEquals("false", last[2]);
        assertEquals(GLAssistConstraintCheckTask.class.getName(), last[4]);
    }

    @Test
    void existingUniqueIndexPassesWithoutResult() {
        // This definition is upper case and declares UNIQUE. The duplicated 'a' rows below then
        // fail nothing and add no result.
        DB.execute(FI, "insert into KSQL_INDEXES values ('T_GL_ASSIST', 'IDX_GL_T_GL_ASSIST', 'CREATE UNIQUE INDEX IDX_GL_T_GL_ASSIST ON T_GL_ASSIST (FVALUE)')");
        DB.execute(FI, "insert into T_GL_ASSIST values (1, 'a'), (2, 'a')");
        int before = FIDataCheckUtil.getResults().size();

        assertTrue(new GLAssistConstraintCheckTask().execute());
        assertEquals(before, FIDataCheckUtil.getResults().size());
    }
}
