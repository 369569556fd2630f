/*
 * Checks that the voucher count task folds pending log rows into the per-date count table, and
 * changes nothing while another holder has the count lock. setUp creates the count and log tables,
 * with one count row for 2024-03-01 and four log rows. counts renders the table as
 * date:vouchers/entries. The test runs the task once while the lock is held from another thread,
 * then runs it again after the lock is released.
 */
package kd.fi.gl.formplugin.voucher.count.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.orm.ORM;
import kd.fi.gl.formplugin.voucher.count.param.VoucherCountLock;

class VoucherCountTaskTest {

    private static final DBRoute GL = DBRoute.of("gl");
    private static final String KEYS = "forgid, fbooktypeid, fperiodid, fbookeddate, fbillstatus, fischeck, fispost, fsourcetype, fmainstatus, fsuppstatus";

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        DB.execute(GL, "create table if not exists t_gl_vouchercount (fid bigint, forgid bigint, fbooktypeid bigint, fperiodid bigint,"
                + " fbookeddate date, fbillstatus char(1), fischeck char(1), fispost char(1), fsourcetype varchar(10),"
                + " fmainstatus char(1), fsuppstatus char(1), fvouchercount int, fentrycount int)");
        DB.execute(GL, "create table if not exists t_gl_vouchercount_log (fid bigint, fvoucherid bigint, forgid bigint, fbooktypeid bigint,"
                + " fperiodid bigint, fbookeddate date, fbillstatus char(1), fischeck char(1), fispost char(1), fsourcetype varchar(10),"
                + " fmainstatus char(1), fsuppstatus char(1), foperation varchar(30), fcount int, fcalculated char(1))");
        DB.execute(GL, "insert into t_gl_vouchercount values (1, 143, 1, 202403, ?, 'A', '0', '0', '0', '0', '0', 2, 5)", Date.valueOf("2024-03-01"));
        // Log rows whose flag is '0' are pending; row 12 is flagged '1', so its count of 9 must
        // not be added.
        log(11, "2024-03-01", 3, '0');
        log(12, "2024-03-01", 9, '1');
        log(13, "2024-03-02", 2, '0');
        log(14, "2024-03-02", 1, '0');
    }

    /**
     * Each log row gets a voucher id ten times its own id, plus the org, book type, period and
     * statuses of the count row, so only the booked date, count and flag vary.
     */
    private static void log(long id, String booked, int count, char calculated) {
        DB.execute(GL, "insert into t_gl_vouchercount_log values (?, ?, 143, 1, 202403, ?, 'A', '0', '0', '0', '0', '0', 'save', ?, ?)",
                id, id * 10, Date.valueOf(booked), count, String.valueOf(calculated));
    }

    @AfterEach
    void tearDown() {
        DB.execute(GL, "drop table if exists t_gl_vouchercount");
        DB.execute(GL, "drop table if exists t_gl_vouchercount_log");
        ORM.storeClear();
    }

    private static String counts() {
        StringBuilder sb = new StringBuilder();
        try (DataSet ds = DB.queryDataSet("test", GL, "select fbookeddate, fvouchercount, fentrycount from t_gl_vouchercount order by fbookeddate")) {
            for (Row row : ds) {
                sb.append(row.getDate(0)).append(':').append(row.getInteger(1)).append('/').append(row.getInteger(2)).append(' ');
            }
        }
        return sb.toString().trim();
    }

    @Test
    void unfoldedLogRowsAreAddedToTheirCountRowOrMakeANewOneUnlessAnotherRunHoldsTheLock() throws Exception {
        ExecutorService other = Executors.newSingleThreadExecutor();
        // The lock is taken and later closed on the executor's single thread, so the test thread
        // never holds it.
        DLock held = other.submit(() -> {
            DLock lock = DLock.create(VoucherCountLock.LockKey.getValue());
            lock.tryLock(0L);
            return lock;
        }).get();
        new VoucherCountTask().execute(RequestContext.getOrCreate(), new HashMap<>());
        // While the lock is held the task leaves the table untouched.
        assertEquals("2024-03-01:2/5", counts());
        other.submit(held::close).get();
        other.shutdown();

        new VoucherCountTask().execute(RequestContext.getOrCreate(), new HashMap<>());

        // 2024-03-01 goes from 2/5 to 3/8 by adding log 11 (one voucher, 3 entries). 2024-03-02
        // has no count row, so one is made from logs 13 and 14: 2 vouchers and 2 + 1 = 3 entries.
        assertEquals("2024-03-01:3/8 2024-03-02:2/3", counts());
        // No log row is left with flag '0' after the run.
        assertEquals(List.of(0), DB.query(GL, "select count(*) from t_gl_vouchercount_log where fcalculated = '0'",
                rs -> { rs.next(); return List.of(rs.getInt(1)); }));
    }
}
