/*
 * Closes balance rows whose ending balances are all zero once a year's last period is reached, so
 * that they stop carrying forward. carryoverBal checks the period and optionally takes the
 * balance-calculation lock. execute then queries open-ended balances from periods before the
 * year's first period, sets their end period in batches and records the carried period.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.util.CarryPeriodUtil;
import kd.fi.gl.util.GLUtil;

public class ZeroBalanceCarryover {


    private static final kd.bos.logging.Log LOGGER = LogFactory.getLog("kd.fi.gl.balcal.ZeroBalanceCarryover");
    private static final String UPDATE = "update t_gl_balance set fendperiodid=? where fid = ? ";

    public static void carryoverBal(long orgId, long bookTypeId, long periodId, long startPeriod, boolean tryLock) {
        LOGGER.info("carryover_periodId_startperiod:{}-{}", periodId, startPeriod);
        // A period id of 0 returns at once.
        if (periodId == 0L) {
            return;
        }
        long curYearMaxPeriod = GLUtil.getCurYearMaxPeriod(periodId);
        // Only the year's last period triggers the carryover; any other period returns at once.
        if (periodId != curYearMaxPeriod) {
            return;
        }
        DynamicObject curYearMinPeriod = GLUtil.getCurYearMinPeriod(periodId);
        // Runs only when the year's first period id is above startPeriod and that period is
        // numbered 1.
        if (curYearMinPeriod.getLong("id") > startPeriod && curYearMinPeriod.getInt("periodnumber") == 1) {
            if (tryLock) {
                // When the lock attempt returns false, the carryover is skipped and only logged;
                // it is not retried.
                if (!Lock.tryLock(orgId, bookTypeId, LockKey.BalanceCal, () -> execute(orgId, bookTypeId, curYearMinPeriod))) {
                    LOGGER.info("orgId:{},bookType:{} is operating...", orgId, bookTypeId);
                }
            } else {
                execute(orgId, bookTypeId, curYearMinPeriod);
            }
        }
    }

    private static void execute(long orgId, long bookTypeId, DynamicObject curYearMinPeriod) {
        QFilter forg = new QFilter("org", "=", orgId);
        QFilter fbooktype = new QFilter("booktype", "=", bookTypeId);
        // An end period equal to MAX_PERIOD selects balances that are still open-ended, and the
        // period filter limits them to ids below the year's first period.
        QFilter fendPeriod = new QFilter("endperiod", "=", GLUtil.MAX_PERIOD);
        QFilter fperiod = new QFilter("period", "<", curYearMinPeriod.getLong("id"));
        String field = "id,endfor,endlocal,endqty";
        List<Object[]> params = new ArrayList<>(1000);
        boolean carryPeriod = false;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ZeroBalanceTransfer.execute", "gl_balance", field,
                new QFilter[]{forg, fbooktype, fperiod, fendPeriod}, null)) {
            for (Row row : dataSet) {
                // compareTo treats 0 and 0.00 alike. A row is closed only if its foreign, local
                // and quantity ending balances are all zero.
                if (row.getBigDecimal("endfor").compareTo(BigDecimal.ZERO) == 0
                        && row.getBigDecimal("endlocal").compareTo(BigDecimal.ZERO) == 0
                        && row.getBigDecimal("endqty").compareTo(BigDecimal.ZERO) == 0) {
                    // The order matches UPDATE: the new end period comes first and the balance id
                    // second.
                    params.add(new Object[]{curYearMinPeriod.getLong("id"), row.getLong("id")});
                }
                // Flushes every 1000 rows. With 2500 matching rows, two batches of 1000 run inside
                // the loop and the remaining 500 run after it.
                if (params.size() >= 1000) {
                    carryPeriod = true;
                    DB.executeBatch(DBRoute.of("gl"), UPDATE, params);
                    params.clear();
                }
            }
            if (!params.isEmpty()) {
                DB.executeBatch(DBRoute.of("gl"), UPDATE, params);
                carryPeriod = true;
            }
        }
        // The carry period is recorded only if at least one update batch ran.
        if (carryPeriod) {
            CarryPeriodUtil.saveCarryPeriod(orgId, bookTypeId, curYearMinPeriod.getLong("id"));
        }
    }
}
