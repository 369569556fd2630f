/*
 * Prepares the query against the balance entity (the select list, the filters and the row
 * positions that AccBalBalFunction reads), then runs it in getDataSet. The constructor must run
 * initQueryField first, because initGroupIndexes and initIndexes look names up in queryField. The
 * output function is created last and reads the selector back through getReportQuery. Every index
 * is a position in queryField, which follows the column order of the select string; indexOf yields
 * -1 for a name that is not selected.
 */
package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.Tuple2;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulCurReportUtil;

public class AccBalBalSelector implements ISelector {
	
	/**
	 * The # is replaced by a suffix for each currency or quantity kind, so each prefix becomes a
	 * column such as beginfor or endqty.
	 */
	private static String INPUT_AMOUNT_FIELD = "begin#,debit#,credit#,yeardebit#,yearcredit#,end#";
	private static String INPUT_COUNT_FIELD = "count";
	private MulOrgQPRpt qpRpt;
	private AccBalReportQuery accBalQuery;
	/**
	 * Column names in select order, using the alias where a select entry has one, so indexOf gives
	 * the position in a row.
	 */
	private List<String> queryField;
	private String selectField;
	private QFilter[] qFilters;
	
	private OutPutFunction outPutFunction;

	private int accountIndex;
	private int orgIndex;
	private int periodIndex;
	private int endPeriodIndex;
	private int countIndex;
	private int[] groupIndexes;
	private int[] beginIndexes;
	private int[] debitIndexes;
	private int[] creditIndexes;
	private int[] yearDebitIndexes;
	private int[] yearCreditIndexes;
	private int[] endIndexes;
	
	public AccBalBalSelector(AccBalReportQuery accBalQuery) {
		this.accBalQuery = accBalQuery;
		this.qpRpt = accBalQuery.getQueryParam();
		
		this.initQueryField();
		this.initQFilters();
		this.initGroupIndexes();
		this.initIndexes();
		
		this.outPutFunction = new AccBalBalFunction(this);
	}
	
	private void initIndexes() {
		beginIndexes = setIndexes("begin");
		debitIndexes = setIndexes("debit");
		creditIndexes = setIndexes("credit");
		yearDebitIndexes = setIndexes("yeardebit");
		yearCreditIndexes = setIndexes("yearcredit");
		endIndexes = setIndexes("end");
		
		// count and endperiod are always selected and org is forced in. period appears only if it
		// is a group-by field or the period view is off.
		accountIndex = queryField.indexOf("account");
		orgIndex = queryField.indexOf("org");
		periodIndex = queryField.indexOf("period");
		endPeriodIndex = queryField.indexOf("endperiod");
		countIndex = queryField.indexOf("count");
	}
	
	/**
	 * Builds one index per name from merge and keeps their order, which is the order the output
	 * index arrays are paired with.
	 */
	private int[] setIndexes(String flag) {
		List<Integer> list = new ArrayList<>(18);
		for(String field : this.merge(flag)) {
			list.add(queryField.indexOf(field));
		}
		return list.stream().mapToInt(x->x).toArray();
	}
	
	/**
	 * Crosses each comma-separated prefix with each type suffix from the output index, prefix
	 * first. For example, prefix debit with types a,b gives debita, debitb.
	 */
	private String[] merge(String prefix) {
		List<String> list = new ArrayList<>();
		for(String pre : prefix.split(",")) {
			for(String suf : this.accBalQuery.getOutPutIndex().getTypes().split(",")) {
				list.add(pre + suf);
			}
		}
		return list.toArray(new String[0]);
	}

	private void initQFilters() {	
		List<QFilter> list = new ArrayList<>();
		list.add(new QFilter("org", "in", qpRpt.getFilteredChildOrg()));
		list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
		list.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
		// Keeps only balance rows whose endperiod is among the ids PeriodUtil returns as later
		// than the start period for the filtered child orgs.
		list.add(new QFilter("endperiod", "in", PeriodUtil.getAvailableEndPeriodIds(">", qpRpt.getStartPeriod(), qpRpt.getFilteredChildOrg().toArray(new Long[0]))));
		list.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
		// The lower bound is the end period rounded down to a multiple of TYPE_PERIOD_L.
		list.add(new QFilter("period", ">=", qpRpt.getEndPeriod() / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));

		// Joins the keys of both master id maps into one set, so an id found in both appears once
		// in the account filter.
		if(qpRpt.getMasterIdSet() != null) {
			Set<Object> mids = this.accBalQuery.getMasterIdMap().keySet().stream().collect(Collectors.toSet());
			if(!this.accBalQuery.getAllMasterIdMap().isEmpty()){
				this.accBalQuery.getAllMasterIdMap().keySet().stream().forEach(x -> mids.add(x));
			}
			list.add(new QFilter("account", "in", mids));
		}

		// Currency is filtered only when a single currency is chosen, not for synchronized or all
		// currencies.
		if(!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
			list.add(new QFilter("currency", "=", qpRpt.getCurrency()));
		}
		
		list.addAll(qpRpt.getComAssistFiltersForBal());
		
		qFilters = list.toArray(new QFilter[0]);
	}

	/**
	 * Adds an in-filter on prefix plus field key for each tuple that has values. Tuples with an
	 * empty set add no filter.
	 */
	private static List<QFilter> buildComAssistQFilters(String prefix, List<Tuple2<String, Set<Long>>> comAssistVals) {
		List<QFilter> comAssistQfilters = new ArrayList<>(8);
		for (Tuple2<String, Set<Long>> tuple2 : comAssistVals) {
			String fieldKey = tuple2.t1;
			Set<Long> vals = tuple2.t2;
			if (!vals.isEmpty()) {
				comAssistQfilters.add(new QFilter(prefix + fieldKey, "in", vals));
			}
		}
		return comAssistQfilters;
	}
	
	private void initGroupIndexes() {
		List<Integer> list = new ArrayList<>(5);
		for(String groupByField : this.accBalQuery.getGroupByFields()) {
			list.add(queryField.indexOf(groupByField));
		}
		groupIndexes = list.stream().mapToInt(x->x).toArray();
	}

	private void initQueryField() {
		List<String> selList = new ArrayList<>();
		Collections.addAll(selList, this.accBalQuery.getGroupByFields());
		// org is added when it is not a group-by field, since the output function looks up org
		// start periods and rates from that column.
		if(!selList.contains("org")) {
			selList.add("org");
		}
		selList.add(INPUT_COUNT_FIELD);
		String mulcur = qpRpt.getFilterInfo().getString("mulcur");//报表本位币
		MulCurReportUtil.addBalanceAmountFields(selList, INPUT_AMOUNT_FIELD, mulcur);
		if(qpRpt.isQueryCurrency()) {
			Collections.addAll(selList, INPUT_AMOUNT_FIELD.replace("#", "for").split(","));
		}
		if(qpRpt.isShowQty()) {
			Collections.addAll(selList, INPUT_AMOUNT_FIELD.replace("#", "qty").split(","));
		}
		if(!qpRpt.isShowPeriod()) {
			selList.add("period");
		}
		selList.add("endperiod");
		
		// List.toString joins the entries with ", ", so stripping the brackets leaves a select
		// string such as "a, b c".
		selectField = selList.toString().replace("[", "").replace("]", "");
		queryField = new ArrayList<>();
		for(String sel : selList) {
			// An entry of the form "expr alias" is recorded by its alias; for example, "b c"
			// becomes c.
			String[] split = sel.split(" ");
			if(split.length == 1) {
				queryField.add(split[0]);
			}else {
				queryField.add(split[1]);
			}
		}
	}
	
	@Override
	public List<String> getQueryFields() {
		return queryField;
	}

	@Override
	public QFilter[] getQFilters() {
		return qFilters;
	}

	@Override
	public AccBalReportQuery getReportQuery() {
		return accBalQuery;
	}

	@Override
	public DataSet getDataSet(QFilter[] filters) {
		// A null argument falls back to the filters built in the constructor.
		filters = filters == null ? qFilters : filters;
		// 系统参数gl_acctbalance排除辅助核算之后，科目表汇总余额表的性能优化
		boolean enableAcctBalQuery = !qpRpt.isShowAssist() && BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.balance.enableacctbalquery", false);
		String entity = enableAcctBalQuery ? "gl_acctbalance" : "gl_balance"; // 科目表余额扩展表
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, selectField, filters, null);
		if(DebugTrace.enable()) {
			DataSetHelper.logDataSet(this.getClass().getName(), dataSet);
		}
		return dataSet;
	}

	@Override
	public OutPutFunction getOutPutFunction() {
		return outPutFunction;
	}
	
	public int getAccountIndex() {
		return accountIndex;
	}

	public int getPeriodIndex() {
		return periodIndex;
	}
	
	public int getEndPeriodIndex() {
		return endPeriodIndex;
	}

	public int[] getGroupIndexes() {
		return groupIndexes;
	}
	
	public int[] getBeginIndexes() {
		return beginIndexes;
	}

	public int[] getDebitIndexes() {
		return debitIndexes;
	}

	public int[] getCreditIndexes() {
		return creditIndexes;
	}

	public int[] getYearDebitIndexes() {
		return yearDebitIndexes;
	}

	public int[] getYearCreditIndexes() {
		return yearCreditIndexes;
	}

	public int[] getEndIndexes() {
		return endIndexes;
	}

	public int getCountIndex() {
		return countIndex;
	}

	public int getOrgIndex() {
		return orgIndex;
	}

}
