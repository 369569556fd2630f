/*
 * Tests the voucher summary end to end, with VoucherSummaryQueryRpt as the list's data plugin and
 * VoucherSummaryFormRpt as the form plugin, over vouchers saved into the ledger fixture. Three
 * vouchers are saved with statuses C, B and A. The search must yield one row per account plus a
 * total row. One tick of the progress bar must then end it, with the voucher count, attachment
 * total and number range in the labels. tearDown removes the report cache entries with suffix 7,
 * the fixture's data and the schema's tables.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.LedgerFixture.P2;
import static kd.fi.gl.report.LedgerFixture.obj;
import static kd.fi.gl.report.LedgerFixture.ref;
import static kd.fi.gl.report.LedgerFixture.text;
import static kd.fi.gl.report.LedgerFixture.voucher;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

/** The voucher summary sums its vouchers by account, and its progress ends with their count, attachments and numbers. */
class VoucherSummaryQueryRptTest {

    @AfterEach
    void tearDown() throws Exception {
        // The query side writes one key per kind, all with the suffix 7, and each is removed so no
        // total reaches the next test.
        for (String kind : new String[] {"count", "attachNum", "showBillno"}) {
            new DistributeCache(CacheModule.report).remove("VoucherSummaryQueryRpt_" + kind + "_7");
        }
        LedgerFixture.clear();
        dropTables();
    }

    /** The application's tables go, as other tests of this part make their own of those names. */
    private static void dropTables() throws Exception {
        // The table name is the sixth space-separated token, at index 5, of each "CREATE TABLE IF
        // NOT EXISTS " line in the schema script.
        try (InputStream in = VoucherSummaryQueryRptTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    LedgerFixture.sql("drop table if exists " + line.split(" ")[5]);
                }
            }
        }
    }

    /**
     * Sets status and attachment count on an already built voucher before storing it, so one
     * builder call serves every status.
     */
    private static void saved(DynamicObject voucher, String status, int attachments) {
        voucher.set("billstatus", status);
        voucher.set("attachment", attachments);
        ORM.storeSave(voucher);
    }

    @Test
    void theVouchersAreSummedByAccountAndTheProgressEndsWithTheirCountAttachmentsAndNumbers() throws Exception {
        dropTables();
        LedgerFixture.books();
        // Voucher 0001 debits 1001 and credits 6001 by 100, with status C and 2 attachments.
        saved(voucher(41L, "0001", "0", 1001L, "100", "0", 6001L, "0", "100"), "C", 2);
        // Voucher 0002 moves 30 from 6001 to 1122, with status B and 1 attachment, so 6001's
        // credit totals 100 + 30 = 130.
        saved(voucher(42L, "0002", "0", 1122L, "30", "0", 6001L, "0", "30"), "B", 1);
        // Because voucher 0003 is excluded, 999 appears in no row and its 5 attachments are not
        // counted.
        saved(voucher(43L, "0003", "0", 1001L, "999", "0", 6001L, "0", "999"), "A", 5); // saved temporarily: not summed
        ReportView view = new ReportView("gl_vouchersummary");
        FilterGrid grid = new FilterGrid();
        // The form has a voucher filter grid under this key, added by hand because the view starts
        // with no controls.
        grid.setKey("voucherfiltergridap");
        view.addControl(grid);
        for (String label : new String[] {"vouchernum", "attachnum", "showbillno"}) {
            view.addControl(new Label(label));
        }
        view.getReportList().setDataPlugin(new VoucherSummaryQueryRpt());
        view.getReportList().setColumns(List.of(ReportColumn.createBaseDataColumn("number", "bd_accountview"))); // as its form designs it
        view.addPlugin(new VoucherSummaryFormRpt());
        // Defaults for org 1 and book type 9, the same period P2 as start and end, all currencies,
        // and no org column.
        view.setDefaults(obj("gl_vouchersummary", "org", ref("bos_org", 1L), "booktype", ref("bd_accountbookstype", 9L),
                "accounttable", ref("bd_accounttable", 30L), "periodtype", ref("bd_periodtype", 3L), "startperiod", ref("bd_period", P2),
                "endperiod", ref("bd_period", P2), "currency", "allcurrency", "orgtype", "1", "showorg", false));
        view.open();

        assertTrue(view.search());
        // Each row gives account number, name, debit, credit, and local debit and credit. 1001 has
        // 100, 1122 has 30, and 6001 has a credit of 130. The total row has no account, so its
        // number reads "null", and both of its sides come to 130.
        assertEquals(List.of("1001 Cash 100 0 100 0", "1122 Receivables 30 0 30 0", "6001 Sales 0 130 0 130", "null 合计 130 130 130 130"),
                view.getReportList().getReportModelImpl().getRowData(0, 4).stream()
                        .map(r -> text(r, "number.number", "name", "debit", "credit", "debitlocal", "creditlocal")).collect(Collectors.toList()));
        ProgressBar bar = view.getControl("progressbarap");
        // The search has started the bar, and the totals are only shown once it ticks.
        assertTrue(bar.isRunning());
        bar.tick();
        assertFalse(bar.isRunning());
        // Two vouchers are counted (0001 and 0002), attachments total 2 + 1 = 3, and the numbers
        // run from 0001 to 0002.
        assertEquals("2 3 凭证号：0001~0002", ((Label) view.getControl("vouchernum")).getText() + " "
                + ((Label) view.getControl("attachnum")).getText() + " " + ((Label) view.getControl("showbillno")).getText());
    }
}
