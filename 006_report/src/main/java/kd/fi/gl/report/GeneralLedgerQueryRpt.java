/*
 * Builds the general-ledger report dataset: per account, and per currency or measure unit when
 * chosen, each period gets an opening-balance row, a period-total row and a year-to-date row.
 * Balances are read twice from BalanceQueryExecutor for the first selected organization, once up
 * to the end period and once up to the start period, and the second read becomes the opening rows.
 * getModifiedSet merges both reads, can fill in periods that have no data, and rolls balances
 * forward from row to row with PreRowValue expressions. getLedgerSet and addDescription turn the
 * merged set into labelled rows, which are unioned, sorted and filtered by group for the zero
 * checkboxes, and then have repeated account labels blanked. Every helper reads the shared qParam,
 * which init builds at the start of query.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.fiilter.ReportGroupFilter;
import kd.fi.gl.util.GLUtil;

/**
 * Report data plugin. qParam is assigned only in init, so every helper below and getColumns rely
 * on query having run first.
 */
public class GeneralLedgerQueryRpt extends AbstractReportListDataPlugin {
    /**
     * Localized label that is written as the description of opening rows and is also matched
     * literally in later filters, so both uses must come from this one string.
     */
    private String BEGIN_BALANCE = ResManager.loadKDString("期初余额", "GeneralLedgerQueryRpt_0", "fi-gl-report", new Object[0]);
    private QueryParamRpt qParam;

    /**
     * Localized description of period-total rows, which gainExcludeZeroAmount also matches. The
     * label is loaded again on each call.
     */
    private static String getPeriodAmount() {
        return ResManager.loadKDString("本期合计", "GeneralLedgerQueryRpt_1", "fi-gl-report", new Object[0]);
    }

    private static String getYearAmount() {
        return ResManager.loadKDString("本年累计", "GeneralLedgerQueryRpt_2", "fi-gl-report", new Object[0]);
    }

    private void init(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        this.qParam = new QueryParamRpt(filterInfo);
    }

    /**
     * Pipeline order matters: the opening set is derived from a copy of the raw main set before
     * getModifiedSet rewrites it, and the level filter runs only after the roll-forward, so hidden
     * child levels still feed their parents' figures.
     */
    public DataSet query(ReportQueryParam param, Object obj) {
        init(param);
        // 主数据集
        DataSet mainSet = queryBalanceMainSet();
        // 期初数据集
        DataSet beginSet = queryBalanceBeginSet(mainSet.copy());
        // Copies are passed because a DataSet is consumed by iteration, and beginSet is read again
        // below.
        mainSet = getModifiedSet(beginSet.copy(), mainSet.copy());
        if (!this.qParam.isShowLeafAccount()) {
            mainSet = mainSet.filter("level <= " + this.qParam.getAccountLevel());
            beginSet = beginSet.filter("level <= " + this.qParam.getAccountLevel());
        }
        // Each call projects the same merged rows under a different column mapping, so one source
        // row yields up to three report rows: begin, period and year.
        DataSet beginBalanceSet = getLedgerSet(beginSet.copy(), "beginbalance");
        DataSet periodBalanceSet = getLedgerSet(mainSet.copy(), "periodbalance");
        DataSet yearBalanceSet = getLedgerSet(mainSet.copy(), "yearbalance");
        // orderStr is '1', '2' or '3', so within an account and period the rows read opening,
        // period total, year total.
        DataSet dSet = periodBalanceSet.union(yearBalanceSet).union(beginBalanceSet).orderBy(new String[]{"number", "period", "orderStr"});
        dSet = doCheckBoxFilter(dSet);

        // With all currencies the set is re-sorted so that each currency's periods sit together
        // under its account before labels are blanked.
        if (this.qParam.isAllCurrency()) {
            dSet = dSet.orderBy(new String[]{"number", "currencyid", "period", "orderStr"});
        }
        // Must run after the final sort, because it blanks number and name by comparing each row
        // with the one above it.
        dSet = gainCleanedSet(dSet);
        dSet = dSet.addField("number", "accountnumber").addField("name", "accountname"); // the print plug-ins' page keys
        // The local currency id is written as a constant expression, so every row carries the same
        // value.
        dSet = dSet.addField(String.valueOf(this.qParam.getCurLocal()), "currencylocalid");
        return ReportDsExtProcessHelper.doExtProcess(param, dSet, "gl_rpt_generalledger");
    }

    /**
     * Collects group keys and keep rules and lets ReportGroupFilter drop whole account groups.
     * Each rule judges only the rows that its isCharacteristicRow accepts.
     */
    private DataSet doCheckBoxFilter(DataSet ds) {
        // rows are grouped by account number, currency and measure unit
        List<String> assTypeList = new ArrayList<>();
        assTypeList.add("number");
        if (!this.qParam.isSynCurrency()) {
            assTypeList.add("currencyid");
        }
        if (this.qParam.isShowQty()) {
            assTypeList.add("measureunit");
        }

        ReportGroupFilter filter = new ReportGroupFilter(assTypeList);
        FilterInfo filterInfo = this.qParam.getFilterInfo();
        // hide groups whose period amounts are all zero
        if (filterInfo.getBoolean("nodisplayforzero")) {
            Set<String> checkFields = new HashSet<>();
            checkFields.add("debitlocal");
            checkFields.add("creditlocal");
            if (this.qParam.isQueryCurrency()) {
                checkFields.add("debitfor");
                checkFields.add("creditfor");
            }
            if (this.qParam.isShowQty()) {
                checkFields.add("debitqty");
                checkFields.add("creditqty");
            }
            RowMeta rowMeta = ds.getRowMeta();
            // Fields missing from the row meta give index -1 and are skipped, so an absent
            // quantity or foreign-currency column never fails the check.
            List<Integer> checkFieldsIdxes =
                    checkFields.stream().map(field -> rowMeta.getFieldIndex(field, false)).filter(i -> i != -1).collect(Collectors.toList());
            filter.addFilterFunction(new ReportGroupFilter.IGroupFilterFunction() {
                @Override
                public boolean needRemain(Row row) {
                    // A period-total row keeps its group when any checked amount is non-zero or
                    // its count is positive. Because count is tested inside anyMatch, it only
                    // counts when at least one amount column was found.
                    return checkFieldsIdxes.stream().anyMatch(f -> (row.getBigDecimal(f) != null
                            && row.getBigDecimal(f).compareTo(BigDecimal.ZERO) != 0) || row.getInteger("count") > 0);
                }

                @Override
                public boolean isCharacteristicRow(final Row row) {
                    // Only period-total rows, orderStr '2', are judged by this rule. Opening and
                    // year rows follow their group.
                    return Objects.equals(row.getString("orderStr"), "2");
                }
            });
        }

        if (filterInfo.getBoolean("balancezero")) {
            // hide groups whose ending balance in the end period is zero
            Set<String> checkFields = new HashSet<>();
            checkFields.add("endlocal");
            if (this.qParam.isQueryCurrency()) {
                checkFields.add("endfor");
            }
            if (this.qParam.isShowQty()) {
                checkFields.add("endqty");
            }
            // Period id taken from the filter, compared with each row's period so that only the
            // last period's closing balance decides the group.
            long endPeriod = filterInfo.getLong("endperiod");
            RowMeta rowMeta = ds.getRowMeta();
            List<Integer> endFieldsIdxes =
                    checkFields.stream().map(field -> rowMeta.getFieldIndex(field, false)).filter(i -> i != -1).collect(Collectors.toList());
            filter.addFilterFunction(new ReportGroupFilter.IGroupFilterFunction() {
                @Override
                public boolean needRemain(Row row) {
                    // The group is kept if any available closing column (local, foreign, quantity)
                    // on the end-period total row is non-zero.
                    return endFieldsIdxes.stream().anyMatch(
                            f -> row.getBigDecimal(f) != null && row.getBigDecimal(f).compareTo(BigDecimal.ZERO) != 0);
                }

                @Override
                public boolean isCharacteristicRow(final Row row) {
                    return Objects.equals(row.getString("orderStr"), "2")
                            && row.getLong("period") == endPeriod;
                }
            });
        }

        ds = filter.doFilter(ds);
        return ds;
    }

    /**
     * Merges the opening rows into the per-period main rows and recomputes begin, end and year
     * columns as running values down each group, ordered by period.
     */
    private DataSet getModifiedSet(DataSet beginSet, DataSet mainSet) {
        List<String> groupBy = new ArrayList<>();
        groupBy.add("account");
        if (this.qParam.isAllCurrency()) {
            groupBy.add("currencyid");
        }
        if (this.qParam.isShowQty()) {
            groupBy.add("measureunit");
        }
        groupBy.add("period");
        // Main rows of the start period are dropped, because the opening set already supplies that
        // period, so the union cannot count it twice.
        mainSet = mainSet.filter("period != " + this.qParam.getStartPeriod());
        List<String> mainFields = GLUtil.getDataSetCols(mainSet);
        // beginSet is projected to the main set's columns in their order, so the union lines up
        // column by column.
        mainSet = mainSet.union(beginSet.select(mainFields.toArray(new String[0]))).orderBy(groupBy.toArray(new String[0]));
        groupBy.remove("period");

        // Filling runs only when the no-zero-amount option is off, so periods without postings
        // still show a row carrying the balance forward.
        if (!this.qParam.isNoZeroAmount()) {//If "no zero" is not checked, return the all period
            mainSet = fillPeriodSet(mainSet, groupBy);
        }

        List<String> selList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // Builds one equality test per group column. Example: with only account, check becomes
        // "PreRowValue(account) = account and ", and the last five characters are cut below to
        // leave "PreRowValue(account) = account".
        for (String group : groupBy) {
            sb.append("PreRowValue(");
            sb.append(group).append(") = ").append(group).append(" and ");
        }
        String check = sb.toString();
        // The year test also requires the previous row's period id divided by GLUtil.YEAR_PERIOD_L
        // to equal this row's, so year-to-date sums restart when that quotient changes.
        String yearCheck = check + "PreRowValue(period) / " + GLUtil.YEAR_PERIOD_L + " = period / " + GLUtil.YEAR_PERIOD_L;
        check = check.substring(0, check.length() - 5);

        Field[] fields = mainSet.getRowMeta().getFields();
        for (Field field : fields) {
            String name = field.getName().toLowerCase();
            // Inside the same group, an opening column takes the previous row's closing column of
            // the same suffix, for example beginlocal from the endlocal above.
            if (name.startsWith("begin")) {
                selList.add("case when " + check + " then PreRowValue("
                        + name.replace("begin", "end") + ") else " + name + " end as " + name);
            } else if (name.startsWith("end")) {
                // Inside the same group, a closing column is rebuilt from PreRowValue() plus this
                // row's debit minus credit of the same suffix. Otherwise the row's own value
                // stands.
                selList.add("case when " + check + " then PreRowValue() + "
                        + name.replace("end", "debit") + " - " + name.replace("end", "credit")
                        + " else " + name + " end as " + name);
            } else if (name.startsWith("year")) {
                // A year column, for example yeardebitlocal, becomes PreRowValue() plus the
                // matching period column (debitlocal), but only while group and year match, so the
                // first period of a year keeps its own value.
                selList.add("case when " + yearCheck + " then PreRowValue() + " + name.replace("year", "")
                        + " else " + name + " end as " + name);
            } else {
                selList.add(name);
            }
        }
        return mainSet.select(selList.toArray(new String[0])).orderBy(new String[]{"number"});
    }

    /**
     * Fill empty period set data
     */
    private DataSet fillPeriodSet(DataSet balanceSet, List<String> fieldList) {
        // Full group key list, so that filler rows copy account name, number, direction, level and
        // currency and not just the keys passed in.
        List<String> groupList = getGroupBy();
        // 查询构建期间集合
        QFilter type = new QFilter("periodtype", "=", this.qParam.getPeriodType());
        QFilter start = new QFilter("id", "<=", this.qParam.getEndPeriod());
        QFilter end = new QFilter("id", ">=", this.qParam.getStartPeriod());
        // Ids of periods of the report's period type whose id lies between the start and end
        // period ids.
        DataSet periodSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id period", new QFilter[]{type, start, end}, null);
        Field[] fields = balanceSet.getRowMeta().getFields();
        DataSet groupBalanceSet = balanceSet.copy();
        // Grouping with no aggregates leaves one row per distinct account, currency and unit
        // combination.
        groupBalanceSet = groupBalanceSet.groupBy(groupList.toArray(new String[0])).finish();
        // Cross join gives every group one row per period. Example: periods P1 to P3 with account
        // A present only in P1 and P3 yields A×P1, A×P2, A×P3.
        DataSet allPeriodBalanceSet = periodSet.join(groupBalanceSet, JoinType.CROSS).select(
                new String[]{"period"}, groupList.toArray(new String[0])).finish();
        allPeriodBalanceSet = ReportUtils.gainSumSetHelper(allPeriodBalanceSet, fields);
        // Real balances are unioned onto the filler rows and then summed per group and period, so
        // a period that has data merges with its filler row and a missing period such as P2 above
        // keeps only the filler row.
        allPeriodBalanceSet = allPeriodBalanceSet.union(balanceSet);
        groupList.add("period");
        GroupbyDataSet grpDataSet = allPeriodBalanceSet.groupBy(groupList.toArray(new String[0]));
        for (String sum : getSumValue().split(",")) {
            grpDataSet.sum(sum);
        }
        allPeriodBalanceSet = grpDataSet.finish();
        return allPeriodBalanceSet.orderBy(groupList.toArray(new String[0]));
    }

    /**
     * Keeps only accounts that have a non-opening row with any non-zero debit or credit. The
     * allowed numbers are gathered by iterating a copy and then applied as an in-list filter.
     */
    private DataSet gainExcludeZeroBalance(DataSet dSet) {
        List<String> list = new ArrayList<>();
        DataSet ds = dSet.copy();
        String filter1 = "description != '" + BEGIN_BALANCE + "'";
        String filter2 = "debitfor != 0.0 or debitlocal != 0.0 or creditfor != 0.0 or creditlocal != 0.0";
        ds = ds.filter(filter1).filter(filter2);
        for (Row row : ds) {
            list.add("'" + row.getString("number") + "'");
        }
        // A single empty-string entry keeps the in-list non-empty so the filter expression stays
        // well formed when no account qualifies.
        if (list.isEmpty()) {
            list.add("''");
        }
        String filter3 = "number in " + list;
        // List.toString gives "['a', 'b']". Swapping the brackets turns it into the expression
        // "('a', 'b')".
        filter3 = filter3.replace('[', '(').replace(']', ')');
        dSet = dSet.filter(filter3);
        return dSet;
    }

    /**
     * Same in-list technique as gainExcludeZeroBalance, but an account qualifies only through its
     * period-total rows.
     */
    private DataSet gainExcludeZeroAmount(DataSet dSet) {
        List<String> list = new ArrayList<>();
        DataSet ds = dSet.copy();
        String filter1 = "description = '" + getPeriodAmount() + "'";
        String filter2 = "debitfor != 0.0 or debitlocal != 0.0 or creditfor != 0.0 or creditlocal != 0.0";
        ds = ds.filter(filter1).filter(filter2);
        for (Row row : ds) {
            list.add("'" + row.getString("number") + "'");
        }
        if (list.isEmpty()) {
            list.add("''");
        }
        String filter3 = "number in " + list;
        filter3 = filter3.replace('[', '(').replace(']', ')');
        dSet = dSet.filter(filter3);
        return dSet;
    }

    private DataSet gainCleanedSet(DataSet dSet) {
        // number and name become empty when the previous row has the same account, so the account
        // label shows only on the first row of each run. Debit and credit are zeroed on opening
        // rows, whose closing columns already hold the opening balance.
        String[] sel2 = new String[]{"account",
                "case when PreRowValue(account) = account then \'\' else number end as number",
                "case when PreRowValue(account) = account then \'\' else name end as name", "dc",
                "period", "description", "currencyid",
                "currencyname",
                "case when description = '" + BEGIN_BALANCE + "' then 0.0 else debitfor end as debitfor",
                "case when description = '" + BEGIN_BALANCE + "' then 0.0 else debitlocal end as debitlocal",
                "case when description = '" + BEGIN_BALANCE + "' then 0.0 else debitqty end as debitqty",
                "case when description = '" + BEGIN_BALANCE + "' then 0.0 else creditfor end as creditfor",
                "case when description = '" + BEGIN_BALANCE + "' then 0.0 else creditlocal end as creditlocal",
                "case when description = '" + BEGIN_BALANCE + "' then 0.0 else creditqty end as creditqty",
                "endfor", "endlocal", "endqty", "direction", "orderstr"};
        if (this.qParam.isShowQty()) {
            sel2 = ArrayUtils.addAll(sel2, new String[]{"measureunit", "measureunitname"});
        }
        return dSet.select(sel2);

    }

    private DataSet addDescription(DataSet ds, String flag) {
        // The period-balance column names fit all three flags, because getLedgerSet has already
        // renamed the year and begin columns to debit, credit and end names.
        String[] sel1 = ArrayUtils.addAll(getSel("account"), getSel("periodbalance"));
        List<String> selList = new ArrayList<>(Arrays.asList(sel1));
        switch (flag) {
            case "periodbalance":
                selList.add("\'" + getPeriodAmount() + "\'" + " description");
                // Whitespace is stripped from the localized templates only, and the SQL pieces are
                // then slotted in. Traced: "...then '" + balanced label, "' when dc = '1' then '"
                // + debit label + "' else '", credit label + "' end as direction" yields a
                // complete case expression.
                selList.add(String.format(getNonSpaceStr(ResManager.loadKDString("%s平", "GeneralLedgerQueryRpt_4", "fi-gl-report", new Object[0])),
                        "case when endlocal = 0.0 or endlocal = null then '")
                        + String.format(getNonSpaceStr(
                        ResManager.loadKDString("%1$s借%2$s", "GeneralLedgerQueryRpt_5", "fi-gl-report", new Object[0])),
                        "' when dc = '1' then '", "' else '")
                        + String.format(getNonSpaceStr(ResManager.loadKDString("贷%s", "GeneralLedgerQueryRpt_6", "fi-gl-report", new Object[0])),
                        "' end as direction"));
                // orderStr sets the row order within a period: '1' opening, '2' period total, '3'
                // year total.
                selList.add("'2' orderStr");
                break;
            case "yearbalance":
                selList.add("\'" + getYearAmount() + "\'" + " description");
                selList.add(String.format(getNonSpaceStr(ResManager.loadKDString("%s平", "GeneralLedgerQueryRpt_4", "fi-gl-report", new Object[0])),
                        "case when endlocal = 0.0 or endlocal = null then '")
                        + String.format(getNonSpaceStr(
                        ResManager.loadKDString("%1$s借%2$s", "GeneralLedgerQueryRpt_5", "fi-gl-report", new Object[0])),
                        "' when dc = '1' then '", "' else '")
                        + String.format(getNonSpaceStr(ResManager.loadKDString("贷%s", "GeneralLedgerQueryRpt_6", "fi-gl-report", new Object[0])),
                        "' end as direction"));
                selList.add("'3' orderStr");
                break;
            case "beginbalance":
                selList.add("\'" + BEGIN_BALANCE + "\'" + " description");
                selList.add(String.format(getNonSpaceStr(ResManager.loadKDString("%s平", "GeneralLedgerQueryRpt_4", "fi-gl-report", new Object[0])),
                        "case when endlocal = 0.0 or endlocal = null then '")
                        + String.format(getNonSpaceStr(
                        ResManager.loadKDString("%1$s借%2$s", "GeneralLedgerQueryRpt_5", "fi-gl-report", new Object[0])),
                        "' when dc = '1' then '", "' else '")
                        + String.format(getNonSpaceStr(ResManager.loadKDString("贷%s", "GeneralLedgerQueryRpt_6", "fi-gl-report", new Object[0])),
                        "' end as direction"));
                selList.add("'1' orderStr");
                break;
        }
        // Plain closing columns are swapped for signed ones: when dc is not '1' the value is
        // negated, so the shown balance follows the account's direction.
        selList.remove("endfor");
        selList.remove("endlocal");
        selList.remove("endqty");
        selList.add("case when dc = '1' then endfor else -1.0*endfor end as endfor");
        selList.add("case when dc = '1' then endlocal else -1.0*endlocal end as endlocal");
        selList.add("case when dc = '1' then endqty else -1.0*endqty end as endqty");
        if (this.qParam.isShowQty()) {
            selList.add("measureunit");
            selList.add("measureunitname");
        }

        return ds.select(selList.toArray(new String[0]));
    }

    /**
     * Strips every whitespace character from a localized template, so the SQL fragments inserted
     * around it meet without stray spaces.
     */
    private String getNonSpaceStr(String originalStr) {
        return originalStr.replaceAll("\\s+", "");
    }


    /**
     * Projects account columns plus the flag's column mapping, and measure units when quantities
     * are shown, then adds description, direction and orderStr.
     */
    private DataSet getLedgerSet(DataSet ds, String flag) {
        String[] sel1 = ArrayUtils.addAll(getSel("account"), getSel(flag));
        if (this.qParam.isShowQty()) {
            sel1 = ArrayUtils.addAll(sel1, new String[]{"measureunit", "measureunitname"});
        }
        ds = ds.select(sel1);
        return addDescription(ds, flag);
    }

    /**
     * Loads the end period from the cache and returns its end date.
     */
    private Date getEndDate() {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(this.qParam.getEndPeriod(), "bd_period");
        return period.getDate("enddate");
    }

    /**
     * Balances for each period from start to end, with zero-amount rows kept so every posted
     * account and period stays present for the roll-forward.
     */
    private DataSet queryBalanceMainSet() {
        String selectFields = getBalanceSelector();
        selectFields = selectFields + ",period";
        QueryParam param = getGLQueryParam();
        param.setZeroAmtNoDisplay(false);
        DataSet amountBegin = getBalance(selectFields, param, qParam.getEndPeriod());
        // In the combined-currency mode the selector omits currency columns, so constant ones are
        // added to keep the union and group-by column lists the same.
        if (this.qParam.isSynCurrency()) {
            amountBegin = amountBegin.addField("0L", "currencyid").addField("null", "currencyname");
        }
        return amountBegin;
    }

    /**
     * Produces the start-period opening rows: real balances up to the start period, plus zero rows
     * for groups whose first period in the main set comes later.
     */
    private DataSet queryBalanceBeginSet(DataSet mainSet) {
        String selectFields = getBalanceSelector();
        QueryParam param = getGLQueryParam();
        param.setZeroAmtNoDisplay(false);
        // The account version is pinned to the end period, so opening rows resolve accounts the
        // same way as the main query.
        param.setAccountVersionPeriodId(qParam.getEndPeriod());
        DataSet amountBegin = getBalance(selectFields, param, qParam.getStartPeriod());
        // Every opening row is tagged with the start period id so that it sorts before and rolls
        // into the later periods.
        amountBegin = amountBegin.addField("" + this.qParam.getStartPeriod() + "L", "period");
        if (this.qParam.isSynCurrency()) {
            amountBegin = amountBegin.addField("0L", "currencyid").addField("null", "currencyname");
        }
        // Per group, the minimum period gives the first period in which the group appears in the
        // main set.
        GroupbyDataSet grpDataSet = mainSet.groupBy(getGroupBy().toArray(new String[0])).min("period");
        for (String sum : getSumValue().split(",")) {
            grpDataSet.sum(sum);
        }
        mainSet = grpDataSet.finish();
        // Groups already present in the start period are dropped. The remaining groups are zeroed
        // by clearData and relabelled to the start period.
        mainSet = mainSet.filter("period != " + qParam.getStartPeriod());
        mainSet = clearData(mainSet);
        List<String> sel = new ArrayList<>(20);
        for (Field field : amountBegin.getRowMeta().getFields()) {
            sel.add(field.getName());
        }
        // Projected to the opening set's columns and unioned. Summing by group and period then
        // merges a zero row with any real opening row for the same key.
        mainSet = mainSet.select(sel.toArray(new String[0])).union(amountBegin);
        List<String> groupBy = getGroupBy();
        groupBy.add("period");
        GroupbyDataSet grpDataSet1 = mainSet.groupBy(groupBy.toArray(new String[0]));
        for (String sum : getSumValue().split(",")) {
            grpDataSet1.sum(sum);
        }
        mainSet = grpDataSet1.finish();
        return mainSet.select(sel.toArray(new String[0]));
    }

    private DataSet getBalance(String selectFields, QueryParam param, long endPeriodId) {
        // Only the first selected organization is queried, so the org list must not be empty.
        Long orgId = this.qParam.getOrgs().get(0);
        DataSet balanceDataSet = BalanceQueryExecutor.getInstance().getBalance(
                selectFields, new Long[]{orgId}, this.qParam.getBookType(), this.qParam.getAccountTable(),
                this.qParam.getStartPeriod(), endPeriodId, param);
        FilterInfo filterInfo = qParam.getFilterInfo();
        // The balances then pass through the report's level filter, with the account column
        // matched to the account id.
        balanceDataSet = ReportHelper.filterLevel(balanceDataSet, filterInfo,
                Tuple.create("account", "id"), orgId);
        return balanceDataSet;
    }

    /**
     * Comma list of every column that is summed when rows are regrouped. It must match the amount
     * columns from getBalanceSelector plus count.
     */
    private String getSumValue() {
        return "beginfor,beginlocal,beginqty,debitfor,debitlocal,debitqty,creditfor,"
                + "creditlocal,creditqty,endfor,endlocal,endqty,yeardebitfor,yeardebitlocal,yeardebitqty,"
                + "yearcreditfor,yearcreditlocal,yearcreditqty,count";
    }

    /**
     * Zeroes every amount and count column and sets period to the start period id, keeping the key
     * columns, so the row acts as an empty opening placeholder.
     */
    private DataSet clearData(DataSet mainSet) {
        List<String> sel = new ArrayList<>();
        Field[] fields = mainSet.getRowMeta().getFields();
        for (Field field : fields) {
            String name = field.getName();
            if (name.startsWith("begin") || name.startsWith("end") || name.startsWith("debit") || name.startsWith("credit") || name.startsWith("year")) {
                sel.add("0L " + name);
            } else if (name.equals("period")) {
                sel.add(this.qParam.getStartPeriod() + " period");
            } else if (name.equalsIgnoreCase("count")) {
                sel.add("0L count");
            } else {
                sel.add(name);
            }
        }
        return mainSet.select(sel.toArray(new String[0]));
    }

    /**
     * A new list is returned on each call, so callers can append period without changing another
     * caller's key list.
     */
    private List<String> getGroupBy() {
        List<String> groupBy = new ArrayList<>();
        groupBy.add("account");
        groupBy.add("name");
        groupBy.add("number");
        groupBy.add("dc");
        groupBy.add("level");
        groupBy.add("currencyid");
        groupBy.add("currencyname");
        if (this.qParam.isShowQty()) {
            groupBy.add("measureunit");
            groupBy.add("measureunitname");
        }
        return groupBy;
    }

    /**
     * The account name comes from fullname or name depending on the option. Currency columns are
     * left out in combined-currency mode, and count is always last.
     */
    private String getBalanceSelector() {
        String accountNameField = qParam.isShowAccountFullName() ? "fullname" : "name";
        String selectFields = String.format("account,account.%s name,account.number number,account.dc dc",
                accountNameField)
                + ",account.level level,beginfor,beginlocal,beginqty,debitfor,debitlocal,debitqty,"
                + "creditfor,creditlocal,creditqty,endfor,endlocal,endqty,yeardebitfor,yeardebitlocal,yeardebitqty,"
                + "yearcreditfor,yearcreditlocal,yearcreditqty";
        if (!this.qParam.isSynCurrency()) {
            selectFields = selectFields + ",currency currencyid,currency.name currencyname";
        }
        if (this.qParam.isShowQty()) {
            selectFields = selectFields + ",measureunit,measureunit.name measureunitname";
        }
        selectFields = selectFields + ",count";
        return selectFields;
    }

    private QueryParam getGLQueryParam() {
        QueryParam param = new QueryParam();
        // A currency filter is set only when one specific currency is chosen, not for combined or
        // all currencies.
        if (!this.qParam.isSynCurrency() && !this.qParam.isAllCurrency()) {
            param.setCurrencyIds(new Long[]{this.qParam.getCurrency()});
        }
        // The account filter applies only when the report has an explicit account list.
        if (this.qParam.getAccountList() != null) {
            param.setAccountFilter(new QFilter("id", "in", this.qParam.getAccountList()));
        }
        param.setOnlyLeafAcctBal(this.qParam.isShowLeafAccount());
        param.setSubstractPL(this.qParam.isSubstractPL());
        return param;
    }

    /**
     * Column mappings for getSel. The year mapping renames year columns to debit and credit, and
     * the begin mapping puts opening balances into end columns, so all three sets share one
     * layout.
     */
    private static String[] accSel = new String[]{"number", "dc", "name"};
    private static String[] periodBalSel = new String[]{"period", "account", "currencyid", "currencyname", "debitfor", "debitlocal", "debitqty",
            "creditfor", "creditlocal", "creditqty", "endfor", "endlocal", "endqty", "count"};
    private static String[] yearBalSel = new String[]{"period", "account", "currencyid", "currencyname",
            "yeardebitfor debitfor", "yeardebitlocal debitlocal", "yeardebitqty debitqty", "yearcreditfor creditfor", "yearcreditlocal creditlocal", "yearcreditqty creditqty"
            , "endfor", "endlocal", "endqty", "count"};
    private static String[] beginBalSel = new String[]{"period", "account", "currencyid", "currencyname", "debitfor", "debitlocal", "debitqty",
            "creditfor", "creditlocal", "creditqty", "beginfor endfor", "beginlocal endlocal", "beginqty endqty", "count"};

    /**
     * Returns the column mapping for a flag. An unknown flag returns null.
     */
    private String[] getSel(String flag) {
        switch (flag) {
            case "account":
                return accSel;
            case "periodbalance":
                return periodBalSel;
            case "yearbalance":
                return yearBalSel;
            case "beginbalance":
                return beginBalSel;
            default:
                return null;
        }
    }

    /**
     * Column building reads the qParam prepared by query.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        GeneralLedgerHelperRpt.addColumns(columns, this.qParam);
        return columns;
    }
}
