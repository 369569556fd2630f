/*
 * Tests that the general ledger print plug-in starts a new page wherever the account changes in
 * the report's rows. A hand-made task result of three rows and an empty filter are set on the list
 * model. The view is registered, afterLoadData builds the main rows, and the head for one page key
 * is then loaded. Tear-down removes the registration, the two named thread-cache entries and the
 * request context.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

class GeneralLedgerRptActPrintNewTest {

    private ReportView view;

    @AfterEach
    void tearDown() {
        SessionManager.getCurrent().unregister(view.getPageId());
        ThreadCache.remove("GeneralLedgerRptActPrintNew_RowDatas");
        ThreadCache.remove("GeneralLedgerRptActPrintNew_pageHead");
        RequestContext.remove();
    }

    @Test
    void eachAccountStartsAPrintPageWithItsNumberAndNameInTheHead() {
        RequestContext.getOrCreate().setUserId("1");
        view = new ReportView("gl_rpt_generalledger");
        // Rows 1 and 2 are account 1001 Cash and row 3 is 1002 Bank; fseq numbers them from 1.
        RowMeta meta = new RowMeta(new String[] {"fseq", "accountnumber", "accountname"},
                new DataType[] {DataType.IntegerType, DataType.StringType, DataType.StringType});
        List<Row> rows = new ArrayList<>();
        rows.add(RowFactory.createRow(meta, new Object[] {1, "1001", "Cash"}));
        rows.add(RowFactory.createRow(meta, new Object[] {2, "1001", "Cash"}));
        rows.add(RowFactory.createRow(meta, new Object[] {3, "1002", "Bank"}));
        // No columns are designed; the plug-in reads accountnumber and accountname from the rows
        // themselves.
        ReportTaskResult result = new ReportTaskResult("r1", new ArrayList<>());
        result.setRowMeta(meta);
        result.setRows(rows);
        ReportListModel model = view.getReportList().getReportModelImpl();
        model.setReportTaskResult(result);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(new FilterInfo());
        model.setReportQueryParam(param);
        SessionManager.getCurrent().register(view);

        GeneralLedgerRptActPrintNew plugin = new GeneralLedgerRptActPrintNew();
        MainDataSource main = new MainDataSource("main");
        main.setPageId(view.getPageId());
        AfterLoadDataEvent loaded = new AfterLoadDataEvent(this, main, new ArrayList<>());
        plugin.afterLoadData(loaded);
        // A page starts at each change of account: 1001 begins at fseq 1 and 1002 at fseq 3, so
        // the main rows have ids 1 and 3.
        assertEquals(Arrays.asList("1", "3"), loaded.getDataRowSets().stream()
                .map(r -> String.valueOf(r.getField("id").getValue())).collect(Collectors.toList()));

        CustomDataSource head = new CustomDataSource("reporthead");
        head.setPageId(view.getPageId());
        // pkId 3 is the id of the 1002 page found above.
        head.setPkId("3");
        head.setQueryField(new ArrayList<>());
        CustomDataLoadEvent headEvent = new CustomDataLoadEvent(this, head);
        plugin.loadCustomData(headEvent);
        DataRowSet headRow = headEvent.getCustomDataRows().get(0);
        // The head joins the account number and name with no separator, giving 1002Bank.
        assertEquals("1002Bank", headRow.getField("account").getValue());
    }
}
