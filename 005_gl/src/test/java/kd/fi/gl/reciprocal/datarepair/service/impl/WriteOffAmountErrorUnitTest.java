/*
 * Tests WriteOffAmountErrorUnit.queryCheckDataSet, which returns reciprocal records whose balance
 * plus logged write-offs does not equal the amount. acct() inserts a record with book type 5 and
 * account table 6. log() inserts a t_gl_reciprocal_log row linking a buyer entry and a write-off
 * entry with an amount. param() builds the report filter of org, book type and account table that
 * the query reads. setUp drops and recreates both tables, so each test starts empty.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.fi.gl.reciprocal.datarepair.service.IDataCheckAndRepairService;

class WriteOffAmountErrorUnitTest {

    private final IDataCheckAndRepairService unit = new WriteOffAmountErrorUnit();

    private static void acct(long id, long org, int amountFor, int balFor) {
        DB.execute(DBRoute.of("gl"), "insert into t_gl_acccurrent (fid, forgid, fbooktypeid, facctableid, famountfor, famountbalfor)"
                + " values (" + id + ", " + org + ", 5, 6, " + amountFor + ", " + balFor + ")");
    }

    private static void log(long buyer, long writeoff, int amountFor) {
        DB.execute(DBRoute.of("gl"), "insert into t_gl_reciprocal_log (fbuyerentryid, fwriteoffentryid, famountfor)"
                + " values (" + buyer + ", " + writeoff + ", " + amountFor + ")");
    }

    /**
     * Zero ids pass through as filter values; the second test uses zero to leave book type or
     * account table unset.
     */
    private static ReportQueryParam param(long org, long bookType, long accountTable) {
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", org);
        filter.addFilterItem("booktype", bookType);
        filter.addFilterItem("accounttable", accountTable);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        return param;
    }

    @BeforeEach
    void setUp() {
        tearDown();
        DB.execute(DBRoute.of("gl"), "create table t_gl_acccurrent (fid bigint, forgid bigint, fbooktypeid bigint,"
                + " fperiodid bigint, facctableid bigint, faccountid bigint, fassgrpid bigint, fcurrencyid bigint,"
                + " famountfor decimal(23,10), famountbalfor decimal(23,10), flocalcurrencyid bigint,"
                + " famount decimal(23,10), famountbal decimal(23,10), fbizdate date, fexpiredate date,"
                + " fbiznum varchar(50), fdescription varchar(200), fstatus varchar(1), fvchentryid bigint,"
                + " fsourcetype varchar(10), fvoucherid bigint)");
        DB.execute(DBRoute.of("gl"), "create table t_gl_reciprocal_log (fbuyerentryid bigint, fwriteoffentryid bigint,"
                + " famountfor decimal(23,10))");
    }

    @AfterEach
    void tearDown() {
        DB.execute(DBRoute.of("gl"), "drop table if exists t_gl_acccurrent");
        DB.execute(DBRoute.of("gl"), "drop table if exists t_gl_reciprocal_log");
    }

    @Test
    void flagsRecordsWhoseBalancePlusLoggedWriteOffsDifferFromTheAmount() {
        acct(1L, 1L, 100, 40);   // buyer side, 40 + 60 logged: consistent
        acct(2L, 1L, 100, 40);   // buyer side, 40 + 50 logged: wrong
        acct(3L, 1L, -100, -40); // write-off side, -40 - 60 logged: consistent
        acct(4L, 1L, -100, -40); // write-off side, -40 - 70 logged: wrong
        acct(5L, 9L, 100, 40);   // wrong, but in another org
        // A log amount is added to the record named in fbuyerentryid and subtracted from the
        // record named in fwriteoffentryid. Record 4 gets 50 and 20, giving -40 - 70 = -110, not
        // -100. Record 2 gets only 50, giving 40 + 50 = 90, not 100. A row with id 0 on one side
        // counts only for the record on its other side.
        log(1L, 3L, 60);
        log(2L, 4L, 50);
        log(0L, 4L, 20);
        log(5L, 0L, 10);

        Set<Long> ids = new TreeSet<>();
        // Only org 1 is queried, so record 5 is not returned even though 40 + 10 differs from 100.
        try (DataSet rows = unit.queryCheckDataSet(param(1L, 5L, 6L))) {
            for (Row row : rows) {
                ids.add(row.getLong("id"));
            }
        }

        assertEquals(Set.of(2L, 4L), ids);
    }

    @Test
    void anOrgNeedsABookTypeAndAnAccountTable() {
        // A book type of 0 or an account table of 0 is treated as missing and rejected with a
        // KDBizException, each with its own message.
        KDBizException noBookType = assertThrows(KDBizException.class, () -> unit.queryCheckDataSet(param(1L, 0L, 6L)));
        assertEquals("请选择账簿类型。", noBookType.getMessage());
        KDBizException noTable = assertThrows(KDBizException.class, () -> unit.queryCheckDataSet(param(1L, 5L, 0L)));
        assertEquals("请选择科目表", noTable.getMessage());
    }
}
