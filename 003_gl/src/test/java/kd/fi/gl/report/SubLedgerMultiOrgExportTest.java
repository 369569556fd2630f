/*
 * Tests the sub-ledger's multi-org export. With orgs 1 and 2 chosen in the page's orgs4export
 * field, the export job produces one Excel file per org, each holding that org's ledger. This
 * holds whether the job runs to the end in its dialog or is moved to the background.
 * openExportDialog builds the ledger fixture, a second org with its own book and balance, and a
 * replacement form type carrying the extra fields. It also builds the report page queried for org
 * 1, and the dialog the page showed last, with JobExecuteEdit attached. clear unregisters the
 * page, restores the form's original metadata, and drops the tables.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.report.exportall.multiorg.JobExecuteEdit;
import kd.fi.gl.report.subledger.SubLedgerReportListDataPlugin;

/** The sub-ledger of the page exported once per chosen org, each file with its own org's ledger. */
class SubLedgerMultiOrgExportTest {
    /**
     * Captured when the class loads, before openExportDialog registers its own type under the same
     * entity name, so that clear can put the original back.
     */
    private static final MainEntityType PLAIN = EntityMetadataCache.getDataEntityType("gl_rpt_subledger");
    private ReportView page;

    @AfterEach
    void clear() throws Exception {
        // page stays null if a test fails before openExportDialog assigns it, and there is then
        // nothing to unregister.
        if (page != null) {
            SessionManager.getCurrent().unregister(page.getPageId());
        }
        // Restores the captured type, so later tests see the form's normal metadata instead of the
        // two-field type registered below.
        EntityMetadataCache.register(PLAIN);
        LedgerFixture.clear();
        dropTables();
    }

    /** The application's tables go, as other tests of this part make their own of those names. */
    private static void dropTables() throws Exception {
        // Reads the schema script and drops every table it creates. In a line starting "CREATE
        // TABLE IF NOT EXISTS ", the sixth space-separated token, at index 5, is the table name.
        try (InputStream in = SubLedgerMultiOrgExportTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    LedgerFixture.sql("drop table if exists " + line.split(" ")[5]);
                }
            }
        }
    }

    /**
     * Opens an exported workbook from the temp file cache by its URL and joins every cell of the
     * first sheet, formatted as displayed, with spaces in between. A test can then look for an
     * org's name anywhere in the file.
     */
    private static String text(String url) throws Exception {
        StringBuilder s = new StringBuilder();
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            for (Row row : book.getSheetAt(0)) {
                row.forEach(cell -> s.append(new DataFormatter().formatCellValue(cell)).append(' '));
            }
        }
        return s.toString();
    }

    @Test
    void eachChosenOrgsLedgerIsExportedToItsOwnFile() throws Exception {
        ProgressBar bar = openExportDialog().getControl("progressbarap");
        // Ticking the dialog's bar by hand advances the job until the bar reports that it has
        // stopped.
        while (bar.isRunning()) {
            bar.tick();
        }

        assertEquals("明细账多组织导出已完成。", page.lastMessage().text);
        // One download per chosen org, in the order orgs4export lists them: org 1 first, then org
        // 2.
        assertEquals(2, page.downloads.size());
        assertTrue(text(page.downloads.get(0)).contains("Org one"));
        assertTrue(text(page.downloads.get(1)).contains("Org two"));
        // Row 1 of the page's own report model still shows org 1, so exporting org 2 did not
        // replace the rows the page had queried.
        assertEquals(1L, ((DynamicObject) page.getReportList().getReportModel().getValue(1, "org")).getPkValue()); // the page keeps its rows
    }

    /** Moved to the background, the job hands the page the files and starts the page's export bar for any to come. */
    @Test
    void theJobMovedToTheBackgroundHandsOverTheFiles() throws Exception {
        FormView dialog = openExportDialog();
        // Sending the job to the background asks for confirmation, and answering Yes completes the
        // hand-over to the page.
        dialog.getControl("btnbackground").click();
        dialog.answerConfirm(MessageBoxResult.Yes);

        assertEquals(2, page.downloads.size());
        // The page's own bar must be running after the hand-over, for any files the job has yet to
        // deliver.
        assertTrue(page.<ProgressBar>getControl("multiorgsexportbar").isRunning());
    }

    private FormView openExportDialog() throws Exception {
        // Drops first, so tables of the same names left by other tests don't feed rows into this
        // fixture.
        dropTables();
        LedgerFixture.books();
        // Adds a second org named "Org two", whose name the second exported file must contain.
        LedgerFixture.save("bos_org", "id", 2L, "number", "ORG2", "name", "Org two");
        LedgerFixture.book(200L, 9L);
        // Moves book 200 to org 2, so org 2 has a book of type 9 like the one its balance row
        // uses.
        ORM.storeGet("gl_accountbook", 200L).set("org", LedgerFixture.ref("bos_org", 2L));
        // A balance row for org 2 with an opening and ending local amount of 700 and no movements,
        // so org 2's ledger has something to export.
        LedgerFixture.save("gl_balance", "id", 3L, "org", LedgerFixture.ref("bos_org", 2L), "booktype", LedgerFixture.ref("bd_accountbookstype", 9L),
                "accounttable", LedgerFixture.ref("bd_accounttable", 30L), "account", LedgerFixture.ref("bd_accountview", 1001L),
                "currency", LedgerFixture.ref("bd_currency", 1000L), "assgrp", LedgerFixture.ref("gl_assist", 0L), "period", LedgerFixture.P2,
                "endperiod", 99999999999L, "beginlocal", new BigDecimal(700), "debitlocal", BigDecimal.ZERO, "creditlocal", BigDecimal.ZERO,
                "yeardebitlocal", BigDecimal.ZERO, "yearcreditlocal", BigDecimal.ZERO, "endlocal", new BigDecimal(700));
        // the page, queried for org 1, with its filter panel's multi-org export field
        MainEntityType form = new MainEntityType("gl_rpt_subledger");
        // The replacement form type carries only the period type and the multi-org field, which
        // are the fields this export reads from the page's model.
        BasedataProp periodType = new BasedataProp();
        periodType.setName("periodtype");
        periodType.setBaseEntityId("bd_periodtype");
        form.addProperty(periodType);
        MulBasedataProp orgs = new MulBasedataProp();
        orgs.setName("orgs4export");
        orgs.setBaseEntityId("bos_org");
        form.addProperty(orgs);
        // From here on the cached type for gl_rpt_subledger is this one, until clear re-registers
        // PLAIN.
        EntityMetadataCache.register(form);
        page = new ReportView("gl_rpt_subledger");
        page.getReportList().setDataPlugin(new SubLedgerReportListDataPlugin());
        // The page's report columns are org and account, both as base-data columns.
        page.getReportList().setColumns(new java.util.ArrayList<>(java.util.List.of(ReportColumn.createBaseDataColumn("org", "bos_org"),
                ReportColumn.createBaseDataColumn("account", "bd_accountview")))); // the page's designed columns
        page.addPlugin(new SubLedgerFormRpt());
        FilterInfo filter = LedgerFixture.filter("issupvir", false, "orgs", LedgerFixture.refs("bos_org", 1L), "account", null,
                "accountlevel", "1", "currency", "basecurrency", "searchtype", "1", "showorg", false, "showassist", false, "showqty", false,
                "showrpt", false, "showleafaccount", true, "orgtype", "1", "exportexcel", false);
        // The common filter limits the parent org to id 1, matching the orgs item of the filter
        // above.
        filter.getCommFilter().put("parentOrg", new QFilter("id", "=", 1L));
        ReportQueryParam query = new ReportQueryParam();
        query.setFilter(filter);
        page.setQueryParam(query);
        // Registered in the session so the page can be found by its page id; clear undoes this.
        SessionManager.getCurrent().register(page);
        // Fills the page with org 1's ledger before any export runs, which the first test checks
        // is still there afterwards.
        page.getReportList().submitTask(query, null); // the page's own rows, org 1's
        ProgressBar pageBar = new ProgressBar();
        pageBar.setKey("multiorgsexportbar");
        // The page-level bar under "multiorgsexportbar" is the one the background test expects to
        // be running.
        page.addControl(pageBar);

        page.getModel().createNewData();
        page.getModel().getDataEntity().set("periodtype", LedgerFixture.ref("bd_periodtype", 3L));
        // The dialog is taken to be the form the page showed last, after orgs 1 and 2 were set.
        page.getModel().setValue("orgs4export", new Long[] {1L, 2L});
        FormView dialog = page.openShownForm(page.shownForms.get(page.shownForms.size() - 1));
        ProgressBar bar = new ProgressBar();
        bar.setKey("progressbarap");
        // "progressbarap" is the dialog bar that both tests drive.
        dialog.addControl(bar);
        dialog.addPlugin(new JobExecuteEdit());
        dialog.open();
        return dialog;
    }
}
