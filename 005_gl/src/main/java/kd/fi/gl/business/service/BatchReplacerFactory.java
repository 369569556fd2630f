/*
 * Static factory for voucher-entry batch replacers. A cash-flow-item replacer is keyed by
 * organization and period. An assgrp replacer is built from a reload flag and a key, and can also
 * take a permission filter on organization and book type and a default value setter. The combined
 * factories build both replacers, attach the assgrp replacer to the cash-flow replacer, and return
 * the cash-flow replacer. Callers then drive both through that one object.
 */
package kd.fi.gl.business.service;

import java.util.function.BiFunction;

import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.util.replace.AssgrpBatchReplacer;
import kd.fi.gl.util.replace.CashFlowItemBatchReplacer;

public class BatchReplacerFactory {

    /**
     * Only constructs the replacer; no filter or nested replacer is attached.
     */
    public static <T extends IVoucherEntry> CashFlowItemBatchReplacer<T> createCashFlowItemBatchReplacer(long orgId, long periodId) {
        return new CashFlowItemBatchReplacer<>(orgId, periodId);

    }

    /**
     * The returned replacer has no permission filter.
     */
    public static <T extends IVoucherEntry> AssgrpBatchReplacer<T> createAssgrpBatchReplacer(boolean reloadMasterId, String assgrpKey) {
        return new AssgrpBatchReplacer<>(reloadMasterId, assgrpKey);
    }

    /**
     * The permission filter is applied after construction, so the result matches the two-argument
     * overload plus setFilterPermission.
     */
    public static <T extends IVoucherEntry> AssgrpBatchReplacer<T> createAssgrpBatchReplacer(boolean reloadMasterId, String assgrpKey, Long filterOrgId, Long filterBookTypeId) {
        AssgrpBatchReplacer<T> replacer = new AssgrpBatchReplacer<>(reloadMasterId, assgrpKey);
        replacer.setFilterPermission(filterOrgId, filterBookTypeId);
        return replacer;
    }

    /**
     * The setter is passed to the constructor, while the permission filter is set afterwards as in
     * the overload above.
     */
    public static <T extends IVoucherEntry> AssgrpBatchReplacer<T> createAssgrpBatchReplacer(boolean reloadMasterId, String assgrpKey, Long filterOrgId, Long filterBookTypeId, BiFunction<T, String, Object> defaultValueSetter) {
        AssgrpBatchReplacer<T> replacer = new AssgrpBatchReplacer<>(reloadMasterId, assgrpKey, defaultValueSetter);
        replacer.setFilterPermission(filterOrgId, filterBookTypeId);
        return replacer;
    }

    /**
     * 创建合并的批量替换器工厂
     *
     * @param orgId         组织id
     * @param periodId      会计期间
     * @param reloadMasterId 是否重新加载辅助资料主表id
     * @param assgrpKey  核算项目key
     */
    public static <T extends IVoucherEntry> CashFlowItemBatchReplacer<T> createCombinedBatchReplacer(long orgId, long periodId, boolean reloadMasterId, String assgrpKey) {
        // Neither replacer gets a permission filter here.
        CashFlowItemBatchReplacer<T> cashFlowItemBatchReplacer = BatchReplacerFactory.createCashFlowItemBatchReplacer(
                orgId, periodId
        );
        AssgrpBatchReplacer<T> assgrpBatchReplacer = BatchReplacerFactory.createAssgrpBatchReplacer(
                reloadMasterId, assgrpKey
        );
        // The cash-flow replacer keeps a reference to the assgrp replacer, so the returned object
        // carries both.
        cashFlowItemBatchReplacer.setAssgrpBatchReplacer(assgrpBatchReplacer);
        return cashFlowItemBatchReplacer;
    }

    /**
     * 创建合并的批量替换器工厂
     * @param orgId         组织id
     * @param periodId      会计期间
     * @param reloadMasterId 是否重新加载辅助资料主表id
     * @param assgrpKey    核算项目key
     * @param filterOrgId    需要过滤的组织id
     * @param filterBookTypeId  需要过滤的账簿类型id
     */
    public static <T extends IVoucherEntry> CashFlowItemBatchReplacer<T> createCombinedBatchReplacer(long orgId, long periodId, boolean reloadMasterId, String assgrpKey, Long filterOrgId, Long filterBookTypeId) {
        // Same as the four-argument combined factory, except that the nested assgrp replacer is
        // restricted by organization and book type.
        CashFlowItemBatchReplacer<T> cashFlowItemBatchReplacer = BatchReplacerFactory.createCashFlowItemBatchReplacer(
                orgId, periodId
        );
        AssgrpBatchReplacer<T> assgrpBatchReplacer = BatchReplacerFactory.createAssgrpBatchReplacer(
                reloadMasterId, assgrpKey
        );
        // The filter is set only on the assgrp replacer, so the cash-flow replacer receives no
        // organization or book-type filter.
        assgrpBatchReplacer.setFilterPermission(filterOrgId, filterBookTypeId);
        cashFlowItemBatchReplacer.setAssgrpBatchReplacer(assgrpBatchReplacer);
        return cashFlowItemBatchReplacer;
    }
}
