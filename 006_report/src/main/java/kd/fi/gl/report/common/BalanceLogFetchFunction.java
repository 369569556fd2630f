/*
 * Builds opening-balance output rows like the plain balance fetch, but fills amounts only for rows
 * from earlier periods in the same year as the query's end period. The constructor resolves output
 * and input column positions once, and fetch reads them for each row. Every row with a known
 * account still produces an array holding its group-by columns. The period test decides whether
 * debit and credit figures are added for local, foreign, quantity and reporting currency, and the
 * last three depend on query flags. Per-row values live in instance fields that each call
 * overwrites.
 */
package kd.fi.gl.report.common;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.DailyRptQueryParam;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.RateBean;

public class BalanceLogFetchFunction implements DataFetchFunction {

	private final int resultSize;
	private final int grpSize;
	/**
	 * Query period; rows at or after it get no amounts.
	 */
	private final long periodId;
	private final int inputOrgIndex;
	private final AccountTreeNode accountTreeNode;
	/**
	 * Loaded only when reporting currency is shown, and read only under that same flag; keyed by
	 * org id.
	 */
	private Map<Long, RateBean> orgRateMap;
	private final DailyRptQueryParam qpRpt;
	/**
	 * Output positions; each to* column is a copy of its pre* column.
	 */
	private final int preDebitLocalIndex;
	private final int preDebitForIndex;
	private final int preDebitQtyIndex;
	private final int preDebitRptIndex;
	private final int preCreditLocalIndex;
	private final int preCreditForIndex;
	private final int preCreditQtyIndex;
	private final int preCreditRptIndex;
	private final int toDebitLocalIndex;
	private final int toDebitForIndex;
	private final int toDebitQtyIndex;
	private final int toDebitRptIndex;
	private final int toCreditLocalIndex;
	private final int toCreditForIndex;
	private final int toCreditQtyIndex;
	private final int toCreditRptIndex;
	/**
	 * Input positions, resolved against the input row meta.
	 */
	private final int periodIndex;
	private final int beginLocalIndex;
	private final int beginForIndex;
	private final int beginQtyIndex;
	private final int endLocalIndex;
	private final int endForIndex;
	private final int endQtyIndex;
	/**
	 * Scratch state for the current row.
	 */
	private RateBean rate;
	private long rowPeriod;
	private Object[] result;
	private TreeNode node;
	private String accDc;
	private BigDecimal temp;

	public BalanceLogFetchFunction(CollectorParam param, RowMeta inputRowMeta) {
		this.resultSize = param.getRowMeta().getFieldCount();
		this.accountTreeNode = param.getAccountTreeNode();
		// getParam must return a DailyRptQueryParam, and its groupByFields custom param must be a
		// non-null String[].
		qpRpt = (DailyRptQueryParam) param.getParam();
		String[] grpFields = (String[]) qpRpt.getCustomParam("groupByFields");
		periodId = qpRpt.getPeriodId();
		this.grpSize = grpFields.length;
		if (qpRpt.isShowRpt()) {
			orgRateMap = qpRpt.getOrgRateMap();
		}
		RowMeta outPutRowMeta = param.getRowMeta();
		preDebitLocalIndex = outPutRowMeta.getFieldIndex("predebitlocal", false);
		preDebitForIndex = outPutRowMeta.getFieldIndex("predebitfor", false);
		preDebitQtyIndex = outPutRowMeta.getFieldIndex("predebitqty", false);
		preDebitRptIndex = outPutRowMeta.getFieldIndex("predebitrpt", false);
		preCreditLocalIndex = outPutRowMeta.getFieldIndex("precreditlocal", false);
		preCreditForIndex = outPutRowMeta.getFieldIndex("precreditfor", false);
		preCreditQtyIndex = outPutRowMeta.getFieldIndex("precreditqty", false);
		preCreditRptIndex = outPutRowMeta.getFieldIndex("precreditrpt", false);
		toDebitLocalIndex = outPutRowMeta.getFieldIndex("todebitlocal", false);
		toDebitForIndex = outPutRowMeta.getFieldIndex("todebitfor", false);
		toDebitQtyIndex = outPutRowMeta.getFieldIndex("todebitqty", false);
		toDebitRptIndex = outPutRowMeta.getFieldIndex("todebitrpt", false);
		toCreditLocalIndex = outPutRowMeta.getFieldIndex("tocreditlocal", false);
		toCreditForIndex = outPutRowMeta.getFieldIndex("tocreditfor", false);
		toCreditQtyIndex = outPutRowMeta.getFieldIndex("tocreditqty", false);
		toCreditRptIndex = outPutRowMeta.getFieldIndex("tocreditrpt", false);
		periodIndex = inputRowMeta.getFieldIndex("period", false);
		beginLocalIndex = inputRowMeta.getFieldIndex("beginlocal", false);
		beginForIndex = inputRowMeta.getFieldIndex("beginfor", false);
		beginQtyIndex = inputRowMeta.getFieldIndex("beginqty", false);
		endLocalIndex = inputRowMeta.getFieldIndex("endlocal", false);
		endForIndex = inputRowMeta.getFieldIndex("endfor", false);
		endQtyIndex = inputRowMeta.getFieldIndex("endqty", false);
		inputOrgIndex = inputRowMeta.getFieldIndex("orgid", false);
	}
	
	@Override
	public Object[] fetch(Row row) {
		// A new array per row; amount columns left unset stay null.
		result = new Object[resultSize];
		rowPeriod = row.getLong(periodIndex);
		for (int i = 0; i < grpSize; ++i) {
			result[i] = row.get(i);
		}
		// Column 0 is used as the account id, and an unknown account makes the row yield null.
		node = RptUtil.getAccountNode(row.getLong(0), accountTreeNode);
		if (node == null) {
			return null;
		}
		accDc = (String) node.getPropValue("dc");
		// only periods before the query period that fall in the end period's year
		if (rowPeriod < periodId && rowPeriod / GLUtil.YEAR_PERIOD_L.longValue()
				== qpRpt.getEndPeriod() / GLUtil.YEAR_PERIOD_L.longValue()) {
			// Because the enclosing test requires rowPeriod < periodId, this always reads
			// endlocal, as do the foreign and quantity reads below.
			temp = (periodId == rowPeriod ? row.getBigDecimal(beginLocalIndex) : row.getBigDecimal(endLocalIndex));
			// Amount 80 with dc "1" gives predebit 80 and precredit 0; any other dc gives predebit
			// 0 and precredit -80.
			result[preDebitLocalIndex] = ("1".equals(accDc) ? temp : BigDecimal.ZERO);
			result[preCreditLocalIndex] = ("1".equals(accDc) ? BigDecimal.ZERO : temp.negate());
	    	result[toDebitLocalIndex] = result[preDebitLocalIndex];
			result[toCreditLocalIndex] = result[preCreditLocalIndex];
			
			if (qpRpt.isQueryCurrency()) {
				temp = (periodId == rowPeriod ? row.getBigDecimal(beginForIndex) : row.getBigDecimal(endForIndex));
				result[preDebitForIndex] = ("1".equals(accDc) ? temp : BigDecimal.ZERO);
				result[preCreditForIndex] = ("1".equals(accDc) ? BigDecimal.ZERO : temp.negate());
		    	result[toDebitForIndex] = result[preDebitForIndex];
				result[toCreditForIndex] = result[preCreditForIndex];

			}
			// Quantity uses the same side rule as the amounts.
			if (qpRpt.isShowQty()) {
				temp = (periodId == rowPeriod ? row.getBigDecimal(beginQtyIndex) : row.getBigDecimal(endQtyIndex));
				result[preDebitQtyIndex] = ("1".equals(accDc) ? temp : BigDecimal.ZERO);
				result[preCreditQtyIndex] = ("1".equals(accDc) ? BigDecimal.ZERO : temp.negate());
		    	result[toDebitQtyIndex] = result[preDebitQtyIndex];
				result[toCreditQtyIndex] = result[preCreditQtyIndex];
			}
			if (qpRpt.isShowRpt()) {
				// The rate is looked up by the row's org, and reporting amounts derive from the
				// local pre* values already set, so this block must follow them.
				rate = orgRateMap.get(row.getLong(inputOrgIndex));
				result[preDebitRptIndex] = RptUtil.getRptAmount((BigDecimal) result[preDebitLocalIndex], rate);
				result[preCreditRptIndex] = RptUtil.getRptAmount((BigDecimal) result[preCreditLocalIndex], rate);
				result[toDebitRptIndex] = result[preDebitRptIndex];
				result[toCreditRptIndex] = result[preCreditRptIndex];
			}
		}
		// A row that fails the period test still returns here, with group columns set and every
		// amount column null, unlike an unknown account, which returns null.
		return result;
	}

}
