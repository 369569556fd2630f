/*
 * Reads profit-and-loss voucher entries from gl_voucher, from the first period of the year through
 * the end period, and wraps each row as a StreamPLVchRow. getFilters bounds the org, book type,
 * period range, accounts, currency, status and source type. getSelectFields turns entry-level
 * columns into the aliases the balance sources use (account, currency, debitfor, creditfor,
 * debitqty, creditqty).
 */
package kd.fi.gl.report.accbalance.v2.ds.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.AccBalQueryUtil;
import kd.fi.gl.report.accbalance.v2.ds.IDataSource;
import kd.fi.gl.report.accbalance.v2.model.IBalanceRow;
import kd.fi.gl.report.accbalance.v2.model.StateChart;
import kd.fi.gl.report.accbalance.v2.model.StreamPLVchRow;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulCurReportUtil;

/**
 * 损益类科目发生数据源
 * 
 *
 */
public class PLVoucherDS implements IDataSource {

	public static PLVoucherDS getInstance() {
		return new PLVoucherDS();
	}

	@Override
	public Iterator<IBalanceRow> getData() {
		AccBalQueryContext context = AccBalQueryContext.getCurrent();
		return AccBalQueryUtil.createItr(getDs(context), row -> new StreamPLVchRow(row, context));
	}

	private DataSet getDs(AccBalQueryContext context) {
		MulOrgQPRpt queryParam = context.getQueryParam();
		// The orgs here are all entity orgs of the context, unlike the PL-init org list used for
		// initial balances.
		List<QFilter> filters = getFilters(queryParam, context.getEntityOrgIdSet(), context.getAcctMids());
		return QueryServiceHelper.queryDataSet("PLVoucherDS", "gl_voucher",
				String.join(", ", getSelectFields(queryParam, context.getStateChart())),
				filters.toArray(new QFilter[0]), null);
	}

	private List<QFilter> getFilters(MulOrgQPRpt qpRpt, Set<Long> orgIds, List<Long> acctMids) {
		List<QFilter> list = new ArrayList<>();
		list.add(new QFilter("org", "in", orgIds));
		list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
		// 取本年累计需要查询从本年首期至结束期间的凭证
		DynamicObject curYearMinPeriod = GLUtil.getCurYearMinPeriod(qpRpt.getStartPeriod());
		// The lower bound is the first period of the year that holds the start period. For
		// example, a start period in month 5 still pulls months 1 to 4, so the year-to-date sums
		// include them.
		list.add(new QFilter("period", ">=", curYearMinPeriod.getPkValue()));
		list.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
		list.add(new QFilter("entries.account.masterid", "in", acctMids));
		if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
			list.add(new QFilter("entries.currency", "=", qpRpt.getCurrency()));
		}
		list.add(new QFilter("billstatus", "in", new String[] { "B", "C" }));
		list.add(new QFilter("sourcetype", "=", "1"));
		// Assist filter keys get the "entries." prefix because they live on the voucher entries.
		list.addAll(qpRpt.getComAssistFiltersForBill(key -> "entries." + key));
		return list;
	}

	private List<String> getSelectFields(MulOrgQPRpt qpRpt, StateChart stateChart) {
		List<String> sels = new ArrayList<>();
		sels.add("entries.account.masterid account");
		// Common assist columns are selected only when assist values were supplied, each aliased
		// back to its bare key.
		if (!qpRpt.getComAssistValsList().isEmpty()) {
			qpRpt.getCommonAssistKeys().forEach(x -> sels.add("entries." + x + " " + x));
		}
		if (stateChart.isShowOrg()) {
			sels.add("org org");
		}
		if (stateChart.isShowAssist()) {
			sels.add("entries.assgrp assgrp");
		}
		sels.add("period");
		sels.addAll(MulCurReportUtil.getVoucherLocalAmountFields3(qpRpt.getLocaleCurType()));
		// 发生额固定 分录货币金额，本位币金额
		if (stateChart.isQueryCurrency()) {
			sels.add("entries.currency currency");
			sels.add("entries.debitori debitfor");
			sels.add("entries.creditori creditfor");
		}
		if (stateChart.isShowQty()) {
			// Quantity is split by entry direction. entrydc '1' fills debitqty and '-1' fills
			// creditqty, and the other column gets 0.0. For example, an entry with entrydc '1' and
			// quantity 3 yields debitqty 3 and creditqty 0.
			sels.add("case when entries.entrydc ='1' then entries.quantity else 0.0 end as debitqty");
			sels.add("case when entries.entrydc ='-1' then entries.quantity else 0.0 end as creditqty");
			sels.add("entries.measureunit measureunit");
		}
		return sels;
	}

}
