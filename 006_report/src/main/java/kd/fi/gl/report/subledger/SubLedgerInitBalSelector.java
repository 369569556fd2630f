/*
 * Reads opening balances from gl_initbalance for the subsidiary ledger report. Only organizations
 * whose account book has finished initialization in the year of the report's start period are
 * read. The constructor runs fixed steps: find those organizations, build the select list and its
 * query names, build the default filters, create the output function over this selector, then
 * resolve column positions. The organization set must exist before the filters are built, and
 * queryField must be filled before positions are looked up in it. getDataSet runs the query with
 * the built filters unless other filters are passed.
 */
package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulCurReportUtil;

public class SubLedgerInitBalSelector extends SubLedgerBalSelector {

    // 需要汇总的字段下标
    private int[] yearProfitDebitIndexes, yearProfitCreditIndexes;
    /**
     * Organizations whose book of the report's book type starts in the report's year and is marked
     * end of initialization; filled by initOrg and used as an in filter.
     */
    private Set<Long> closedInitOrgs;

    public SubLedgerInitBalSelector(SubLedgerReportQuery reportQuery) {
        this.reportQuery = reportQuery;
        this.qpRpt = reportQuery.getQueryParam();
        initOrg();
        initSelet();
        qFilters = initQFilters();
        outPutFunction = new SubLedgerInitBalFunction(this);
        // Runs last because it looks up positions in queryField, which initSelet fills.
        initIndexes();
    }

    @Override
    public DataSet getDataSet(QFilter[] filters) {
        // A null argument falls back to the default filters built in the constructor.
        filters = filters == null ? qFilters : filters;
        return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_initbalance", selField, filters, null);
    }

    private void initOrg() {
        QFilter btFilter = new QFilter("bookstype", "=", qpRpt.getBookType());
        // Divides the start period by the year unit and keeps the last four digits as the year to
        // match against the book's start period year.
        long periodYear = qpRpt.getStartPeriod() / GLUtil.YEAR_PERIOD_L % 10000L;
        QFilter periodFilter = new QFilter("startperiod.periodyear", "=", periodYear);
        QFilter endFilter = new QFilter("isendinit", "=", true);
        DynamicObjectCollection books =
                QueryServiceHelper.query("gl_accountbook", "org", new QFilter[] {btFilter, periodFilter, endFilter});
        // Collected as a set, so several books of one organization give it once.
        this.closedInitOrgs = books.stream().mapToLong(x -> x.getLong("org")).boxed().collect(Collectors.toSet());
    }

    private void initSelet() {
        List<String> sels = new ArrayList<>();

        sels.add("account");
        if (qpRpt.isQueryCurrency()) {
            sels.add("currency");
        }
        sels.add("org");
        qpRpt.getCommonAssists().forEach(commonAssist -> sels.add(commonAssist.key));
        if (qpRpt.isShowAssist()) {
            sels.add("assgrp");
        }
        if (qpRpt.isShowQty()) {
            sels.add("measureunit");
        }
        // 本年累计汇总，需要根据类型拼接
        sels.addAll(merge("yearprofitdebit"));
        sels.addAll(merge("yearprofitcredit"));
        sels.addAll(merge("yeardebit"));
        sels.addAll(merge("yearcredit"));
        // 本位币
        sels.remove("yearcreditlocal");
        sels.remove("yearprofitcreditlocal");
        sels.remove("yeardebitlocal");
        sels.remove("yearprofitdebitlocal");
        sels.addAll(MulCurReportUtil.getInitBalanceLocalAmountFields2(qpRpt.getLocaleCurType()));

        // Joined with the comma and space of List.toString, e.g. account, org, yeardebitfor.
        selField = sels.toString().replace("[", "").replace("]", "");
        queryField = new ArrayList<>();
        for (String sel : sels) {
            // Split on a single space: one part is a plain field name, two parts mean the second
            // is the alias the result column carries.
            String[] split = sel.split(" ");
            if (split.length == 1) {
                queryField.add(split[0]);
            } else {
                // 如果有别名存入querfield,有些取值会用到别名。
                queryField.add(split[1]);
            }
        }

    }

    /**
     * 类型合并：前缀与输出类型拼接，跳过单价类型
     *
     * @param prefix 前缀
     * @return 拼接后的字段名
     */
    @Override
    protected List<String> merge(String prefix) {
        List<String> list = new ArrayList<>();
        String types = reportQuery.getOutPutIndex().getTypes();
        for (String pre : prefix.split(",")) {
            for (String suf : types.split(",")) {
                if (!suf.equals("price")) {
                    list.add(pre + suf);
                }
            }
        }
        return list;
    }

    @Override
    protected final void initIndexes() {
        // The organization position is only resolved when organizations or report currency are
        // shown; otherwise it is left as it was.
        if (qpRpt.isShowRpt() || qpRpt.isShowOrg()) {
            orgIndex = queryField.indexOf("org");
        }
        comAssistIndexer =
                qpRpt.getCommonAssists().stream().map(comAssist -> queryField.indexOf(comAssist.key))
                        .collect(Collectors.toList());
        // indexOf gives -1 for any name not in queryField, e.g. currency when currencies are not
        // queried.
        accountIndex = queryField.indexOf("account");
        currencyIndex = queryField.indexOf("currency");
        if (qpRpt.isShowAssist()) {
            assgrpIndex = queryField.indexOf("assgrp");
        }

        measureunitIndex = queryField.indexOf("measureunit");
        startPeriodIndex = queryField.indexOf("period");
        endPeriodIndex = queryField.indexOf("endperiod");

        beginIndexes = setIndexes("begin");
        endIndexes = setIndexes("end");
        debitIndexes = setIndexes("debit");
        creditIndexes = setIndexes("credit");
        yearDebitIndexes = setIndexes("yeardebit");
        yearCreditIndexes = setIndexes("yearcredit");
        yearProfitDebitIndexes = setIndexes("yearprofitdebit");
        yearProfitCreditIndexes = setIndexes("yearprofitcredit");
    }

    @Override
    protected final QFilter[] initQFilters() {
        List<QFilter> list = new ArrayList<>(4);
        // Both org filters apply together, so only organizations that are closed for
        // initialization and among the report's entity organizations are read.
        list.add(new QFilter("org", "in", closedInitOrgs));
        list.add(new QFilter("org", "in", qpRpt.getAllEntityOrgs()));
        list.addAll(qpRpt.getComAssistFiltersForBill(key -> key));

        list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        list.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
        // 指定科目
        Set<Long> allPlAcctIds = reportQuery.getAllPlAcctIds();
        // The account filter is added only when accounts were chosen and the id set is not null.
        if (reportQuery.isSelectedAccount() && allPlAcctIds != null) {
            list.add(new QFilter("account", "in", allPlAcctIds));
        }
        // 过滤除收入支出以外的科目
        list.add(new QFilter("account.pltype", "!=", "0"));

        // Currency is filtered only when a single currency is requested, that is neither
        // synchronized nor all currencies.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            list.add(new QFilter("currency", "=", qpRpt.getCurrency()));
        }
        return list.toArray(new QFilter[0]);
    }

    public int[] getYearProfitDebitIndexes() {
        return yearProfitDebitIndexes;
    }

    public int[] getYearProfitCreditIndexes() {
        return yearProfitCreditIndexes;
    }
}
