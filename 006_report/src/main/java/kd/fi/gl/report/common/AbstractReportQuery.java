/*
 * Builds the row layout and the summing rules that a general-ledger report query groups its data
 * by. After the superclass loads the account maps, the constructor builds rowMeta from the query's
 * display options. It then builds three DataSchema chains into a SumSchema: one for leaf accounts,
 * one for rolled-up parent accounts and one for the total. Subclasses supply the count field names
 * and an amount field template, whose # is replaced by for, local, qty or rpt.
 */
package kd.fi.gl.report.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.OrgType;
import kd.fi.gl.report.QueryParamRpt;

public abstract class AbstractReportQuery extends AbstractAccReportQuery {
	
	private SumSchema sumSchema;
	private RowMeta rowMeta;
	
	/**
	 * initRowMeta must run before initSumSchema, because every DataSchema is created with
	 * getRowMeta(). getAmountField and getCountField run during this constructor, before subclass
	 * fields are initialized, so their results must not depend on subclass instance state.
	 */
	public AbstractReportQuery(QueryParamRpt qpRpt) {
		super(qpRpt,true);
		
		initRowMeta();
		
		initSumSchema();
	}
	
	/**
	 * The total groups by currency only when foreign amounts are summed; otherwise it has no
	 * grouping columns.
	 */
	private DataSchema getTotalSchema() {
		boolean includeFor = isSumForAmt();
		String[] groupBy =  includeFor ? new String[] {"currency"} : new String[0];
		String[] sumBy = getSumBy(includeFor, isSumLocalAmt(), false);
		return getDataSchema(groupBy, sumBy);
	}

	private void initSumSchema() {
		DataSchema leafSchema = getDataSchema(false);
		DataSchema parentSchema = getDataSchema(true);
		DataSchema totalSchema = getTotalSchema();
		sumSchema = new SumSchema(leafSchema, parentSchema, totalSchema);
	}
	
	/**
	 * 获取DataSchema， rolledUpAcct表示归并上级科目
	 */
	private DataSchema getDataSchema(boolean rolledUpAcct) {
		// Levels go from most detailed to least: leaf or parent, org, currency, account. The
		// account schema is never null, so the result is never null.
		DataSchema leafSchema = null;
		leafSchema = put(leafSchema, rolledUpAcct ? getParentLeafSchema() : getLeafSchema());
		leafSchema = put(leafSchema, getOrgSchema());
		leafSchema = put(leafSchema, getCurSchema());
		leafSchema = put(leafSchema, getAccountSchema());
		return leafSchema;
	}
	
	/**
	 * The first non-null schema becomes the result, and each later input, null included, is passed
	 * to setParent on that same result. For example, with the leaf and org levels off, the
	 * currency schema is returned and the account schema goes to its setParent.
	 */
	private DataSchema put(DataSchema result, DataSchema input) {
		if (result == null) {
			result = input;
		} else {
			result.setParent(input);
		}
		return result;
	}

	private String[] accGrp = {"account", "period"};
	
	private DataSchema getAccountSchema() {
		boolean includeFor = isSumForAmt();
		String[] groupBy = includeFor
			? (qpRpt.isShowPeriod() ? curPeriodGrp : curGrp) 
			: accGrp;
		String[] sumBy = getSumBy(includeFor, isSumLocalAmt(), false);
		return getDataSchema(groupBy, sumBy);
	}
	
	
	private String[] curGrp = {"account", "currency"};
	private String[] curPeriodGrp = {"account", "currency", "period"};

	private DataSchema getCurSchema() {
		if (!sumUpCur()) {
			return null;
		}
		String[] sumBy = getSumBy(true, isSumLocalAmt(), false);
		String[] groupList = qpRpt.isShowPeriod() ? curPeriodGrp : curGrp;
		return getDataSchema(groupList, sumBy);
	}
	
	
	private String[] orgGrp = {"account", "currency", "org", "period"};

	private DataSchema getOrgSchema() {
		if (!sumUpOrg()) {
			return null;
		}
		String[] sumBy = getSumBy(true, true, false);
		String[] groupList = orgGrp;
		return getDataSchema(groupList, sumBy);
	}
	
	private String[] leafGrp = {"account", "currency", "org", "assgrp", "measureunit", "period"};
	
	/**
	 * Returns null unless assist, quantity, period or common assist detail is shown. Quantity is
	 * always summed here.
	 */
	private DataSchema getLeafSchema() {
		if (!sumUpLeaf()) {
			return null;
		}
		String[] sumBy = getSumBy(true, qpRpt.isShowOrg() || isSumLocalAmt() || qpRpt.isShowOrgTree(), true);
		String[] groupList = addComAssistList(leafGrp);
		return getDataSchema(groupList, sumBy);
	}
	
	
	private String[] parentGrp = {"account", "currency", "org", "measureunit", "period"};

	/**
	 * Applies only when quantities are shown. Unlike the leaf level, it has no assgrp or common
	 * assist columns.
	 */
	private DataSchema getParentLeafSchema() {
		if (!qpRpt.isShowQty()) {
			return null;
		}
		
		String[] sumBy = getSumBy(true, qpRpt.isShowOrg() || isSumLocalAmt() || qpRpt.isShowOrgTree(), true);
		String[] groupList = parentGrp;
		return getDataSchema(groupList, sumBy);
	}
	

	/**
	 * Starts from the count field, then appends the template once for each included kind, with #
	 * replaced. String.replace swaps every #, so a template listing several fields expands all of
	 * them. For count c and template x#, includeFor and includeLocal give {c, xfor, xlocal}, plus
	 * xrpt whenever isShowRpt is true.
	 */
	private String[] getSumBy(boolean includeFor, boolean includeLocal, boolean includeQty) {
		String str = getCountField();
		if (includeFor) {
			str += "," + getAmountField().replace("#", "for");
		}
		if (includeLocal) {
			str += "," + getAmountField().replace("#", "local");
		}
		if (includeQty) {
			str += "," + getAmountField().replace("#", "qty");
		}
		if(qpRpt.isShowRpt()) {
			str += "," + getAmountField().replace("#", "rpt");
		}
		return str.split(",");
	}

	/**
	 * Local amounts are summed for every org type except VIRTUAL_M.
	 */
	private boolean isSumLocalAmt() {
		return qpRpt.getOrgType() != OrgType.VIRTUAL_M;
	}

	private boolean isSumForAmt() {
		return qpRpt.getCurType() == CurType.FOREIGN || qpRpt.getCurType() == CurType.BASE;
	}

	private DataSchema getDataSchema(String[] groupBy, String[] sumBy) {
		return DataSchema.getDataSchema(groupBy, sumBy, getRowMeta());
	}

	/**
	 * When showcomassist is set, each t1 is appended into a new array, so the shared leafGrp array
	 * is not changed.
	 */
	private String[] addComAssistList(String[] groupBy){
		if(qpRpt.getFilterInfo().getBoolean("showcomassist")){
			List<String> comAssistList = Arrays.stream(groupBy).collect(Collectors.toList());
			qpRpt.getComAssistValsList().stream().forEach(x->{
				comAssistList.add(x.t1);
			});
			groupBy = comAssistList.toArray(new String[comAssistList.size()]);
		}
		return groupBy;
	}

	private boolean sumUpLeaf() {
		return qpRpt.isShowAssist() || qpRpt.isShowQty()
				|| qpRpt.isShowPeriod()||qpRpt.isShowComassist();
	}
	
	private boolean sumUpOrg() {
		return qpRpt.isShowOrg() || qpRpt.isShowOrgTree();
	}

	private boolean sumUpCur() {
		return qpRpt.isShowCurrency();
	}

	/**
	 * Group fields come first as Long and count fields as Integer. Amounts follow as BigDecimal:
	 * local always, for when currency is queried, qty when quantities are shown, and rpt when
	 * isShowRpt is true.
	 */
	private void initRowMeta(){
		List<Field> fieldList = getGroupFields();
		String []cts = getCountField().split(",");
		for(String ct : cts){
			fieldList.add(new Field(ct, DataType.IntegerType));
		}
		List<String> amountField = new ArrayList<>();
		String[] amountLocals = getAmountField().replace("#","local").split(",");
		Collections.addAll(amountField,amountLocals);
		if (qpRpt.isQueryCurrency()) {
			String[] amountFors = getAmountField().replace("#","for").split(",");
			Collections.addAll(amountField,amountFors);
		}
		if (qpRpt.isShowQty()) {
			String[] amountQtys = getAmountField().replace("#","qty").split(",");
			Collections.addAll(amountField,amountQtys);
		}
		if (qpRpt.isShowRpt()) {
			String[] amountQtys = getAmountField().replace("#","rpt").split(",");
			Collections.addAll(amountField,amountQtys);
		}
		for(String amount : amountField){
			fieldList.add(new Field(amount, DataType.BigDecimalType));
		}
		this.rowMeta = new RowMeta(fieldList.toArray(new Field[0]));
	}

	/**
	 * Columns come in this order: account, currency, common assist names, org, assgrp,
	 * measureunit, period. Only account is always present.
	 */
	private List<Field> getGroupFields(){
		List<Field> fieldList = new ArrayList<>();
		// 分组属性
		fieldList.add(new Field("account", DataType.LongType));
		if(qpRpt.isQueryCurrency()){
			fieldList.add(new Field("currency", DataType.LongType));
		}
		if(!qpRpt.getComAssistValsList().isEmpty()){
			qpRpt.getComAssistValsList().stream().forEach(x->{
				fieldList.add(new Field(x.t1, DataType.LongType));
			});
		}
		if(qpRpt.isShowOrg() || qpRpt.isShowOrgTree()){
			fieldList.add(new Field("org", DataType.LongType));
		}
		if(qpRpt.isShowAssist()){
			fieldList.add(new Field("assgrp", DataType.LongType));
		}
		if(qpRpt.isShowQty()){
			fieldList.add(new Field("measureunit", DataType.LongType));
		}
		if(qpRpt.isShowPeriod()){
			fieldList.add(new Field("period", DataType.LongType));
		}
		return fieldList;
	}

	@Override
	public RowMeta getRowMeta(){
		return this.rowMeta;
	}

	/**
	 * Rebuilds the list from the current options on each call instead of reading the stored
	 * rowMeta.
	 */
	@Override
	public String[] getGroupByFields(){
		return getGroupFields().stream().map(x->x.getName()).toArray(String[]::new);
	}
	
	@Override
	public SumSchema getSumSchema() {
		return sumSchema;
	}

	protected abstract String getAmountField();

	protected abstract String getCountField();
	
	protected abstract boolean isQueryCount();
}
