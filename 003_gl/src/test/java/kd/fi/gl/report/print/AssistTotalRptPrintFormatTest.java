/*
 * Checks the assist total print plug-in: after data load it should give one data row set per
 * customer, each with a page heading, taken from a report list registered in the session. The test
 * fills the report model with a hand-built three-row result and registers the view. It then runs
 * afterLoadData on a data source bound to the view's page id and reads the page heads the plug-in
 * leaves in ThreadCache.
 */
package kd.fi.gl.report.print;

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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;

class AssistTotalRptPrintFormatTest {

    private ReportView view;

    /**
     * Unregisters the view and clears both ThreadCache keys the plug-in fills, so neither rows nor
     * page heads carry over to later tests on this thread.
     */
    @AfterEach
    void tearDown() {
        SessionManager.getCurrent().unregister(view.getPageId());
        ThreadCache.remove("SubsiDiaryRptPrint_RowDatas");
        ThreadCache.remove("SubsiDiaryRptPrint_pageHead");
        RequestContext.remove();
    }

    private static ReportColumn column(String key, String caption) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(key);
        column.setCaption(new LocaleString(caption));
        return column;
    }

    @Test
    void eachCustomerStartsANewPageHeadedByItsName() {
        RequestContext.getOrCreate().setUserId("1");
        view = new ReportView("gl_assisttotal");
        // fseq numbers the rows 1 to 3. Rows 1 and 2 belong to Customer 1, row 2 being its
        // subtotal line, and row 3 belongs to Customer 2.
        RowMeta meta = new RowMeta(new String[] {"fseq", "f0001", "accountnumber"},
                new DataType[] {DataType.IntegerType, DataType.StringType, DataType.StringType});
        List<Row> rows = new ArrayList<>();
        rows.add(RowFactory.createRow(meta, new Object[] {1, "Customer 1", "1122"}));
        rows.add(RowFactory.createRow(meta, new Object[] {2, "Customer 1", "小计"}));
        rows.add(RowFactory.createRow(meta, new Object[] {3, "Customer 2", "1122"}));
        List<AbstractReportColumn> columns = new ArrayList<>(Arrays.asList(column("f0001", "Customer"), column("accountnumber", "Number")));
        ReportTaskResult result = new ReportTaskResult("r1", columns);
        result.setRowMeta(meta);
        result.setRows(rows);
        ReportListModel model = view.getReportList().getReportModelImpl();
        model.setReportTaskResult(result);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(new FilterInfo());
        model.setReportQueryParam(param);
        SessionManager.getCurrent().register(view);

        // The data source carries only the page id, which is its link to the view registered
        // above.
        MainDataSource main = new MainDataSource("main");
        main.setPageId(view.getPageId());
        AfterLoadDataEvent loaded = new AfterLoadDataEvent(this, main, new ArrayList<>());
        new AssistTotalRptPrintFormat().afterLoadData(loaded);
        // The expected ids 1 and 3 are the first rows of each customer, and the heads map uses the
        // same numbers. Each first heading joins the column caption and the customer name with a
        // full-width colon.
        assertEquals(Arrays.asList("1", "3"), loaded.getDataRowSets().stream()
                .map(r -> String.valueOf(r.getField("id").getValue())).collect(Collectors.toList()));
        Map<Integer, String[]> heads = ThreadCache.get("SubsiDiaryRptPrint_pageHead");
        assertEquals("Customer：Customer 1", heads.get(1)[0]);
        assertEquals("Customer：Customer 2", heads.get(3)[0]);
    }
}
