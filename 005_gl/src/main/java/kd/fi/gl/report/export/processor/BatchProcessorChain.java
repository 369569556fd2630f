/*
 * Streams dataset rows through a linked sequence of IBatchTransformer nodes. Each Row is first
 * turned into S by the converter, and the rows are then passed on in batches sized by the start
 * node. The Builder links the nodes through setNextProcessor, and build walks those links to
 * register each node and give it back a reference to the chain. The nodes and the converter share
 * state through one Context, filled by initContext and registerRowMeta, and through the abort and
 * final-dataset flags. The chain must be built and its context initialised before feed is called.
 */
package kd.fi.gl.report.export.processor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.fi.bd.model.Context;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.export.ExportOption;
import kd.fi.gl.report.export.convert.IDatasetRowTypeConverter;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;

public class BatchProcessorChain<S, T> {
    private final static Log logger = LogFactory.getLog(BatchProcessorChain.class);
    private IDatasetRowTypeConverter<S> datasetRowTypeConverter;
    private final IBatchTransformer<S, ?> startNode;
    private final List<IBatchTransformer<S, ?>> processors = new LinkedList<>();
    /**
     * Read by feed before each row; once set, feeding stops and the final batch is not sent.
     */
    private boolean isAbort;
    /**
     * Only when this flag is true does feed call fireFinished on the start node. This lets several
     * feed calls come before a single finish.
     */
    private boolean finalDataSetFlag = false;
    private Context context;
    private ExportOption exportOption;

    public void setDatasetRowTypeConverter(IDatasetRowTypeConverter<S> datasetRowTypeConverter) {
        this.datasetRowTypeConverter = datasetRowTypeConverter;
    }

    public static class Builder<S, T> {
        private IDatasetRowTypeConverter<S> converter;
        private IBatchTransformer<S, ?> start;
        private IBatchTransformer<?, ?> last;
        private ExportOption exportOption;

        public Builder(ExportOption exportOption, IDatasetRowTypeConverter<S> datasetRowTypeConverter, IBatchTransformer<S, ?> myStart) {
            this.exportOption = exportOption;
            converter = datasetRowTypeConverter;
            start = myStart;
            last = myStart;
        }

        /**
         * Links the node after the current tail, and it must be called before appendLast, because
         * appendLast clears the tail.
         */
        public Builder append(IBatchTransformer<?, ?> oneProcessor) {
            last.setNextProcessor(oneProcessor);
            last = oneProcessor;
            return this;
        }

        /**
         * Marks the end of the chain by clearing the tail. A second call therefore throws, and
         * build accepts the chain only after this call.
         */
        public Builder appendLast(IBatchTransformer<?, T> oneProcessor) {
            if (null == last) {
                throw new KDBizException("Only one specific last processor would be specified.");
            }

            last.setNextProcessor(oneProcessor);
            last = null;
            return this;
        }

        /**
         * Walks the chain from the start node through getNextProcessor, so the processors list
         * ends up in chain order.
         */
        public BatchProcessorChain build() {
            if (null != last) {
                throw new KDBizException("please use method: 'appendLast' to finish the process builder.");
            }
            BatchProcessorChain chain = new BatchProcessorChain(converter, start, exportOption);
            IBatchTransformer<?, ?> processor = start;
            while (null != processor) {
                processor.setOwnedChain(chain);
                chain.registerProcessor(processor);
                processor = processor.getNextProcessor();
            }
            return chain;
        }
    }


    /**
     * Each chain gets its own empty Context, so nothing in the context is shared between chains.
     */
    private BatchProcessorChain(IDatasetRowTypeConverter<S> datasetRowTypeConverter, IBatchTransformer<S, ?> startProcessor, ExportOption exportOption) {
        this.datasetRowTypeConverter = datasetRowTypeConverter;
        startNode = startProcessor;
        context = new Context();
        this.exportOption = exportOption;
    }

    public void registerProcessor(IBatchTransformer<S, ?> processor) {
        processors.add(processor);
    }

    public void registerContext(String prop, Object value) {
        this.context.registerContext(prop, value);
    }

    public <V> V getContextProp(String prop) {
        return context.query(prop);
    }

    public Context getContext() {
        return context;
    }

    public List<IBatchTransformer<S, ?>> getProcessors() {
        return processors;
    }

    /**
     * Converts and buffers rows until the start node's batch size is reached, then hands that
     * batch over. Any remainder is sent afterwards with the last-batch flag set. For example, 1000
     * rows with a batch size of 500 give two full batches and then a final call with an empty
     * batch. Any exception is logged and rethrown as a KDBizException carrying a system error
     * code.
     */
    public void feed(Iterator<Row> dataSet) {
        // The timer is optional; it only records checkpoints when one was registered under
        // "timer".
        TimerFactory.Timer timer = (TimerFactory.Timer) getContext().query("timer");
        if (timer != null) {
            timer.time("feed source");
        }
        try (AlgoContext context = Algo.newContext()) {
            int batchSize = startNode.getBatchSize();
            List<S> batch = new LinkedList<>();
            while (dataSet.hasNext() && !isAbort) {
                Row row = dataSet.next();
                batch.add(datasetRowTypeConverter.convertTo(getContext(), row));
                if (batch.size() >= batchSize) {
                    if (timer != null) {
                        timer.time("### read and convert single batch");
                    }
                    // If the source ends exactly on a full batch, that batch is flagged as the
                    // last one before the work call.
                    if (!dataSet.hasNext()) {
                        startNode.setLastBatchFlag(true);
                    }
                    startNode.work(batch);
                    if (timer != null) {
                        timer.time("done work on single batch");
                    }
                    batch.clear();
                }
            }
            // An abort skips the remaining rows but still allows fireFinished when the
            // final-dataset flag is set.
            if (!isAbort) {
                startNode.setLastBatchFlag(true);
                startNode.work(batch);
                batch.clear();
                if (timer != null) {
                    timer.time("done work on last batch");
                }
            }
            if (isFinalDataSetFlag()) {
                startNode.fireFinished();
            }
        } catch (Exception e) {
            logger.error("batchProcessorChain feed failed.", e);
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
        }
    }

    /**
     * Registers the lookup maps and filter values that converters and processors read by key. For
     * vouchertypeMap, only the first map of the tuple is registered. The orgCurLocal and
     * orgBookStartPeriod maps come from orgAccountbookMap as given, and totalCount starts at 0.
     */
    public void initContext(FilterInfo filterInfo, Set<Long> orgIdSet, String accountNameField, Map<String, Map> orgAccountbookMap) {
        // 会计期间 filter
        Map<Long, SubsidiaryPeriod> periodMap = SubsidiaryReportDatasetBuilder.initPeriodMap(filterInfo);
        // 辅助核算项 filter
        List<FilterItemInfo> flexItems = filterInfo.getFlexFilterItems();
        // The flex field names keep the order of the filter's flex items; converters build their
        // tuples and group keys in this order.
        List<String> flexFieldNames = new ArrayList<>(flexItems.size());
        // 辅助核算项字段
        for (FilterItemInfo filterItemInfo : flexItems) {
            flexFieldNames.add(filterItemInfo.getPropName());
        }
        // 组织账簿方向
        Map<Long, Boolean> orgAccountdcMap = SubsidiaryReportDatasetBuilder.initOrgAccountdcMap(orgIdSet);
        // 组织名称信息
        Map<Long, String> orgnameMap = SubsidiaryReportDatasetBuilder.initOrgnameMap(orgIdSet);
        // 凭证类型
        Tuple<Map<Long, String>, Map<Long, String>> vouchertypeMap = SubsidiaryReportDatasetBuilder.initVoucherTypeMap();

        Map<Long, Long> orgCurLocalMap = orgAccountbookMap.get("orgCurLocal");
        Map<Long, Long> orgBookStartPeriodMap = orgAccountbookMap.get("orgBookStartPeriod");


        Long accounttable = filterInfo.getLong("accounttable");
        boolean bindDescAssgrp = ReportUtils.isBindDescAssgrp(new ArrayList<>(orgIdSet), accounttable);
        registerContext("bindDescAssgrp", bindDescAssgrp);
        registerContext("filterInfo", filterInfo);
        registerContext("flexFieldNames", flexFieldNames);
        registerContext("accountNameField", accountNameField);
        registerContext("periodMap", periodMap);
        registerContext("orgAccountdcMap", orgAccountdcMap);
        registerContext("orgnameMap", orgnameMap);
        registerContext("vouchertypeMap", vouchertypeMap.item1);
        registerContext("orgCurLocalMap", orgCurLocalMap);
        registerContext("orgBookStartPeriodMap", orgBookStartPeriodMap);
        registerContext("totalCount", 0);
    }

    public void registerRowMeta(RowMeta rowMeta) {
        // Maps each column name to its index in the row meta, so processors can find column
        // positions by name through the context.
        Map<String, Integer> colIndexMap = new HashMap<>(rowMeta.getFieldCount());
        Arrays.stream(rowMeta.getFieldNames()).forEach(x->{
            Integer integer = colIndexMap.put(x, rowMeta.getFieldIndex(x));
        });
        registerContext("rowMeta", rowMeta);
        registerContext("colIndexMap", colIndexMap);
    }

    public boolean isAbort() {
        return isAbort;
    }

    /**
     * Takes effect at feed's next row check and does not interrupt a batch that is already being
     * processed.
     */
    public void abort() {
        isAbort = true;
    }

    public ExportOption getExportOption() {
        return exportOption;
    }

    public boolean isFinalDataSetFlag() {
        return finalDataSetFlag;
    }

    public void setFinalDataSetFlag(boolean finalDataSetFlag) {
        this.finalDataSetFlag = finalDataSetFlag;
    }
}
