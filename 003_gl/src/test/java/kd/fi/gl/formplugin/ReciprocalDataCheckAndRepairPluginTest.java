/*
 * Tests the report that checks reciprocal records for faults and repairs them. setUp sets a
 * request context and rebuilds the tables from schema.sql. It then stores an org, a book type, an
 * accounting system, a chart and an account book. Last it adds three open records with amount and
 * balance of 100/40, 50/50 and 70/0, each written both to the store and by SQL into
 * t_gl_acccurrent. Each test picks check type 6, lists the faulty ids, clicks the repair buttons
 * and reads the table directly to see what a repair wrote.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.bos.report.ReportList;
import kd.fi.gl.report.ReciprocalDataCheckQueryRpt;

/** The check lists the faulty reciprocal records of the chosen check type; repair-selected mends the chosen one. */
class ReciprocalDataCheckAndRepairPluginTest {

    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    private static void sql(String statement, Object... params) {
        // Every statement runs against the gl route.
        DB.execute(DBRoute.of("gl"), statement, params);
    }

    /** The application's tables, created as the host creates them (or dropped again). */
    private static void tables(boolean create) throws Exception {
        try (InputStream in = ReciprocalDataCheckAndRepairPluginTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            // Only lines that start with CREATE TABLE IF NOT EXISTS count, so each table statement
            // must sit on one line; the sixth space-separated word is taken as the table name.
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    // The table is dropped in both modes, so create rebuilds it empty and drop
                    // leaves nothing behind.
                    sql("drop table if exists " + line.split(" ")[5]);
                    if (create) {
                        // The statement runs only up to its last semicolon.
                        sql(line.substring(0, line.lastIndexOf(';')));
                    }
                }
            }
        }
    }

    /** A reciprocal record of org 1 (book type 9, chart 6) with its balance and status, stored and in its table. */
    private static void record(long id, int amount, int balance, String status) {
        // The same values go into the store and into the table, so both agree on a record until a
        // test changes one of them.
        save("gl_acccurrent", "id", id, "org", 1L, "booktype", 9L, "acctable", 6L, "period", 202405L, "currency", 11L,
                "amountfor", new BigDecimal(amount), "amountbalfor", new BigDecimal(balance), "amount", new BigDecimal(amount),
                "amountbal", new BigDecimal(balance), "status", status);
        sql("insert into t_gl_acccurrent (fid, forgid, fbooktypeid, facctableid, fperiodid, fcurrencyid, famountfor, famountbalfor,"
                + " famount, famountbal, fstatus) values (?, 1, 9, 6, 202405, 11, ?, ?, ?, ?, ?)", id, amount, balance, amount, balance, status);
    }

    @BeforeEach
    void setUp() throws Exception {
        RequestContext rc = new RequestContext();
        rc.setUserId("7");
        rc.setOrgId(1L);
        RequestContext.set(rc);
        tables(true);
        save("bos_org", "id", 1L, "number", "O1");
        save("bd_accountbookstype", "id", 9L, "accounttype", "1");
        // The inner save stores accounting system 20 and passes it straight to main view scheme
        // 30.
        save("bd_accountingsysviewsch", "id", 30L, "accountingsys", save("bd_accountingsys", "id", 20L), "ismainview", true);
        save("bd_accounttable", "id", 6L, "org", 1L);
        save("gl_accountbook", "id", 100L, "org", 1L, "bookstype", 9L, "accountingsys", 20L, "isbizunit", "1", "accounttable", 6L,
                "basecurrency", 11L, "periodtype", 3L, "startperiod", 202405L, "curperiod", 202405L, "exratetable", 4L,
                "cashinitperiod", 202405L, "isendinit", true, "enable", "1", "yearprofitacct", 0L, "isbudget", false);
        record(81L, 100, 40, "0"); // open, yet partly written off
        // Record 82's balance equals its amount.
        record(82L, 50, 50, "0");
        record(83L, 70, 0, "0"); // open, yet written off
    }

    @AfterEach
    void tearDown() throws Exception {
        // The tables are dropped after each test as well as rebuilt before the next one.
        tables(false);
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
    }

    private static List<Long> listed(ReportView view) {
        // search reruns the query with the current check type; rows are read from index 1 up to
        // the row count, so row numbers start at 1.
        view.search();
        ReportList list = view.getReportList();
        List<Long> ids = new java.util.ArrayList<>();
        for (int i = 1; i <= list.getReportModel().getRowCount(); i++) {
            ids.add(list.getReportModel().getRowData(i).getLong("id"));
        }
        return ids;
    }

    @Test
    void theChosenCheckListsItsFaultyRecordsAndRepairsTheSelectedOne() {
        ReportView view = new ReportView("gl_reci_datarepair");
        ComboEdit checkType = new ComboEdit();
        checkType.setKey("checktype");
        view.addControl(checkType);
        view.getReportList().setDataPlugin(new ReciprocalDataCheckQueryRpt());
        view.addPlugin(new ReciprocalDataCheckAndRepairPlugin());
        view.open();

        view.getModel().setValue("checktype", "6");
        // 81 and 83 are listed, both open with a balance below the amount, while 82 is not.
        assertEquals(List.of(81L, 83L), listed(view));

        // With no row selected, repair-selected only shows a message.
        view.getControl("toolbarap").itemClick("repairselected", "");
        assertEquals("请选择需要修复的行。", view.lastMessage().text);

        // Row 1 is record 81; after the repair it drops out of the list, and its table row is back
        // to a balance of 100 with status still 0.
        view.getReportList().selectRows(new int[] {1}, 1);
        view.getControl("toolbarap").itemClick("repairselected", "");
        assertEquals(List.of(83L), listed(view));
        try (DataSet row = DB.queryDataSet("test", DBRoute.of("gl"), "select famountbalfor, fstatus from t_gl_acccurrent where fid = 81")) {
            Row r = row.next();
            assertEquals(0, new BigDecimal(100).compareTo(r.getBigDecimal("famountbalfor")));
            assertEquals("0", r.getString("fstatus"));
        }

        // Repair-all asks for confirmation, and after Yes the list comes back empty.
        view.getControl("toolbarap").itemClick("repairall", "");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of(), listed(view));
    }

    @Test
    void repairingASelectedRecordThatWasSetRightMeanwhileLeavesItAsItIs() {
        ReportView view = new ReportView("gl_reci_datarepair");
        ComboEdit checkType = new ComboEdit();
        checkType.setKey("checktype");
        view.addControl(checkType);
        view.getReportList().setDataPlugin(new ReciprocalDataCheckQueryRpt());
        view.addPlugin(new ReciprocalDataCheckAndRepairPlugin());
        view.open();
        view.getModel().setValue("checktype", "6");
        assertEquals(List.of(81L, 83L), listed(view));

        // record 83 is marked written off before the user repairs the listed row
        save("gl_acccurrent", "id", 83L, "org", 1L, "booktype", 9L, "acctable", 6L, "period", 202405L, "currency", 11L,
                "amountfor", new BigDecimal(70), "amountbalfor", BigDecimal.ZERO, "amount", new BigDecimal(70),
                "amountbal", BigDecimal.ZERO, "status", "2");
        // Both the stored record and its table row now carry status 2 with a zero balance.
        sql("update t_gl_acccurrent set fstatus = '2' where fid = 83");
        // Row 2 is record 83 in the list taken before the change.
        view.getReportList().selectRows(new int[] {2}, 2);
        view.getControl("toolbarap").itemClick("repairselected", "");
        try (DataSet row = DB.queryDataSet("test", DBRoute.of("gl"), "select famountbalfor, fstatus from t_gl_acccurrent where fid = 83")) {
            Row r = row.next();
            // The repair left the row as it was set meanwhile: the balance is still zero and the
            // status still 2.
            assertEquals(0, BigDecimal.ZERO.compareTo(r.getBigDecimal("famountbalfor")));
            assertEquals("2", r.getString("fstatus"));
        }
    }
}
