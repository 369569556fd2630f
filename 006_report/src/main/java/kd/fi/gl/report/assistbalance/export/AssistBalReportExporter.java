/*
 * Exports the assist-balance report by streaming the full balance DataSet through a processor
 * chain in batches: rows pass first through AssistBalRowTransformer, then through
 * ReportExcelTransformer. Rows are buffered up to a configurable limit, but a batch is only cut
 * where the assist-item values change, so each assist-item group is recalculated within one batch.
 * Every batch is recalculated by batchCalExportBalance before it is fed, and the last batch is
 * flagged so the chain can add totals. The chain context, filled along the way, is returned to the
 * caller.
 */
package kd.fi.gl.report.assistbalance.export;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportList;
import kd.fi.bd.model.Context;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.report.assistbalance.AssistBalQueryRpt;
import kd.fi.gl.report.export.ExportOption;
import kd.fi.gl.report.export.processor.BatchProcessorChain;
import kd.fi.gl.report.export.processor.IBatchTransformer;
import kd.fi.gl.report.export.processor.ReportExcelTransformer;

public class AssistBalReportExporter {
    private static final Log logger = LogFactory.getLog(AssistBalReportExporter.class);

    public static Context exportAssistBal(ReportQueryParam reportQueryParam, ReportList reportList, ExportOption exportOption) {
        long tick = System.currentTimeMillis();
        AssistBalQueryRpt assistBalQueryRpt = new AssistBalQueryRpt();

        // 添加流式导出的处理器链
        try {
            // 构建处理器链：分批转换，EXCEL导出
            BatchProcessorChain<Row, Void> chain = new BatchProcessorChain.Builder<>(exportOption, null, new AssistBalRowTransformer(2000))
                    .appendLast((IBatchTransformer) new ReportExcelTransformer(reportList, 2000))
                    .build();

            // The batch threshold comes from a system parameter, with 100000 as the default; it is
            // the minimum size before a cut, not a hard cap.
            int batchSize = BillParamUtil.getIntegerValue("83bfebc8000017ac",
                    "fi.gl.report.assistbal.batchlimit", 100000);
            // 获取全量的余额DataSet
            long singleTick = System.currentTimeMillis();
            // The query is given the chain context, and flexFieldNames is read from that same
            // context right after; those names are the assist-item columns compared row by row
            // below.
            DataSet balanceDataSet = assistBalQueryRpt.queryExportBalance(reportQueryParam, chain.getContext());
            List<String> flexFieldNames = (List<String>) chain.getContext().query("flexFieldNames");
            logger.info("assistbal_exportall query all balance dataSet cost:{}ms", System.currentTimeMillis() - singleTick);
            int batch = 0;
            List<Row> batchList = new ArrayList<>(batchSize);
            // Starts as all nulls, one slot per assist field; with no assist fields both arrays
            // are empty and always equal, so no cut happens inside the loop and every row goes to
            // the tail batch.
            Object[] preAssistValues = new Object[flexFieldNames.size()];
            AssistBalConverter balRowConverter = new AssistBalConverter();
            // The same converter turns each source row into its buffered form below and is also
            // registered with the chain.
            chain.setDatasetRowTypeConverter(balRowConverter);
            // balanceDataSet.getRowMeta() 一直引用，方便减少开销
            RowMeta rowMeta = balanceDataSet.getRowMeta();
            while (balanceDataSet.hasNext()) {
                Row row = balanceDataSet.next();
                // 比较当前行和前一行的核心维度
                Object[] assistValues = new Object[flexFieldNames.size()];
                for (int i = 0; i < flexFieldNames.size(); i++) {
                    assistValues[i] = row.get(flexFieldNames.get(i));
                }
                // 全量余额信息分批处理，预留一定buffer,但是又不能随意拆分辅助核算项目，否则无法保证本年累计结果正确性.所以，若当前行辅助核算项目和前一行不同，则进行分批处理
                if (batchList.size() >= batchSize && !Arrays.equals(preAssistValues, assistValues)) {
                    singleTick = System.currentTimeMillis();
                    // false marks this as a non-final batch for the calculation; the tail sets it
                    // to true.
                    chain.registerContext("finalDataSetBatch", false);
                    // 算出参与报表的最终数据集
                    DataSet calculatedDataSet = assistBalQueryRpt.batchCalExportBalance(reportQueryParam, chain.getContext(), batchList);
                    // 每次feed之前，必须重置一下处理器数据
                    chain.getProcessors().forEach(processor -> processor.reset());
                    RowMeta cachedRowMeta = (RowMeta) chain.getContextProp("rowMeta");
                    // 仅在首次（缓存为空时）注册RowMeta
                    if(Objects.isNull(cachedRowMeta)) {
                        chain.registerRowMeta(calculatedDataSet.getRowMeta());
                    }
                    chain.feed(calculatedDataSet);
                    // The batch size is logged before the list is cleared, because the size is
                    // read here.
                    logger.info("assistbal_exportall dataSet{},batchSize:{} cost:{}ms", ++batch, batchList.size(), System.currentTimeMillis() - singleTick);
                    batchList.clear();
                }
                batchList.add(balRowConverter.convertTo(rowMeta, row));
                preAssistValues = assistValues;
            }

            singleTick = System.currentTimeMillis();
            // 对尾部数据进行合计行计算
            chain.registerContext("finalDataSetBatch", true);
            // The tail is always calculated and fed, even when batchList is empty, so final-batch
            // handling such as the total row still runs.
            DataSet calculatedDataSet = assistBalQueryRpt.batchCalExportBalance(reportQueryParam, chain.getContext(), batchList);
            // 每次feed之前，必须重置一下处理器数据
            chain.getProcessors().forEach(processor -> processor.reset());
            RowMeta cachedRowMeta = (RowMeta) chain.getContextProp("rowMeta");
            // 仅在首次（缓存为空时）注册RowMeta
            if(Objects.isNull(cachedRowMeta)) {
                chain.registerRowMeta(calculatedDataSet.getRowMeta());
            }
            // 告知处理器当前DataSet是最后一个DataSet
            chain.setFinalDataSetFlag(true);
            // Fed only after the final flag is set, so the processors treat this dataset as the
            // last one.
            chain.feed(calculatedDataSet);
            logger.info("assistbal_exportall dataSet{},batchSize:{} cost:{}ms", ++batch, batchList.size(), System.currentTimeMillis() - singleTick);
            logger.info("assistbal_exportall total cost:{}ms", System.currentTimeMillis() - tick);
            // The context carries what the query and processors registered, including the download
            // URLs the calling task reads.
            return chain.getContext();
        } catch (Throwable e) {
            // Any Throwable, errors included, is logged and rethrown as a business exception that
            // carries only its message.
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

}
