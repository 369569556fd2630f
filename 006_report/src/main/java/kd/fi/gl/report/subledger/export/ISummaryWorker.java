package kd.fi.gl.report.subledger.export;

/**
 * 汇总类处理器：逐行“进货”，按需把当前汇总“产品”输出，再开始下一份汇总
 *
 * @param <T1> 汇总产品
 * @param <T2> 输入行
 */
public interface ISummaryWorker<T1 extends T2, T2> {

    /**
     * 在输出当前汇总后（或首行时，pre 为 null）创建下一份汇总
     */
    T1 createNextProduct(T1 preSumProduct, T2 nextGoods);

    /**
     * 把一行并入当前汇总
     */
    void consumeGoods(T1 currentProduct, T2 nextGoods);

    /**
     * True when the current sum must be emitted before the next row is handled.
     */
    boolean needOutputCurrent(T1 currentProduct, T2 nextGoods);

    /**
     * Whether the next row is folded into the current sum.
     */
    boolean needConsumeNext(T1 currentProduct, T2 nextGoods);

    /**
     * 输入行是否丢弃（不向后传）
     */
    boolean needThrowNextGoods(T2 goods);
}
