/*
 * Chooses and runs the context enhancers for a voucher-list query type. Each query type maps to a
 * supplier that builds fresh enhancer instances on every call. Search, export and select-all get
 * filter enhancement then order-by enhancement, while the count and summary types get filter
 * enhancement only. enhance runs them in list order against the same context, so the order-by step
 * sees filters that are already rewritten.
 */
package kd.fi.gl.formplugin.voucher.list.enhancer;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.gl.formplugin.voucher.list.ctx.VoucherListContext;
import kd.fi.gl.formplugin.voucher.list.enhancer.impl.CommonFiltersEnhancer;
import kd.fi.gl.formplugin.voucher.list.enhancer.impl.CommonOrderByEnhancer;
import kd.fi.gl.formplugin.voucher.list.enums.QueryType;

public class VoucherListContextEnhancer {

    private static final Log LOG = ExtLogFactory.getLog(VoucherListContextEnhancer.class);

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<QueryType, Supplier<List<IContextEnhancer>>> FACTORY_MAP = new HashMap<>(8);

    static {
        // 常用列表查询
        FACTORY_MAP.put(QueryType.SEARCH, () -> ImmutableList.of(new CommonFiltersEnhancer(), new CommonOrderByEnhancer()));
        // 导出
        FACTORY_MAP.put(QueryType.EXPORT, () -> ImmutableList.of(new CommonFiltersEnhancer(), new CommonOrderByEnhancer()));
        // 全选
        FACTORY_MAP.put(QueryType.SELECT_ALL, () -> ImmutableList.of(new CommonFiltersEnhancer(), new CommonOrderByEnhancer()));
        // 查询真实总数
        FACTORY_MAP.put(QueryType.GET_REAL_COUNT, () -> ImmutableList.of(new CommonFiltersEnhancer()));
        // 查询总数
        FACTORY_MAP.put(QueryType.GET_BILL_DATA_COUNT, () -> ImmutableList.of(new CommonFiltersEnhancer()));
        // 查询合计
        FACTORY_MAP.put(QueryType.GET_SUMMARY_RESULTS, () -> ImmutableList.of(new CommonFiltersEnhancer()));
    }


    public static List<IContextEnhancer> getEnhancers(QueryType queryType) {
        if (queryType == null) {
            return Collections.emptyList();
        }
        // A null or unregistered query type gives an empty list, so enhance then does nothing.
        return FACTORY_MAP.getOrDefault(queryType, Collections::emptyList).get();
    }


    public static void enhance(QueryType queryType, VoucherListContext ctx) {
        List<IContextEnhancer> enhancers = getEnhancers(queryType);
        for (IContextEnhancer enhancer : enhancers) {
            // Enhancers whose enable returns false are skipped; each one that is applied is logged
            // with the context after its change.
            if (enhancer.enable(ctx)) {
                enhancer.enhance(ctx);
                LOG.info("voucher_list_ctx enhance by {},{}", enhancer.getClass().getSimpleName(), ctx);
            }
        }
    }

}
