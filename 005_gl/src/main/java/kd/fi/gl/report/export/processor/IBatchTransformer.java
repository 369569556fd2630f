package kd.fi.gl.report.export.processor;

import java.util.List;

/**
 * A node of a batch processor chain: takes batches of S, turns them into T and hands those to the
 * next node.
 */
public interface IBatchTransformer<S, T> {

    /**
     * The number of items a batch normally holds; the remainder after the last full batch may be
     * smaller or empty.
     */
    int getBatchSize();

    /**
     * Marks the next batch as the last one of the current data set.
     */
    void setLastBatchFlag(boolean lastBatchFlag);

    boolean isLastBatchFlag();

    void work(List<S> batch);

    /**
     * Called once after the last data set; passes the call down the chain.
     */
    void fireFinished() throws Exception;

    /**
     * Clears what the node kept from an earlier run.
     */
    void reset();

    IBatchTransformer<T, ?> getNextProcessor();

    /**
     * Takes any node; AbstractBatchTransformer casts it to the type its output needs.
     */
    void setNextProcessor(IBatchTransformer<?, ?> nextProcessor);

    BatchProcessorChain<?, ?> getOwnedChain();

    void setOwnedChain(BatchProcessorChain ownedChain);
}
