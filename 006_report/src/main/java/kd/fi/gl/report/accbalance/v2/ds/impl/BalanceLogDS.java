/*
 * Sums the entries of gl_balance_log that are not yet calculated into grouped totals, and wraps
 * each grouped row as a StreamBalLogRow. getFields splits the columns into group-by keys and
 * summed amounts. getDs turns the amounts into sum expressions and runs one ORM aggregate.
 * getFilters reuses the base balance filters, without any end-period bound.
 */
package kd.fi.gl.report.accbalance.v2.ds.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.AccBalQueryUtil;
import kd.fi.gl.report.accbalance.v2.ds.IDataSource;
import kd.fi.gl.report.accbalance.v2.model.IBalanceRow;
import kd.fi.gl.report.accbalance.v2.model.StateChart;
import kd.fi.gl.report.accbalance.v2.model.StreamBalLogRow;
import kd.fi.gl.util.MulCurReportUtil;

public class BalanceLogDS implements IDataSource {

	public static BalanceLogDS getInstance() {
		return new BalanceLogDS();
	}

	@Override
	public Iterator<IBalanceRow> getData() {
		AccBalQueryContext context = AccBalQueryContext.getCurrent();
		return AccBalQueryUtil.createItr(getDs(context), row -> new StreamBalLogRow(row, context));
	}

	private DataSet getDs(AccBalQueryContext context) {
		MulOrgQPRpt queryParam = context.getQueryParam();
		List<QFilter> filters = getFilters(queryParam, context);
		Tuple<String[], String[]> grpAndAmtFields = getFields(queryParam, context.getStateChart());
		// An amount entry may carry an alias after a space. For example, "x y" becomes "sum(x) y",
		// and a plain "count" becomes "sum(count) count".
		String[] sumFields = Arrays.stream(grpAndAmtFields.item2).map(amt -> {
			String aliaName = amt;
			String oriName = amt;
			if (amt.contains(" ")) {
				String[] splits = amt.split(" ");
				oriName = splits[0];
				aliaName = splits[1];
			}
			return String.format("sum(%s) %s", oriName, aliaName);
		}).toArray(String[]::new);
		ORM orm = ORM.create();
		// limit(0, 1_000_000) keeps at most the first million grouped rows.
		return orm.aggregate("BalanceLogDS", "gl_balance_log", sumFields, filters.toArray(new QFilter[0]),
				grpAndAmtFields.item1).limit(0, 1_000_000);
	}

	private List<QFilter> getFilters(MulOrgQPRpt queryParam, AccBalQueryContext context) {
		List<QFilter> balFilter = AccBalQueryUtil.getBalBaseFilters(queryParam, context);
		// Every base filter on endperiod is removed before the calculated = "0" restriction is
		// added.
		balFilter.removeIf(x -> "endperiod".equals(x.getProperty()));
		balFilter.add(new QFilter("calculated", "=", "0"));
		return balFilter;
	}

	/**
	 * item1 holds the group-by columns and item2 the summed columns. period is appended last, so
	 * every group is also split by period. currency and measureunit become group keys only when
	 * foreign amounts or quantities are summed.
	 */
	protected static Tuple<String[], String[]> getFields(MulOrgQPRpt queryParam, StateChart stateChart) {
		List<String> grpFields = new ArrayList<>();
		List<String> amtFields = new ArrayList<>();
		if (stateChart.isShowOrg()) {
			grpFields.add("org");
		}
		grpFields.add("account");
		grpFields.addAll(queryParam.getCommonAssistKeys());
		if (stateChart.isShowAssist()) {
			grpFields.add("assgrp");
		}
		amtFields.add("count");
		MulCurReportUtil.addBalanceLogAmountFields2(amtFields, queryParam.getLocaleCurType());
		if (stateChart.isQueryCurrency()) {
			grpFields.add("currency");
			amtFields.add("debitfor");
			amtFields.add("creditfor");
		}
		if (stateChart.isShowQty()) {
			grpFields.add("measureunit");
			amtFields.add("debitqty");
			amtFields.add("creditqty");
		}
		grpFields.add("period");
		return new Tuple<>(grpFields.toArray(new String[0]), amtFields.toArray(new String[0]));
	}

}
