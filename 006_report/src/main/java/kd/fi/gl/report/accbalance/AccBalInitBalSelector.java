/*
 * Builds the query that reads initial balances from gl_initbalance for the account balance report,
 * and records where each needed column lands in the result rows. The constructor's order matters.
 * Closed-initialization organizations are loaded before the filters that keep only them, and the
 * select list exists before group and amount positions are looked up in it. The output function is
 * created last because it reads this selector. Amount column names join a prefix with each entry
 * of the layout's comma-separated types, so each position array follows the order of those types.
 */
package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulCurReportUtil;

/**
 * 科目余额表 初始化余额取数
 */
public class AccBalInitBalSelector implements ISelector {


    private AccBalReportQuery accBalQuery;
    /**
     * Column names as they appear in result rows: an item's alias when it has one, otherwise the
     * item itself. Every index field holds a position in this list.
     */
    private List<String> queryField;
    private QFilter[] qFilters;
    private OutPutFunction outPutFunction;
    /**
     * The same select items joined with commas, as sent to the query.
     */
    private String selectField;
    private MulOrgQPRpt qpRpt;
    /**
     * Comma-separated amount-type suffixes taken from the output layout.
     */
    private String types;
    private int[] groupIndexes;
    private int[] yearProfitDebitIndexes;
    private int[] yearProfitCreditIndexes;
    //初始化本年数
    private int[] yearDebitIndexes;
    private int[] yearCreditIndexes;
    private int orgIndex;
    private int periodIndex;
    private int accountIndex;
    //已关闭初始化
    private Set<Long> closedInitOrgs;


    public AccBalInitBalSelector(AccBalReportQuery accBalQuery) {
        this.accBalQuery = accBalQuery;
        this.qpRpt = accBalQuery.getQueryParam();
        this.types = accBalQuery.getOutPutIndex().getTypes();
        initOrg();
        initQueryField();
        initQFilters();
        initGroupIndexes();
        initIndexes();
        outPutFunction = new AccBalInitBalFunction(this);
    }

    private void initOrg() {
        QFilter btFilter = new QFilter("bookstype", "=", this.qpRpt.getBookType());
        //本年为期初起始年
        long periodYear = (qpRpt.getStartPeriod() / GLUtil.YEAR_PERIOD_L) % 10000L;
        QFilter periodFilter = new QFilter("startperiod.periodyear", "=", periodYear);
        QFilter endFilter = new QFilter("isendinit", "=", true);
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "org",
                new QFilter[]{btFilter, periodFilter, endFilter});
        // Only books of the report's book type, with initialization ended and the report's start
        // year as their start year, qualify; other organizations get no initial-balance rows.
        closedInitOrgs = books.stream().mapToLong(x -> x.getLong("org")).boxed().collect(Collectors.toSet());
    }

    /**
     * 字段在数据集中的位置
     */
    private void initIndexes() {
        yearProfitDebitIndexes = setIndexes("yearprofitdebit");
        yearProfitCreditIndexes = setIndexes("yearprofitcredit");
        yearDebitIndexes = setIndexes("yeardebit");
        yearCreditIndexes = setIndexes("yearcredit");

        // indexOf returns -1 for a column that is not selected; org and account are selected in
        // every case, and period only when periods are shown.
        orgIndex = queryField.indexOf("org");
        accountIndex = queryField.indexOf("account");
        periodIndex = queryField.indexOf("period");
    }


    private void initGroupIndexes() {
        List<Integer> list = new ArrayList<>(5);
        for (String groupByField : accBalQuery.getGroupByFields()) {
            // Group fields are matched against aliases, so an unselected field gives -1.
            list.add(queryField.indexOf(groupByField));
        }
        groupIndexes = list.stream().mapToInt(x -> x).toArray();
    }

    /**
     * 只保留已关闭初始化的组织
     */
    private void initQFilters() {
        List<QFilter> list = new ArrayList<>();
        Set<Long> filteredChildOrg = qpRpt.getFilteredChildOrg();
        //已关闭初始化
        filteredChildOrg.retainAll(closedInitOrgs);
        list.add(new QFilter("org", "in", filteredChildOrg));
        list.add(new QFilter("booktype", "=", this.qpRpt.getBookType()));
        list.add(new QFilter("accounttable", "=", this.qpRpt.getAccountTable()));
        // The filter is added only when a master id set exists, but its values come from the keys
        // of the report query's master id map.
        if (qpRpt.getMasterIdSet() != null) {
            list.add(new QFilter("account.masterid", "in", this.accBalQuery.getMasterIdMap().keySet()));
        }
        // 排除损益类型为0的科目
        list.add(new QFilter("account.pltype", "!=", "0"));

        // Currency is limited to the chosen one unless currencies are synchronized or all
        // currencies are requested.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            list.add(new QFilter("currency", "=", this.qpRpt.getCurrency()));
        }
        list.addAll(this.qpRpt.getComAssistFiltersForBill(key -> key));
        qFilters = list.toArray(new QFilter[0]);
    }


    /**
     * 初始化返回值
     */
    private void initQueryField() {
        List<String> sels = new ArrayList<>();
        // The account master id is read under the alias account.
        sels.add("account.masterid account");
        if (this.qpRpt.isQueryCurrency()) {
            sels.add("currency");
        }
        if (!this.qpRpt.getComAssistValsList().isEmpty()) {
            // 普通核算维度独立为一列
            this.qpRpt.getComAssistValsList().stream().forEach(x -> sels.add(x.t1));
        }
        sels.add("org");
        if (this.qpRpt.isShowAssist()) {
            sels.add("assgrp");
        }
        if (this.qpRpt.isShowQty()) {
            sels.add("measureunit");
        }
        if (this.qpRpt.isShowPeriod()) {
            //期间占位列
            sels.add("0L period");
        }
        // Amount columns come last, in this prefix order, each expanded over every type.
        sels.addAll(mergeForSelectFields("yearprofitdebit", MCT.YEAR_PROFIT_DEBIT));
        sels.addAll(mergeForSelectFields("yearprofitcredit", MCT.YEAR_PROFIT_CREDIT));
        sels.addAll(mergeForSelectFields("yeardebit", MCT.YEAR_DEBIT));
        sels.addAll(mergeForSelectFields("yearcredit", MCT.YEAR_CREDIT));

        // List.toString wraps the items in brackets and joins them with a comma and a space;
        // removing the brackets leaves the select string.
        selectField = sels.toString().replace("[", "").replace("]", "");
        queryField = new ArrayList<>();
        for (String sel : sels) {
            // An item written as expression and alias splits on the space, and the second token is
            // the alias: "0L period" yields period.
            String[] split = sel.split(" ");
            if (split.length == 1) {
                queryField.add(split[0]);
            } else {
                queryField.add(split[1]);
            }
        }
    }

    private int[] setIndexes(String flag) {
        List<Integer> list = new ArrayList<>(12);
        // Looks up each prefix-plus-type name, so this relies on each amount select item carrying
        // that name as its alias.
        for (String field : merge(flag)) {
            list.add(queryField.indexOf(field));
        }
        return list.stream().mapToInt(x -> x).toArray();
    }

    private List<String> merge(String prefix) {
        List<String> list = new ArrayList<>();
        for (String pre : prefix.split(",")) {
            for (String suf : types.split(",")) {
                // Example: prefix yeardebit with types a,b gives yeardebita, yeardebitb, in that
                // order.
                list.add(pre + suf);
            }
        }
        return list;
    }

    /**
     * 合并
     */
    private List<String> mergeForSelectFields(String prefix, MCT mct) {
        List<String> list = new ArrayList<>();
        // The mulcur filter value lets MulCurReportUtil choose the select item for the local type;
        // other types are selected by their plain name.
        String mulcur = this.qpRpt.getFilterInfo().getString("mulcur");
        for (String pre : prefix.split(",")) {
            for (String suf : types.split(",")) {
                if (Objects.equals(suf, "local")) {
                    list.add(MulCurReportUtil.getSingleInitBalanceLocalField(mulcur, mct, pre + suf, pre + suf));
                } else {
                    list.add(pre + suf);
                }
            }
        }
        return list;
    }


    @Override
    public List<String> getQueryFields() {
        return this.queryField;
    }

    @Override
    public QFilter[] getQFilters() {
        return this.qFilters;
    }


    @Override
    public AccBalReportQuery getReportQuery() {
        return this.accBalQuery;
    }

    @Override
    public DataSet getDataSet(QFilter[] filters) {
        // A null argument falls back to the filters built in the constructor; no sort order is
        // requested.
        filters = filters == null ? this.qFilters : filters;
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initbalance", selectField, filters, null);
    }

    @Override
    public OutPutFunction getOutPutFunction() {
        return this.outPutFunction;
    }

    public int[] getGroupIndexes() {
        return groupIndexes;
    }

    public int[] getYearProfitDebitIndexes() {
        return this.yearProfitDebitIndexes;
    }

    public int[] getYearProfitCreditIndexes() {
        return this.yearProfitCreditIndexes;
    }

    public int[] getYearDebitIndexes() {
        return this.yearDebitIndexes;
    }

    public int[] getYearCreditIndexes() {
        return this.yearCreditIndexes;
    }

    public int getOrgIndex() {
        return this.orgIndex;
    }

    public int getPeriodIndex() {
        return this.periodIndex;
    }

    public int getAccountIndex() {
        return this.accountIndex;
    }
}
