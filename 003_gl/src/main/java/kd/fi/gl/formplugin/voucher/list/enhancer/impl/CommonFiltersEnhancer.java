/*
 * Normalises a voucher-list query's filters and records what they imply on the context. It
 * enhances the builder's filters through VoucherQueryUtils, merges any org conditions into one
 * org-in filter and stores the org ids. It also flags whether any filter, nested or not, refers to
 * the voucher entries.
 */
package kd.fi.gl.formplugin.voucher.list.enhancer.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.formplugin.voucher.list.ctx.VoucherListContext;
import kd.fi.gl.formplugin.voucher.list.enhancer.IContextEnhancer;
import kd.fi.gl.formplugin.voucher.list.utils.QFilterUtil;

public class CommonFiltersEnhancer implements IContextEnhancer {

    @Override
    public void enhance(VoucherListContext ctx) {
        QFilter[] enhancedFilters = VoucherQueryUtils.enhanceFilters(ctx.getQueryBuilder().getFilters(), ctx.isSelectEntry(), (MainEntityType) ctx.getEntityType());
        List<QFilter> filters = Arrays.asList(enhancedFilters);
        Set<Long> filterOrgIds = QFilterUtil.getFilterOrgIds(filters);
        // With no org ids, the builder's filters are left as they were.
        if (CollectionUtils.isNotEmpty(filterOrgIds)) {
            // replace the individual org filters by one merged org filter
            List<QFilter> newFilters = new ArrayList<>(QFilterUtil.removeOrgIdFilters(filters).getFilters());
            newFilters.add(new QFilter("org", "in", filterOrgIds));
            ctx.getQueryBuilder().setFilters(newFilters.toArray(new QFilter[0]));
        }
        ctx.setFilterOrgIds(filterOrgIds);
        // Checked on the builder's current filters, so after any org merge.
        ctx.setOnlyHeadFilter(isOnlyHeadFilter(ctx.getQueryBuilder().getFilters()));
    }


    /**
     * 是否仅主表过滤
     */
    protected boolean isOnlyHeadFilter(QFilter[] filters) {
        // No filters at all counts as head-only.
        if (ArrayUtils.isEmpty(filters)) {
            return true;
        }
        // Nulls are skipped; one entries filter at the top level or among the nested filters makes
        // the result false.
        return Arrays.stream(filters).filter(Objects::nonNull).noneMatch((x) ->
                isEntriesFilter(x) || x.getNests(true).stream().filter(Objects::nonNull).anyMatch(y -> isEntriesFilter(y.getFilter())));
    }


    /**
     * A filter counts as an entries filter if its property starts with "entries.", or its property
     * is "1" and its value mentions "entries.", or its join path contains "gl_voucher.entries" in
     * any letter case.
     */
    protected boolean isEntriesFilter(QFilter filter) {
        return null != filter && (
                filter.getProperty().startsWith("entries.") ||
                        "1".equals(filter.getProperty()) && filter.getValue() != null && filter.getValue().toString().contains("entries.") ||
                        StringUtils.isNotEmpty(filter.getJoinEntityPath()) && filter.getJoinEntityPath().toLowerCase().contains("gl_voucher.entries"));
    }
}
