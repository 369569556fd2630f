/*
 * Runs the close-period task as a scheduled job over two account books of one book type and checks
 * the result. One book's voucher is posted and the other's is not. A single voucher-posting check
 * item is registered, and the close operation plugin is bound to gl_autocloseperiod. The job is
 * dispatched with a JSON closeInfo parameter. Afterwards each book's current period and its
 * gl_closestate row are read back.
 */
package kd.fi.gl.report.closeperiod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodOp;
import kd.bos.orm.ORM;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.TaskRunner;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ClosePeriodTaskTest {

    @AfterEach
    void clear() {
        // Each test fills the in-memory ORM store, the thread cache and the request context, so
        // all three are emptied after it to keep later tests from seeing its rows or user.
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
    }

    /**
     * kv holds key/value pairs in order, so its length must be even with a String at each even
     * index. An odd length makes kv[i + 1] throw before anything is saved.
     */
    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    @Test
    void eachBookWhoseChecksPassMovesToItsNextPeriodAndABookWithAnUnpostedVoucherStays() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/kd/fi/gl/schema.sql")) { // the lock's table
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                // Only the CREATE TABLE statement for t_gl_transaction is executed. Its trailing
                // semicolon is cut off, so the matching line must contain one; lastIndexOf would
                // return -1 otherwise and substring would throw.
                if (line.startsWith("CREATE TABLE IF NOT EXISTS t_gl_transaction ")) {
                    DB.execute(DBRoute.of("gl"), line.substring(0, line.lastIndexOf(';')));
                }
            }
        }
        // The job runs inside this request context, which carries user 7.
        RequestContext.getOrCreate().setUserId("7");
        saved("bos_devportal_bizapp", "id", "gl-app", "number", "gl");
        CheckItemDetail posted = new CheckItemDetail(); // the application's close configuration
        posted.setName("凭证过账");
        posted.setPluginClass("kd.fi.gl.closeperiod.plugin.VoucherPostChecker");
        posted.setBizAppId("gl-app");
        posted.setIsEffective(true);
        ClosePeriodCheckExecutor.register(posted);
        OperationServiceHelper.registerPlugIn("gl_autocloseperiod", "closeperiod", ClosePeriodOp.class);
        for (long p = 1; p <= 3; p++) {
            // p*10 gives period ids 20240010, 20240020 and 20240030, numbered 1 to 3, all of
            // period type 3.
            saved("bd_period", "id", 20240000L + p * 10, "periodtype", 3L, "periodyear", 2024, "periodnumber", (int) p);
        }
        for (long org = 1; org <= 2; org++) {
            // Org 1 gets book 100 and org 2 gets book 200, both of book type 9 and both currently
            // in period 20240010.
            saved("gl_accountbook", "id", org * 100, "org", org, "bookstype", 9L, "periodtype", 3L, "curperiod", 20240010L,
                    "isbizunit", true, "isendinit", true, "enable", true);
            // Voucher 1 of org 1 is posted and voucher 2 of org 2 is not, because ispost is org ==
            // 1.
            saved("gl_voucher", "id", org, "org", org, "booktype", 9L, "period", 20240010L, "billstatus", "C", "ispost", org == 1);
        }
        JobInfo job = new JobInfo();
        job.setTaskClassname(ClosePeriodTask.class.getName());
        // Each orgAndBookType item is an org id and a book type id joined by an underscore, so
        // "1_9" and "2_9" name the two books above.
        job.setParams(Map.of("closeInfo", "{\"bizapp\":\"gl\",\"formId\":\"gl_accountbook\",\"typeFieldName\":\"bookstype\","
                + "\"awaitPeriodId\":20240010,\"orgAndBookType\":[\"1_9\",\"2_9\"],\"requestId\":\"r1\",\"pageId\":\"p1\"}"));

        // The job still ends COMPLETED even though one of its two books fails the posting check.
        assertEquals("COMPLETED", TaskRunner.queryTask(TaskRunner.dispatch(job)).getStatus());

        Map<Long, Long> periods = new TreeMap<>();
        ORM.storeLoad("gl_accountbook", null).forEach(b -> periods.put(b.getLong("org_id"), b.getLong("curperiod_id")));
        // Book 1 moves from 20240010 to the next period, 20240020. Book 2 stays in 20240010.
        assertEquals(Map.of(1L, 20240020L, 2L, 20240010L), periods);
        // a closed book's state is kept against the period it closed, as the anti-close reads it
        Map<Long, String> states = new TreeMap<>();
        ORM.storeLoad("gl_closestate", null).forEach(s -> states.put(s.getLong("company"), s.getLong("period") + ":" + s.getString("closestate")));
        // Both states are stored against period 20240010, with "1" for org 1 and "2" for org 2.
        assertEquals(Map.of(1L, "20240010:1", 2L, "20240010:2"), states);
    }
}
