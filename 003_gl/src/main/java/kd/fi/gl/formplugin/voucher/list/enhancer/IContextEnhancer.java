package kd.fi.gl.formplugin.voucher.list.enhancer;

import kd.fi.gl.formplugin.voucher.list.ctx.VoucherListContext;

/**
 * 上下文增强
 *
 */
public interface IContextEnhancer {

    /**
     * 是否启用
     *
     * @param context 上下文
     * @return true/false
     */
    default boolean enable(VoucherListContext context){
        // Enhancers run by default; override to skip one for a given context.
        return true;
    }

    /**
     * 上下文增强
     *
     * @param context 上下文
     */
    void enhance(VoucherListContext context);
}
