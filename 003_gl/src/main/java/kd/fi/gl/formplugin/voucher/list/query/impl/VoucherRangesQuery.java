/*
 * Builds the list result from the given voucher ranges: VoucherRangesHelper queries the data set
 * through WithoutEntryOrderQuery, then the base class's rows-result and buildResult helpers shape
 * it. A null or empty range list hands the whole call to the base query.
 */
package kd.fi.gl.formplugin.voucher.list.query.impl;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.formplugin.voucher.VoucherSqlQuery;
import kd.fi.gl.formplugin.voucher.list.query.QueryBuilderWrapper;
import kd.fi.gl.formplugin.voucher.list.range.VoucherRange;
import kd.fi.gl.formplugin.voucher.list.range.VoucherRangesHelper;
import kd.fi.gl.formplugin.voucher.list.result.RowsResult;

public class VoucherRangesQuery extends VoucherSqlQuery {

	private final List<VoucherRange> ranges;

	public VoucherRangesQuery(List<VoucherRange> ranges) {
		this.ranges=ranges;
	}

	@Override
	public DynamicObjectCollection getData(QueryBuilder queryBuilder) {
		// The watch times only the range path; it is stopped just before that path returns.
		PerformanceWatch watch = new PerformanceWatch(this.getClass(),"VoucherRangesQuery#getData",true);
		watch.start();
		if(ranges!=null&&!ranges.isEmpty()){
			DataSet dataSet = WithoutEntryOrderQuery.query(new QueryBuilderWrapper(queryBuilder), qbw->VoucherRangesHelper.queryDataSet(ranges, qbw));

			RowsResult rowsResult = this.getRowsResult(dataSet, queryBuilder);

			DynamicObjectCollection results = this.buildResult(rowsResult,dataSet.getRowMeta(),queryBuilder);

			watch.stop();
			return results;

		}
		return super.getData(queryBuilder);
	}

}
