/*
 * Reads raw balance rows from the gl_balance_log entity for the account balance report. The
 * constructor works everything out from the report query's parameters in a fixed order. It builds
 * the selected field list and the filters, then finds the positions of the group, begin, debit,
 * credit and other columns in that list, and finally hands itself to an AccBalLogFunction.
 * getDataSet runs the query with the stored select text and filters. Every stored position is only
 * valid for the field list built here.
 */
package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulCurReportUtil;

/**
 * 查余额原始数据（余额日志表）
 *
 */
public class AccBalLogSelector implements ISelector {
    private AccBalReportQuery accBalQuery;
    private List<String> queryField;
    private String selectField;
    private QFilter[] qFilters;
    private OutPutFunction outPutFunction;
    private MulOrgQPRpt qpRpt;

    private int[] groupIndexes;
    private int[] beginIndexes;
    private int[] debitIndexes;
    private int[] creditIndexes;
    private int orgIndex;
    private int periodIndex;
    private int entryDCIndex;
    private int accountIndex;
    private int countIndex;

    /**
     * Order matters here. Both index steps look fields up in queryField, so initQueryField has to
     * run first. AccBalLogFunction is built last so that it sees finished indexes.
     */
    public AccBalLogSelector(final AccBalReportQuery accBalQuery) {
        this.accBalQuery = accBalQuery;
        this.qpRpt = accBalQuery.getQueryParam();
        this.initQueryField();
        this.initQFilters();
        this.initGroupIndexes();
        this.initIndexes();
        this.outPutFunction = new AccBalLogFunction(this);
    }

    private void initIndexes() {
        this.beginIndexes = this.setIndexes("begin");
        this.debitIndexes = this.setIndexes("debit");
        this.creditIndexes = this.setIndexes("credit");
        this.accountIndex = this.queryField.indexOf("account");
        this.orgIndex = this.queryField.indexOf("org");
        this.periodIndex = this.queryField.indexOf("period");
        this.countIndex= this.queryField.indexOf("count");


    }

    /**
     * Turns each flag-plus-type name into a column position in queryField. With types "local,for"
     * and flag "begin", merge yields beginlocal and beginfor. beginfor is then matched by the full
     * text "debitfor-creditfor beginfor", because queryField stores select entries verbatim, alias
     * included.
     */
    private int[] setIndexes(final String flag) {
        final List<Integer> list = new ArrayList<Integer>();
        final List<String> merge = this.merge(flag);
        for (final String field : merge) {
            switch (field) {
                case "beginqty": {
                    list.add(this.queryField.indexOf("debitqty-creditqty beginqty"));
                    break;
                }
                case "debitlocal":
                case "creditlocal":
                case "beginlocal": {
                    // Local amount entries are added by MulCurReportUtil, so they are matched by
                    // suffix rather than exact text. The first entry ending with the name wins. If
                    // no entry ends with it, Optional.get throws NoSuchElementException.
                    final Optional<String> fieldOptional = this.queryField.stream().filter(x -> x.endsWith(field)).findFirst();
                    list.add(this.queryField.indexOf(fieldOptional.get()));
                    break;
                }
                case "beginfor": {
                    list.add(this.queryField.indexOf("debitfor-creditfor beginfor"));
                    break;
                }
                default: {
                    // Plain names need an exact match. A name that was not selected, such as
                    // debitqty when quantities are hidden, yields -1.
                    list.add(this.queryField.indexOf(field));
                    break;
                }
            }
        }
        return list.stream().mapToInt(x -> x).toArray();
    }

    /**
     * Builds the cross product of comma-separated prefixes and the output index's comma-separated
     * types, prefix by prefix. Prefixes "a,b" with types "local,for" give alocal, afor, blocal,
     * bfor.
     */
    private List<String> merge(final String prefix) {
        final List<String> list = new ArrayList<String>();
        for (final String pre : prefix.split(",")) {
            for (final String suf : this.accBalQuery.getOutPutIndex().getTypes().split(",")) {
                list.add(pre + suf);
            }
        }
        return list;
    }

    private void initQFilters() {
        final List<QFilter> list = new ArrayList<QFilter>();
        list.add(new QFilter("org", "in", this.qpRpt.getFilteredChildOrg()));
        list.add(new QFilter("booktype", "=", this.qpRpt.getBookType()));
        list.add(new QFilter("accounttable", "=", this.qpRpt.getAccountTable()));
        list.add(new QFilter("period", "<=", this.qpRpt.getEndPeriod()));
        // Integer division followed by multiplication rounds the end period down to a multiple of
        // GLUtil.TYPE_PERIOD_L. Only rows from that bound through the end period are read.
        list.add(new QFilter("period", ">=", this.qpRpt.getEndPeriod() / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
        list.add(new QFilter("calculated", "=", "0"));
        // The account filter is added only when a master id set exists. It covers the keys of both
        // the master id map and the all-master id map, gathered into one set so that duplicates
        // collapse.
        if (this.qpRpt.getMasterIdSet() != null) {
            final Set<Object> mids = this.accBalQuery.getMasterIdMap().keySet().stream().collect(Collectors.toSet());
            if (!this.accBalQuery.getAllMasterIdMap().isEmpty()) {
                this.accBalQuery.getAllMasterIdMap().keySet().stream().forEach(x -> mids.add(x));
            }
            list.add(new QFilter("account", "in", mids));
        }
        // A currency filter applies only to a single chosen currency. Synchronized or all-currency
        // queries read every currency.
        if (!this.qpRpt.isSynCurrency() && !this.qpRpt.isAllCurrency()) {
            list.add(new QFilter("currency", "=", this.qpRpt.getCurrency()));
        }
        list.addAll(this.qpRpt.getComAssistFiltersForBill(key -> key));
        this.qFilters = list.toArray(new QFilter[0]);
    }

    /**
     * The order of this list fixes every index in the class. Optional columns appear only when
     * their report option is on, so later positions shift with the options.
     */
    private void initQueryField() {
        //查询字段
        final List<String> sels = new ArrayList<String>();
        sels.add("account");
        if (this.qpRpt.isQueryCurrency()) {
            sels.add("currency");
        }
        //辅助项
        if (!this.qpRpt.getComAssistValsList().isEmpty()) {
            this.qpRpt.getComAssistValsList().stream().forEach(x -> sels.add(x.t1));
        }
        if (this.qpRpt.isShowOrg() || this.qpRpt.isShowRpt() || this.qpRpt.isShowOrgTree()) {
            sels.add("org");
        }
        if (this.qpRpt.isShowAssist()) {
            sels.add("assgrp");
        }
        if (this.qpRpt.isShowQty()) {
            sels.add("debitqty");
            sels.add("creditqty");
            // Kept as an expression with an alias, because setIndexes looks up this exact string.
            sels.add("debitqty-creditqty beginqty");
            sels.add("measureunit");
        }
        sels.add("period");
        sels.add("count");
        final String mulcur = this.qpRpt.getFilterInfo().getString("mulcur");
        MulCurReportUtil.addBalanceLogAmountFields(sels, mulcur);
        if (this.qpRpt.isQueryCurrency()) {
            sels.add("debitfor");
            sels.add("creditfor");
            sels.add("debitfor-creditfor beginfor");
        }
        // List.toString gives "[a, b]", so stripping the brackets leaves a comma-separated select
        // clause.
        this.selectField = sels.toString().replace("[", "").replace("]", "");
        this.queryField = new ArrayList<String>(sels.size());
        for (final String sel : sels) {
            this.queryField.add(sel);
        }
    }


    /**
     * 实现接口方法-------------------------------------------------------------------------------------
     */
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
        // A null argument falls back to the filters built in the constructor.
        filters = ((filters == null) ? this.qFilters : filters);
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_balance_log",
                this.selectField, filters, null);
    }
    //回调函数
    @Override
    public OutPutFunction getOutPutFunction() {
        return this.outPutFunction;
    }

    /**
     * 分组字段的index
     */
    private void initGroupIndexes() {
        final List<Integer> list = new ArrayList<Integer>(5);
        // Group-by fields that are absent from the select list get -1.
        for (final String groupByField : this.accBalQuery.getGroupByFields()) {
            list.add(this.queryField.indexOf(groupByField));
        }
        this.groupIndexes = list.stream().mapToInt(x -> x).toArray();
    }

    public int[] getGroupIndexes() {
        return this.groupIndexes;
    }

    public int[] getDebitIndexes() {
        return this.debitIndexes;
    }

    public int[] getCreditIndexes() {
        return this.creditIndexes;
    }

    public int getPeriodIndex() {
        return this.periodIndex;
    }

    public int getEntryDCIndex() {
        return this.entryDCIndex;
    }

    public int getAccountIndex() {
        return this.accountIndex;
    }

    public int getOrgIndex() {
        return this.orgIndex;
    }

    public int getCountIndex() {
        return this.countIndex;
    }

    /**
     * Lets a caller replace the count position after construction.
     */
    public void setCountIndex(final int countIndex) {
        this.countIndex = countIndex;
    }

    public int[] getBeginIndexes() {
        return this.beginIndexes;
    }

    public void setBeginIndexes(final int[] beginIndexes) {
        this.beginIndexes = beginIndexes;
    }
}
