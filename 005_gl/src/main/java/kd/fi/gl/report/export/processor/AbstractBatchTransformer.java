package kd.fi.gl.report.export.processor;

import java.util.List;

import kd.fi.gl.report.export.ExportOption;

/**
 * Batch node template: work() runs process() on the batch, counts the items and passes the result,
 * with the last-batch flag, to the next node; fireFinished() lets the node flush what it holds
 * (beforeNextProcessorFireFinished) before the next node is finished.
 */
public abstract class AbstractBatchTransformer<S, T> implements IBatchTransformer<S, T> {

    private final int batchSize;

    private boolean lastBatchFlag;

    private int totalItemCnt;

    private int batchSeq;

    private S lastItemOfPreBatch;

    private IBatchTransformer<T, ?> nextProcessor;

    private BatchProcessorChain ownedChain;

    protected AbstractBatchTransformer(int batchSize) {
        this.batchSize = batchSize;
    }

    protected abstract List<T> process(List<S> batchEntries);

    @Override
    public void work(List<S> batch) {
        batchSeq++;
        // An empty batch sets this to null, so a subclass can't rely on it still holding the last
        // item of an earlier non-empty batch.
        lastItemOfPreBatch = batch.isEmpty() ? null : batch.get(batch.size() - 1);
        totalItemCnt += batch.size(); // the count includes the batch being processed
        // an empty batch (the remainder after the last full one) has nothing to transform
        List<T> result = batch.isEmpty() ? new java.util.ArrayList<>() : process(batch);
        // The flag is passed before calling work() so the next node already knows during this call
        // whether it is handling the last batch.
        if (nextProcessor != null) {
            nextProcessor.setLastBatchFlag(lastBatchFlag);
            nextProcessor.work(result);
        }
    }

    /**
     * Hook run before the next node is finished, e.g. to hand on a last open summary.
     */
    protected void beforeNextProcessorFireFinished() {
    }

    @Override
    public void fireFinished() throws Exception {
        // The hook runs first so anything it passes on arrives at the next node before that node
        // is finished.
        beforeNextProcessorFireFinished();
        if (nextProcessor != null) {
            nextProcessor.fireFinished();
        }
    }

    @Override
    public void reset() {
        // Only the per-run state is cleared; the batch size, the next node and the owning chain
        // stay as set.
        lastBatchFlag = false;
        totalItemCnt = 0;
        batchSeq = 0;
        lastItemOfPreBatch = null;
    }

    /**
     * The number of the batch being processed, counted from 1 since the last reset.
     */
    protected int getBatchSeq() {
        return batchSeq;
    }

    /**
     * The last item of the batch handed to work(), the one a group cut at the batch end ends on.
     */
    protected S getLastItemOfPreBatch() {
        return lastItemOfPreBatch;
    }

    @Override
    public int getBatchSize() {
        return batchSize;
    }

    @Override
    public void setLastBatchFlag(boolean lastBatchFlag) {
        this.lastBatchFlag = lastBatchFlag;
    }

    @Override
    public boolean isLastBatchFlag() {
        return lastBatchFlag;
    }

    /**
     * Items this node has taken in since the last reset.
     */
    public int getTotalItemCnt() {
        return totalItemCnt;
    }

    @Override
    public IBatchTransformer<T, ?> getNextProcessor() {
        return nextProcessor;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setNextProcessor(IBatchTransformer<?, ?> nextProcessor) {
        // The cast is unchecked because of erasure: a node that takes another input type fails
        // only when work() hands it items, not here.
        this.nextProcessor = (IBatchTransformer<T, ?>) nextProcessor;
    }

    @Override
    public BatchProcessorChain<?, ?> getOwnedChain() {
        return ownedChain;
    }

    @Override
    public void setOwnedChain(BatchProcessorChain ownedChain) {
        this.ownedChain = ownedChain;
    }

    protected ExportOption getExportOption() {
        // Null while the node belongs to no chain.
        return ownedChain == null ? null : ownedChain.getExportOption();
    }
}
