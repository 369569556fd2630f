/*
 * Reads the initial balances of profit-and-loss accounts from gl_initbalance and wraps each row as
 * a StreamPLInitBalRow. getDs combines getFilters and getSelectFields into one query. Both helpers
 * are protected instance methods, so PLProfitInitBalanceDS overrides them and still reuses getDs
 * and its query.
 */
package kd.fi.gl.report.accbalance.v2.ds.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.AccBalQueryUtil;
import kd.fi.gl.report.accbalance.v2.ds.IDataSource;
import kd.fi.gl.report.accbalance.v2.model.IBalanceRow;
import kd.fi.gl.report.accbalance.v2.model.StateChart;
import kd.fi.gl.report.accbalance.v2.model.StreamPLInitBalRow;
import kd.fi.gl.util.MulCurReportUtil;

/**
 * 损益类科目初始化数据导入数据源
 * 
 *
 */
public class PLInitBalanceDS implements IDataSource {

    public static PLInitBalanceDS getInstance() {
        return new PLInitBalanceDS();
    }

    @Override
    public Iterator<IBalanceRow> getData() {
        AccBalQueryContext context = AccBalQueryContext.getCurrent();
        return AccBalQueryUtil.createItr(getDs(context), row -> new StreamPLInitBalRow(row, context));
    }

    protected DataSet getDs(AccBalQueryContext context) {
        MulOrgQPRpt queryParam = context.getQueryParam();
        // The orgs come from the context's PL-init org list, not from all entity orgs.
        List<QFilter> filters = getFilters(queryParam, context.getPLInitOrgs(), context.getAcctMids());
        return QueryServiceHelper.queryDataSet("PLInitBalanceDS", "gl_initbalance",
                String.join(", ", getSelectFields(queryParam, context.getStateChart())),
                filters.toArray(new QFilter[0]), null);
    }

    protected List<QFilter> getFilters(MulOrgQPRpt qpRpt, List<Long> orgIds, List<Long> acctMids) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        filters.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
        // A single-currency filter applies only when the query neither syncs currencies nor covers
        // all currencies.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            filters.add(new QFilter("currency", "=", qpRpt.getCurrency()));
        }
        // With no account master ids, the account scope stays open and only the pltype filter
        // below restricts accounts.
        if (CollectionUtils.isNotEmpty(acctMids)) {
            filters.add(new QFilter("account.masterid", "in", acctMids));
        }
        // Rows whose account pltype is "0" are excluded.
        filters.add(new QFilter("account.pltype", "!=", "0"));
        // The identity mapping uses the assist keys as they are, whereas PLVoucherDS prefixes them
        // with "entries.".
        filters.addAll(qpRpt.getComAssistFiltersForBill(x -> x));
        return filters;
    }

    /**
     * The account master id is aliased as account, matching the column name used by the other
     * sources. org is selected only when it is shown; the subclass forces it in.
     */
    protected List<String> getSelectFields(MulOrgQPRpt queryParam, StateChart stateChart) {
        List<String> fields = new ArrayList<>();
        if (stateChart.isShowOrg()) {
            fields.add("org");
        }
        fields.add("account.masterid account");
        fields.addAll(queryParam.getCommonAssistKeys());
        if (stateChart.isShowAssist()) {
            fields.add("assgrp");
        }
        fields.addAll(MulCurReportUtil.getInitBalanceLocalAmountFields2(queryParam.getLocaleCurType()));
        if (stateChart.isQueryCurrency()) {
            fields.add("currency");
            fields.add("yeardebitfor");
            fields.add("yearcreditfor");
            fields.add("yearprofitdebitfor");
            fields.add("yearprofitcreditfor");
        }
        if (stateChart.isShowQty()) {
            fields.add("measureunit");
            fields.add("yeardebitqty");
            fields.add("yearcreditqty");
            fields.add("yearprofitdebitqty");
            fields.add("yearprofitcreditqty");
        }
        return fields;
    }
}
