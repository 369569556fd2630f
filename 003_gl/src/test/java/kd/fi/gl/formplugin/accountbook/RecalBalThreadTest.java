/*
 * Covers balance recalculation in two ways. The first test builds the ledger tables from the
 * schema script, stores two posted vouchers and runs RecalBalThread directly, then reads back the
 * per-period balance rows. The second test clicks the recalculation form's button while another
 * thread holds the balance lock for the same org and book type, then checks the progress bar and
 * the messages the form shows.
 */
package kd.fi.gl.formplugin.accountbook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.threads.ThreadPools;

class RecalBalThreadTest {
    /**
     * Route for every direct SQL statement in this class: the schema rebuild, the seed rows and
     * the balance query.
     */
    private static final DBRoute GL = DBRoute.of("gl");

    /**
     * Runs after each test so the in-memory store, the thread-local cache and the request context,
     * which both tests fill, don't carry into the next test.
     */
    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
    }

    /**
     * Builds an unsaved object that carries only its id. That is all a base-data field on the form
     * model is given here.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    /**
     * Reads kv as alternating key and value pairs, then stores the object. An odd-length kv fails
     * at kv[i + 1], and a non-String key fails the cast.
     */
    private static void saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        ORM.storeSave(o);
    }

    @Test
    void recalculatingAPeriodAndLaterWithNoBalancesYetRunsUpToTheCurrentPeriod() throws Exception {
        // The recalculation runs under a request context with a user, so one is set before
        // anything else.
        RequestContext.getOrCreate().setUserId("1");
        // Only lines that begin with the exact prefix are used, so each CREATE statement in the
        // script has to sit on a single line.
        try (InputStream in = RecalBalThreadTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    // Splitting on spaces gives CREATE, TABLE, IF, NOT, EXISTS and then the table
                    // name at index 5. Dropping that table first means IF NOT EXISTS can't keep
                    // rows left over from an earlier run.
                    DB.execute(GL, "drop table if exists " + line.split(" ")[5]);
                    // Cuts the statement at its last ';' to drop the terminator. A line with no
                    // ';' gives an index of -1, and substring then throws.
                    DB.execute(GL, line.substring(0, line.lastIndexOf(';')));
                }
            }
        }
        // Two monthly-style periods of period type 3. The book below starts at 202401, its current
        // period is 202402, and its initial balances are ended.
        saved("bd_period", "id", 202401L, "periodtype", 3L, "periodyear", 2024, "periodnumber", 1);
        saved("bd_period", "id", 202402L, "periodtype", 3L, "periodyear", 2024, "periodnumber", 2);
        saved("gl_accountbook", "id", 100L, "number", "B1", "org", 1L, "bookstype", 9L, "accounttable", 30L,
                "periodtype", 3L, "startperiod", 202401L, "curperiod", 202402L, "isbizunit", true, "isendinit", true);
        // Posts one account in chart 30 to two vouchers with status 'C', one voucher per period: a
        // debit of 100 in 202401 and a debit of 30 in 202402.
        DB.execute(GL, "insert into t_bd_account (fid, fmasterid, faccounttableid) values (1001, 1001, 30)");
        DB.execute(GL, "insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillstatus) values (1, 1, 9, 202401, 'C'), (2, 1, 9, 202402, 'C')");
        DB.execute(GL, "insert into t_gl_voucherentry (fid, fentryid, forgid, faccountid, fassgrpid, fmeasureunitid, fcurrencyid,"
                + " fentrydc, foriginaldebit, foriginalcredit, flocaldebit, flocalcredit, fquantity)"
                + " values (1, 11, 1, 1001, 0, 0, 1, '1', 100, 0, 100, 0, 0), (2, 21, 1, 1001, 0, 0, 1, '1', 30, 0, 30, 0, 0)");

        // the form's "recalculate this period and later" from 202401, current period 202402
        new RecalBalThread(1L, 9L, 202401L, 3L, 202402L, new FormView(), true).run();

        // Each row is rendered as "period: begin +debit = end" in local currency, ordered by
        // period.
        List<String> balances = new ArrayList<>();
        DB.query(GL, "select fperiodid, fbeginlocal, fdebitlocal, fendlocal from t_gl_acctbalance order by fperiodid", rs -> {
            while (rs.next()) {
                balances.add(rs.getLong(1) + ": " + rs.getBigDecimal(2).intValue() + " +" + rs.getBigDecimal(3).intValue()
                        + " = " + rs.getBigDecimal(4).intValue());
            }
            // The callback's return value is not used; the rows are collected into balances
            // instead.
            return null;
        });
        // The beginning balance of 202402 is the ending balance of 202401: 0 + 100 = 100, then 100
        // + 30 = 130. Getting both rows shows the run covered every period up to the current one,
        // even though no balances existed before it.
        assertEquals(List.of("202401: 0 +100 = 100", "202402: 100 +30 = 130"), balances);
    }

    @Test
    void aRecalculationThatFindsTheBalanceLockHeldEndsTheProgressWithAnErrorNotSuccess() throws Exception {
        // held tells the test that the other thread has taken the lock. release keeps that thread
        // holding the lock until the form's background work has finished.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread other = new Thread(() -> { // another recalculation of org 1, book type 9
            // The lock key ends in "org-booktype", so 1-9 matches the org and book type set on the
            // form below. try-with-resources releases the lock when the thread ends.
            try (DLock lock = DLock.create("fi/gl/BalanceCal/1-9")) {
                lock.tryLock();
                held.countDown();
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the interruption is not lost.
                Thread.currentThread().interrupt();
            }
        });
        other.start();
        // Waiting here makes sure the lock is held before the form is clicked.
        held.await();
        RequestContext.getOrCreate().setUserId("1");
        FormView view = new FormView("gl_balancerecalculate", null);
        BalanceRecalculateFormPlugin plugin = view.addPlugin(new BalanceRecalculateFormPlugin());
        // Listeners are registered before the click so that the plugin's handlers are wired to the
        // view.
        plugin.registerListener(new EventObject(view));
        view.getModel().setValue("org", ref("bos_org", 1L));
        view.getModel().setValue("booktype", ref("bd_accountbookstype", 9L));
        view.getModel().setValue("period", ref("bd_period", 202401L));
        // Starts the recalculation for org 1, book type 9 from period 202401.
        plugin.click(new EventObject(view.getControl("recal")));
        // The background work has to finish before the lock is released. Releasing first could let
        // the recalculation take the lock and succeed.
        ThreadPools.awaitBackground();
        release.countDown();
        // Joining the lock thread lets it end before clear runs.
        other.join();

        // The progress bar still reaches 100 when the lock is busy. The busy message, asking the
        // user to try again later, is shown both as the view's message and in the progress label.
        assertEquals(100, ((ProgressBar) view.getControl("progressbarap")).tick());
        assertEquals("系统繁忙，请稍后再试。", view.lastMessage().text);
        assertEquals("系统繁忙，请稍后再试。", ((Label) view.getControl("labelap")).getText());
    }
}
