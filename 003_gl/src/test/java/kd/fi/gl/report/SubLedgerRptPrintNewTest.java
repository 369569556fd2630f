/*
 * Tests that SubLedgerRptPrintNew's afterLoadData splits the sub-ledger rows into print pages by
 * account. Rows whose account numbers match share a page, and a change of account starts a new
 * page. The test loads three rows straight into the report list model and registers the view, so
 * the print data source can reach it by page id. It then checks the data row sets handed to
 * printing and the page map left in ThreadCache. tearDown unregisters the view and removes both
 * ThreadCache entries and the request context.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;

class SubLedgerRptPrintNewTest {

    private ReportView view;

    @AfterEach
    void tearDown() {
        SessionManager.getCurrent().unregister(view.getPageId());
        // ThreadCache entries outlive the test on the same thread, so both keys are removed to
        // keep later tests from reading these pages.
        ThreadCache.remove("SubLedgerRptPrint_RowDatas");
        ThreadCache.remove("SubLedgerRptPrint_PageHead");
        RequestContext.remove();
    }

    /**
     * Only the number is set, which is the only thing the rows below differ by.
     */
    private static DynamicObject account(String number) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_accountview"));
        o.set("number", number);
        return o;
    }

    @Test
    void eachAccountStartsANewPrintPage() {
        RequestContext.getOrCreate().setUserId("1");
        view = new ReportView("gl_rpt_subledger");
        // fseq numbers the rows, accountcolumn holds the account object, and accountname holds its
        // name.
        RowMeta meta = new RowMeta(new String[] {"fseq", "accountcolumn", "accountname"},
                new DataType[] {DataType.IntegerType, DataType.AnyType, DataType.StringType});
        List<Row> rows = new ArrayList<>();
        // Rows 1 and 2 both have account 1001 and row 3 has 1002, so two print pages are expected.
        rows.add(RowFactory.createRow(meta, new Object[] {1, account("1001"), "Cash"}));
        rows.add(RowFactory.createRow(meta, new Object[] {2, account("1001"), "Cash"}));
        rows.add(RowFactory.createRow(meta, new Object[] {3, account("1002"), "Bank"}));
        ReportTaskResult result = new ReportTaskResult("r1", new ArrayList<>());
        result.setRowMeta(meta);
        result.setRows(rows);
        ReportListModel model = view.getReportList().getReportModelImpl();
        model.setReportTaskResult(result);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(new FilterInfo());
        model.setReportQueryParam(param);
        // Registering the view lets the MainDataSource, given this page id, reach the model that
        // holds the rows.
        SessionManager.getCurrent().register(view);

        MainDataSource main = new MainDataSource("main");
        main.setPageId(view.getPageId());
        AfterLoadDataEvent loaded = new AfterLoadDataEvent(this, main, new ArrayList<>());
        new SubLedgerRptPrintNew().afterLoadData(loaded);
        // One data row set per page, whose id is the fseq of the page's first row: 1 for the 1001
        // page and 3 for the 1002 page.
        assertEquals(Arrays.asList("1", "3"), loaded.getDataRowSets().stream()
                .map(r -> String.valueOf(r.getField("id").getValue())).collect(Collectors.toList()));
        // The map is keyed by that same first fseq. Page 1 holds rows 1 and 2, and page 3 holds
        // row 3 alone.
        Map<Integer, List<DynamicObject>> pages = ThreadCache.get("SubLedgerRptPrint_RowDatas");
        assertEquals(2, pages.get(1).size());
        assertEquals(1, pages.get(3).size());
    }
}
