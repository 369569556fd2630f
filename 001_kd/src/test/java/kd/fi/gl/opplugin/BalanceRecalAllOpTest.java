/*
 * Tests the recalbalance operation of BalanceRecalAllOp on one account book. The first case
 * creates the gl tables from the schema resource, seeds periods, a book, two accounts and three
 * vouchers in SQL, and recalculates balances with type "1". It then reads t_gl_balance back and
 * asks for a cash-flow recalculation with type "2" on a book that has no cash init period. The
 * second case has another thread hold a distributed balance-calculation lock for the same org and
 * books type while the operation runs, and expects the operation to give up with a message.
 * recalculate() passes org 41 and the type through an OperateOption.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

class BalanceRecalAllOpTest {
    /**
     * Route of the database that the schema and raw SQL go to.
     */
    private static final DBRoute GL = DBRoute.of("gl");

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
    }

    /** The application's tables, created afresh from its schema as the host does at start. */
    static void schema() throws IOException {
        // Only lines starting with CREATE TABLE IF NOT EXISTS are run, so each statement must sit
        // on one line; for such a line, word index 5 (CREATE, TABLE, IF, NOT, EXISTS, name) is the
        // table, dropped first so every run starts with empty tables, and the text up to the last
        // semicolon is executed.
        try (InputStream in = BalanceRecalAllOpTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    DB.execute(GL, "drop table if exists " + line.split(" ")[5]);
                    DB.execute(GL, line.substring(0, line.lastIndexOf(';')));
                }
            }
        }
    }

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Org 41 matches the seeded book; in these tests type "1" asks for balances and "2" for cash
     * flow.
     */
    private static OperationResult recalculate(DynamicObject book, String type) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("org", "41");
        option.setVariableValue("type", type);
        return OperationRunner.run("recalbalance", EntityMetadataCache.getDataEntityType("gl_accountbook"),
                new DynamicObject[] {book}, option, new BalanceRecalAllOp());
    }

    @Test
    void balancesAreRebuiltFromTheSubmittedVouchersOfEachPeriodAndCashFlowNeedsItsStartPeriod() throws IOException {
        RequestContext.getOrCreate().setUserId("1");
        schema();
        // Both periods share period type 3 with the book and are periods 1 and 2 of 2024.
        saved("bd_period", "id", 202401L, "periodtype", 3L, "periodyear", 2024, "periodnumber", 1);
        saved("bd_period", "id", 202402L, "periodtype", 3L, "periodyear", 2024, "periodnumber", 2);
        // Book B41 for org 41 and books type 9, starting in 202401 with 202402 current; it has no
        // cash init period, which the cash-flow call below depends on.
        DynamicObject book = saved("gl_accountbook", "id", 410L, "number", "B41", "org", 41L, "bookstype", 9L, "accounttable", 30L,
                "periodtype", 3L, "startperiod", 202401L, "curperiod", 202402L, "isbizunit", true, "isendinit", true);
        // Accounts 501 and 502 in table 30, each its own master.
        DB.execute(GL, "insert into t_bd_account (fid, fmasterid, faccounttableid) values (501, 501, 30), (502, 502, 30)");
        // Voucher 1 (January) has status C, voucher 2 (February) status B, voucher 3 (February)
        // status A; the expected balances include 1 and 2 and leave 3 out.
        DB.execute(GL, "insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillstatus)"
                + " values (1, 41, 9, 202401, 'C'), (2, 41, 9, 202402, 'B'), (3, 41, 9, 202402, 'A')");
        // Vouchers 1 and 2 each debit 501 and credit 502, by 100 and 30; voucher 3's 999 debit
        // must not reach any balance.
        DB.execute(GL, "insert into t_gl_voucherentry (fid, fentryid, faccountid, fassgrpid, fmeasureunitid, fcurrencyid,"
                + " fentrydc, foriginaldebit, foriginalcredit, flocaldebit, flocalcredit, fquantity) values"
                + " (1, 11, 501, 0, 0, 1, '1', 100, 0, 100, 0, 0), (1, 12, 502, 0, 0, 1, '-1', 0, 100, 0, 100, 0),"
                + " (2, 21, 501, 0, 0, 1, '1', 30, 0, 30, 0, 0), (2, 22, 502, 0, 0, 1, '-1', 0, 30, 0, 30, 0),"
                + " (3, 31, 501, 0, 0, 1, '1', 999, 0, 999, 0, 0)");

        OperationResult r1 = recalculate(book, "1");
        // The supplier shows the operation's message and infos only when the assertion fails.
        assertTrue(r1.isSuccess(), () -> r1.getMessage() + r1.getAllErrorOrValidateInfo());

        List<String> balances = new ArrayList<>();
        // One line per account and period: begin, plus debit, minus credit, equals end, as whole
        // numbers.
        DB.query(GL, "select faccountid, fperiodid, fbeginlocal, fdebitlocal, fcreditlocal, fendlocal from t_gl_balance"
                + " order by faccountid, fperiodid", rs -> {
                    while (rs.next()) {
                        balances.add(rs.getLong(1) + " " + rs.getLong(2) + ": " + rs.getBigDecimal(3).intValue() + " +"
                                + rs.getBigDecimal(4).intValue() + " -" + rs.getBigDecimal(5).intValue() + " = "
                                + rs.getBigDecimal(6).intValue());
                    }
                    return null;
                });
        // January: 501 is 0 + 100 = 100 and 502 is 0 - 100 = -100; February begins from January's
        // end, so 501 is 100 + 30 = 130 and 502 is -100 - 30 = -130.
        assertEquals(List.of("501 202401: 0 +100 -0 = 100", "501 202402: 100 +30 -0 = 130",
                "502 202401: 0 +0 -100 = -100", "502 202402: -100 +0 -30 = -130"), balances);

        OperationResult cashFlow = recalculate(book, "2");
        assertFalse(cashFlow.isSuccess());
        // Fails because the book has no cash init period; the message ends with book number B41.
        assertEquals("cash init period empty, skip recalculate:B41", cashFlow.getMessage());
    }

    @Test
    void balancesOfABookThatAnotherCalculationHoldsAreNotReportedAsRecalculated() throws Exception {
        // Only the book is seeded here, since the expected result is the lock failure.
        DynamicObject book = saved("gl_accountbook", "id", 410L, "number", "B41", "org", 41L, "bookstype", 9L,
                "isbizunit", true, "isendinit", true);
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // The test relies on the operation taking a lock of this same name for org 41 and books
        // type 9.
        Thread other = new Thread(() -> { // a balance calculation of the same book, running meanwhile
            try (DLock lock = DLock.create("fi/gl/BalanceCal/41-9")) {
                // The lock stays held until done is counted down, after which try-with-resources
                // closes it.
                lock.tryLock();
                held.countDown();
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        other.start();
        // Waits until the other thread holds the lock, so the operation runs while it is taken.
        held.await();
        try {
            OperationResult result = recalculate(book, "1");
            assertFalse(result.isSuccess());
            assertEquals("get lock fail, skip recalculate:B41", result.getMessage());
        } finally {
            // Released in finally so the other thread ends and join returns even when an assertion
            // fails.
            done.countDown();
            other.join();
        }
    }
}
