/*
 * Static helpers for analysis report forms that read head fields from the calling plugin's model.
 * showAccountBalanceRpt turns a clicked cell into a drill-down. It finds the non-total formula
 * rows for the head's org set, account table, book type, and the cell's row and column, and
 * collects their accounts. It then takes the deepest level among those accounts and opens
 * gl_rpt_accountbalance for the single head period. buildReportHeadInfo assembles four text lines
 * for an export. getOrgIds, getId and getName read head values and fall back to an empty list, 0
 * or "" when a field is unset.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Shared actions of the analysis reports (balance sheet, income / cash flow / tax show forms). Their heads
 * hold orgs (multi), orgview, booktype, accounttable, periodtype, period and basecurrency.
 */
public class AnalysisRptUtils {

    /**
     * The formula entity read for type "balancesheet". Every other type reads INCOME_EXPRESSION
     * with an extra filter on type.
     */
    private static final String BALANCE_EXPRESSION = "gl_balancesheetexpression";
    private static final String INCOME_EXPRESSION = "gl_incomeexpression";

    private AnalysisRptUtils() {
    }

    /**
     * Opens the account balance report for the accounts in the formula of the clicked cell: row number
     * rowIndex (1-based, the formula's balrowid), column colIndex (the formula's columnkey). type
     * "balancesheet" reads the balance sheet formulas, other types (income, cashflow, taxshow) the income
     * formulas of that type.
     */
    public static void showAccountBalanceRpt(AbstractFormPlugin plugin, DynamicObject item, int rowIndex, int colIndex,
            String type) {
        IFormView view = plugin.getView();
        IDataModel model = plugin.getModel();
        // A non-positive column or a null item returns before any query runs.
        if (colIndex <= 0 || item == null) {
            return;
        }
        List<Long> orgIds = getOrgIds(model);
        long bookTypeId = getId(model, "booktype");
        long accTableId = getId(model, "accounttable");
        long periodId = getId(model, "period");
        // Orgs, account table and period must be set, or the drill-down is dropped without a
        // message. The book type may be 0 and is still used as a filter.
        if (orgIds.isEmpty() || accTableId == 0L || periodId == 0L) {
            return;
        }
        List<QFilter> filters = new ArrayList<>(6);
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("accounttable", "=", accTableId));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        filters.add(new QFilter("balrowid", "=", rowIndex));
        // columnkey is matched as text, so the column number is converted: column 3 matches "3".
        filters.add(new QFilter("columnkey", "=", String.valueOf(colIndex)));
        String expEntity = BALANCE_EXPRESSION;
        if (!"balancesheet".equals(type)) {
            expEntity = INCOME_EXPRESSION;
            filters.add(new QFilter("type", "=", type));
        }
        Set<Long> accountIds = new HashSet<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(expEntity,
                "istotalrow, entryentity.project project", filters.toArray(new QFilter[0]));
        // Each formula entry row yields one project. Total rows and rows with no account are
        // skipped, and the set keeps one copy of an account repeated across orgs or entries.
        for (DynamicObject row : rows) {
            long accountId = row.getLong("project");
            if (!row.getBoolean("istotalrow") && accountId != 0L) {
                accountIds.add(accountId);
            }
        }
        if (accountIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("该项目的公式未引用科目，无法联查科目余额表。",
                    "AnalysisRptUtils_0", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // Starts at 1 and rises to the deepest level among the referenced accounts, so the balance
        // report shows rows down to them. For example, accounts at levels 1 and 3 give
        // accountlevel "3".
        int accountLevel = 1;
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "level",
                new QFilter[] {new QFilter("id", "in", accountIds)})) {
            accountLevel = Math.max(accountLevel, account.getInt("level"));
        }
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("orgs", orgIds);
        filter.addFilterItem("orgview", getId(model, "orgview"));
        filter.addFilterItem("booktype", bookTypeId);
        filter.addFilterItem("periodtype", getId(model, "periodtype"));
        // The start and end period are both the head period, so the balance covers that one
        // period.
        filter.addFilterItem("startperiod", periodId);
        filter.addFilterItem("endperiod", periodId);
        filter.addFilterItem("accounttable", accTableId);
        filter.addFilterItem("account", accountIds);
        filter.addFilterItem("accountlevel", String.valueOf(accountLevel));
        // The currency item gets the literal "basecurrency", not the head's currency id.
        filter.addFilterItem("currency", "basecurrency");
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        ReportShowParameter report = new ReportShowParameter();
        report.setFormId("gl_rpt_accountbalance");
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        report.setQueryParam(queryParam);
        view.showForm(report);
    }

    /** Export head lines: the form name, then org, period and currency of the report head. */
    public static List<String> buildReportHeadInfo(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = plugin.getModel();
        List<String> head = new ArrayList<>(4);
        // The first line is the form's name; the list always ends up with four lines.
        head.add(view.getFormShowParameter().getFormName());
        List<String> orgNames = new ArrayList<>();
        Object orgs = model.getValue("orgs");
        if (orgs instanceof DynamicObjectCollection) {
            for (DynamicObject org : (DynamicObjectCollection) orgs) {
                // Each orgs entry holds the org object in fbasedataid. Entries without one are
                // left out of the comma-joined names.
                DynamicObject orgObj = org.getDynamicObject("fbasedataid");
                if (orgObj != null) {
                    orgNames.add(orgObj.getString("name"));
                }
            }
        }
        head.add(ResManager.loadKDString("核算组织：", "AnalysisRptUtils_1", "fi-gl-formplugin", new Object[0])
                + String.join(",", orgNames));
        head.add(ResManager.loadKDString("期间：", "AnalysisRptUtils_2", "fi-gl-formplugin", new Object[0])
                + getName(model, "period"));
        head.add(ResManager.loadKDString("币别：", "AnalysisRptUtils_3", "fi-gl-formplugin", new Object[0])
                + getName(model, "basecurrency"));
        return head;
    }

    private static List<Long> getOrgIds(IDataModel model) {
        List<Long> ids = new ArrayList<>();
        Object orgs = model.getValue("orgs");
        if (orgs instanceof DynamicObjectCollection) {
            for (DynamicObject org : (DynamicObjectCollection) orgs) {
                // Reads the fbasedataid_id column directly and drops 0 ids. An empty list makes
                // showAccountBalanceRpt return early.
                long id = org.getLong("fbasedataid_id");
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private static long getId(IDataModel model, String field) {
        Object value = model.getValue(field);
        // A base data value yields its id and a plain number is taken as the id. Anything else,
        // such as null or text, gives 0.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private static String getName(IDataModel model, String field) {
        Object value = model.getValue(field);
        if (value instanceof DynamicObject) {
            String name = ((DynamicObject) value).getString("name");
            // A null name becomes "" so head lines never print "null".
            return name == null ? "" : name;
        }
        return "";
    }
}
