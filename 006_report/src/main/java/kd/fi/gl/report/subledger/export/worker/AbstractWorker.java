/*
 * Base for the batch workers in the export chain. The batch size is fixed when the worker is
 * constructed, taken from the query context that is current at that moment. process logs the batch
 * at debug level and returns an empty output list. Subclasses call super.process and add the rows
 * they pass on. isEnable lets a worker switch itself off based on the query.
 */
package kd.fi.gl.report.subledger.export.worker;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.report.export.processor.AbstractBatchTransformer;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;

/**
 * 明细账引出处理链上的业务处理器：批大小取当前查询上下文；process 给出本批的输出列表，由子类填充
 */
public abstract class AbstractWorker<T1 extends T2, T2> extends AbstractBatchTransformer<T2, T2> {

    protected final Log logger = LogFactory.getLog(this.getClass());

    protected AbstractWorker() {
        super(batchSizeOfCurrent());
    }

    private static int batchSizeOfCurrent() {
        SubLedgerQueryContext context = SubLedgerQueryContext.getCurrent();
        Integer size = context == null ? null : context.getBatchSize();
        // No context, a null size or a non-positive size falls back to 1000. For example, 0 gives
        // 1000 and 500 gives 500.
        return size == null || size <= 0 ? 1000 : size;
    }

    /**
     * 本批的输出列表（初始为空），子类加入要向后传的行
     */
    @Override
    protected List<T2> process(List<T2> batchEntries) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("%s process batch %d with %d rows.", this.getClass().getSimpleName(),
                    getBatchSeq(), batchEntries.size()));
        }
        // The capacity leaves room for the whole batch plus a few extra rows, such as added
        // summary rows.
        return new ArrayList<>(batchEntries.size() + 16);
    }

    /**
     * 按查询条件是否启用本处理器
     */
    public boolean isEnable() {
        return true;
    }
}
