package kd.fi.gl.formplugin.voucher.list.query;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.entity.list.IQuery;
import kd.bos.entity.list.QueryBuilder;
import kd.fi.gl.formplugin.voucher.VoucherFirstPageQuery;
import kd.fi.gl.formplugin.voucher.VoucherIdQuery;
import kd.fi.gl.formplugin.voucher.VoucherSqlQuery;
import kd.fi.gl.formplugin.voucher.list.ctx.VoucherListContext;
import kd.fi.gl.formplugin.voucher.list.enums.QueryType;
import kd.fi.gl.formplugin.voucher.list.query.impl.MultiOrgQuery;
import kd.fi.gl.formplugin.voucher.list.query.impl.VoucherPkQuery;
import kd.fi.gl.formplugin.voucher.list.query.impl.VoucherRangesQuery;
import kd.fi.gl.formplugin.voucher.list.range.VoucherRange;
import kd.fi.gl.formplugin.voucher.list.range.VoucherRangesHelper;
import kd.fi.gl.formplugin.voucher.list.range.VoucherRangesParam;

/**
 * Picks the query strategy for one voucher-list request from its (enhanced) context.
 */
public class VoucherQueryFactory {

    private VoucherQueryFactory() {
    }

    public static IQuery getVoucherQuery(VoucherListContext ctx) {
        // Without forced SQL paging the id query (with its page cache) serves every request.
        if (!ctx.isForceSqlQuery()) {
            return withEntityTypes(new VoucherIdQuery(), ctx);
        }
        QueryBuilder queryBuilder = ctx.getQueryBuilder();
        // A null query type counts as a search.
        boolean search = ctx.getQueryType() == null || ctx.getQueryType() == QueryType.SEARCH;
        Set<Long> orgIds = ctx.getFilterOrgIds();
        // Several orgs on a normal search: org by org in batches.
        if (search && orgIds != null && orgIds.size() > 1) {
            return withEntityTypes(new MultiOrgQuery(ctx), ctx);
        }
        // Known count ranges (period / booked date) let the page be read range by range.
        VoucherRangesParam param = new VoucherRangesParam(queryBuilder.getStart(), queryBuilder.getLimit());
        param.setFilters(queryBuilder.getFilters());
        param.setOrderBy(queryBuilder.getOrderBys());
        param.setEntryCounted(ctx.isSelectEntry());
        // The row just past the page: start 40 with limit 20 gives 60.
        param.setMaxLimit(queryBuilder.getStart() + queryBuilder.getLimit());
        // The list cache is used only for plain searches.
        param.setUsingListCache(search);
        Optional<List<VoucherRange>> ranges = VoucherRangesHelper.tryGetPageRanges(param);
        // An empty range list falls through, just like no ranges.
        if (ranges.isPresent() && !ranges.get().isEmpty()) {
            return withEntityTypes(new VoucherRangesQuery(ranges.get()), ctx);
        }
        // With head filters only, the ids of the page are read first, then the rows of those ids.
        if (search && ctx.isOnlyHeadFilter() && !ctx.isSelectEntry()) {
            VoucherFirstPageQuery query = new VoucherFirstPageQuery();
            query.setPkQuery(new VoucherPkQuery());
            return withEntityTypes(query, ctx);
        }
        // Plain SQL paging when no other strategy applies.
        return withEntityTypes(new VoucherSqlQuery(), ctx);
    }

    /**
     * Entity types are set only when the context has them. Otherwise the query keeps its own.
     */
    private static <T extends VoucherIdQuery> T withEntityTypes(T query, VoucherListContext ctx) {
        if (ctx.getDataEntityTypes() != null) {
            query.setDataEntityTypes(ctx.getDataEntityTypes());
        }
        return query;
    }
}
