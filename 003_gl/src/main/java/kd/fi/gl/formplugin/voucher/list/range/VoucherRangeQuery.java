/*
 * Works out the index layout of a filtered, sorted voucher list from gl_vouchercount totals plus
 * gl_vouchercount_log rows, without scanning vouchers. The caller's order by is cut to its leading
 * org, period and bookeddate terms. Both tables are grouped by those keys and summed, and each
 * resulting row feeds VoucherRanges.Builder as one slice with its record count. Any failure or
 * unsuitable input gives an empty Optional, so callers can fall back to the normal query.
 */
package kd.fi.gl.formplugin.voucher.list.range;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.gl.voucher.count.VoucherCountHelper;

public class VoucherRangeQuery {

    private static final Log LOG = ExtLogFactory.getLog(VoucherRangeQuery.class);

    /**
     * Order-by column names present on the count tables; only a leading run of these can be pushed
     * down.
     */
    private static final Set<String> VOUCHER_COUNT_KEYS =
        ImmutableSet.of("org", "period", "bookeddate");

    /**
     * 按凭证计数表查询凭证范围
     *
     * @return 范围
     */
    public static Optional<VoucherRanges> query(final VoucherRangesParam param) {
        try {
            if (!VoucherCountHelper.checkFilterOptEnable(param.getFilters())) {
                return Optional.empty();
            }
            List<String> countOrderByList = null;
            String countOrderBy = null;
            final String voucherOrderBy = param.getOrderBy();
            if (StringUtils.isNotEmpty(voucherOrderBy)) {
                final List<String> voucherOrderByList =
                    Arrays.stream(voucherOrderBy.split(",")).collect(Collectors.toList());
                countOrderByList = new ArrayList<>(voucherOrderByList.size());
                for (final String order : voucherOrderByList) {
                    // Terms are taken only while they start with a count key, and the first other
                    // term ends the prefix. For "org asc,period asc,billno desc" the prefix is
                    // "org asc,period asc".
                    if (VOUCHER_COUNT_KEYS.contains(order.split(" ")[0].toLowerCase())) {
                        countOrderByList.add(order);
                    } else {
                        break;
                    }
                }
                countOrderBy = String.join(",", countOrderByList);
            }
            LOG.info("orderBy voucherOrderBy: {}, countOrderBy: {}", voucherOrderBy, countOrderBy);
            // The prefix must mention org and at least one of period or bookeddate, because every
            // slice needs org and period ids to filter and shard by.
            if (countOrderBy == null || CollectionUtils.isEmpty(countOrderByList) ||
                !countOrderBy.contains("org") ||
                !countOrderBy.contains("period") && !countOrderBy.contains("bookeddate")) {
                return Optional.empty();
            }
            final boolean withBookedDate = countOrderBy.contains("bookeddate");
            final boolean isEntryCounted = param.isEntryCounted();
            final List<QFilter> filters = VoucherCountHelper.optimizeVoucherFilters(param.getFilters());

            final List<String> groupBys =
                withBookedDate
                    ? Lists.newArrayList("org", "period", "bookeddate")
                    : Lists.newArrayList("org", "period");
            // Sorted column names not already grouped are appended. The fixed org, period,
            // bookeddate order at the front is what the positional row getters below rely on.
            groupBys.addAll(
                countOrderByList.stream()
                    .map(x -> x.split(" ")[0])
                    .filter(x -> !groupBys.contains(x))
                    .collect(Collectors.toSet())
            );
            final List<String> countSelects = new ArrayList<>(groupBys);
            final List<String> logSelects = new ArrayList<>(groupBys);
            // Both tables expose their count as cnt so they can be unioned. For entry counts a log
            // row adds its count; for voucher counts it adds 1 when its count is positive and -1
            // otherwise.
            if (isEntryCounted) {
                countSelects.add("entrycount cnt");
                logSelects.add("count cnt");
            } else {
                countSelects.add("vouchercount cnt");
                logSelects.add("case when count > 0 then 1 else -1 end as cnt");
            }
            final VoucherRanges.Builder rangesBuilder = new VoucherRanges.Builder();
            try (final AlgoContext algoContext = Algo.newContext()) {
                DataSet countSet = QueryServiceHelper.queryDataSet(
                    VoucherRangeQuery.class.getName(),
                    "gl_vouchercount",
                    String.join(",", countSelects),
                    filters.toArray(new QFilter[0]),
                    countOrderBy);
                // These filters are added after the count query is issued, so they narrow only the
                // log query.
                filters.add(new QFilter("calculated", "=", false));
                filters.add(new QFilter("count", "!=", 0));
                final DataSet logSet = QueryServiceHelper.queryDataSet(
                    VoucherRangeQuery.class.getName(),
                    "gl_vouchercount_log",
                    String.join(",", logSelects),
                    filters.toArray(new QFilter[0]),
                    countOrderBy);
                // Unions the log rows, regroups and sums cnt so that each key has one net total,
                // then re-sorts because grouping does not keep order. Without log rows the count
                // set is used as read.
                if (!logSet.isEmpty()) {
                    countSet = logSet.union(countSet)
                        .groupBy(groupBys.toArray(new String[0]))
                        .sum("cnt")
                        .finish()
                        .orderBy(countOrderByList.toArray(new String[0]));
                }
                // cnt comes right after the grouped columns, so its index equals groupBys.size().
                final int cntIndex = groupBys.size();
                for (final Row row : countSet) {
                    rangesBuilder.add(
                        withBookedDate
                            ? new BookedDateRangeProperty(
                            row.getLong(0),
                            row.getLong(1),
                            row.getDate(2))
                            : new PeriodRangeProperty(
                            row.getLong(0),
                            row.getLong(1)),
                        row.getInteger(cntIndex));
                    // The loop stops after the row that reaches maxLimit, so the total can pass it
                    // by that row's count. Rows whose net cnt is zero or negative are skipped by
                    // the builder.
                    if (rangesBuilder.getTotalCount() >= param.getMaxLimit()) {
                        break;
                    }
                }
            }
            final VoucherRanges ranges = rangesBuilder.build();
            return Optional.of(ranges);
        } catch (final Exception e) {
            LOG.error("error", e);
            return Optional.empty();
        }
    }
}
