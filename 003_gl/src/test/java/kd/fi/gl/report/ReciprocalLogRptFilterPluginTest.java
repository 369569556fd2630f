/*
 * Tests that the reciprocal log filter plugin fills in the start and end periods once both org and
 * book type are set. It should choose the earliest ended initialisation period recorded for that
 * pair, and clear both periods when the pair has no such row. setUp recreates t_gl_reci_init_state
 * with fixed rows before each test, and tearDown drops the table again.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.report.ReportView;

class ReciprocalLogRptFilterPluginTest {

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    @BeforeEach
    void setUp() {
        DB.execute(DBRoute.of("gl"), "drop table if exists t_gl_reci_init_state");
        // The columns are org id, book type id, the period the initialisation ended in, and a
        // one-character ended flag.
        DB.execute(DBRoute.of("gl"), "create table t_gl_reci_init_state (forgid bigint, fbooktypeid bigint,"
                + " fendinitperiod bigint, fisendinit varchar(1))");
        // For org 1 and book type 2 the rows flagged '1' are 202405 and 202403, so the earliest of
        // them is 202403. Row 202401 is flagged '0', and 202402 belongs to org 9, so neither of
        // them may be chosen.
        DB.execute(DBRoute.of("gl"), "insert into t_gl_reci_init_state values (1, 2, 202405, '1'), (1, 2, 202403, '1'),"
                + " (1, 2, 202401, '0'), (9, 2, 202402, '1')");
    }

    @AfterEach
    void tearDown() {
        DB.execute(DBRoute.of("gl"), "drop table if exists t_gl_reci_init_state");
    }

    @Test
    void periodsDefaultToTheEarliestEndedInitPeriodOfTheChosenBook() {
        ReportView view = new ReportView("gl_rpt_reciprocal_log");
        view.addPlugin(new ReciprocalLogRptFilterPlugin());
        IDataModel model = view.getModel();

        model.setValue("org", ref("bos_org", 1L));
        model.setValue("booktype", ref("bd_accountbookstype", 2L));
        assertEquals(202403L, model.getValue("startperiod"));
        assertEquals(202403L, model.getValue("endperiod"));
        // The plugin also writes the chosen period, as text, to the page cache under the
        // "org+booktype+init" key that the reciprocal report's check reads.
        assertEquals("202403", view.getPageCache().get("1+2+init"));

        // No row has book type 3, so switching to it must reset both periods to null rather than
        // keep 202403.
        model.setValue("booktype", ref("bd_accountbookstype", 3L));
        assertNull(model.getValue("startperiod"));
        assertNull(model.getValue("endperiod"));
    }
}
