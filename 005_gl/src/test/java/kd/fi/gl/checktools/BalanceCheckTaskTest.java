/*
 * Runs the summary and detail balance check tasks over a small book built directly in the gl
 * database: one posted voucher of 100 from account 1001 to 2001, the detail and summary balance
 * tables each holding its two matching rows, and a cash-flow balance of 100 for item 7. The first
 * test confirms that both tasks pass on this consistent data, then breaks it step by step and
 * checks the exact messages each run appends to FIDataCheckUtil's results. The second seeds an
 * initial balance that the summary table lacks. After each test every table is dropped and the
 * store and request context are cleared.
 */
package kd.fi.gl.checktools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.orm.ORM;

/** The balance data checks (trial balance, period and year balances) over a book's posted vouchers. */
class BalanceCheckTaskTest {

    /**
     * All raw tables live on this route; setUp creates them and tearDown drops them.
     */
    private static final DBRoute GL = DBRoute.of("gl");
    private static final long ORG = 135001L;
    private static final long PERIOD = 120240001L;
    /**
     * Amount columns shared by both balance tables; the local debit, credit, year debit, year
     * credit and end columns have no default and stay null unless an insert gives them, while
     * every other amount defaults to 0.
     */
    private static final String AMOUNTS = "fbeginlocal decimal(19,2) default 0, fbeginfor decimal(19,2) default 0, fbeginqty decimal(19,2) default 0,"
            + " fdebitlocal decimal(19,2), fdebitfor decimal(19,2) default 0, fdebitlocalfor decimal(19,2) default 0, fdebitqty decimal(19,2) default 0, fcreditlocal decimal(19,2),"
            + " fcreditfor decimal(19,2) default 0, fcreditqty decimal(19,2) default 0, fyeardebitlocal decimal(19,2), fyeardebitfor decimal(19,2) default 0,"
            + " fyeardebitqty decimal(19,2) default 0, fyearcreditlocal decimal(19,2), fyearcreditfor decimal(19,2) default 0,"
            + " fyearcreditqty decimal(19,2) default 0, fendlocal decimal(19,2)";
    /**
     * Key columns written before AMOUNTS; the string ends in a comma so the two join into one
     * column list.
     */
    private static final String KEY = "fid bigint, forgid bigint, fbooktypeid bigint, fperiodid bigint, fendperiodid bigint, faccounttableid bigint,"
            + " faccountid bigint, fassgrpid bigint default 0, fcurrencyid bigint, fmeasureunitid bigint default 0, fcomassist1id bigint default 0,"
            + " fcomassist2id bigint default 0, ";
    /**
     * The tables tearDown drops; a table created in setUp but missing here would still exist when
     * the next test tries to create it.
     */
    private static final String[] TABLES = {"t_gl_balance", "t_gl_acctbalance", "t_gl_voucher", "t_gl_voucherentry", "t_bd_account",
        "t_gl_cashflowitem", "t_gl_cashflow"};

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        // Gives the request context a tenant before any task runs; tearDown removes the context
        // again.
        RequestContext.getOrCreate().setTenantId("prod");
        // Both tables get the same two rows, so detail and summary agree until a test changes one
        // of them.
        for (String table : new String[] {"t_gl_balance", "t_gl_acctbalance"}) {
            DB.execute(GL, "create table " + table + " (" + KEY + AMOUNTS + ")");
            // a voucher of 100 from account 1001 to 2001, posted in the book's first period
            DB.execute(GL, "insert into " + table + " (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccounttableid, faccountid, fcurrencyid,"
                    + " fdebitlocal, fcreditlocal, fyeardebitlocal, fyearcreditlocal, fendlocal) values"
                    + " (1, ?, 1, ?, 99999999999, 9, 1001, 1, 100, 0, 100, 0, 100), (2, ?, 1, ?, 99999999999, 9, 2001, 1, 0, 100, 0, 100, -100)",
                    ORG, PERIOD, ORG, PERIOD);
        }
        DB.execute(GL, "create table t_gl_voucher (fid bigint, forgid bigint, fbooktypeid bigint, fperiodid bigint, fbillstatus char(1), fsourcetype char(1))");
        DB.execute(GL, "create table t_gl_voucherentry (fid bigint, fentryid bigint, forgid bigint, fperiodid bigint, faccountid bigint,"
                + " fassgrpid bigint default 0, fcurrencyid bigint, fmeasureunitid bigint default 0, flocaldebit decimal(19,2), flocalcredit decimal(19,2),"
                + " fmaincfitemid bigint default 0, fmaincfassgrpid bigint default 0, fmaincfamount decimal(19,2) default 0,"
                + " fsuppcfitemid bigint default 0, fsuppcfamount decimal(19,2) default 0)");
        DB.execute(GL, "create table t_bd_account (fid bigint, fmasterid bigint, faccounttypeid bigint)");
        DB.execute(GL, "create table t_gl_cashflowitem (fid bigint, fmasterid bigint)");
        DB.execute(GL, "create table t_gl_cashflow (forgid bigint, fbooktypeid bigint, fperiodid bigint, fcfitemid bigint, fassgrpid bigint, famount decimal(19,2))");
        DB.execute(GL, "insert into t_gl_voucher values (1, ?, 1, ?, 'C', '0')", ORG, PERIOD);
        // Entry 11 debits 1001 by 100 and carries 100 of main cash flow on item 7; entry 12
        // credits 2001 by 100 with no cash-flow item, so the flows add up to the single cash-flow
        // balance of 100 below.
        DB.execute(GL, "insert into t_gl_voucherentry (fid, fentryid, forgid, fperiodid, faccountid, fcurrencyid, flocaldebit, flocalcredit,"
                + " fmaincfitemid, fmaincfamount) values (1, 11, ?, ?, 1001, 1, 100, 0, 7, 100), (1, 12, ?, ?, 2001, 1, 0, 100, 0, 0)",
                ORG, PERIOD, ORG, PERIOD);
        // Each account is its own master, with ids 1001 and 2001 matching the balance and entry
        // rows.
        DB.execute(GL, "insert into t_bd_account values (1001, 1001, 1), (2001, 2001, 2)");
        DB.execute(GL, "insert into t_gl_cashflowitem values (7, 7)");
        // The cash-flow balance of 100 for item 7 equals entry 11's main cash-flow amount.
        DB.execute(GL, "insert into t_gl_cashflow values (?, 1, ?, 7, 0, 100)", ORG, PERIOD);
        store("bd_period", "id", PERIOD);
        // Book 1 of ORG with its start and current period both PERIOD, matching the org, book type
        // and period of every balance and voucher row.
        store("gl_accountbook", "id", 1L, "org", ORG, "bookstype", 1L, "startperiod", PERIOD, "curperiod", PERIOD,
                "isbizunit", true, "isendinit", true, "basecurrency", 1L);
    }

    /**
     * Same name and value builder as in other tests: arguments come in pairs, and each object goes
     * to the ORM store that setUp and tearDown clear.
     */
    private static void store(String entity, Object... fields) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        ORM.storeSave(o);
    }

    @AfterEach
    void tearDown() {
        for (String table : TABLES) {
            DB.execute(GL, "drop table if exists " + table);
        }
        ORM.storeClear();
        RequestContext.remove();
    }

    /**
     * Results pile up across runs and tests, so only those added after the given count are
     * compared; element 3 of each result row is its message.
     */
    private static List<String> newResults(int before) {
        List<String[]> all = FIDataCheckUtil.getResults();
        return all.subList(before, all.size()).stream().map(r -> r[3]).collect(Collectors.toList());
    }

    @Test
    void balancesMatchingTheirVouchersPassAndEachKindOfMismatchIsReported() {
        // On the untouched data neither task fails nor adds a result.
        int before = FIDataCheckUtil.getResults().size();
        assertTrue(new AcctBalanceCheckTask().execute());
        assertTrue(new BalanceCheckTask().execute());
        assertEquals(List.of(), newResults(before));

        // the summary table's opening amount, with no initial balance behind it
        DB.execute(GL, "update t_gl_acctbalance set fbeginlocal = 30 where faccountid = 1001");
        // the summary's debit moved away from the detail rows
        DB.execute(GL, "update t_gl_acctbalance set fdebitlocal = 90 where faccountid = 1001");
        // Only the summary-table task runs here, and both of its messages come back in one run,
        // the period-amount one before the opening-balance one.
        before = FIDataCheckUtil.getResults().size();
        assertFalse(new AcctBalanceCheckTask().execute());
        assertEquals(List.of("明细表和汇总表本期发生数据不对。", "“汇总表”期初数不对。"), newResults(before));

        // a second posted voucher that the detail balance and the cash-flow balance never took in
        DB.execute(GL, "insert into t_gl_voucher values (2, ?, 1, ?, 'C', '0')", ORG, PERIOD);
        // Entry 21 debits 1001 by 5 with 5 of main cash flow on item 7, while the detail balance
        // still holds 100 and the cash-flow table 100, so the account and cash-flow period checks
        // each report once.
        DB.execute(GL, "insert into t_gl_voucherentry (fid, fentryid, forgid, fperiodid, faccountid, fcurrencyid, flocaldebit, flocalcredit,"
                + " fmaincfitemid, fmaincfamount) values (2, 21, ?, ?, 1001, 1, 5, 0, 7, 5)", ORG, PERIOD);
        before = FIDataCheckUtil.getResults().size();
        assertFalse(new BalanceCheckTask().execute());
        assertEquals(List.of("科目余额出现本期余额数据不对。", "现金流量出现本期余额数据不对。"), newResults(before));

        // the year total no longer the period's amount
        DB.execute(GL, "update t_gl_balance set fyeardebitlocal = 120 where faccountid = 1001");
        // A second row for account 1001 is added at PERIOD + 1; voucher 2 is still missing from
        // the balances, so the two period messages return, and the year-total message comes last.
        DB.execute(GL, "insert into t_gl_balance (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccounttableid, faccountid, fcurrencyid,"
                + " fbeginlocal, fdebitlocal, fcreditlocal, fyeardebitlocal, fyearcreditlocal, fendlocal) values"
                + " (3, ?, 1, ?, 99999999999, 9, 1001, 1, 100, 0, 0, 100, 0, 100)", ORG, PERIOD + 1);
        before = FIDataCheckUtil.getResults().size();
        assertFalse(new BalanceCheckTask().execute());
        assertEquals(List.of("科目余额出现本期余额数据不对。", "现金流量出现本期余额数据不对。", "科目本年累计数据不对。"), newResults(before));
    }

    @Test
    void anInitialYearCreditThatTheSummaryLacksIsReported() {
        // The initial balance refers to the account object from the store, so account view 1001 is
        // saved first.
        store("bd_accountview", "id", 1001L, "masterid", 1001L);
        // account 1001's initial balance holds a year credit of 40 from before the book started; the summary's year credit is 0
        List<Object> fields = new ArrayList<>(List.of("id", 1L, "org", ORG, "booktype", 1L, "account", ORM.storeGet("bd_accountview", 1001L),
                "currency", 1L, "measureunit", 0L, "comassist1", 0L, "comassist2", 0L));
        // Sets each begin debit, begin credit, year debit and year credit amount, in its local,
        // for and qty forms, to zero, except yearcreditlocal, which gets 40.
        for (String side : new String[] {"begindebit", "begincredit", "yeardebit", "yearcredit"}) {
            for (String amount : new String[] {"local", "for", "qty"}) {
                fields.add(side + amount);
                fields.add("yearcreditlocal".equals(side + amount) ? new BigDecimal(40) : BigDecimal.ZERO);
            }
        }
        store("gl_initbalance", fields.toArray());
        int before = FIDataCheckUtil.getResults().size();
        // The summary's year credit stays 0 against the initial 40, and the opening-balance
        // message is the only one reported.
        assertFalse(new AcctBalanceCheckTask().execute());
        assertEquals(List.of("“汇总表”期初数不对。"), newResults(before));
    }
}
