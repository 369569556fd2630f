package kd.fi.gl.report.subledger.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.TaskRunner;
import kd.fi.gl.report.BalanceFixture;

/** Job 147: the whole sub-ledger export, for the report page open in the session. */
class SubLedgerExportAllTaskTest {

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
    }

    @Test
    void theSubLedgerIsExportedWhole() {
        RequestContext.getOrCreate().setUserId("7");
        FilterInfo filter = BalanceFixture.store();
        // the account's current version ends where current versions do
        ORM.storeGet("bd_accountview", 81L).set("enddate", new java.util.GregorianCalendar(2999, 11, 31).getTime());
        filter.getFilterItem("accounttable").setValue(BalanceFixture.obj("bd_accounttable", "id", 78L));
        filter.getFilterItem("booktype").setValue(BalanceFixture.obj("bd_accountbookstype", "id", 72L));
        // the filter form's custom sort entry, left empty
        filter.getOtherEntryFilter().put("customsortentry", new ArrayList<>());
        ReportView report = new ReportView("gl_rpt_subledger");
        SessionManager.getCurrent().register(report);
        report.getPageCache().put("searchCondition", "核算组织：Org A;  期间：2024-01");
        ReportQueryParam query = new ReportQueryParam();
        query.setFilter(filter);
        report.getReportList().getReportModelImpl().setReportQueryParam(query);
        Map<String, Object> params = new HashMap<>();
        params.put("parentpageid", report.getPageId());
        params.put("queryparam", SerializationUtils.serializeToBase64(query));
        params.put("selectobj", SerializationUtils.serializeToBase64(new HashMap<>(Map.of("orgIdList", new ArrayList<>(List.of(71L))))));
        JobInfo job = new JobInfo();
        job.setTaskClassname(SubLedgerExportAllTask.class.getName());
        job.setParams(params);
        TaskInfo info = TaskRunner.queryTask(TaskRunner.dispatch(job));
        assertEquals(TaskInfo.COMPLETED, info.getStatus(), info.getFailureReason());
        JSONObject data = JSON.parseObject(info.getData());
        // the cash account's opening, period and year rows
        assertEquals(List.of(3, 3), List.of(data.get("total"), data.get("complete")));
        assertEquals(1, data.getJSONArray("downloadurl").size());
    }
}
