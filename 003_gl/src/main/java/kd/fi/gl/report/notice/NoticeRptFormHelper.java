/*
 * Static helpers that report form plugins call with their send and receive ReportList controls.
 * Totals walk a list's 1-based rows, skip rows whose rowtype is "2" and net the amount field
 * according to entrydc. The check, auto check and cancel check actions gather notice ids from the
 * selected rows of both lists into one ordered list without duplicates. They then run the named
 * operation on entityName through OperationServiceHelper and report failures on the send list's
 * view. Nothing is kept between calls; each call reads the lists' current report models.
 */
package kd.fi.gl.report.notice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * Shared work of the notice check report forms (accounting and cash-flow notices): default dates
 * and currency, totals of the send/receive lists, and running the check operations on the notices
 * selected in both lists.
 */
public class NoticeRptFormHelper {

    /**
     * The rowtype value of a list's total row. Totals, hyperlinks and id collection all skip such
     * rows, so the summary row is never counted or acted on.
     */
    private static final String ROW_TYPE_TOTAL = "2";
    /**
     * Passed as the checktype variable of the checkstatus operation. Only the auto value lets
     * check fall back to all rows when nothing is selected.
     */
    private static final String CHECK_TYPE_MANUAL = "checktype_manual";
    private static final String CHECK_TYPE_AUTO = "checktype_auto";

    private NoticeRptFormHelper() {
    }

    /**
     * The base currency of the org's main book, or 0 when the org has no book.
     */
    public static long getLocalCurrencyId(long orgId) {
        AccountBookInfo book = AccSysUtil.getDefaultBookFromAccSys(orgId);
        // An org with no default book yields 0, so callers must treat 0 as "no currency".
        return book == null ? 0L : book.getBaseCurrencyId();
    }

    /**
     * Returns day 1 of the date's month at 00:00:00.000 in the default time zone. For example, the
     * 17th of a month at 15:20 gives the 1st of that month at midnight.
     */
    public static Date getMonthStartDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        clearTime(calendar);
        return calendar.getTime();
    }

    /**
     * The last day comes from getActualMaximum, so month length and leap years are respected: a
     * February date in a leap year gives the 29th. The time is cleared to midnight, so the result
     * is the start of that day.
     */
    public static Date getMonthEndDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        clearTime(calendar);
        return calendar.getTime();
    }

    /**
     * Zeroes every field below the day, so two results for the same day compare equal.
     */
    private static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Net total of all detail rows of a list (debit "1"/"i" adds, other sides subtract); the total
     * row itself is left out.
     */
    public static BigDecimal getSumResult(ReportList list) {
        IReportListModel model = list.getReportModel();
        int rowCount = model.getRowCount();
        // Builds every row number from 1 to rowCount, so the full total goes through the same
        // filtering as a selection total.
        List<Integer> rows = new ArrayList<>(rowCount);
        for (int i = 1; i <= rowCount; i++) { // a report list's rows count from 1
            rows.add(i);
        }
        return getTotalAmount(list, rows);
    }

    /**
     * Net total of the given rows of a list, the same way as {@link #getSumResult(ReportList)}.
     */
    public static BigDecimal getTotalAmount(ReportList list, List<Integer> rows) {
        BigDecimal total = BigDecimal.ZERO;
        // A null selection totals to zero instead of failing.
        if (rows == null) {
            return total;
        }
        IReportListModel model = list.getReportModel();
        for (Integer row : rows) {
            // Null or out-of-range row numbers are skipped rather than read, for example a
            // selection that points past the current row count.
            if (row == null || row < 1 || row > model.getRowCount()) {
                continue;
            }
            DynamicObject data = model.getRowData(row);
            // String.valueOf turns a missing rowtype into "null", so such rows count as detail
            // rows.
            if (data == null || ROW_TYPE_TOTAL.equals(String.valueOf(data.get("rowtype")))) {
                continue;
            }
            BigDecimal amount = data.getBigDecimal("amount");
            if (amount == null) {
                continue;
            }
            String dc = data.getString("entrydc");
            // Example: rows of 100 with entrydc "1", 30 with "i" and 50 with any other value
            // (including null) give 100 + 30 - 50 = 80.
            total = "1".equals(dc) || "i".equals(dc) ? total.add(amount) : total.subtract(amount);
        }
        return total;
    }

    /**
     * Opens the voucher of the clicked notice row in a new tab.
     */
    public static void hyperToVoucher(ReportList list, HyperLinkClickEvent evt) {
        DynamicObject data = list.getReportModel().getRowData(evt.getRowIndex());
        if (data == null || ROW_TYPE_TOTAL.equals(String.valueOf(data.get("rowtype")))) {
            return;
        }
        long voucherId = data.getLong("voucherid");
        // A row whose voucherid is 0 or missing opens nothing.
        if (voucherId == 0L) {
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("gl_voucher");
        parameter.setPkId(voucherId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        list.getView().showForm(parameter);
    }

    public static boolean manualCheckNoticeOnRptForm(ReportList sendList, ReportList receiveList, String entityName,
            long orgId) {
        // A manual check works only on rows selected in either list.
        return check(sendList, receiveList, entityName, orgId, CHECK_TYPE_MANUAL);
    }

    public static boolean autoCheckNoticeOnRptForm(ReportList sendList, ReportList receiveList, String entityName,
            long orgId) {
        // An auto check uses the selection if there is one, and otherwise every detail row of both
        // lists.
        return check(sendList, receiveList, entityName, orgId, CHECK_TYPE_AUTO);
    }

    public static boolean cancelCheckNoticeOnRptForm(ReportList sendList, ReportList receiveList, String entityName) {
        // Cancel has no fallback to all rows. An empty selection shows a tip and returns false
        // without calling the operation.
        List<Object> ids = getSelectedNoticeIds(sendList, receiveList);
        if (ids.isEmpty()) {
            sendList.getView().showTipNotification("请选择需要反勾稽的通知单。");
            return false;
        }
        OperationResult result = OperationServiceHelper.executeOperate("cancelcheck", entityName, ids.toArray(),
                OperateOption.create());
        return showResult(sendList, result);
    }

    private static boolean check(ReportList sendList, ReportList receiveList, String entityName, long orgId,
            String checkType) {
        List<Object> ids = getSelectedNoticeIds(sendList, receiveList);
        // The automatic check may run over the whole lists; the manual one needs a selection.
        if (ids.isEmpty() && CHECK_TYPE_AUTO.equals(checkType)) {
            ids = getAllNoticeIds(sendList, receiveList);
        }
        if (ids.isEmpty()) {
            sendList.getView().showTipNotification("请选择需要勾稽的通知单。");
            return false;
        }
        OperateOption option = OperateOption.create();
        // The operation receives the check type and the org as variables; orgId is passed as text.
        option.setVariableValue("checktype", checkType);
        option.setVariableValue("orgid", String.valueOf(orgId));
        OperationResult result = OperationServiceHelper.executeOperate("checkstatus", entityName, ids.toArray(),
                option);
        return showResult(sendList, result);
    }

    private static boolean showResult(ReportList list, OperationResult result) {
        // A null result returns false and shows nothing. On failure the result message is shown,
        // or a default text when it has none.
        if (result == null) {
            return false;
        }
        if (!result.isSuccess()) {
            String message = result.getMessage();
            list.getView().showErrorNotification(message == null ? "操作失败。" : message);
        }
        // The method still returns true when the operation failed overall but at least one primary
        // key succeeded, so a partial success counts as true.
        return result.isSuccess() || !result.getSuccessPkIds().isEmpty();
    }

    private static List<Object> getSelectedNoticeIds(ReportList sendList, ReportList receiveList) {
        // LinkedHashSet keeps send-list ids before receive-list ids and keeps one copy of an id
        // selected in both lists.
        Set<Object> ids = new LinkedHashSet<>();
        collectIds(sendList, sendList.getSelectRows(), ids);
        collectIds(receiveList, receiveList.getSelectRows(), ids);
        return new ArrayList<>(ids);
    }

    private static List<Object> getAllNoticeIds(ReportList sendList, ReportList receiveList) {
        Set<Object> ids = new LinkedHashSet<>();
        for (ReportList list : new ReportList[] {sendList, receiveList}) {
            int rowCount = list.getReportModel().getRowCount();
            int[] rows = new int[rowCount];
            for (int i = 0; i < rowCount; i++) {
                // Row numbers are filled as 1..rowCount for each list, then passed to the same
                // filtering used for a selection.
                rows[i] = i + 1; // a report list's rows count from 1
            }
            collectIds(list, rows, ids);
        }
        return new ArrayList<>(ids);
    }

    private static void collectIds(ReportList list, int[] rows, Set<Object> ids) {
        if (rows == null) {
            return;
        }
        IReportListModel model = list.getReportModel();
        for (int row : rows) {
            // Row numbers are 1-based; anything outside 1..rowCount is ignored.
            if (row < 1 || row > model.getRowCount()) {
                continue;
            }
            DynamicObject data = model.getRowData(row);
            if (data == null || ROW_TYPE_TOTAL.equals(String.valueOf(data.get("rowtype")))) {
                continue;
            }
            long id = data.getLong("id");
            // A row whose id is 0 or missing adds nothing, so it never reaches the operation.
            if (id != 0L) {
                ids.add(id);
            }
        }
    }
}
