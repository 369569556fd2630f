// Stand-in for the platform type kd.fi.bd.service.balance.VoucherOrderbyEnhancer: not the real platform, only what the general ledger calls.
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.fi.bd.util.BillParamUtil;

/** Voucher list ordering: puts the booked date or the period in front and ends with the id, so paging is stable. */
public class VoucherOrderbyEnhancer {
    public enum OrderEnhancerEnum {
        DEFAULT(p -> withTail(p.getOrderBys())),
        BOOKEDDATE_ORDER(p -> withHead("bookeddate", p.getOrderBys())),
        PERIOD_ORDER(p -> withHead("period", p.getOrderBys()));

        private final Function<OrderEnhanceParam, String> enhancer;

        OrderEnhancerEnum(Function<OrderEnhanceParam, String> enhancer) {
            this.enhancer = enhancer;
        }

        public Function<OrderEnhanceParam, String> getEnhancer() {
            return enhancer;
        }
    }

    private static List<String> items(String orderBys) {
        List<String> items = new ArrayList<>();
        if (orderBys != null) {
            for (String s : orderBys.split(",")) {
                if (!s.trim().isEmpty()) {
                    items.add(s.trim());
                }
            }
        }
        return items;
    }

    private static boolean has(List<String> items, String field) {
        return items.stream().anyMatch(i -> i.split("\\s+")[0].equalsIgnoreCase(field));
    }

    static String withTail(String orderBys) {
        List<String> items = items(orderBys);
        if (!has(items, "id")) {
            items.add("id");
        }
        return String.join(",", items);
    }

    static String withHead(String field, String orderBys) {
        List<String> items = items(orderBys);
        if (!has(items, field)) {
            items.add(0, field);
        }
        return withTail(String.join(",", items));
    }

    public static boolean isEnhanceOrderEnable() {
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.list.enhanceorder", false);
    }

    public static OrderEnhancerEnum getOrderEnhancer(OrderEnhanceParam param) {
        if (param.getForceEnhancers() != null && param.getForceEnhancers().length > 0) {
            return param.getForceEnhancers()[0];
        }
        List<String> items = items(param.getOrderBys());
        if (!items.isEmpty() && items.get(0).startsWith("bookeddate")) {
            return OrderEnhancerEnum.BOOKEDDATE_ORDER;
        }
        if (!items.isEmpty() && items.get(0).startsWith("period")) {
            return OrderEnhancerEnum.PERIOD_ORDER;
        }
        return OrderEnhancerEnum.DEFAULT;
    }

    public static String enhanceOrderby(OrderEnhanceParam param) {
        String orderBys = param.getOrderBys();
        if (param.getForceEnhancers() != null) {
            for (OrderEnhancerEnum e : param.getForceEnhancers()) {
                OrderEnhanceParam step = new OrderEnhanceParam(param.getFilters(), orderBys, param.isSelectEntry());
                orderBys = e.getEnhancer().apply(step);
            }
            return orderBys;
        }
        return getOrderEnhancer(param).getEnhancer().apply(param);
    }
}
