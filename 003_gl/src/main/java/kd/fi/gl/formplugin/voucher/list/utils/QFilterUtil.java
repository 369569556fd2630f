/*
 * Extracts organization and period ids from a list of query filters. Each predicate accepts
 * filters on the plain or .id property with an = or in operator and a real value.
 * VoucherQueryUtils selects the matching filters, and the id sets of all matches are intersected,
 * because each filter narrows the query further.
 */
package kd.fi.gl.formplugin.voucher.list.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.filter.QFilterBuilder;

public class QFilterUtil {

    /**
     * Property and operator names compare case-insensitively, and a QEmptyValue is rejected so an
     * empty condition is never read as an id.
     */
    private static final Predicate<QFilter> ORG_ID_FILTER_PREDICATE = f -> ("org".equalsIgnoreCase(f.getProperty()) || "org.id".equalsIgnoreCase(f.getProperty()))
            && ("=".equalsIgnoreCase(f.getCP()) || "in".equalsIgnoreCase(f.getCP()))
            && f.getValue() != null && !(f.getValue() instanceof QEmptyValue);
    private static final Predicate<QFilter> PERIOD_ID_FILTER_PREDICATE = f -> ("period".equalsIgnoreCase(f.getProperty()) || "period.id".equalsIgnoreCase(f.getProperty()))
            && ("=".equalsIgnoreCase(f.getCP()) || "in".equalsIgnoreCase(f.getCP()))
            && f.getValue() != null && !(f.getValue() instanceof QEmptyValue);

    public static List<QFilter> getOrgIdFilters(List<QFilter> filters) {
        return VoucherQueryUtils.getFilterMatchAndNestsAllMatchFilterList(filters, ORG_ID_FILTER_PREDICATE);
    }

    public static QFilterBuilder removeOrgIdFilters(List<QFilter> filters) {
        // Returns a builder over the filters that remain once the org id conditions are taken out.
        return new QFilterBuilder(VoucherQueryUtils.removeFilterMatchAndNestsAllMatchFilterList(filters, ORG_ID_FILTER_PREDICATE));
    }

    /**
     * Filters org in (1,2,3) and org = 2 yield {2}. An empty set comes back both when no filter
     * matches and when the matches share no id.
     */
    public static Set<Long> getFilterOrgIds(List<QFilter> filters) {
        Set<Long> filterOrgIds = null;
        List<QFilter> orgIdFilters = QFilterUtil.getOrgIdFilters(filters);
        for (QFilter orgIdFilter : orgIdFilters) {
            // Null values are skipped, and the rest are parsed through their string form, so a
            // non-numeric value throws NumberFormatException.
            Set<Long> orgIds = VoucherQueryUtils.convertFilterValue(orgIdFilter.getValue())
                    .stream().filter(Objects::nonNull).map(x -> Long.valueOf(x.toString())).collect(Collectors.toSet());
            if (filterOrgIds == null) {
                filterOrgIds = orgIds;
            } else {
                // Keeps only the ids that every filter allows.
                filterOrgIds.retainAll(orgIds);
            }
        }
        if (filterOrgIds == null) {
            return new HashSet<>(2);
        }
        return filterOrgIds;
    }

    /**
     * Works the same way as getFilterOrgIds, but on period or period.id filters.
     */
    public static Set<Long> getFilterPeriodIds(List<QFilter> filters) {
        Set<Long> filterPeriodIds = null;
        List<QFilter> periodIdFilters = VoucherQueryUtils.getFilterMatchAndNestsAllMatchFilterList(filters, PERIOD_ID_FILTER_PREDICATE);
        for (QFilter periodIdFilter : periodIdFilters) {
            Set<Long> periodIds = VoucherQueryUtils.convertFilterValue(periodIdFilter.getValue())
                    .stream().filter(Objects::nonNull).map(x -> Long.valueOf(x.toString())).collect(Collectors.toSet());
            if (filterPeriodIds == null) {
                filterPeriodIds = periodIds;
            } else {
                filterPeriodIds.retainAll(periodIds);
            }
        }
        if (filterPeriodIds == null) {
            return new HashSet<>(2);
        }
        return filterPeriodIds;
    }
}
