/*
 * Queries stored balances for the trial balance report and wraps each result row in a
 * StreamBalRow. getData takes the current query context and hands it to getDs. getDs picks the
 * table from the state chart: gl_balance when assistant groups are queried, otherwise
 * gl_acctbalance. getSelectFields builds the column list, which DetailBalanceDS also reuses.
 */
package kd.fi.gl.report.accbalance.v2.ds.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.AccBalQueryUtil;
import kd.fi.gl.report.accbalance.v2.ds.IDataSource;
import kd.fi.gl.report.accbalance.v2.model.IBalanceRow;
import kd.fi.gl.report.accbalance.v2.model.StateChart;
import kd.fi.gl.report.accbalance.v2.model.StreamBalRow;
import kd.fi.gl.util.MulCurReportUtil;

/**
 * 试算平衡表数据源查询
 * 
 *
 */
public class AccBalanceDs implements IDataSource {

	public static AccBalanceDs getInstance() {
		return new AccBalanceDs();
	}

	@Override
	public Iterator<IBalanceRow> getData() {
		AccBalQueryContext context = AccBalQueryContext.getCurrent();
		boolean queryAssgrp = context.getStateChart().isQueryAssgrp();
		// The assgrp flag is read once, so every row wrapper uses the same flag that decided the
		// table in getDs.
		return AccBalQueryUtil.createItr(getDs(context), row -> new StreamBalRow(row, context, queryAssgrp));
	}

	static DataSet getDs(AccBalQueryContext context) {
		MulOrgQPRpt queryParam = context.getQueryParam();
		StateChart stateChart = context.getStateChart();
		String fields = String.join(", ", getSelectFields(queryParam, stateChart));
		List<QFilter> filters = AccBalQueryUtil.getBalBaseFilters(queryParam, context);
		// 不开辅助核算查分表
		// 查询辅助核算维度，且查询辅助核算数据，查余额表
		String balEntity = stateChart.isQueryAssgrp() ? "gl_balance" : "gl_acctbalance";
		return QueryServiceHelper.queryDataSet("AccBalanceDS#getDs", balEntity, fields, filters.toArray(new QFilter[0]),
				null);
	}

	/**
	 * Builds a new mutable list on each call, so callers may append to it. The order is org,
	 * account, count, the common assist keys, period and endperiod. Optional assgrp, local
	 * amounts, foreign-currency and quantity columns follow.
	 */
	protected static List<String> getSelectFields(MulOrgQPRpt queryParam, StateChart stateChart) {
		List<String> fields = new ArrayList<>(16);
		fields.add("org");
		fields.add("account");
		fields.add("count");
		fields.addAll(queryParam.getCommonAssistKeys());
		fields.add("period");
		fields.add("endperiod");
		// assgrp is added under the same condition that makes getDs read gl_balance.
		if (stateChart.isQueryAssgrp()) {
			fields.add("assgrp");
		}
		MulCurReportUtil.addBalanceAmountFields(fields, queryParam.getLocaleCurType());
		if (stateChart.isQueryCurrency()) {
			fields.add("currency");
			fields.add("beginfor");
			fields.add("debitfor");
			fields.add("creditfor");
			fields.add("endfor");
			fields.add("yeardebitfor");
			fields.add("yearcreditfor");
		}
		if (stateChart.isShowQty()) {
			fields.add("measureunit");
			fields.add("beginqty");
			fields.add("debitqty");
			fields.add("creditqty");
			fields.add("endqty");
			fields.add("yeardebitqty");
			fields.add("yearcreditqty");
		}
		return fields;
	}

}
