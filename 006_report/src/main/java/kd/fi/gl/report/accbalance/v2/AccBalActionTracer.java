/*
 * Traces one account balance query per thread. get() creates or reuses the tracer bound to the
 * calling thread, and the log methods write debug messages only when debug logging is on. Node and
 * detail group counts are kept either way. close() logs the totals and time taken, then unbinds
 * the tracer so the next get() starts fresh.
 */
package kd.fi.gl.report.accbalance.v2;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.report.accbalance.v2.model.AccBalBatchRow;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;

/**
 * 科目余额表查询过程跟踪：按线程记录各步动作，调试日志开启时输出；close() 解除当前线程绑定
 */
public class AccBalActionTracer implements AutoCloseable {

    private static final Log logger = LogFactory.getLog(AccBalActionTracer.class);
    /**
     * Each thread has its own tracer, so counts from queries on different threads do not mix.
     */
    private static final ThreadLocal<AccBalActionTracer> current = new ThreadLocal<>();

    /**
     * Timing starts when a thread's first get() creates the tracer.
     */
    private final long startTime = System.currentTimeMillis();
    private int nodeCount;
    private int detailGrpCount;

    private AccBalActionTracer() {
    }

    /**
     * A thread keeps the same tracer, with its counts, until close() is called.
     */
    public static AccBalActionTracer get() {
        AccBalActionTracer tracer = current.get();
        if (tracer == null) {
            tracer = new AccBalActionTracer();
            current.set(tracer);
        }
        return tracer;
    }

    private boolean enabled() {
        return logger.isDebugEnabled();
    }

    public void logSplitSingleBatch(List<AccBalBatchRow> batchRows) {
        if (enabled()) {
            logger.debug("accbal split single batch, size: " + batchRows.size() + ", batches: " + batchRows);
        }
    }

    public void fetchDetailGrpRow(BalSumGroup grp) {
        // Counted even when debug logging is off, so the summary in close() stays accurate.
        detailGrpCount++;
        if (enabled()) {
            logger.debug("accbal fetch detail group row: " + grp);
        }
    }

    public void logFillNoUseAction(Map<String, Long> longNum2Mid) {
        if (enabled()) {
            logger.debug("accbal fill no data account, size: " + longNum2Mid.size());
        }
    }

    public void logCreatingNode(Object node) {
        // Counted even when debug logging is off, like the detail group count.
        nodeCount++;
        if (enabled()) {
            logger.debug("accbal creating node: " + node);
        }
    }

    public void logBuildingMultiLevelData(Object node, Collection<?> data) {
        if (enabled()) {
            // A null collection is logged as size 0.
            logger.debug("accbal building multi level data of node " + node + ", size: " + (data == null ? 0 : data.size()));
        }
    }

    public void logReturnData(Object node, Collection<?> res) {
        if (enabled()) {
            logger.debug("accbal node " + node + " returns rows: " + (res == null ? 0 : res.size()));
        }
    }

    public void logTotalData(BigDecimal[] totalData) {
        if (enabled()) {
            logger.debug("accbal total data: " + Arrays.toString(totalData));
        }
    }

    @Override
    public void close() {
        if (enabled()) {
            logger.debug("accbal query finished, nodes: " + nodeCount + ", detail groups: " + detailGrpCount
                    + ", cost(ms): " + (System.currentTimeMillis() - startTime));
        }
        // Removes the binding even when debug logging is off.
        current.remove();
    }
}
