/*
 * Tests that the general ledger print plug-in splits the ledger into one page per account, using
 * rows the real ledger query placed on a report page. With fixture books loaded and columns number
 * and name designed, the query runs and the view is registered. afterLoadData then yields one main
 * row per account, and each row's id, passed back as pkId, picks that account's head and list
 * rows. The thread-cache entries, the fixture and the application tables are cleared afterwards.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.LedgerFixture.filter;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.ReportList;

/** The general ledger's rows, as its data plug-in gave them to the report page, print one page per account. */
class GeneralLedgerPrintByAccountTest {

    private ReportView view;

    @AfterEach
    void tearDown() throws Exception {
        // view stays null if the test stops before creating it.
        if (view != null) {
            SessionManager.getCurrent().unregister(view.getPageId());
        }
        ThreadCache.remove("GeneralLedgerRptActPrintNew_RowDatas");
        ThreadCache.remove("GeneralLedgerRptActPrintNew_pageHead");
        LedgerFixture.clear();
        dropTables();
    }

    /** The application's tables go, as other tests of this part make their own of those names. */
    private static void dropTables() throws Exception {
        // Each schema line of the form "CREATE TABLE IF NOT EXISTS name (" splits on spaces into
        // CREATE, TABLE, IF, NOT, EXISTS and the name, so index 5 is the table to drop.
        try (InputStream in = GeneralLedgerPrintByAccountTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    LedgerFixture.sql("drop table if exists " + line.split(" ")[5]);
                }
            }
        }
    }

    @Test
    void eachAccountOfTheLedgerPrintsItsOwnPageHeadedWithItsNumberAndName() throws Exception {
        // Dropping first removes tables that other tests left under the same names.
        dropTables();
        LedgerFixture.books();
        view = new ReportView("gl_rpt_generalledger");
        ReportList list = view.getReportList();
        list.setDataPlugin(new GeneralLedgerQueryRpt());
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (String key : new String[] {"number", "name"}) { // the columns its form designs
            ReportColumn column = new ReportColumn();
            column.setFieldKey(key);
            column.setCaption(new LocaleString(key));
            columns.add(column);
        }
        list.setColumns(columns);
        ReportQueryParam param = new ReportQueryParam();
        // Base currency at account level 1; no org or period is given in this filter.
        param.setFilter(filter("currency", "basecurrency", "accountlevel", "1"));
        list.submitTask(param, null);
        SessionManager.getCurrent().register(view);

        GeneralLedgerRptActPrintNew plugin = new GeneralLedgerRptActPrintNew();
        MainDataSource main = new MainDataSource("main");
        main.setPageId(view.getPageId());
        AfterLoadDataEvent loaded = new AfterLoadDataEvent(this, main, new ArrayList<>());
        // The event starts with an empty list; afterLoadData leaves one main row per account in
        // getDataRowSets.
        plugin.afterLoadData(loaded);
        List<String> heads = new ArrayList<>();
        for (DataRowSet page : loaded.getDataRowSets()) {
            CustomDataSource head = new CustomDataSource("reporthead");
            head.setPageId(view.getPageId());
            // Each main row's id goes back as the pkId, asking for the head of that account's
            // page.
            head.setPkId(String.valueOf(page.getField("id").getValue()));
            head.setQueryField(new ArrayList<>());
            CustomDataLoadEvent headEvent = new CustomDataLoadEvent(this, head);
            plugin.loadCustomData(headEvent);
            heads.add(String.valueOf(headEvent.getCustomDataRows().get(0).getField("account").getValue()));
        }
        // The head field joins number and name with no separator, so 1001 and Cash print as
        // 1001Cash.
        assertEquals(List.of("1001Cash", "6001Sales"), heads);
        // The page keys 1 and 4 are the ids of the main rows; key 4 picks the 6001 page read
        // below.
        assertEquals(List.of("1", "4"), loaded.getDataRowSets().stream().map(r -> String.valueOf(r.getField("id").getValue()))
                .collect(Collectors.toList()));
        CustomDataSource rows = new CustomDataSource("reportlistap");
        rows.setPageId(view.getPageId());
        rows.setPkId("4");
        // description is requested, yet the check below reads accountnumber and accountname, which
        // every row of the page carries.
        rows.setQueryField(new ArrayList<>(List.of("description")));
        CustomDataLoadEvent rowsEvent = new CustomDataLoadEvent(this, rows);
        plugin.loadCustomData(rowsEvent);
        // The page for key 4 holds three rows, each naming account 6001 Sales.
        assertEquals(List.of("6001 Sales", "6001 Sales", "6001 Sales"), rowsEvent.getCustomDataRows().stream()
                .map(r -> r.getField("accountnumber").getValue() + " " + r.getField("accountname").getValue()).collect(Collectors.toList()));
    }
}
