/*
 * Tests BeforeInitPeriodUnit.repairSelected, which deletes selected reciprocal records whose
 * period is before the initial period held in t_gl_reci_init_state. setUp drops any leftover
 * tables and recreates them on the gl route. It then seeds account 1122 and an init state for org
 * 1, table 5 and book type 9 with fendinitperiod 202405. It also seeds two records: 501 in period
 * 202404 and 502 in 202405. Only 501 is before 202405.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class BeforeInitPeriodUnitTest {
    private static final DBRoute GL = DBRoute.of("gl");
    /**
     * tearDown drops every listed table. t_gl_recidatarepairlog is never created here, so listing
     * it removes it if the repair run created it.
     */
    private static final String[] TABLES = {"t_gl_acccurrent", "t_gl_reci_init_state", "t_bd_account", "t_gl_recidatarepairlog"};

    @BeforeEach
    void setUp() {
        // The create statements have no if-not-exists guard, so calling tearDown first clears
        // tables left by an earlier aborted run.
        tearDown();
        RequestContext.getOrCreate().setUserId("7"); // the repair logs who ran it
        DB.execute(GL, "create table t_gl_acccurrent (fid bigint, forgid bigint, fbooktypeid bigint, fperiodid bigint,"
                + " facctableid bigint, faccountid bigint, fassgrpid bigint, fcurrencyid bigint, famountfor decimal(23,10),"
                + " famountbalfor decimal(23,10), flocalcurrencyid bigint, famount decimal(23,10), famountbal decimal(23,10),"
                + " fbizdate date, fexpiredate date, fbiznum varchar(50), fdescription varchar(200), fstatus varchar(1),"
                + " fvchentryid bigint, fsourcetype varchar(10), fvoucherid bigint)");
        DB.execute(GL, "create table t_gl_reci_init_state (forgid bigint, faccounttableid bigint, fbooktypeid bigint,"
                + " faccountid bigint, fendinitperiod bigint, fisendinit varchar(1))");
        DB.execute(GL, "create table t_bd_account (fid bigint, fmasterid bigint)");
        DB.execute(GL, "insert into t_bd_account values (1122, 1122)");
        DB.execute(GL, "insert into t_gl_reci_init_state values (1, 5, 9, 1122, 202405, '1')");
        DB.execute(GL, "insert into t_gl_acccurrent (fid, forgid, fbooktypeid, fperiodid, facctableid, faccountid, fstatus)"
                + " values (501, 1, 9, 202404, 5, 1122, '0'), (502, 1, 9, 202405, 5, 1122, '0')");
    }

    @AfterEach
    void tearDown() {
        for (String table : TABLES) {
            DB.execute(GL, "drop table if exists " + table);
        }
        RequestContext.remove();
    }

    @Test
    void theRepairDeletesTheRecordBeforeTheInitialPeriodSoASecondRepairFindsItGone() {
        BeforeInitPeriodUnit unit = new BeforeInitPeriodUnit();

        // An empty string means the repair succeeded. Afterwards only 502 remains, and repeating
        // the repair on 501 returns the stale-selection message.
        assertEquals("", unit.repairSelected("beforeinit", List.of(501L)));

        List<Long> left = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet("left", GL, "select fid from t_gl_acccurrent order by fid")) {
            for (Row row : rows) {
                left.add(row.getLong("fid"));
            }
        }
        assertEquals(List.of(502L), left);
        assertEquals("选择数据有误，请刷新后重新选择。", unit.repairSelected("beforeinit", List.of(501L)));
    }
}
