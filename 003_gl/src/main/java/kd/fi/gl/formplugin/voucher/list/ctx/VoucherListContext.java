/*
 * Carries one voucher-list query through the enhancer chain. The caller fills the query builder,
 * query type and entity type, then each enhancer reads and rewrites the builder and records what
 * it found here. CommonFiltersEnhancer sets the merged org ids and the only-head-filter flag, and
 * CommonOrderByEnhancer sets the chosen order-by type. toLog, and so toString, summarise the state
 * for logging.
 */
package kd.fi.gl.formplugin.voucher.list.ctx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.list.QueryBuilder;
import kd.fi.bd.service.balance.VoucherOrderbyEnhancer;
import kd.fi.gl.formplugin.voucher.list.enums.QueryType;
import kd.fi.gl.formplugin.voucher.list.utils.LogUtil;

public class VoucherListContext {

    private QueryBuilder queryBuilder;
    private QueryType queryType;
    private EntityType entityType;
    /**
     * Org ids collected from the filters by CommonFiltersEnhancer, which stores them even when the
     * set is empty.
     */
    private Set<Long> filterOrgIds;
    /**
     * Defaults to true until a caller sets it otherwise.
     */
    private boolean forceSqlQuery = true;
    /**
     * Whether entry rows are queried; it is passed to VoucherQueryUtils.enhanceFilters and to
     * OrderEnhanceParam.
     */
    private boolean selectEntry = false;
    /**
     * False until CommonFiltersEnhancer finds no filter that touches the entries, nested filters
     * included.
     */
    private boolean onlyHeadFilter = false;
    private int pageNumber;
    private List<IDataEntityType> dataEntityTypes;
    /**
     * Order-by strategy picked by CommonOrderByEnhancer from the filters, the order-bys and
     * selectEntry.
     */
    private VoucherOrderbyEnhancer.OrderEnhancerEnum orderByType;

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public QueryType getQueryType() {
        return queryType;
    }

    public void setQueryType(QueryType queryType) {
        this.queryType = queryType;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public Set<Long> getFilterOrgIds() {
        return filterOrgIds;
    }

    public void setFilterOrgIds(Set<Long> filterOrgIds) {
        this.filterOrgIds = filterOrgIds;
    }

    public boolean isForceSqlQuery() {
        return forceSqlQuery;
    }

    public void setForceSqlQuery(boolean forceSqlQuery) {
        this.forceSqlQuery = forceSqlQuery;
    }

    public boolean isSelectEntry() {
        return selectEntry;
    }

    public void setSelectEntry(boolean selectEntry) {
        this.selectEntry = selectEntry;
    }

    public boolean isOnlyHeadFilter() {
        return onlyHeadFilter;
    }

    public void setOnlyHeadFilter(boolean onlyHeadFilter) {
        this.onlyHeadFilter = onlyHeadFilter;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public List<IDataEntityType> getDataEntityTypes() {
        return dataEntityTypes;
    }

    public void setDataEntityTypes(List<IDataEntityType> dataEntityTypes) {
        this.dataEntityTypes = dataEntityTypes;
    }

    public VoucherOrderbyEnhancer.OrderEnhancerEnum getOrderByType() {
        return orderByType;
    }

    public void setOrderByType(VoucherOrderbyEnhancer.OrderEnhancerEnum orderByType) {
        this.orderByType = orderByType;
    }

    @Override
    public String toString() {
        // Delegates to toLog, so printing a context before setQueryBuilder throws a
        // NullPointerException.
        return toLog();
    }

    /**
     * Builds a map of the flags plus the builder's sum fields, select fields, filters, paging and
     * merge settings. The page number is logged as pageIndex, and the entity name comes from the
     * builder, not from the entityType field.
     */
    public String toLog(){
        Map<String,Object> param = new HashMap<>(8);
        param.put("queryType", queryType);
        param.put("filterOrgIds",filterOrgIds);
        param.put("forceSqlQuery",forceSqlQuery);
        param.put("selectEntry",selectEntry);
        param.put("onlyHeadFilter",onlyHeadFilter);
        param.put("pageIndex",pageNumber);
        param.put("sumFields",queryBuilder.getSumFields());
        param.put("selectFields",queryBuilder.getSelectFields());
        param.put("filters",queryBuilder.getFilters());
        param.put("orderBys",queryBuilder.getOrderBys());
        param.put("start",queryBuilder.getStart());
        param.put("limit",queryBuilder.getLimit());
        param.put("entityType",queryBuilder.getEntityType().getName());
        param.put("pkFields",queryBuilder.getPkFields());
        param.put("seqField",queryBuilder.getSeqField());
        param.put("mergeRow",queryBuilder.isMergeRow());
        param.put("maxReturnData",queryBuilder.getMaxReturnData());
        // The map is handed to LogUtil.truncatedToLog to produce the logged string.
        return LogUtil.truncatedToLog(param);
    }

}
