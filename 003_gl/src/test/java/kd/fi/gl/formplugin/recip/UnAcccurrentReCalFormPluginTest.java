/*
 * Tests the recalculation form for unwritten-off current-account records. The tests cover the
 * organisation/book-type/account-table field cascade, recalculating one account twice and a
 * partial recalculation through the write-off service. They also cover a FIFO simulation, a
 * failing run, and a run that ends before its progress bar is set up. setUp stores book 27501 for
 * organisation 1 and book type 2 with account table 66, which the book-type choice reads.
 * tables(true) creates the application's tables from the bundled schema, and tearDown drops them.
 * A click on recal starts background work, so each test waits on ThreadPools.awaitBackground
 * before reading results.
 */
package kd.fi.gl.formplugin.recip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.threads.ThreadPools;
import kd.fi.gl.business.service.GLServiceFactory;
import kd.fi.gl.business.service.reciprocal.baldeduct.FiFoSimulateParam;
import kd.fi.gl.enums.FiFoSimulateCalScene;
import kd.fi.gl.interfaces.service.reciprocal.IFifoRealTimeWriteOffService;
import kd.fi.gl.interfaces.service.reciprocal.IFifoSimulateService;

class UnAcccurrentReCalFormPluginTest {

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    /** The plug-in sets the reference by its id; a platform model would load the object. */
    private static long idOf(Object value) {
        // A plain value is cast to Long; any other non-DynamicObject value would make this cast
        // throw.
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : (Long) value;
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        DynamicObject book = ref("gl_accountbook", 27501L);
        book.set("org", ref("bos_org", 1L));
        book.set("bookstype", ref("bd_accountbookstype", 2L));
        book.set("accounttable", ref("bd_accounttable", 66L));
        ORM.storeSave(book);
    }

    @AfterEach
    void tearDown() throws Exception {
        tables(false);
        ORM.storeClear();
    }

    /** The application's tables, created as the host creates them (or dropped again). */
    private static void tables(boolean create) throws java.io.IOException {
        try (java.io.InputStream in = UnAcccurrentReCalFormPluginTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            // The script is read whole as UTF-8 and split into lines, one statement per line. Only
            // lines beginning with CREATE TABLE IF NOT EXISTS are used.
            for (String line : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    // Word 5, the sixth, follows CREATE, TABLE, IF, NOT and EXISTS and so is the
                    // table name. Each table is dropped first, so a create always starts from
                    // nothing.
                    DB.execute(DBRoute.of("gl"), "drop table if exists " + line.split(" ")[5]);
                    if (create) {
                        // The statement is cut at its last semicolon; a line without one would
                        // make lastIndexOf return -1 and substring throw.
                        DB.execute(DBRoute.of("gl"), line.substring(0, line.lastIndexOf(';')));
                    }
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

    private static Date day(int d) {
        // Midnight in the system time zone on the given day of May 2024; day(20) is 20 May.
        return Date.from(LocalDate.of(2024, 5, d).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static List<String> openRows() {
        return DB.query(DBRoute.of("gl"), "select fid, frecordid, fassgrpid, famountbal from t_gl_unacccurrent order by fid", rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                // intValue drops any fraction, which is enough here because all amounts are whole.
                out.add(rs.getLong(1) + ": record " + rs.getLong(2) + " of " + rs.getLong(3) + " open " + rs.getBigDecimal(4).intValue());
            }
            return out;
        });
    }

    @Test
    void choosingABookTypeFillsTheBooksAccountTableAndChangingTheOrgClearsBoth() {
        FormView view = new FormView("gl_unacccurrent_recal", null);
        view.addPlugin(new UnAcccurrentReCalFormPlugin());
        IDataModel model = view.getModel();

        model.setValue("org", ref("bos_org", 1L));
        model.setValue("booktype", ref("bd_accountbookstype", 2L));
        // Book type 2 for organisation 1 matches the book stored in setUp, so the account table is
        // filled with that book's table 66.
        assertEquals(66L, idOf(model.getValue("accounttable")));

        // Changing the organisation to 3 clears both the book type and the account table.
        model.setValue("org", ref("bos_org", 3L));
        assertNull(model.getValue("booktype"));
        assertNull(model.getValue("accounttable"));
    }

    @Test
    void recalculatingAnAccountKeepsOneOpenRowPerOpenRecord() throws Exception {
        tables(true);
        RequestContext.getOrCreate().setUserId("7");
        // Period 202405 spans 1 to 31 May 2024 and is not an adjustment period, so all record
        // dates below fall inside it.
        DynamicObject period = saved("bd_period", "id", 120240005L, "number", "202405", "periodyear", 2024, "periodnumber", 5,
                "begindate", day(1), "enddate", day(31), "isadjustperiod", false);
        DynamicObject cny = saved("bd_currency", "id", 1L, "number", "CNY");
        DynamicObject table = saved("bd_accounttable", "id", 66L);
        DynamicObject org = saved("bos_org", "id", 1L, "name", "org 1");
        DynamicObject bookType = saved("bd_accountbookstype", "id", 2L);
        DynamicObject customer = saved("bd_asstacttype", "id", 70L, "number", "customer", "flexfield", "f0001", "valuetype", "1");
        DynamicObject receivables = saved("bd_accountview", "id", 1122L, "masterid", 1122L, "number", "1122", "dc", "1",
                "accounttable", table, "createorg", org, "isleaf", true, "accheck", true,
                "startdate", day(1), "enddate", java.sql.Date.valueOf("2999-12-31"));
        // The check-item entry enables the customer type on account 1122, so its records are
        // tracked per customer.
        DynamicObject check = receivables.getDynamicObjectCollection("checkitementry").addNew();
        check.set("asstactitem", customer);
        check.set("enaccheck", true);
        ORM.storeSave(receivables);
        // The initial state marks the account's initialisation as ended in period 202405.
        saved("gl_reci_init_state", "id", 31L, "org", 1L, "booktype", 2L, "accounttable", table, "account", receivables,
                "endinitperiod", 120240005L, "isendinit", true);
        DynamicObject[] customers = new DynamicObject[2];
        for (int i = 0; i < 2; i++) { // customers 901 and 902
            // Group 3001 is customer 901 and group 3002 is customer 902. Each gl_assist_bd row
            // links a group to its value through hg and assval.
            customers[i] = saved("gl_assist", "id", 3001L + i, "value", "{\"f0001\":" + (901 + i) + "}");
            saved("gl_assist_bd", "id", 3101L + i, "hg", 3001L + i, "asstype", "f0001", "assval", 901L + i);
        }
        // 901: +100 then -100 (nothing open); 902: +40 open, in its balance and in the account's summary balance row
        int[][] records = {{21, 0, 100}, {22, 0, -100}, {23, 1, 40}};
        for (int[] r : records) {
            BigDecimal a = BigDecimal.valueOf(r[2]);
            saved("gl_acccurrent", "id", 100L + r[0], "masterid", 100L + r[0], "org", org, "booktype", bookType, "accounttable", table,
                    "account", receivables, "assgrp", customers[r[1]], "currency", cny, "localcurrency", cny, "period", period,
                    "entrydc", r[2] > 0 ? "1" : "-1", "amount", a, "amountfor", a, "amountbal", a, "amountbalfor", a,
                    "bizdate", day(r[0] - 10), "bookeddate", day(r[0] - 10), "expiredate", day(31), "voucherid", (long) r[0],
                    "status", "0", "sourcetype", "0");
        }
        saved("gl_balance", "id", 1L, "org", org, "booktype", bookType, "accounttable", table, "account", receivables,
                "assgrp", customers[1], "currency", cny, "period", period, "endperiod", 99999999999L,
                "endlocal", BigDecimal.valueOf(40), "endfor", BigDecimal.valueOf(40));
        // The account's summary balance row is written straight to the table and also shows 40.
        DB.execute(DBRoute.of("gl"), "insert into t_gl_acctbalance (fid, forgid, fbooktypeid, faccounttableid, faccountid, fcurrencyid,"
                + " fperiodid, fendperiodid, fendlocal, fendfor) values (1, 1, 2, 66, 1122, 1, 120240005, 99999999999, 40, 40)");
        FormView view = new FormView("gl_unacccurrent_recal", null);
        UnAcccurrentReCalFormPlugin plugin = view.addPlugin(new UnAcccurrentReCalFormPlugin());
        view.getModel().setValue("org", org);
        view.getModel().setValue("booktype", bookType);
        view.getModel().setValue("account", receivables);

        // The first snapshot is taken after one run, and a second run follows so the two can be
        // compared.
        plugin.click(new EventObject(view.getControl("recal")));
        ThreadPools.awaitBackground();
        List<String> first = openRows();
        plugin.click(new EventObject(view.getControl("recal")));
        ThreadPools.awaitBackground();

        assertEquals(1, first.size(), first::toString);
        // Only the suffix is compared because the open row's own id is assigned by the run.
        assertTrue(first.get(0).endsWith(": record 123 of 3002 open 40"), first::toString);
        assertEquals(first, openRows()); // the second run updates the row it wrote, it adds none

        // what a write-off or un-write-off of customer 901's records recalculates: 901 alone, 902's open row stays one
        GLServiceFactory.getService(IFifoRealTimeWriteOffService.class).calculateUnAcccurrentStatus(1L, 2L, 66L, 1122L, 1L, Set.of(3001L));
        // The open rows equal the first snapshot, so 902's row is neither duplicated nor removed
        // by recalculating 901.
        assertEquals(first, openRows());

        // 902's 40 written off on the 20th: recalculated at the 15th, the period-end balance (0) stands as the write-offs do
        saved("gl_acccurrent", "id", 130L, "masterid", 130L, "org", org, "booktype", bookType, "accounttable", table, "account", receivables,
                "assgrp", customers[1], "currency", cny, "localcurrency", cny, "period", period, "entrydc", "-1", "amount", BigDecimal.valueOf(-40),
                "amountfor", BigDecimal.valueOf(-40), "bizdate", day(20), "bookeddate", day(20), "voucherid", 30L, "status", "0", "sourcetype", "0");
        DynamicObject balance = ORM.storeGet("gl_balance", 1L);
        balance.set("endlocal", BigDecimal.ZERO);
        balance.set("endfor", BigDecimal.ZERO);
        ORM.storeSave(balance);
        // The simulation recalculates account 1122 in currency 1 as debit, at a booked date of day
        // 15. That date is before the day 20 credit.
        FiFoSimulateParam param = new FiFoSimulateParam().setScene(FiFoSimulateCalScene.RE_CALCULATE).setOrgId(1L).setBookTypeId(2L)
                .setAcctTableId(66L).setAccountId(1122L).setCurrencyIds(Set.of(1L)).setAcctDc(1).setBookedDate(day(15));
        try (DataSet open = GLServiceFactory.getService(IFifoSimulateService.class).executeSimulateDetailResult(param, Set.of(3002L))) {
            // No open detail is returned for group 3002, so the zero period-end balance governs.
            assertFalse(open.hasNext());
        }
    }

    @Test
    void aRecalculationThatFailsEndsTheProgressWithItsError() throws Exception {
        tables(true);
        RequestContext.getOrCreate().setUserId("7");
        FormView view = new FormView("gl_unacccurrent_recal", null);
        UnAcccurrentReCalFormPlugin plugin = view.addPlugin(new UnAcccurrentReCalFormPlugin());
        plugin.registerListener(new EventObject(view));
        view.getModel().setValue("org", ref("bos_org", 1L));
        view.getModel().setValue("booktype", ref("bd_accountbookstype", 2L));
        view.getModel().setValue("account", saved("bd_accountview", "id", 1122L, "masterid", 1122L, "number", "1122"));

        // No bd_period is stored in this test, so no period holds today's date and the run fails.
        plugin.click(new EventObject(view.getControl("recal"))); // no period holds today's booked date
        ThreadPools.awaitBackground();

        // The bar still reaches 100 and the failure's message is shown.
        assertEquals(100, ((ProgressBar) view.getControl("progressbarap")).tick());
        assertEquals("先进先出核销模式下查询不到记账日期所在期间。", view.lastMessage().text);
    }

    @Test
    void aRecalculationThatEndsBeforeTheBarIsSetUpStillEndsTheProgress() throws Exception {
        tables(true);
        RequestContext.getOrCreate().setUserId("7");
        FormView view = new FormView("gl_unacccurrent_recal", null);
        // Every setPercent call first waits for background work to end. That way the recalculation
        // has already finished before the bar takes its first percent.
        ProgressBar slowBar = new ProgressBar() { // the page answers only once the quick recalculation has ended
            @Override
            public void setPercent(int percent) {
                try {
                    ThreadPools.awaitBackground();
                } catch (InterruptedException e) {
                    // An interrupt is rethrown unchecked because setPercent cannot declare
                    // InterruptedException.
                    throw new IllegalStateException(e);
                }
                super.setPercent(percent);
            }
        };
        slowBar.setKey("progressbarap");
        view.addControl(slowBar);
        UnAcccurrentReCalFormPlugin plugin = view.addPlugin(new UnAcccurrentReCalFormPlugin());
        plugin.registerListener(new EventObject(view));
        view.getModel().setValue("org", ref("bos_org", 1L));
        view.getModel().setValue("booktype", ref("bd_accountbookstype", 2L));
        view.getModel().setValue("account", saved("bd_accountview", "id", 1122L, "masterid", 1122L, "number", "1122"));

        plugin.click(new EventObject(view.getControl("recal")));
        ThreadPools.awaitBackground();

        // Although the run ended before the bar received any percent, the bar still reaches 100.
        assertEquals(100, slowBar.tick());
    }
}
