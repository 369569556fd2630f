/*
 * Keeps each organization's usable voucher types per request thread, keyed by master id. Each org
 * is loaded on its first request, and the map is reused for later calls in the same thread.
 */
package kd.fi.gl.voucher;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 凭证操作的请求内上下文：按组织缓存可用的凭证类型（主数据id ~ 凭证类型）
 */
public class VoucherOperateContext {

    private static final String CACHE_KEY = "kd.fi.gl.voucher.VoucherOperateContext";

    private final Map<Long, Map<Long, DynamicObject>> orgVoucherTypes = new HashMap<>(2);

    /**
     * 放在请求线程缓存中，随请求结束失效
     */
    public static VoucherOperateContext get() {
        // The supplier builds a new context only when the thread cache has none under CACHE_KEY,
        // so all callers in the thread share one per-org map.
        return (VoucherOperateContext) ThreadCache.get(CACHE_KEY, VoucherOperateContext::new);
    }

    /**
     * 组织可用（已分配、未禁用）的凭证类型，按主数据id
     */
    public Map<Long, DynamicObject> getVoucherTypeMap(long orgId) {
        // The filter combines the base-data visibility rule for the org with enable = "1", so only
        // types assigned to the org and enabled are loaded.
        return orgVoucherTypes.computeIfAbsent(orgId, org -> {
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", org);
            filter.and(new QFilter("enable", "=", "1"));
            Map<Object, DynamicObject> types = BusinessDataServiceHelper.loadFromCache("gl_vouchertype", filter.toArray());
            Map<Long, DynamicObject> byMaster = new HashMap<>(types.size());
            // If two loaded types share a master id, the one met later in iteration replaces the
            // earlier one.
            types.values().forEach(type -> byMaster.put(type.getLong("masterid"), type));
            return byMaster;
        });
    }
}
