/*
 * Tests the daily journal's print plug-in against rows that the real daily query placed on a
 * report page. Fixture books and one voucher are loaded, the query is submitted on the list, and
 * the view is registered under its page id. The test then asks DailyFormRptPrint for the main
 * source and for the list source, and finally for a page id that was never registered. Application
 * tables are dropped both before and after the test, and the fixture is cleared after.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.LedgerFixture.day;
import static kd.fi.gl.report.LedgerFixture.filter;
import static kd.fi.gl.report.LedgerFixture.refs;
import static kd.fi.gl.report.LedgerFixture.text;
import static kd.fi.gl.report.LedgerFixture.voucher;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;
import kd.bos.mvc.SessionManager;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.report.ReportList;

/** The daily journal's print over the rows its data plug-in gave the report page. */
class DailyFormRptPrintTest {

    private ReportView view;

    @AfterEach
    void tearDown() throws Exception {
        // view stays null if the test stops before creating it, and then there is nothing to
        // unregister.
        if (view != null) {
            SessionManager.getCurrent().unregister(view.getPageId());
        }
        LedgerFixture.clear();
        dropTables();
    }

    /** The application's tables go, as other tests of this part make their own of those names. */
    private static void dropTables() throws Exception {
        // Each schema line of the form "CREATE TABLE IF NOT EXISTS name (" splits on spaces into
        // CREATE, TABLE, IF, NOT, EXISTS and the name, so index 5 is the table to drop.
        try (InputStream in = DailyFormRptPrintTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    LedgerFixture.sql("drop table if exists " + line.split(" ")[5]);
                }
            }
        }
    }

    /**
     * Builds print args for one source, either main or a list, with the requested fields, and lets
     * DailyFormRptPrint fill its data entities.
     */
    private static CustomPrintDataEntitiesArgs print(String pageId, String source, boolean main, String... fields) {
        CustomPrintDataEntitiesArgs e = new CustomPrintDataEntitiesArgs(pageId, source, main, null, null, Set.of(fields), null);
        new DailyFormRptPrint().customPrintDataEntities(e);
        return e;
    }

    @Test
    void theReportPagesDailyRowsPrintUnderOneMainRowWithTheLastAsTheTotalAndNothingPrintsWithoutThePage() throws Exception {
        // Dropping first removes tables left behind by other tests before the fixture creates its
        // own.
        dropTables();
        LedgerFixture.books();
        voucher(41L, "0001", "0", 1001L, "100", "0", 6001L, "0", "100");
        view = new ReportView("gl_rpt_daily");
        ReportList list = view.getReportList();
        list.setDataPlugin(new DailyQueryRpt());
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter("issupvir", false, "orgs", refs("bos_org", 1L), "account", null, "accountlevel", "1", "currency",
                "basecurrency", "showorg", false, "showassist", false, "showqty", false, "showrpt", false, "showleafaccount", true,
                "orgtype", "1", "datebegin", day(2024, 2, 10), "dateend", day(2024, 2, 10)));
        list.submitTask(param, null);
        SessionManager.getCurrent().register(view);

        // All daily rows print under a single main row whose id is 1.
        assertEquals(List.of("1"), texts(print(view.getPageId(), "main", true).getDataEntities(), "id"));
        // Each expected string is fseq, debitcount, debitlocal, creditlocal and todebitlocal
        // joined by spaces. An empty field leaves two spaces together, as in "1 1 100  150", and
        // row 3 is the total.
        assertEquals(List.of("1 1 100  150", "2 0  100 ", "3 1 100 100 150"), // a zero prints blank
                texts(print(view.getPageId(), "reportlist", false, "fseq", "debitcount", "debitlocal", "creditlocal", "todebitlocal")
                        .getDataEntities(), "fseq", "debitcount", "debitlocal", "creditlocal", "todebitlocal"));
        // A page id with no registered view gives no main row at all.
        assertTrue(print("no-such-page", "main", true).getDataEntities().isEmpty());
    }

    private static List<String> texts(List<kd.bos.dataentity.entity.DynamicObject> rows, String... fields) {
        return rows.stream().map(r -> text(r, fields)).collect(Collectors.toList());
    }
}
