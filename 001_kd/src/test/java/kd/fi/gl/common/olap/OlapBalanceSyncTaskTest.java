/*
 * Checks that OlapBalanceSyncTask copies into the OLAP cube the gl_balance rows modified after the
 * last recorded sync time. The test stores a current-month period, an account book, a system
 * status row and one balance in the in-memory ORM store. It moves the saved sync time back an
 * hour, runs the task, then queries the cube for the account's ending local amount.
 */
package kd.fi.gl.common.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.fi.gl.business.service.olap.AcctOlapServiceImpl;
import kd.fi.gl.business.service.olap.OlapBalSyncServiceImpl;
import kd.fi.gl.interfaces.service.olap.IOlapBalSyncService;
import kd.fi.gl.interfaces.service.olap.MeasureType;

class OlapBalanceSyncTaskTest {

    /**
     * Builds an entity from alternating field-name and value arguments and saves it; an odd-length
     * list would fail at kv[i + 1] on the last pair.
     */
    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    @AfterEach
    void tearDown() {
        // Clears the connection parameter set in the test and empties the ORM store so the next
        // test starts without either.
        System.clearProperty("fi.gl.acct.shrek.connectParam");
        ORM.storeClear();
    }

    @Test
    void executeWritesTheBalancesChangedSinceTheLastSyncIntoTheCube() throws Exception {
        System.setProperty("fi.gl.acct.shrek.connectParam", "datasource=mem");
        YearMonth month = YearMonth.now();
        // Builds the period id from the current year and month, so the stored period, the balance
        // and the cube filter below all use the same value.
        long period = 100000000L + month.getYear() * 10000L + month.getMonthValue();
        ZoneId zone = ZoneId.systemDefault();
        saved("bd_period", "id", period, "periodtype", 1L, "periodyear", month.getYear(), "periodnumber", month.getMonthValue(),
            "begindate", Date.from(month.atDay(1).atStartOfDay(zone).toInstant()),
            "enddate", Date.from(month.atEndOfMonth().atStartOfDay(zone).toInstant()), "isadjustperiod", false);
        saved("gl_accountbook", "id", 100L, "org", 1L, "bookstype", 9L, "periodtype", 1L, "accounttable", 5L, "curperiod", period);
        saved("gl_sysstatus", "id", 2088645805056777216L, "value", "");
        OlapBalSyncServiceImpl sync = new OlapBalSyncServiceImpl();
        sync.init(true);
        IOlapBalSyncService.SyncInfo info = sync.querySyncInfo();
        // One hour back, so the balance modified one minute ago falls after the sync point and
        // must be picked up.
        info.setSyncTime(System.currentTimeMillis() - 3_600_000L);
        sync.saveSyncInfo(info);
        // a voucher posted since: the account's balance of the month
        saved("gl_balance", "id", 1L, "org", 1L, "booktype", 9L, "account", 1001L, "period", period, "endperiod", 99999999999L,
            "currency", 1L, "assgrp", 0L, "comassist1", 0L, "comassist2", 0L, "measureunit", 0L, "beginlocal", new BigDecimal("100"),
            "debitlocal", new BigDecimal("50"), "endlocal", new BigDecimal("150"), "modifytime", new Date(System.currentTimeMillis() - 60_000L));

        new OlapBalanceSyncTask().execute(null, new HashMap<>());

        Map<String, Set<String>> filter = new HashMap<>();
        // Filter values are strings, so the ids are passed as text.
        filter.put("org", new HashSet<>(Set.of("1")));
        filter.put("booktype", new HashSet<>(Set.of("9")));
        filter.put("period", new HashSet<>(Set.of(String.valueOf(period))));
        DataSet cube = new AcctOlapServiceImpl().queryData(new String[] {"account"}, new MeasureType[] {MeasureType.endlocal}, filter);
        Row row = cube.next();
        assertEquals("1001", row.getString("account"));
        // Uses compareTo instead of equals, so a scale difference such as 150 versus 150.00 still
        // matches.
        assertEquals(0, new BigDecimal("150").compareTo(row.getBigDecimal("endlocal")));
    }
}
