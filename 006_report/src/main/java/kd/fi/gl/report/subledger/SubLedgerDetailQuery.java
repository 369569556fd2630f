/*
 * Runs the subsidiary ledger detail query. When the voucher rows exceed the display limit, it
 * trims the rows after the last rowtype 2 row. It also caches a begin row and an adjusted year row
 * for later display. The removal flag and the cache id go out through the Context, and the limit
 * and size are kept for getDetailLimit and getDetailDsSize.
 */
package kd.fi.gl.report.subledger;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.report.subsidiary.DetailQuery;
import kd.fi.gl.util.DataSetHelper;

public class SubLedgerDetailQuery implements DetailQuery<Object> {

	private SubLedgerQueryRpt subLedgerQueryRpt;

	private int detailLimit;

	private int detailSize;

	@Override
	public DataSet query(ReportQueryParam queryParam, Object selectedObj, Context context) {
		subLedgerQueryRpt = new SubLedgerQueryRpt(queryParam, selectedObj);
		DataSet detailDS = subLedgerQueryRpt.query();
		SubLedgerReportQuery reportQuery = subLedgerQueryRpt.getReportQuery();
		detailLimit = reportQuery.voucherDisplayLimit;
		detailSize = reportQuery.getVchDataSetSize();

		// Removal needs all three conditions: more voucher rows than voucherDisplayLimit, no
		// export-all, and the bill parameter enabled, which defaults to true.
		boolean needRemoveTotalRow = detailSize > detailLimit && !reportQuery.getQueryParam().isExportAll()
				&& BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.report.subledger.enableasynctotalcal", true);
		context.registerContext("totalRowRemoved", needRemoveTotalRow);
		if (needRemoveTotalRow) {
			Row curBeginRow = null;
			Row vchBeginRow = null;
			/**
			 * 明细查询结果行数超出限制后，本期合计行需要异步展示，此处先把本期合计行从结果集中删除
			 */
			int i = 1;
			// Counts rows from 1, so after the loop it equals the number of rows up to and
			// including the last rowtype 2 row. For rowtypes 1,2,2,4,5 it ends at 3.
			int lastVchRowIndex = -1;
			// Each pass reads a copy, so detailDS itself stays available for the limit calls
			// below.
			for (Row row : detailDS.copy()) {
				if ("1".equals(row.getString("rowtype")) || "4".equals(row.getString("rowtype"))) {
					curBeginRow = row;
				}
				if ("2".equals(row.getString("rowtype"))) {
					lastVchRowIndex = i;
					vchBeginRow = curBeginRow;
				}
				++i;
			}

			// Skips lastVchRowIndex rows; in the example above this leaves the rowtype 4 and 5
			// rows.
			DataSet dsAfterLastVch = detailDS.copy().limit(lastVchRowIndex, Integer.MAX_VALUE);
			DataSetHelper.logDataSet("dsAfterLastVch", dsAfterLastVch);
			Row yearRowAfterLastVch = dsAfterLastVch.copy().filter("rowtype = '5'").next();
			Row periodRowAfterLastVch = dsAfterLastVch.copy().filter("rowtype = '4'").next();

			assert yearRowAfterLastVch != null;
			Object[] yearValues = ((AbstractRow) yearRowAfterLastVch).values();
			Object[] periodValues = ((AbstractRow) periodRowAfterLastVch).values();
			// The period row's credit and then debit amounts are subtracted from the year row,
			// taking the current period out of the year totals.
			yearValues = sub(reportQuery.getOutPutIndex().getCreditIndexes(), yearValues, periodValues);
			yearValues = sub(reportQuery.getOutPutIndex().getDebitIndexes(), yearValues, periodValues);

			DataSetBuilder builder = Algo.create(getClass().getSimpleName() + "#resultBuild").createDataSetBuilder(detailDS.getRowMeta());
			// The cached set holds two rows: first the begin row seen before the last rowtype 2
			// row, then the adjusted year values.
			builder.append(vchBeginRow);
			builder.append(yearValues);
			DataSet beginAndYearDS = builder.build();
			DataSetHelper.logDataSet("beginAndYearCache", beginAndYearDS);

			context.registerContext("beginAndYearCacheID", beginAndYearDS.cache(CacheHint.getDefault()).getCacheId());
			// Keeps only the first lastVchRowIndex rows, so everything after the last rowtype 2
			// row is dropped.
			detailDS = detailDS.limit(0, lastVchRowIndex);
		}
		return detailDS;
	}

	/**
	 * Subtracts newValue from oldValue at each given index in place and returns the same oldValue
	 * array.
	 */
	public Object[] sub(int[] absIndex, Object[] oldValue, Object[] newValue) {
		for (int index : absIndex) {
			oldValue[index] = RptUtil.subtract(oldValue[index], newValue[index]);
		}
		return oldValue;
	}

	@Override
	public int getDetailLimit() {
		return detailLimit;
	}

	@Override
	public int getDetailDsSize() {
		return detailSize;
	}

	protected SubLedgerQueryRpt getSubLedgerQueryRpt() {
		return subLedgerQueryRpt;
	}
}
