/*
 * Picks an order-by strategy from the query's filters, current order-bys and selectEntry flag, and
 * records it on the context. It then replaces the builder's order-bys with what that strategy
 * computes from the same parameters.
 */
package kd.fi.gl.formplugin.voucher.list.enhancer.impl;

import kd.fi.bd.service.balance.OrderEnhanceParam;
import kd.fi.bd.service.balance.VoucherOrderbyEnhancer;
import kd.fi.gl.formplugin.voucher.list.ctx.VoucherListContext;
import kd.fi.gl.formplugin.voucher.list.enhancer.IContextEnhancer;

public class CommonOrderByEnhancer implements IContextEnhancer {

    @Override
    public void enhance(VoucherListContext ctx) {
        OrderEnhanceParam param = new OrderEnhanceParam(ctx.getQueryBuilder().getFilters(), ctx.getQueryBuilder().getOrderBys(), ctx.isSelectEntry());
        VoucherOrderbyEnhancer.OrderEnhancerEnum orderEnhancer = VoucherOrderbyEnhancer.getOrderEnhancer(param);
        ctx.setOrderByType(orderEnhancer);
        ctx.getQueryBuilder().setOrderBys(orderEnhancer.getEnhancer().apply(param));
    }
}
