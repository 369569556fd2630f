/*
 * Fills t_gl_voucher on the fi route and stores bd_period rows. It then checks the six data
 * entries that VoucherNumberService.pullData builds for a time range from one month back to this
 * month. A context without an end time must throw GLException. Periods 3, 2 and 1 start this
 * month, one month back and three months back.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.orm.ORM;
import kd.fi.gl.exception.GLException;

class VoucherNumberServiceTest {

    private static final DBRoute FI = DBRoute.of("fi");

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        DB.execute(FI, "create table if not exists t_gl_voucher (fid bigint, fperiodid bigint, fsourcetype varchar(1), fcreatetime timestamp)");
    }

    @AfterEach
    void tearDown() {
        DB.execute(FI, "drop table if exists t_gl_voucher");
        ORM.storeClear();
    }

    private static Date day(LocalDate d) {
        // Midnight at the start of the day in the system time zone, as a java.util.Date.
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * The period runs from its first day to the day before the next month's first, so a 31-day
     * month ends on its 31st.
     */
    private static void period(long id, LocalDate first) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_period"));
        o.set("id", id);
        o.set("number", String.valueOf(id));
        o.set("begindate", day(first));
        o.set("enddate", day(first.plusMonths(1).minusDays(1)));
        ORM.storeSave(o);
    }

    private static void voucher(long id, long period, String source, LocalDate created) {
        DB.execute(FI, "insert into t_gl_voucher values (?, ?, ?, ?)",
            new Object[] {id, period, source, new java.sql.Timestamp(day(created).getTime())});
    }

    @Test
    void pullDataCountsVouchersOfThisAndTheLastThreePeriodsWithTheMechanismRate() {
        LocalDate thisMonth = LocalDate.now().withDayOfMonth(1);
        period(3L, thisMonth);
        period(2L, thisMonth.minusMonths(1));
        period(1L, thisMonth.minusMonths(3));
        // Current period 3 holds three vouchers, one of them of source "4"; period 2 and period 1
        // each hold one voucher of source "4".
        voucher(10L, 3L, "4", thisMonth);
        voucher(11L, 3L, "1", thisMonth);
        voucher(12L, 3L, "1", thisMonth);
        voucher(13L, 2L, "4", thisMonth.minusMonths(1));
        voucher(14L, 1L, "4", thisMonth.minusMonths(3));

        SkillRunContext ctx = new SkillRunContext();
        ctx.setSkillResult(new SkillRunResult());
        ctx.setSkillNum("vchcount");
        ctx.setStartTime(day(thisMonth.minusMonths(1)));
        ctx.setEndTime(day(thisMonth));
        SkillRunResult result = new VoucherNumberService().pullData(ctx);

        List<Map<String, String>> data = result.getData();
        // The first three entries cover periods 3 and 2: 4 vouchers, 2 of them of source "4", with
        // 2 / 4 shown as 50.00%. Voucher 14 of period 1 is not counted.
        assertEquals("4", data.get(0).get("value"));
        assertEquals("2", data.get(1).get("value"));
        assertEquals("50.00%", data.get(2).get("value"));
        // The next three entries cover the current period alone: 3 vouchers, 1 of source "4", and
        // 1 / 3 rounded to 33.33%.
        assertEquals("3", data.get(3).get("value"));
        assertEquals("1", data.get(4).get("value"));
        assertEquals("33.33%", data.get(5).get("value"));
        assertEquals("curPeriodAutoRate", data.get(5).get("number"));
        assertEquals(2, result.getTotalCount());
        assertEquals("vchcount", result.getSkillNum());
    }

    @Test
    void aMissingTimeRangeIsRejected() {
        SkillRunContext ctx = new SkillRunContext();
        ctx.setSkillResult(new SkillRunResult());
        // The start time is set but the end time is not.
        ctx.setStartTime(new Date());
        assertThrows(GLException.class, () -> new VoucherNumberService().pullData(ctx));
    }
}
