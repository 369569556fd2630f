/*
 * Exports the sub-ledger whole through a scheduled task. The export() helper builds a report page
 * from the shared balance data and lets a test add records and filter items. It registers the page
 * in the session and passes the page id, the serialized query and the org list as job parameters.
 * The task's JSON result is then read for its row counts and its download file. In that file, the
 * last row is checked for its year-to-date value.
 */
package kd.fi.gl.report.subledger.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.TaskRunner;
import kd.fi.gl.report.BalanceFixture;

/** The whole sub-ledger export, for the report page open in the session. */
class SubLedgerExportAllTaskTest {

    @AfterEach
    void clear() {
        // Store, thread cache and request context are emptied so that vouchers and user ids from
        // one test do not reach the next.
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
    }

    @Test
    void theSubLedgerIsExportedWhole() {
        // An empty Runnable exports only the shared balance data.
        JSONObject data = export(() -> { });
        // the cash account's opening, period and year rows
        assertEquals(List.of(3, 3), List.of(data.get("total"), data.get("complete")));
        // The whole export is written as one download file.
        assertEquals(1, data.getJSONArray("downloadurl").size());
    }

    @Test
    void aLaterPeriodGetsItsYearToDateRow() throws Exception {
        // a February voucher of cash, debit 5; February's year-to-date row follows its period total
        JSONObject data = export(() -> {
            // Voucher 95 belongs to org 71 and book type 72. It is posted in period 7720240002
            // with booked date 10 February 2024, because GregorianCalendar months start at 0.
            DynamicObject voucher = BalanceFixture.obj("gl_voucher", "id", 95L, "billno", "0001",
                    "org", BalanceFixture.obj("bos_org", "id", 71L), "booktype", BalanceFixture.obj("bd_accountbookstype", "id", 72L),
                    "period", ORM.storeGet("bd_period", 7720240002L), "billstatus", "C", "ispost", true, "sourcetype", "0",
                    "vouchertype", ORM.storeSave(BalanceFixture.obj("gl_vouchertype", "id", 21L, "name", "Journal")),
                    "bookeddate", new java.util.GregorianCalendar(2024, 1, 10).getTime());
            // The entry collection is created with the voucher as its parent, then set on it
            // before the save, so the entries are stored with the voucher.
            DynamicObjectCollection entries = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("entries"), voucher);
            entries.add(BalanceFixture.obj("entries", "id", 951L, "seq", 1, "account", ORM.storeGet("bd_accountview", 81L),
                    "assgrp", BalanceFixture.obj("gl_assist", "id", 0L), "currency", BalanceFixture.obj("bd_currency", "id", 1L),
                    "debitlocal", new BigDecimal(5), "creditlocal", BigDecimal.ZERO, "entrydc", "1"));
            voucher.set("entries", entries);
            ORM.storeSave(voucher);
        });
        // The file's last row is the cash account's year-to-date row, and its debit column shows
        // the February 5.
        assertEquals(List.of("1001", "Cash", "本年累计", "5"), BalanceFixture.lastRow(data.getJSONArray("downloadurl").getString(0)));
    }

    @Test
    void aCreditAccountsRunningQuantityStartsFromItsSignedOpeningQuantity() throws Exception {
        // a credit account holding 5 units (stored as -5), then a February credit of 2 units: 7 units in all
        JSONObject data = export(() -> {
            // A kg unit with precision 2 is saved for the quantity columns.
            DynamicObject unit = ORM.storeSave(BalanceFixture.obj("bd_measureunits", "id", 31L, "name", "kg",
                    "precision", 2, "precisionaccount", "4"));
            // dc -1 makes account 81 a credit account, and isqty turns on its quantity columns.
            ORM.storeGet("bd_accountview", 81L).set("dc", -1);
            ORM.storeGet("bd_accountview", 81L).set("isqty", true);
            DynamicObject balance = ORM.storeGet("gl_balance", 91L);
            balance.set("measureunit", unit);
            // An opening quantity of -5 on a credit account means 5 units held.
            balance.set("beginqty", new BigDecimal(-5));
            balance.set("endqty", new BigDecimal(-5));
            DynamicObject voucher = BalanceFixture.obj("gl_voucher", "id", 95L, "billno", "0001",
                    "org", BalanceFixture.obj("bos_org", "id", 71L), "booktype", BalanceFixture.obj("bd_accountbookstype", "id", 72L),
                    "period", ORM.storeGet("bd_period", 7720240002L), "billstatus", "C", "ispost", true, "sourcetype", "0",
                    "vouchertype", ORM.storeSave(BalanceFixture.obj("gl_vouchertype", "id", 21L, "name", "Journal")),
                    "bookeddate", new java.util.GregorianCalendar(2024, 1, 10).getTime());
            DynamicObjectCollection entries = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("entries"), voucher);
            // A credit of 20 carries a quantity of 2, and entrydc -1 marks it as a credit line.
            entries.add(BalanceFixture.obj("entries", "id", 951L, "seq", 1, "account", ORM.storeGet("bd_accountview", 81L),
                    "assgrp", BalanceFixture.obj("gl_assist", "id", 0L), "currency", BalanceFixture.obj("bd_currency", "id", 1L),
                    "debitlocal", BigDecimal.ZERO, "creditlocal", new BigDecimal(20), "entrydc", "-1",
                    "measureunit", unit, "quantity", new BigDecimal(2)));
            voucher.set("entries", entries);
            ORM.storeSave(voucher);
        }, filter -> filter.addFilterItem("showsumqty", true), "desc", "endqty");
        // The opening 5 units plus the February credit of 2 units gives the 7 in the endqty
        // column.
        assertEquals(List.of("1001", "Cash", "本年累计", "7"), BalanceFixture.lastRow(data.getJSONArray("downloadurl").getString(0)));
    }

    private static JSONObject export(Runnable moreData) {
        // By default no filter item is added, and the export shows the desc and debitlocal
        // columns.
        return export(moreData, filter -> { }, "desc", "debitlocal");
    }

    private static JSONObject export(Runnable moreData, java.util.function.Consumer<FilterInfo> moreFilter, String... columns) {
        RequestContext.getOrCreate().setUserId("7");
        // The balance data must be stored before moreData runs, since the test bodies read and
        // change its records, such as account 81, balance 91 and period 7720240002.
        FilterInfo filter = BalanceFixture.store();
        moreData.run();
        moreFilter.accept(filter);
        // the account's current version ends where current versions do
        ORM.storeGet("bd_accountview", 81L).set("enddate", new java.util.GregorianCalendar(2999, 11, 31).getTime());
        // The account table 78 and book type 72 used by the balance data are set on the filter.
        filter.getFilterItem("accounttable").setValue(BalanceFixture.obj("bd_accounttable", "id", 78L));
        filter.getFilterItem("booktype").setValue(BalanceFixture.obj("bd_accountbookstype", "id", 72L));
        // the filter form's custom sort entry, left empty
        filter.getOtherEntryFilter().put("customsortentry", new ArrayList<>());
        ReportView report = new ReportView("gl_rpt_subledger");
        // The page is registered in the current session, and its id is passed to the task as
        // parentpageid.
        SessionManager.getCurrent().register(report);
        // Only the named columns are set on the report's model.
        report.getReportList().getReportModelImpl().setColumns(BalanceFixture.columns(columns));
        report.getPageCache().put("searchCondition", "核算组织：Org A;  期间：2024-01");
        ReportQueryParam query = new ReportQueryParam();
        query.setFilter(filter);
        report.getReportList().getReportModelImpl().setReportQueryParam(query);
        Map<String, Object> params = new HashMap<>();
        params.put("parentpageid", report.getPageId());
        params.put("queryparam", SerializationUtils.serializeToBase64(query));
        // The org list is wrapped in a mutable HashMap and ArrayList before it is serialized.
        params.put("selectobj", SerializationUtils.serializeToBase64(new HashMap<>(Map.of("orgIdList", new ArrayList<>(List.of(71L))))));
        JobInfo job = new JobInfo();
        job.setTaskClassname(SubLedgerExportAllTask.class.getName());
        job.setParams(params);
        TaskInfo info = TaskRunner.queryTask(TaskRunner.dispatch(job));
        // The task's failure reason is shown as the message when it does not complete.
        assertEquals(TaskInfo.COMPLETED, info.getStatus(), info.getFailureReason());
        // The task data is JSON that holds total, complete and downloadurl.
        return JSON.parseObject(info.getData());
    }
}
