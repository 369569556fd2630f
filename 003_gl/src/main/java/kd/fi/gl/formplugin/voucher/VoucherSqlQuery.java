package kd.fi.gl.formplugin.voucher;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.fi.gl.formplugin.voucher.list.query.QueryBuilderWrapper;
import kd.fi.gl.formplugin.voucher.list.query.impl.WithoutEntryOrderQuery;
import kd.fi.gl.formplugin.voucher.list.result.RowsResult;

/**
 * Reads one list page of vouchers in a single query with the builder's own select, filters, order,
 * start and limit, and turns the rows into the list result (summaries and sequence numbers by the
 * id query's row handling).
 */
public class VoucherSqlQuery extends VoucherIdQuery {

	@Override
	public DynamicObjectCollection getData(QueryBuilder queryBuilder) {
		// The data set is closed when this block ends, so rows and row meta are read before
		// returning.
		try (DataSet dataSet = WithoutEntryOrderQuery.query(new QueryBuilderWrapper(queryBuilder),
				wrapper -> wrapper.getOrm().queryDataSet(this.getClass().getName(),
						queryBuilder.getEntityName(), wrapper.getSelect(), wrapper.getTempFilters(),
						wrapper.getTempOrderBys(), wrapper.getTempStart(), wrapper.getTempLimit(),
						WithEntityEntryDistinctable.get()))) {
			RowsResult rowsResult = getRowsResult(dataSet, queryBuilder);
			return buildResult(rowsResult, dataSet.getRowMeta(), queryBuilder);
		}
	}

	protected DynamicObjectCollection buildResult(RowsResult rowsResult, RowMeta rowMeta, QueryBuilder queryBuilder) {
		DynamicObjectCollection collection = getDynamicCollection(rowsResult.getDealRows(), null, rowMeta, queryBuilder);
		int rowCount = rowsResult.getDealRows().size();
		// The single page query does not count all rows: a full page tells the list that at least
		// one more page follows.
		int dataCount = queryBuilder.getStart() + rowCount;
		// Example: start 20, limit 20, 20 rows gives 60; 15 rows gives 35. A limit of 0 or less
		// adds nothing.
		if (queryBuilder.getLimit() > 0 && rowCount >= queryBuilder.getLimit()) {
			dataCount += queryBuilder.getLimit();
		}
		setQueryResult(collection, dataCount, rowsResult.getBillDataCount(), queryBuilder,
				rowsResult.getSummaryResults());
		return collection;
	}
}
