/*
 * Splits a report query into batches. Subclasses supply a batch service that lists batch
 * descriptors and a query service that fetches the data for one descriptor. queryBatchBy turns
 * each descriptor into JSON text in a one-column "batch" dataset. query reads the current batch
 * rows back from the query parameter, rebuilds each descriptor with getBatchRowClazz and unions
 * the datasets returned for each batch.
 */
package kd.fi.gl.report.batchquery;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.collections4.ListUtils;

/**
 * 分批查询插件基类
 */
public abstract class AbstractReportBatchQueryPlugin<R extends IBatchRow> extends AbstractReportListDataPlugin {

    private static final Log LOG = LogFactory.getLog(IQueryService.class);

    /**
     * Type into which each JSON batch string is cast in queryByBatch, so it should carry the
     * fields the batch service serialised.
     */
    protected abstract Class<R> getBatchRowClazz();

    /**
     * 返回批处理的批次信息服务
     */
    protected abstract IBatchService<R> getBatchService(ReportQueryParam queryParam);

    /**
     * 返回批次查询的实际处理服务
     */
    protected abstract IQueryService<R> getQueryService(ReportQueryParam queryParam,Object selectObj);


    /**
     * 返回表示批次id信息的数据集
     */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        // Sets one descriptor per batch on the query's batch info before the batch dataset is
        // built.
        queryParam.byBatchInfo().setCountPerBatch(1);
        return getBatchDataSet(queryParam);
    }

    /**
     * 返回最终的报表数据集,默认只支持按批取数
     */
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        return queryByBatch(reportQueryParam, o);

    }

    /**
     * Each descriptor becomes one row whose only column, batch, holds its JSON text; queryByBatch
     * reads that same column name back, so the two names must stay in step.
     */
    private DataSet getBatchDataSet(ReportQueryParam queryParam) {
        List<R> batchRows=getBatchService(queryParam).queryBatches(queryParam);
        if (DebugTrace.enable()) {
            // Debug logging prints ten descriptors per log line.
            ListUtils.partition(batchRows, 10).forEach(rows -> {
                LOG.info("batchs:" + rows);
            });
        }

        RowMeta rowMeta = new RowMeta(new Field[]{new Field("batch", DataType.StringType)});
        //将批处理信息转为json表示
        Iterator<Object[]> datas = batchRows.stream().map(source -> {
            try {
                return JSONUtils.toString(source);
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
                // A serialisation failure aborts the whole dataset build as a system error instead
                // of skipping that descriptor.
                throw new KDException(BosErrorCode.systemError,e);
            }
        }).map(str -> new Object[]{str}).iterator();
        return Algo.create("IBatchService#createBatchDs").createDataSet(datas, rowMeta);
    }

    /**
     * Each current batch row yields one dataset; null results are dropped and the rest are joined
     * with union, so their row layouts should agree; with no rows or only null results an empty
     * dataset is returned.
     */
    protected DataSet queryByBatch(ReportQueryParam queryParam, Object selectObj) {
        //传输的doublePage,只会有一条当前批处理的记录
        return queryParam.byBatchInfo().getCurrentBatchRows().stream().map(row -> {
                 try {
                     String batchStr = row.getString("batch");
                     if (DebugTrace.enable()) {
                         LOG.info("query on batch:" + batchStr);
                     }
                     R batchRow = JSONUtils.cast(batchStr, getBatchRowClazz());
                     // getQueryService is called again for every batch row, not once per query.
                     return getQueryService(queryParam,selectObj).queryByBatch(batchRow, queryParam,selectObj);
                 } catch (IOException e) {
                     LOG.error(e.getMessage(), e);
                     throw new KDException(BosErrorCode.systemError,e);
                 }
             }).filter(Objects::nonNull)
                .reduce(DataSet::union)
                .orElseGet(()-> GLUtil.getEmptyDS(IQueryService.class));
    }


}
