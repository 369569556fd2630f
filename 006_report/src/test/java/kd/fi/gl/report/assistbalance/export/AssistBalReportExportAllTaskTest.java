/*
 * Tests that the export-all task, dispatched through the scheduler, writes a whole balance report
 * into one download file. Each test saves ledger data in the in-memory store, opens a report view,
 * serializes its query to base64 and passes the page id, query and entity number as job params.
 * The run helper dispatches the job, requires it to complete and parses its JSON data, whose row
 * counts and download URLs are then asserted. Cleanup after each test empties the store, thread
 * cache and request context so one test's data cannot leak into the next.
 */
package kd.fi.gl.report.assistbalance.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.TaskRunner;
import kd.fi.gl.report.BalanceFixture;
import kd.fi.gl.report.LedgerFixture;
import kd.fi.gl.report.assistbalance.AssistBalBatchQueryRpt;

/** The whole account balance and assist balance exports, for the report page open in the session. */
class AssistBalReportExportAllTaskTest {

    @AfterEach
    void clear() {
        // Fixtures save accounts and balances here; without clearing, ids such as 81 and 82 would
        // still exist in the next test.
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
    }

    @Test
    void theAccountBalanceIsExportedWhole() throws Exception {
        RequestContext.getOrCreate().setUserId("7");
        FilterInfo filter = BalanceFixture.store();
        // the account's current version ends where current versions do
        ORM.storeGet("bd_accountview", 81L).set("enddate", new java.util.GregorianCalendar(2999, 11, 31).getTime());
        // a second top-level account, 1122 with 50, exported as a batch of its own
        DynamicObject cash = ORM.storeGet("bd_accountview", 81L);
        // Account table and start and end dates are copied from the fixture account, so the new
        // account falls in the same table and version range.
        DynamicObject receivables = BalanceFixture.obj("bd_accountview", "id", 82L, "masterid", 82L, "number", "1122",
                "longnumber", "1122", "name", "Receivables", "dc", 1, "level", 1, "isleaf", true, "isassist", false, "isqty", false,
                "accounttable", cash.get("accounttable"), "startdate", cash.get("startdate"), "enddate", cash.get("enddate"));
        ORM.storeSave(receivables);
        DynamicObject cashBalance = ORM.storeGet("gl_balance", 91L);
        DynamicObject balance = BalanceFixture.obj("gl_balance", "id", 92L, "account", receivables, "beginlocal", new BigDecimal(50),
                "endlocal", new BigDecimal(50), "debitlocal", BigDecimal.ZERO, "creditlocal", BigDecimal.ZERO, "yeardebitlocal", BigDecimal.ZERO,
                "yearcreditlocal", BigDecimal.ZERO, "count", 1);
        // Copying these keys from the fixture balance puts the new 50 balance under the same org,
        // book, currency and periods that the filter selects.
        for (String key : new String[] {"org", "booktype", "accounttable", "currency", "period", "endperiod"}) {
            balance.set(key, cashBalance.get(key));
        }
        ORM.storeSave(balance);
        // With assist and leaf-account display off, only the two top-level accounts 1001-style
        // cash and 1122 give rows.
        filter.addFilterItem("showassist", false);
        filter.addFilterItem("showleafaccount", false);
        ReportView report = new ReportView("gl_rpt_accountbalance");
        SessionManager.getCurrent().register(report);
        report.getReportList().getReportModelImpl().setColumns(BalanceFixture.columns("number", "name"));
        report.getPageCache().put("searchCondition", "核算组织：Org A;  期间：2024-01");
        ReportQueryParam query = new ReportQueryParam();
        query.setFilter(filter);
        report.getReportList().getReportModelImpl().setReportQueryParam(query);
        Map<String, Object> params = new HashMap<>();
        params.put("parentpageid", report.getPageId());
        // The query travels inside the job's params map as a base64 string and is rebuilt from it
        // by the task.
        params.put("queryparam", SerializationUtils.serializeToBase64(query));
        params.put("entitynumber", "gl_rpt_accountbalance");
        // Set false here, while the assist test leaves the key unset.
        params.put("exportAssist", false);
        JSONObject data = run(params);
        // the two accounts' rows and one total row after them
        assertEquals(List.of(3, 3), List.of(data.get("total"), data.get("complete")));
        assertEquals(1, data.getJSONArray("downloadurl").size());
        // the total row is named
        assertEquals(List.of("", "合计"), BalanceFixture.lastRow(data.getJSONArray("downloadurl").getString(0)));
    }

    /**
     * Dispatches an export job for the given params, waits for the queried task info and returns
     * its data parsed as JSON.
     */
    private static JSONObject run(Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setTaskClassname(AssistBalReportExportAllTask.class.getName());
        job.setParams(params);
        TaskInfo info = TaskRunner.queryTask(TaskRunner.dispatch(job));
        // The failure reason is the assertion message, so a failed task shows why it failed.
        assertEquals(TaskInfo.COMPLETED, info.getStatus(), info.getFailureReason());
        return JSON.parseObject(info.getData());
    }

    @Test
    void theAssistBalanceIsExportedWholeWithItsTotal() throws Exception {
        LedgerFixture.books();
        LedgerFixture.balance(31L, 100L, 9L, 1122L, 3001L, "30", "70", "0");
        LedgerFixture.balance(32L, 100L, 9L, 1122L, 3002L, "20", "0", "5");
        FilterInfo filter = LedgerFixture.filter("issupvir", false, "orgs", LedgerFixture.refs("bos_org", 1L), "account", null,
                "accountlevel", "1", "currency", "basecurrency", "showorg", false, "showqty", false, "showrpt", false, "orgtype", "1");
        // The flex filter item keeps only assist values 901 and 902 through an "in" condition.
        filter.getFlexFilterItems().add(new FilterItemInfo("f0001", Set.of(901L, 902L), "in"));
        // the report page, queried as the report form queries it
        ReportView report = new ReportView("gl_rpt_assistbalance");
        // The view queries through the batch assist balance plugin, as the report form does.
        report.getReportList().setDataPlugin(new AssistBalBatchQueryRpt());
        report.getPageCache().put("searchCondition", "核算组织：Org one");
        ReportQueryParam query = new ReportQueryParam();
        query.setFilter(filter);
        // The page id, batch id and a row limit of 100000 ride in the query's custom params.
        query.getCustomParam().putAll(Map.of("pageId", report.getPageId(), "batchId", "b1", "maxRowLimit", 100000));
        // The query is submitted on the page first, so the export works from a queried report.
        report.getReportList().submitTask(query, null);
        Map<String, Object> params = new HashMap<>();
        params.put("parentpageid", report.getPageId());
        params.put("queryparam", SerializationUtils.serializeToBase64(query));
        params.put("entitynumber", "gl_rpt_assistbalance");
        JSONObject data = run(params);
        // the two customers' rows and the total row after them
        assertEquals(List.of(3, 3), List.of(data.get("total"), data.get("complete")));
        assertEquals(1, data.getJSONArray("downloadurl").size());
    }
}
