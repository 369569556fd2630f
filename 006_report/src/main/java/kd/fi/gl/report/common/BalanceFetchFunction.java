/*
 * Turns one grouped balance row into an output row of opening figures for a daily report, placing
 * each balance on the debit or credit side of its account. The constructor resolves column
 * positions once, in the collector's output row meta and in the input row meta, and fetch uses
 * them for every row. Local amounts are always filled. Foreign-currency, quantity and
 * reporting-currency columns are filled only when the query param turns them on, and reporting
 * amounts are converted from the local figures with a rate for each org. Scratch values sit in
 * instance fields that each fetch call overwrites.
 */
package kd.fi.gl.report.common;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.DailyRptQueryParam;
import kd.fi.gl.vo.RateBean;

public class BalanceFetchFunction implements DataFetchFunction {

	/**
	 * Width of every returned array, taken from the output row meta rather than the input one.
	 */
	private final int resultSize;
	/**
	 * Number of leading group-by columns copied unchanged, so the first grpSize input columns must
	 * line up with the first grpSize output columns.
	 */
	private final int grpSize;
	/**
	 * Query period: a row of exactly this period supplies its begin* balances, and any other row
	 * supplies its end* balances.
	 */
	private final long periodId;
	private final int inputOrgIndex;
	private final AccountTreeNode accountTreeNode;
	/**
	 * Set only when reporting currency is shown, and fetch reads it only under the same check;
	 * keyed by org id.
	 */
	private Map<Long, RateBean> orgRateMap;
	private final DailyRptQueryParam qpRpt;
	/**
	 * Output positions; each to* column receives a copy of the matching pre* column.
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
	 * Scratch state for the row in progress, overwritten on every fetch call.
	 */
	private RateBean rate;
	private long rowPeriod;
	private Object[] result;
	private TreeNode node;
	private String accDc;
	private BigDecimal temp;

	public BalanceFetchFunction(CollectorParam param, RowMeta inputRowMeta) {
		this.resultSize = param.getRowMeta().getFieldCount();
		this.accountTreeNode = param.getAccountTreeNode();
		// The cast requires the collector's param to be a DailyRptQueryParam, and its
		// groupByFields custom param must be a non-null String[] whose length becomes grpSize.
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
		// A fresh array on each call keeps earlier returned rows intact; columns for measures that
		// are switched off stay null.
		result = new Object[resultSize];
		rowPeriod = row.getLong(periodIndex);
		for (int i = 0; i < grpSize; ++i) {
			result[i] = row.get(i);
		}
		// Column 0 is treated as the account id; a row whose account is not in the tree yields
		// null instead of an array.
		node = RptUtil.getAccountNode(row.getLong(0), accountTreeNode);
		if (node == null) {
			return null;
		}
		accDc = (String) node.getPropValue("dc");
		
		// With periodId 5, a row of period 5 reads beginlocal and a row of period 4 reads
		// endlocal.
		temp = (periodId == rowPeriod ? row.getBigDecimal(beginLocalIndex) : row.getBigDecimal(endLocalIndex));
		// With temp 100 and dc "1", predebit is 100 and precredit is 0; with any other dc,
		// predebit is 0 and precredit is -100.
		result[preDebitLocalIndex] = ("1".equals(accDc) ? temp : BigDecimal.ZERO);
		result[preCreditLocalIndex] = ("1".equals(accDc) ? BigDecimal.ZERO : temp.negate());
    	// The closing (to*) side starts equal to the opening side.
    	result[toDebitLocalIndex] = result[preDebitLocalIndex];
		result[toCreditLocalIndex] = result[preCreditLocalIndex];
		
		// Foreign amounts follow the same period and side rules, using the for columns.
		if (qpRpt.isQueryCurrency()) {
			temp = (periodId == rowPeriod ? row.getBigDecimal(beginForIndex) : row.getBigDecimal(endForIndex));
			result[preDebitForIndex] = ("1".equals(accDc) ? temp : BigDecimal.ZERO);
			result[preCreditForIndex] = ("1".equals(accDc) ? BigDecimal.ZERO : temp.negate());
	    	result[toDebitForIndex] = result[preDebitForIndex];
			result[toCreditForIndex] = result[preCreditForIndex];

		}
		if (qpRpt.isShowQty()) {
			temp = (periodId == rowPeriod ? row.getBigDecimal(beginQtyIndex) : row.getBigDecimal(endQtyIndex));
			result[preDebitQtyIndex] = ("1".equals(accDc) ? temp : BigDecimal.ZERO);
			result[preCreditQtyIndex] = ("1".equals(accDc) ? BigDecimal.ZERO : temp.negate());
	    	result[toDebitQtyIndex] = result[preDebitQtyIndex];
			result[toCreditQtyIndex] = result[preCreditQtyIndex];
		}
		if (qpRpt.isShowRpt()) {
			// Conversion reads the local pre* values set above, so it must run after the local
			// block.
			rate = orgRateMap.get(row.getLong(inputOrgIndex));
			result[preDebitRptIndex] = RptUtil.getRptAmount((BigDecimal) result[preDebitLocalIndex], rate);
			result[preCreditRptIndex] = RptUtil.getRptAmount((BigDecimal) result[preCreditLocalIndex], rate);
			result[toDebitRptIndex] = result[preDebitRptIndex];
			result[toCreditRptIndex] = result[preCreditRptIndex];
		}
		return result;
	}

}
