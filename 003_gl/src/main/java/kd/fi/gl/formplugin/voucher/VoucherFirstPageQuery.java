/*
 * Loads the first page of a voucher list in two steps: an IPkQuery returns a dataset of primary
 * keys, those keys are read in fixed-size batches, and each batch is used to load full voucher
 * rows through a sharding-aware ORM query. Rows from every batch go into one
 * VoucherRowsResultBuilder. After each batch, the remaining row budget kept as the
 * QueryBuilderWrapper's temp limit is reduced, so loading stops once the requested limit is
 * reached. setPkQuery must be called before getData, because getData reads the pk query through
 * getPkQuery.
 */
package kd.fi.gl.formplugin.voucher;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.iterators.impl.ArrayBufferContextWrapper;
import kd.fi.bd.util.iterators.impl.ConvertibleBufferedIterator;
import kd.fi.bd.util.xdb.FIXDBShardingHelper;
import kd.fi.gl.formplugin.voucher.list.query.IPkQuery;
import kd.fi.gl.formplugin.voucher.list.query.IVoucherQuery;
import kd.fi.gl.formplugin.voucher.list.query.QueryBuilderWrapper;
import kd.fi.gl.formplugin.voucher.list.result.RowsResult;
import kd.fi.gl.formplugin.voucher.list.result.VoucherRowsResultBuilder;

public class VoucherFirstPageQuery extends VoucherSqlQuery implements IVoucherQuery {

    /**
     * 单次查询pk的大小
     */
    private static final int IDQUERY_BATCH_SIZE = 1000;

    private IPkQuery pkQuery;

    @Override
    public DynamicObjectCollection getData(QueryBuilder queryBuilder) {
        //1 pk查询
        try (DataSet pkDataSet = getPkQuery().query(queryBuilder)) {
            //2 获取数据
            QueryBuilderWrapper queryBuilderWrapper = new QueryBuilderWrapper(queryBuilder);
            // A batch never holds more ids than the remaining budget: with a temp limit of 50 each
            // batch holds 50 ids, and with 5000 it holds 1000.
            int batchSize = Math.min(queryBuilderWrapper.getTempLimit(), IDQUERY_BATCH_SIZE);
            //将数据按固定大小分组
            ArrayBufferContextWrapper<Row, Long> bufferContextWrapper = new ArrayBufferContextWrapper<>(new Long[batchSize], true);
            // Each pk row is reduced to its "id" column as a Long before it is buffered.
            bufferContextWrapper.setFormatConvertFunc((s, r) -> r.getLong("id"));
            ConvertibleBufferedIterator<Row, Long> bufferedIterator = new ConvertibleBufferedIterator<>(pkDataSet.iterator(), bufferContextWrapper);

            VoucherRowsResultBuilder voucherRowsResultBuilder = new VoucherRowsResultBuilder(queryBuilder);
            RowMeta rowMeta = null;
            // With no keys, a query with an empty id array still runs, only to obtain the row
            // metadata, so the empty collection gets the proper columns.
            if (!bufferedIterator.hasNext()) {
                try (DataSet voucherSet = queryVoucher(queryBuilderWrapper, new Long[0])) {
                    rowMeta = voucherSet.getRowMeta();
                }
            } else {
                // The loop ends when the ids run out or when the temp limit falls to zero or
                // below.
                while (bufferedIterator.hasNext() && queryBuilderWrapper.getTempLimit() > 0) {
                    Long[] ids = bufferedIterator.next();
                    try (DataSet voucherSet = queryVoucher(queryBuilderWrapper, ids)) {
                        rowMeta = voucherSet.getRowMeta();
                        for (Row row : voucherSet) {
                            // Each row goes through RowUtil.persist before the voucher dataset is
                            // closed at the end of this block.
                            voucherRowsResultBuilder.addRow(RowUtil.persist(row));
                        }
                        // For example, a limit of 50 with 30 rows collected caps the next batch
                        // query at 20 rows.
                        queryBuilderWrapper.setTempLimit(queryBuilder.getLimit() - voucherRowsResultBuilder.getRowCount());
                    }
                }
            }

            RowsResult rowsResult = voucherRowsResultBuilder.build();
            //3 结果处理
            DynamicObjectCollection collection = getDynamicCollection(rowsResult.getDealRows(), null, rowMeta, queryBuilder);
            // The summary results gathered by the builder are passed along with the collection.
            setQueryResult(collection, 100000, 0, queryBuilder, rowsResult.getSummaryResults());
            return collection;
        }
    }

    private DataSet queryVoucher(QueryBuilderWrapper queryBuilderWrapper, Long[] ids) {
        // The call goes through FIXDBShardingHelper for "gl_voucher" using the page's original
        // filters, but the query itself filters only by this batch's ids. It keeps the original
        // select and order and fetches at most the current temp limit.
        return (DataSet) FIXDBShardingHelper.doSharingTableOperation("gl_voucher", new QFilterBuilder(
                queryBuilderWrapper.getQueryBuilder().getFilters()), (ctx, hints) -> queryBuilderWrapper.getOrm()
                .queryDataSet(this.getClass().getName(), queryBuilderWrapper.getQueryBuilder().getEntityName(),
                        queryBuilderWrapper.getSelect(),
                        new QFilter("id", "in", ids).toArray(),
                        queryBuilderWrapper.getQueryBuilder().getOrderBys(),
                        0, queryBuilderWrapper.getTempLimit(), WithEntityEntryDistinctable.get()));
    }

    public void setPkQuery(IPkQuery pkQuery) {
        this.pkQuery = pkQuery;
    }

    @Override
    public IPkQuery getPkQuery() {
        return pkQuery;
    }
}
