/*
 * Turns the voucher range layout into the rows of one list page. tryGetPageRanges gets the full
 * layout from the local list cache or from VoucherRangeQuery and keeps only the ranges the page
 * overlaps. queryDataSet then runs one sharded query per kept range, with start and limit adjusted
 * for that range, and unions the results. All of this is gated by the
 * VOUCHER_QUERY_COUNT_ENHANCE_ENABLE parameter.
 */
package kd.fi.gl.formplugin.voucher.list.range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.formplugin.voucher.list.cache.VoucherListCache;
import kd.fi.gl.formplugin.voucher.list.query.QueryBuilderWrapper;

public class VoucherRangesHelper {

    private static final Log LOG = ExtLogFactory.getLog(VoucherRangesHelper.class, "VOUCHER_COUNT_RANGES_");

    private static boolean isEnableEnhanceQueryBuilder() {
        return GLBillParamEnum.VOUCHER_QUERY_COUNT_ENHANCE_ENABLE.getBooleanValue();
    }

    public static DataSet queryDataSet(final List<VoucherRange> ranges, final QueryBuilderWrapper wrapper) {
        final PerformanceWatch watch = new PerformanceWatch(VoucherRangesHelper.class, "VoucherRangesHelper#queryDataSet", true);
        watch.start();
        // With no ranges, the query still runs with the wrapper's select, order and paging, but
        // uses the void filter from QFilterBuilder in place of the temp filters.
        if (ranges.isEmpty()) {
            return wrapper.getOrm().queryDataSet(VoucherRangesHelper.class.getName(),
                wrapper.getQueryBuilder().getEntityName(),
                wrapper.getSelect(),
                QFilterBuilder.getVoidFilter().toArray(),
                wrapper.getTempOrderBys(),
                wrapper.getTempStart(),
                wrapper.getTempLimit(),
                WithEntityEntryDistinctable.get());
        }

        final int total = wrapper.getTempLimit();
        int count = 0;
        final List<DataSet> results = new ArrayList<>(ranges.size());
        // The temp filters are copied once and passed to every range; each range's buildFilters
        // replaces the org, period and bookeddate parts.
        final QFilter[] filters = Arrays.stream(wrapper.getTempFilters()).map(QFilter::copy).toArray(QFilter[]::new);
        for (final VoucherRange range : ranges) {
            try (final ShardingHintContext shardingCtx =
                     range.getProperty().buildShardingCtx()
                         .prepareShardingIndex()) {
                // Converts the page offset to an offset inside this range, and caps the limit by
                // what the range holds and what the page still needs. For a page at 3 with limit 4
                // over [0,4] and [5,9] of 5 rows each, the first query reads offset 3 with limit
                // min(2,4)=2. The second reads offset max(3-5,0)=0 with limit min(5,2)=2. The
                // wrapper keeps the last range's values afterwards.
                wrapper.setTempStart(Math.max(
                    wrapper.getTempStart() - range.getStartIndex(),
                    0));
                wrapper.setTempLimit(Math.min(
                    range.getCount() - wrapper.getTempStart(),
                    total - count));
                results.add(wrapper.getOrm().queryDataSet(VoucherRangesHelper.class.getName(),
                    wrapper.getQueryBuilder().getEntityName(),
                    wrapper.getSelect(),
                    range.getProperty().buildFilters(filters),
                    wrapper.getTempOrderBys(),
                    wrapper.getTempStart(),
                    wrapper.getTempLimit(),
                    WithEntityEntryDistinctable.get()));
                count += wrapper.getTempLimit();
            }
        }
        final DataSet result = results.stream().reduce(DataSet::union).orElse(null);
        watch.stop();
        return result;
    }

    public static Optional<List<VoucherRange>> tryGetPageRanges(final VoucherRangesParam param) {
        return tryGetRanges(param)
            .map(x -> x.getSubRanges(param.getStart(), param.getLimit()));
    }

    protected static Optional<VoucherRanges> tryGetRanges(final VoucherRangesParam param) {
        final PerformanceWatch watch = new PerformanceWatch(VoucherRangesHelper.class, "VoucherRangesHelper#get", true);
        watch.start();
        // When the enhancement parameter is off, no ranges are built and callers take the normal
        // path.
        if (!isEnableEnhanceQueryBuilder()) {
            return Optional.empty();
        }
        Optional<VoucherRanges> result = Optional.empty();
        // The cache lookup uses one fixed key, so the param's filters and order are not part of
        // it; only a freshly queried, present result is stored.
        if (param.isUsingListCache()) {
            final VoucherRanges cacheValue = getFromListCache();
            if (cacheValue != null) {
                LOG.info("cacheValue: {}", cacheValue);
                result = Optional.of(cacheValue);
            }
        }
        if (!result.isPresent()) {
            result = VoucherRangeQuery.query(param);
            if (param.isUsingListCache()) {
                result.ifPresent(VoucherRangesHelper::putToListCache);
            }
        }
        watch.stop();
        return result;
    }

    private static VoucherRanges getFromListCache() {
        return VoucherListCache.getFromLocalCache("VOUCHER_COUNT_RANGES", VoucherRanges.class);
    }

    private static void putToListCache(final VoucherRanges ranges) {
        VoucherListCache.putToLocalCache("VOUCHER_COUNT_RANGES", ranges);
    }
}
