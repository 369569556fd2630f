/*
 * Runs the general and subsidiary ledger whole-export jobs, both through the task runner and
 * through their progress dialogs. store saves one book of org 71 with two periods, a cash account,
 * its balance and one posted voucher, and returns the filter a user would fill in. params
 * registers a report page in the session and packs its page id, serialized query and chosen orgs.
 * Task tests pass these to run and read the counts and download link from the task's data; dialog
 * tests drive the progress bar with runToEnd and check the opener's downloads and messages. clear
 * empties the store, thread cache and request context after each test.
 */
package kd.fi.gl.report.exportall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.GregorianCalendar;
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.TaskRunner;
import kd.fi.gl.report.GeneralLedgerQueryRpt;

/** The whole-report export tasks of this part, for the report page open in the session. */
class ReportExportAllTasksTest {

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
    }

    /**
     * Builds an unsaved row of the entity from alternating name/value pairs; references are nested
     * rows built the same way, and only rows passed to ORM.storeSave are stored.
     */
    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** A book of org 71 with periods 2024-01 and 2024-02 and a cash account holding 100 + 30; the filter a user fills in. */
    private static FilterInfo store() {
        DynamicObject org = obj("bos_org", "id", 71L, "name", "Org A", "number", "A");
        DynamicObject table = obj("bd_accounttable", "id", 78L);
        DynamicObject type = obj("bd_periodtype", "id", 77L);
        DynamicObject currency = obj("bd_currency", "id", 1L, "name", "CNY");
        ORM.storeSave(org);
        // The book starts at period 7720240001 and is current at 7720240002, the two periods saved
        // below, and it shares chart 78, period type 77 and currency 1 with the filter.
        ORM.storeSave(obj("gl_accountbook", "id", 73L, "org", org, "bookstype", obj("bd_accountbookstype", "id", 72L),
                "periodtype", type, "basecurrency", currency, "accounttable", table,
                "startperiod", obj("bd_period", "id", 7720240001L), "curperiod", obj("bd_period", "id", 7720240002L),
                "exratetable", obj("bd_exratetable", "id", 5L), "cashinitperiod", obj("bd_period", "id", 0L),
                "accountingsys", obj("bd_accountingsys", "id", 6L), "yearprofitacct", obj("bd_accountview", "id", 0L),
                "isbizunit", false, "isendinit", true, "isbudget", false, "enable", "1"));
        // Period ids are 7720240000 + m, so the loop makes 7720240001 and 7720240002, the ids the
        // book and the filter name.
        for (int m = 1; m <= 2; m++) {
            ORM.storeSave(obj("bd_period", "id", 7720240000L + m, "number", "2024-0" + m, "name", "2024年" + m + "期",
                    "periodyear", 2024, "periodnumber", m, "periodtype", type,
                    "begindate", new GregorianCalendar(2024, m - 1, 1).getTime(), "enddate", new GregorianCalendar(2024, m - 1, 28).getTime()));
        }
        DynamicObject cash = obj("bd_accountview", "id", 81L, "masterid", 81L, "number", "1001", "longnumber", "1001",
                "name", "Cash", "dc", 1, "level", 1, "isleaf", true, "isassist", false, "isqty", false, "accounttable", table,
                "startdate", new GregorianCalendar(2000, 0, 1).getTime(), "enddate", new GregorianCalendar(2999, 0, 1).getTime());
        ORM.storeSave(cash);
        // The cash balance of period 7720240001 holds opening 100, debit 30 and no credit, so its
        // end is 100 + 30 - 0 = 130 in local and foreign amounts alike; the year totals equal the
        // period's.
        ORM.storeSave(obj("gl_balance", "id", 91L, "org", org, "booktype", obj("bd_accountbookstype", "id", 72L),
                "accounttable", table, "account", cash, "currency", currency, "period", 7720240001L, "endperiod", 99999999999L,
                "count", 2, "beginlocal", new BigDecimal(100), "debitlocal", new BigDecimal(30), "creditlocal", BigDecimal.ZERO,
                "yeardebitlocal", new BigDecimal(30), "yearcreditlocal", BigDecimal.ZERO, "endlocal", new BigDecimal(130),
                "beginfor", new BigDecimal(100), "debitfor", new BigDecimal(30), "creditfor", BigDecimal.ZERO, "yeardebitfor", new BigDecimal(30),
                "yearcreditfor", BigDecimal.ZERO, "endfor", new BigDecimal(130), "beginqty", BigDecimal.ZERO, "yeardebitqty", BigDecimal.ZERO,
                "yearcreditqty", BigDecimal.ZERO, "endqty", BigDecimal.ZERO, "measureunit", 0L, "assgrp", 0L));
        // the posted voucher behind the 30 of January
        DynamicObject voucher = obj("gl_voucher", "id", 95L, "org", org, "booktype", obj("bd_accountbookstype", "id", 72L),
                "period", 7720240001L, "billno", "V-001", "billstatus", "C", "vouchertype", obj("bd_vouchertype", "id", 3L, "name", "记"),
                "bizdate", new GregorianCalendar(2024, 0, 10).getTime(), "bookeddate", new GregorianCalendar(2024, 0, 10).getTime());
        // One debit row of 30 to cash at rate 1, so foreign and local are both 30, matching the
        // balance's debit.
        DynamicObject entry = voucher.getDynamicObjectCollection("entries").addNew();
        for (Object[] kv : new Object[][] {{"id", 96L}, {"seq", 1}, {"account", cash}, {"currency", currency}, {"edescription", "sales"},
            {"entrydc", "1"}, {"localrate", BigDecimal.ONE}, {"debitori", new BigDecimal(30)}, {"debitlocal", new BigDecimal(30)},
            {"creditori", BigDecimal.ZERO}, {"creditlocal", BigDecimal.ZERO}, {"quantity", BigDecimal.ZERO}, {"price", BigDecimal.ZERO},
            {"measureunit", 0L}}) {
            entry.set((String) kv[0], kv[1]);
        }
        ORM.storeSave(voucher);
        FilterInfo filter = new FilterInfo();
        // The parentOrg common filter limits the query to org 71, alongside the items the user
        // picks.
        filter.getCommFilter().put("parentOrg", new QFilter("org", "=", 71L));
        // The range 7720240001 to 7720240002 covers both stored periods; the currency item is the
        // text "1", and account level 1 takes in the level-1 cash account.
        Object[][] items = {{"org", 71L}, {"booktype", 72L}, {"accounttable", 78L}, {"periodtype", 77L},
            {"startperiod", 7720240001L}, {"endperiod", 7720240002L}, {"currency", "1"}, {"accountlevel", 1}};
        for (Object[] item : items) {
            filter.addFilterItem((String) item[0], item[1]);
        }
        return filter;
    }

    /** The task's params as the export dialog gives them, for a report page open in the session. */
    private static Map<String, Object> params(ReportView report, FilterInfo filter, List<Long> orgs) {
        // The page is registered so the task can find it by the parentpageid set below; the query
        // is set on both the view and its report model, so either one the export reads carries the
        // same filter.
        SessionManager.getCurrent().register(report);
        // searchCondition is the cached text summary of the query, as the report page would hold
        // it.
        report.getPageCache().put("searchCondition", "核算组织：Org A;  期间：2024-01");
        ReportQueryParam query = new ReportQueryParam();
        query.setFilter(filter);
        report.setQueryParam(query);
        report.getReportList().getReportModelImpl().setReportQueryParam(query);
        Map<String, Object> params = new HashMap<>();
        params.put("parentpageid", report.getPageId());
        // Query and selected objects go in as Base64 strings of serialized objects; orgIdList
        // carries the orgs to export.
        params.put("queryparam", SerializationUtils.serializeToBase64(query));
        params.put("selectobj", SerializationUtils.serializeToBase64(new HashMap<>(Map.of("orgIdList", new ArrayList<>(orgs)))));
        return params;
    }

    /**
     * Dispatches a job for the task class, reads back its info and fails with the task's failure
     * reason unless it completed; a task with no data yields an empty object, so callers can still
     * read keys.
     */
    private static JSONObject run(Class<?> task, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setTaskClassname(task.getName());
        job.setParams(params);
        TaskInfo info = TaskRunner.queryTask(TaskRunner.dispatch(job));
        assertEquals(TaskInfo.COMPLETED, info.getStatus(), info.getFailureReason());
        return info.getData() == null ? new JSONObject() : JSON.parseObject(info.getData());
    }

    @Test
    void theGeneralLedgerIsExportedWhole() {
        RequestContext.getOrCreate().setUserId("7");
        ReportView report = new ReportView("gl_rpt_generalledger");
        // The export pulls rows through the general ledger's query plugin and lays them out by the
        // columns set below.
        report.getReportList().setDataPlugin(new GeneralLedgerQueryRpt());
        // the report's columns, as its metadata gives them
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (String key : new String[] {"number", "name"}) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(key);
            column.setCaption(new LocaleString(key));
            columns.add(column);
        }
        report.getReportList().setColumns(columns);
        JSONObject data = run(ReportExportAllTask.class, params(report, store(), List.of(71L)));
        // the account's opening, period and year rows of both periods
        assertEquals(List.of(5, 5), List.of(data.get("total"), data.get("complete")));
        // The download link must point at a temp file download that carries the report's form id.
        assertTrue(data.getString("downloadurl").matches(".*tempfile/download\\.do\\?configKey=.*&fId=gl_rpt_generalledger&.*"));
    }

    @Test
    void theSubsidiaryLedgerIsExportedWhole() {
        RequestContext.getOrCreate().setUserId("7");
        FilterInfo filter = store();
        ReportView report = new ReportView("gl_rpt_subsidiaryledger");
        Map<String, Object> params = params(report, filter, List.of(71L));
        // the export dialog, opened from the report page
        kd.bos.mvc.form.FormView dialog = new kd.bos.mvc.form.FormView("gl_reportexportall_subsi", null);
        dialog.setParentView(report);
        SessionManager.getCurrent().register(dialog);
        params.put("parentpageid", dialog.getPageId());
        params.put("selectobj", SerializationUtils.serializeToBase64(new HashMap<>(Map.of("filefilter", "1", "orderfilter", "1",
                "orgIdList", new ArrayList<>(List.of(71L))))));
        JSONObject data = run(SubsidiaryReportExportAllTask.class, params);
        // the opening, the voucher, the period and year totals of January and February, the total of the period
        assertEquals(List.of(7, 7), List.of(data.get("total"), data.get("complete")));
        // Here downloadurl is a list, with one entry for this export.
        assertEquals(1, data.getJSONArray("downloadurl").size());
    }

    /** The export dialog the opener shows with these params, opened with its progress bar and labels. */
    private static FormView dialog(FormView opener, String formId, AbstractFormPlugin plugin, Map<String, Object> params) {
        // The form is shown and then opened from the opener, so the dialog's messages and
        // downloads land on the opener, as the cancel tests check.
        FormShowParameter show = new FormShowParameter();
        show.setFormId(formId);
        show.getCustomParams().putAll(params);
        opener.showForm(show);
        FormView dialog = opener.openShownForm(show);
        // The progress bar and the four labels are added before the plugin and open(), so they are
        // in place when the plugin's open handling runs.
        ProgressBar bar = new ProgressBar();
        bar.setKey("progressbarap");
        dialog.addControl(bar);
        for (String key : new String[] {"listname", "total", "complete", "inittips"}) {
            Label label = new Label();
            label.setKey(key);
            dialog.addControl(label);
        }
        dialog.addPlugin(plugin);
        dialog.open();
        return dialog;
    }

    /** The general ledger page of a user, with the export dialog's params. */
    private static Map<String, Object> ledgerPage(ReportView report, FilterInfo filter) {
        // Same page setup as the whole-export test but with a single number column; entitynumber
        // and entityname are added for the dialog.
        report.getReportList().setDataPlugin(new GeneralLedgerQueryRpt());
        ReportColumn column = new ReportColumn();
        column.setFieldKey("number");
        column.setCaption(new LocaleString("number"));
        report.getReportList().setColumns(new ArrayList<>(List.of(column)));
        Map<String, Object> params = params(report, filter, List.of(71L));
        params.put("entitynumber", "gl_rpt_generalledger");
        params.put("entityname", "General ledger");
        return params;
    }

    /**
     * Ticks the bar until it stops, running each progress step of the dialog's export in this
     * thread.
     */
    private static void runToEnd(FormView dialog) {
        ProgressBar bar = dialog.getControl("progressbarap");
        while (bar.isRunning()) {
            bar.tick();
        }
    }

    /** Two users export the general ledger at once; one cancels: only that one's export is stopped. */
    @Test
    void anotherUsersCancelOfTheSameReportsExportLeavesThisExportToDownload() {
        RequestContext.getOrCreate().setUserId("7");
        FilterInfo filter = store();
        ReportView others = new ReportView("gl_rpt_generalledger");
        // The other user's dialog is opened and cancelled before this user's export starts, and
        // both read the same stored book and filter.
        FormView othersDialog = dialog(others, "gl_reportexportall", new ReportExportAllProcessFormPlugin(), ledgerPage(others, filter));
        othersDialog.getControl("btncancel").click();
        ReportView mine = new ReportView("gl_rpt_generalledger");
        runToEnd(dialog(mine, "gl_reportexportall", new ReportExportAllProcessFormPlugin(), ledgerPage(mine, filter)));
        // This user's export still completes with its one download despite the other cancel.
        assertEquals(1, mine.downloads.size());

        // Only now is the cancelled dialog run to its end: it produces no download and reports
        // that the export was stopped.
        runToEnd(othersDialog);
        assertEquals(List.of(), others.downloads);
        assertEquals("导出数据已被中止。", others.lastMessage().text);
    }

    /** A subsidiary ledger page as the opener of this org setting form, and the export dialog the form shows. */
    private static FormView subsidiaryDialog(FormView setting, FilterInfo filter) {
        // The setting form sits on top of a subsidiary ledger page: entitynumber names the setting
        // form, entityid names the report form, and selectobj again carries the filefilter and
        // orderfilter flags.
        ReportView report = new ReportView("gl_rpt_subsidiaryledger");
        Map<String, Object> params = params(report, filter, List.of(71L));
        setting.setParentView(report);
        params.put("entitynumber", "gl_exportorgsetting");
        params.put("entityid", "gl_rpt_subsidiaryledger");
        params.put("entityname", "Subsidiary ledger");
        params.put("selectobj", SerializationUtils.serializeToBase64(new HashMap<>(Map.of("filefilter", "1", "orderfilter", "1",
                "orgIdList", new ArrayList<>(List.of(71L))))));
        return dialog(setting, "gl_reportexportall_subsi", new SubsidiaryReportExportAllFormPlugin(), params);
    }

    /** Two users export the subsidiary ledger at once; one cancels: only that one's export is stopped. */
    @Test
    void anotherUsersCancelOfTheSameSubsidiaryExportLeavesThisExportToDownload() {
        RequestContext.getOrCreate().setUserId("7");
        FilterInfo filter = store();
        FormView others = new FormView("gl_exportorgsetting", null);
        // As with the general ledger, the other export is cancelled first and run to its end last,
        // after this one finishes.
        FormView othersDialog = subsidiaryDialog(others, filter);
        othersDialog.getControl("btncancel").click();
        FormView mine = new FormView("gl_exportorgsetting", null);
        runToEnd(subsidiaryDialog(mine, filter));
        assertEquals(1, mine.downloads.size());

        runToEnd(othersDialog);
        assertEquals(List.of(), others.downloads);
        assertEquals("导出数据已被中止。", others.lastMessage().text);
    }
}
