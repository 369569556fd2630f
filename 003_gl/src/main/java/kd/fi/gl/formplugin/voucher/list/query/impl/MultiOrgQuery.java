/*
 * Pages the voucher list organization by organization for the first five pages, so that a page can
 * start at the organization where the previous page ended. getData first forces booked-date and
 * period ordering into the builder, then hands later pages to the base query. Otherwise it drops
 * the org filters, sorts the filter org ids by the org sort direction, and feeds them in batches
 * to a BatchPageQuery whose callbacks query each batch, keep rows and count rows per org. The last
 * org of the page and its row count go into VoucherListCache, keyed by page number, for the next
 * page to read.
 */
package kd.fi.gl.formplugin.voucher.list.query.impl;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.OrderEnhanceParam;
import kd.fi.bd.service.balance.VoucherOrderbyEnhancer;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.util.iterators.impl.ArrayBufferContextWrapper;
import kd.fi.bd.util.iterators.impl.BaseBufferedIterator;
import kd.fi.bd.util.xdb.FIXDBShardingHelper;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.formplugin.voucher.VoucherSqlQuery;
import kd.fi.gl.formplugin.voucher.list.cache.VoucherListCache;
import kd.fi.gl.formplugin.voucher.list.ctx.VoucherListContext;
import kd.fi.gl.formplugin.voucher.list.enums.SortType;
import kd.fi.gl.formplugin.voucher.list.query.BatchPageQuery;
import kd.fi.gl.formplugin.voucher.list.query.QueryBuilderWrapper;
import kd.fi.gl.formplugin.voucher.list.range.VoucherRange;
import kd.fi.gl.formplugin.voucher.list.range.VoucherRangesHelper;
import kd.fi.gl.formplugin.voucher.list.range.VoucherRangesParam;
import kd.fi.gl.formplugin.voucher.list.result.VoucherRowsResultBuilder;
import kd.fi.gl.formplugin.voucher.list.utils.QFilterUtil;
import kd.fi.gl.formplugin.voucher.list.utils.SortUtil;

/**
 * <pre>
 * 按组织分批分页查询凭证:
 * 1.移除{@link QueryBuilder}中关于组织字段的过滤器;
 * 2.根据组织字段的排序类型创建排序比较器,对过滤组织列表排序;
 * 3.使用分批查询的算法{@link BatchPageQuery}查询:
 *       if(存在缓存 page_last_org_{PageNumber-1}){
 *           从缓存的最后组织开始排序组织列表;
 *           offset = count;
 *       }else{
 *           offset = queryBuilder.getStart();
 *       }
 *   本页最后的组织及其计数缓存为 page_last_org_{PageNumber}。
 * </pre>
 */
public class MultiOrgQuery extends VoucherSqlQuery {

	/**
	 * Supplies the page number, the filter org ids and whether entries are selected; the setter
	 * replaces it for all later calls.
	 */
	private VoucherListContext context;

	public MultiOrgQuery(VoucherListContext context) {
		this.context = context;
	}

	public VoucherListContext getContext() {
		return context;
	}

	public void setContext(VoucherListContext context) {
		this.context = context;
	}

	//超过该页,切换基类查询
	private int getMaximumApplicablePageIndex(){
        // Pages numbered above this go to super.getData, so the last-org cache is only read and
        // written for pages 1 to 5; page 6 reads nothing.
        return 5;
    }

	private int getBatchSize(){
       // The batch is capped at the platform huge-in threshold, so each batch's org in-list holds
       // no more ids than that threshold.
       return Math.min(GLBillParamEnum.VOUCHER_MULTI_ORG_QUERY_BATCH_SIZE.getIntegerValue(), HugeInConfig.inThreshold());
    }

	@Override
	public DynamicObjectCollection getData(QueryBuilder queryBuilder) {
        //排序增强
        OrderEnhanceParam enhanceParam = new OrderEnhanceParam(queryBuilder.getFilters(),queryBuilder.getOrderBys(),getContext().isSelectEntry());
        enhanceParam.setForceEnhancers(new VoucherOrderbyEnhancer.OrderEnhancerEnum[]{VoucherOrderbyEnhancer.OrderEnhancerEnum.BOOKEDDATE_ORDER,VoucherOrderbyEnhancer.OrderEnhancerEnum.PERIOD_ORDER});
        // The enhanced order replaces the builder's own before the page check, so the base-class
        // fallback also gets it.
        queryBuilder.setOrderBys(VoucherOrderbyEnhancer.enhanceOrderby(enhanceParam));

        if(getContext().getPageNumber() > this.getMaximumApplicablePageIndex()){
            return super.getData(queryBuilder);
        }

        //移除过滤器中关于组织字段的过滤器
        QFilterBuilder filters = QFilterUtil.removeOrgIdFilters(Arrays.asList(queryBuilder.getFilters()));

        Set<Long> filterOrgIds = context.getFilterOrgIds();

        //获取对应的排序比较器
        Comparator<Long> comparator = SortUtil.tryGetSortType(queryBuilder.getOrderBys(), "org").orElse(SortType.DESC).getComparator();


        List<Long> sortedOrgIdList;
        int start;
        //获取上一页的最后一个组织以及count
        Optional<PageLastOrg> lastPageLastOrg = tryGetLastPageLastOrg();
        // If page N-1 cached its last org, the list is sorted from that org and start becomes that
        // org's row count already shown; e.g. page 2 ending with 3 rows of org 101 makes page 3
        // begin at org 101 and skip 3 rows.
        if(lastPageLastOrg.isPresent()){
            sortedOrgIdList = SortUtil.sort(filterOrgIds,comparator,lastPageLastOrg.get().getOrgId());
            start = lastPageLastOrg.get().count;
        }
        else{
            sortedOrgIdList = SortUtil.sort(filterOrgIds,comparator,null);
            // With no cache, such as on page 1, the builder's own offset applies across the whole
            // org list.
            start = queryBuilder.getStart();
        }

        // The buffer is never longer than the org list, and an empty list gives a buffer of length
        // zero.
        int batchSize = Math.min(sortedOrgIdList.size(), this.getBatchSize());
        BaseBufferedIterator<Long> bufferedIterator = new BaseBufferedIterator<>(sortedOrgIdList.iterator(), new ArrayBufferContextWrapper<>(new Long[batchSize], true));
        QueryBuilderWrapper queryBuilderWrapper = new QueryBuilderWrapper(queryBuilder);
        VoucherRowsResultBuilder resultBuilder = new VoucherRowsResultBuilder(queryBuilder);
        // Holds the org of the latest row and how many consecutive rows that org has had.
        PageLastOrg currentPageLastOrg = new PageLastOrg();

        // Both row callbacks call currentPageLastOrg.count in row order; only the second persists
        // the row and adds it to the result.
        BatchPageQuery<Long[]> batchPageQuery = new BatchPageQuery<>(bufferedIterator,
                item->currentPageLastOrg.count(item.getLong("org")),
                item->{
            Row row = RowUtil.persist(item);
            currentPageLastOrg.count(row.getLong("org"));
            resultBuilder.addRow(row);
        },param->{
            // Per-batch start and limit go into the wrapper's temporary fields, so the original
            // builder keeps the page start and limit that queryVoucher reads for maxLimit.
            queryBuilderWrapper.setTempStart(param.getStart());
            queryBuilderWrapper.setTempLimit(param.getLimit());
            DataSet dataSet = WithoutEntryOrderQuery.query(queryBuilderWrapper, qbw->queryVoucher(qbw, filters, param.getParam()));
            // The row meta is taken from the first batch's data set only.
            if(resultBuilder.getRowMeta() == null){
                resultBuilder.setRowMeta(dataSet.getRowMeta());
            }
            return dataSet;
        });

        batchPageQuery.query(start,queryBuilder.getLimit());
        // If no row was counted, orgId 0 with count 0 is cached.
        this.cacheCurrentPageLastOrg(currentPageLastOrg);

        return this.buildResult(resultBuilder.build(),resultBuilder.getRowMeta(),queryBuilder);
    }

	private DataSet queryVoucher(QueryBuilderWrapper wrapper, QFilterBuilder filterBuilder, Long[] ids){
        // The batch's org in-filter is combined with the filters that remain after the org filters
        // were dropped.
        wrapper.setTempFilters(filterBuilder.toArray(new QFilter[]{new QFilter("org","in",ids)}));
        VoucherRangesParam param = new VoucherRangesParam(wrapper.getTempStart(),wrapper.getTempLimit());
        param.setFilters(wrapper.getTempFilters());
        param.setOrderBy(wrapper.getTempOrderBys());
        param.setEntryCounted(this.getContext().isSelectEntry());
        param.setUsingListCache(false);
        // The cap is the page end of the original builder; e.g. start 40 and limit 20 give 60.
        param.setMaxLimit(wrapper.getQueryBuilder().getStart()+wrapper.getQueryBuilder().getLimit());
        // When page ranges can be worked out they drive the query; otherwise the sharded ORM query
        // below runs with the same temporary filters, order, start and limit.
        Optional<List<VoucherRange>> pageRanges = VoucherRangesHelper.tryGetPageRanges(param);
        if(pageRanges.isPresent()){
            return VoucherRangesHelper.queryDataSet(pageRanges.get(),wrapper);
        }

        return (DataSet)FIXDBShardingHelper.doSharingTableOperation("gl_voucher", new QFilterBuilder(wrapper.getTempFilters()), (ctx, hints)->wrapper.getOrm().queryDataSet(this.getClass().getName(),wrapper.getQueryBuilder().getEntityName(),wrapper.getSelect(),wrapper.getTempFilters(),wrapper.getTempOrderBys(),wrapper.getTempStart(),wrapper.getTempLimit(),WithEntityEntryDistinctable.get()));
	}

    private Optional<PageLastOrg> tryGetLastPageLastOrg(){
        // Page 3 reads page_last_org_2 and page 1 reads page_last_org_0; an empty value gives an
        // empty Optional, so the builder's start is used.
        return VoucherListCache.get("page_last_org_"+(this.getContext().getPageNumber()-1), value->{
            if(StringUtils.isEmpty(value)){
                return Optional.empty();
            }
            return Optional.ofNullable(SerializationUtils.fromJsonString(value,PageLastOrg.class));
        });
    }

    private void cacheCurrentPageLastOrg(PageLastOrg pageLastOrg){
        VoucherListCache.put("page_last_org_"+this.getContext().getPageNumber(),SerializationUtils.toJsonString(pageLastOrg));
    }

    /**
     * Serialized to and from JSON through its getters and setters; it counts the consecutive rows
     * of the most recent org.
     */
    public static class PageLastOrg{
	    private long orgId;
	    private int count;

        public long getOrgId() {
            return orgId;
        }

        public void setOrgId(long orgId) {
            this.orgId = orgId;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        private void refresh(long orgId){
	        this.setOrgId(orgId);
	        this.setCount(0);
        }

        /**
         * A new org resets the count before adding one; e.g. orgs 5, 5, 7 give (5,1), (5,2), then
         * (7,1).
         */
        public void count(long orgId){
            if(this.getOrgId()!=orgId){
                this.refresh(orgId);
            }
            this.setCount(getCount()+1);
        }
    }
}
