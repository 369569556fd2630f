/*
 * Tests two print plug-ins of the assist balance report that reach the report page only through
 * its page id. Each test builds a ReportView and fills its list model with a query parameter, or
 * with a finished task result as well. It then registers the view with SessionManager and drives
 * the plug-in with print events whose data sources carry that page id. The head test reads the
 * printed book type and parent org names. The paging test loads the main source and then asks the
 * list source for one assist page. Tear-down removes the registration, the named thread-cache
 * entries, the in-memory store and the request context.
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

class AssistBalanceRptPrintNewTest {

    private ReportView view;

    @AfterEach
    void tearDown() {
        // Each test registers its view, so unregistering by page id stops the session from
        // offering this page to a later test.
        SessionManager.getCurrent().unregister(view.getPageId());
        ThreadCache.remove("AccBalanceRptPrint-getParentOrg-5");
        ThreadCache.remove("AssistBalanceRptPrintRowDatas");
        ThreadCache.remove("AssistBalanceRptPrintPageHeadCacheKey");
        ORM.storeClear();
        RequestContext.remove();
    }

    /**
     * Builds a data object of the given entity with only id and name set; callers either save it
     * to the store or put it straight into a filter.
     */
    private static DynamicObject named(String entity, long id, String name) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        o.set("name", name);
        return o;
    }

    @Test
    void theHeadPrintsTheChosenBookTypeAndTheParentOrgByName() {
        RequestContext.getOrCreate().setUserId("1");
        // Org 5 is saved so that its name, Group, can be found from the bare id the parentOrg
        // filter gives.
        ORM.storeSave(named("bos_org", 5L, "Group"));
        view = new ReportView("gl_rpt_assistbalance");
        FilterInfo filter = new FilterInfo();
        // The book type goes in as a whole object, so its name, Main book, is already at hand
        // without the store.
        filter.addFilterItem("booktype", named("bd_accountbookstype", 2L, "Main book"));
        // The parent org appears only as a QFilter on id 5 in the common filter, so the expected
        // name Group can only come from the stored org.
        filter.getCommFilter().put("parentOrg", new QFilter("id", "=", 5L));
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        // The filter sits on the list model's query parameter; the print plug-in is given nothing
        // but the page id to find it.
        view.getReportList().getReportModelImpl().setReportQueryParam(param);
        // Registration must come before the load event, since the data source carries only the
        // page id.
        SessionManager.getCurrent().register(view);

        CustomDataSource head = new CustomDataSource("reporthead");
        head.setPageId(view.getPageId());
        // Only booktype and parentorg are requested for the head row.
        head.setQueryField(new ArrayList<>(Arrays.asList("booktype", "parentorg")));
        CustomDataLoadEvent evt = new CustomDataLoadEvent(this, head);
        new AssistBalanceRptPrintNew().loadCustomData(evt);
        DataRowSet row = evt.getCustomDataRows().get(0);
        assertEquals("Main book", row.getField("booktype").getValue());
        assertEquals("Group", row.getField("parentorg").getValue());
    }

    @Test
    void theLastAssistPagePrintsTheReportsFinalRow() {
        RequestContext.getOrCreate().setUserId("1");
        view = new ReportView("gl_rpt_assistbalance");
        // Three rows in fseq order: 1 and 2 are account 1001 with assval A and B, and 3 is account
        // 1002 with assval B.
        RowMeta meta = new RowMeta(new String[] {"fseq", "number", "name", "assval"},
                new DataType[] {DataType.IntegerType, DataType.StringType, DataType.StringType, DataType.StringType});
        List<Row> rows = new ArrayList<>();
        rows.add(RowFactory.createRow(meta, new Object[] {1, "1001", "Cash", "A"}));
        rows.add(RowFactory.createRow(meta, new Object[] {2, "1001", "Cash", "B"}));
        rows.add(RowFactory.createRow(meta, new Object[] {3, "1002", "Bank", "B"}));
        ReportColumn column = new ReportColumn();
        column.setFieldKey("assval");
        column.setCaption(new LocaleString("Dept"));
        List<AbstractReportColumn> columns = new ArrayList<>();
        columns.add(column);
        // assval, captioned Dept, is the only designed column; the rows split between A and B in
        // it.
        ReportTaskResult result = new ReportTaskResult("r1", columns);
        result.setRowMeta(meta);
        result.setRows(rows);
        view.getReportList().getReportModelImpl().setReportTaskResult(result);
        FilterInfo filter = new FilterInfo();
        // The currency filter item is base currency, set on the query parameter the plug-in finds
        // through the page.
        filter.addFilterItem("currency", "basecurrency");
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        view.getReportList().getReportModelImpl().setReportQueryParam(param);
        SessionManager.getCurrent().register(view);

        AssistBalanceRptAssgrpPagingPrint plugin = new AssistBalanceRptAssgrpPagingPrint();
        MainDataSource main = new MainDataSource("main");
        main.setPageId(view.getPageId());
        // The main source is loaded first, over the same page id, before the list source asks for
        // one page by key.
        plugin.afterLoadData(new AfterLoadDataEvent(this, main, new ArrayList<>()));
        CustomDataSource list = new CustomDataSource("reportlistap");
        list.setPageId(view.getPageId());
        list.setPkId("2");
        list.setQueryField(new ArrayList<>());
        CustomDataLoadEvent evt = new CustomDataLoadEvent(this, list);
        plugin.loadCustomData(evt);
        // The rows returned for key 2 are fseq 2 and 3, the ones with assval B. This last page
        // therefore ends with row 3, account 1002, the report's final row, and the expected
        // numbers are 1001 then 1002.
        assertEquals(List.of("1001", "1002"), evt.getCustomDataRows().stream()
                .map(r -> String.valueOf(r.getField("number").getValue())).collect(Collectors.toList()));
    }
}
