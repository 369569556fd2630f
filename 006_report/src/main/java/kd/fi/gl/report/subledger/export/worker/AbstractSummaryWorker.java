/*
 * Streams batches of rows through a single "current" summary product that persists across batches.
 * For each incoming row, process() creates the current product if there is none, emits and
 * replaces it while needOutputCurrent holds, and folds the row into it when needConsumeNext holds.
 * It then either forwards the row or recycles it into the context's row storage. When the upstream
 * finishes, beforeNextProcessorFireFinished flushes the last current product to the next
 * processor, so results depend on calls arriving in stream order.
 */
package kd.fi.gl.report.subledger.export.worker;

import java.util.Collections;
import java.util.List;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.report.export.processor.IBatchTransformer;
import kd.fi.gl.report.subledger.export.ISummaryWorker;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;

public abstract class AbstractSummaryWorker<T1 extends T2, T2> extends AbstractWorker<T1, T2> implements ISummaryWorker<T1, T2> {

    // 正在被使用的商品
    private T1 current;

    /**
     * Upper bound on output rows per batch. It is read from a bill parameter with a default of
     * 200000.
     */
    private final int maxOutSize;

    public AbstractSummaryWorker() {
        maxOutSize = BillParamUtil.getBillParamIntegerVal("83bfebc8000017ac", "fi.gl.export.subledger.summarywoker.maxsize", 200000);
    }

    // 进货-收货-出货-流转
    @Override
    protected List<T2> process(List<T2> batchEntries) {
        // Subclass output from the base process() comes first, and summary products and
        // pass-through rows are appended after it.
        List<T2> res = super.process(batchEntries);

        batchEntries
                .forEach(
                        nextGoods -> {
                            // 汇总过程
                            if (current == null) {
                                // The first row, or any row arriving while current is null, seeds
                                // a product from a null predecessor.
                                setCurrent(createNextProduct(current, nextGoods));
                            }

                            // PACK：多袋变一袋
                            while (needOutputCurrent(current, nextGoods)) {

                                // Past the cap, the loop is left with a warning. The row is still
                                // consumed and forwarded below, so only the emission of further
                                // summary products stops.
                                if(res.size()>maxOutSize){
                                    LogFactory.getLog(this.getClass()).warn("break on max size.");
                                    break;
                                }

                                beforeOutputCurrentProduct(current);

                                res.add(current);

                                // The replacement product is built from the one just emitted and
                                // the incoming row. Because the default needOutputCurrent is true
                                // for any non-null current, the loop ends only when a subclass's
                                // condition fails or createNextProduct returns null.
                                setCurrent(createNextProduct(current, nextGoods));
                            }

                            if(needConsumeNext(current, nextGoods)) {
                                consumeGoods(current, nextGoods);
                            }

                            // PING：进货不收货
                            if(!needThrowNextGoods(nextGoods)) {
                                res.add(nextGoods);
                            }else{
                                SubLedgerQueryContext.getCurrent().getRowStorage().recycleOne((AbstractRow) nextGoods);
                            }
                        }
                );

        return res;
    }

    @Override
    public boolean needOutputCurrent(T1 currentProduct, T2 nextGoods) {
        return currentProduct != null;
    }

    @Override
    public boolean needConsumeNext(T1 currentProduct, T2 nextGoods) {
        return currentProduct != null;
    }

    @Override
    public boolean needThrowNextGoods(T2 goods) {
        return false;
    }

    /**
     * Called once at finish. It runs the pre-output hook on the remaining current product and
     * returns it, or an empty list if none was ever created.
     */
    protected List<T2> outputWhenFinished() {

        if(current != null) {
            beforeOutputCurrentProduct(current);
            //final step,output current immediately
            return Collections.singletonList(current);
        }

        return Collections.emptyList();
    }

    protected void beforeOutputCurrentProduct(T1 current) {}

    private void setCurrent(T1 current) {
        this.current = current;
        if (current != null) {
            logger.info(String.format("%s move to next current [%s].", this.getClass().getSimpleName(), current));
        }
    }

    public T1 getCurrent() {
        return current;
    }

    /**
     * The parent's finish handling runs first, then the final product is passed to the next
     * processor with work().
     */
    @Override
    protected void beforeNextProcessorFireFinished() {
        super.beforeNextProcessorFireFinished();

        IBatchTransformer<T2, ?> nextProcessor = getNextProcessor();
        List<T2> products = outputWhenFinished();

        nextProcessor.work(products);
    }
}
