/*
 * Reads the gl_balance rows behind one summarised BalSumGroup of the trial balance, always
 * including assgrp. The constructor resolves the org, currency and account scope from the group
 * and the context, then runs the query at once and keeps the iterator. getData returns that same
 * iterator each time, so a second caller sees whatever rows the first left unread.
 */
package kd.fi.gl.report.accbalance.v2.ds.impl;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.AccBalQueryUtil;
import kd.fi.gl.report.accbalance.v2.ds.IDataSource;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.IBalanceRow;
import kd.fi.gl.report.accbalance.v2.model.StateChart;
import kd.fi.gl.report.accbalance.v2.model.StreamBalRow;

public class DetailBalanceDS implements IDataSource {

	private final Iterator<IBalanceRow> inner;

	public DetailBalanceDS(BalSumGroup balSumGroup, AccBalQueryContext context) {
		long currencyId = balSumGroup.getCurrencyId();
		long selectCur = context.getQueryParam().getCurrency();
		// A group without its own currency (id <= 0) falls back to the currency chosen in the
		// query. If neither is set, curIds stays empty and replaceFilter adds no currency filter.
		if (currencyId <= 0 && selectCur > 0) {
			currencyId = selectCur;
		}
		// An org id <= 0 means the group is not tied to one org, so every entity org in the
		// context is queried.
		Set<Long> orgs = balSumGroup.getOrgId() <= 0 ? context.getEntityOrgIdSet() : Sets.newHashSet(balSumGroup.getOrgId());
		List<Long> curIds = currencyId > 0 ? Collections.singletonList(currencyId) : Collections.emptyList();
		// The group's account id is turned into its long number, then into the account master ids
		// the context holds for that number.
		List<Long> acctMids = context.getEOrgAcctMidsByLongNum(context.getLongNumByMid(balSumGroup.getAccountId()));
		// The true flag tells every row wrapper that assgrp is present, matching the column forced
		// into getRawDs.
		inner = AccBalQueryUtil.createItr(getRawDs(orgs, curIds, acctMids, context),
				row -> new StreamBalRow(row, context, true));
	}

	/**
	 * Always reads gl_balance with assgrp. It is added here only when the shared field list
	 * does not already contain it.
	 */
	static DataSet getRawDs(Set<Long> org, List<Long> currency, List<Long> account, AccBalQueryContext context) {
		MulOrgQPRpt queryParam = context.getQueryParam();
		StateChart stateChart = context.getStateChart();
		List<String> selectFields = AccBalanceDs.getSelectFields(queryParam, stateChart);
		if (!selectFields.contains("assgrp")) {
			selectFields.add("assgrp");
		}
		String fields = String.join(", ", selectFields);
		List<QFilter> baseFilters = AccBalQueryUtil.getBalBaseFilters(queryParam, org, account);
		List<QFilter> filters = replaceFilter(baseFilters, org, currency, account);
		String orderBys = getOrderBys(stateChart, context.getCommonAssistKeys());
		return QueryServiceHelper.queryDataSet("AccBalanceDS#getDs", "gl_balance", fields,
				filters.toArray(new QFilter[0]), orderBys);
	}

	/**
	 * Properties whose base filters replaceFilter swaps for the group-specific ones.
	 */
	private static final Set<String> SUM_FIELDS = new HashSet<>(Arrays.asList("org", "currency", "account"));

	static List<QFilter> replaceFilter(List<QFilter> baseFilters, Set<Long> org, List<Long> currency,
			List<Long> account) {
		// Changes and returns the list passed in. It drops the base org, currency and account
		// filters, then adds an in-filter only for each non-empty collection. An empty or null
		// collection leaves that dimension unfiltered.
		baseFilters.removeIf(filter -> SUM_FIELDS.contains(filter.getProperty()));
		if (CollectionUtils.isNotEmpty(org)) {
			baseFilters.add(new QFilter("org", "in", org));
		}
		if (CollectionUtils.isNotEmpty(currency)) {
			baseFilters.add(new QFilter("currency", "in", currency));
		}
		if (CollectionUtils.isNotEmpty(account)) {
			baseFilters.add(new QFilter("account", "in", account));
		}
		return baseFilters;
	}

	/**
	 * Orders by assgrp, then measureunit, then the common assist keys, taking each only when its
	 * flag is set. With none it returns an empty string.
	 */
	static String getOrderBys(StateChart stateChart, List<String> comAssists) {
		List<String> orderBys = new ArrayList<>();
		if (stateChart.isShowAssist()) {
			orderBys.add("assgrp");
		}
		if (stateChart.isShowQty()) {
			orderBys.add("measureunit");
		}
		orderBys.addAll(comAssists);
		return String.join(",", orderBys);
	}

	@Override
	public Iterator<IBalanceRow> getData() {
		return inner;
	}

}
