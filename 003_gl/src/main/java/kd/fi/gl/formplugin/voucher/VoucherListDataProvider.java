/*
 * Supplies the voucher list with its rows, counts and summaries. Each entry point builds a fresh
 * VoucherListContext through initCtx and sets the query type. VoucherListContextEnhancer then
 * adjusts the context. After that, the work is done by the count helpers, the summary helper, or a
 * query chosen by VoucherQueryFactory. The chosen query is kept in iQuery, so getQueryResult
 * reports the last getData run. getQueryBuilder appends data-permission filters for common assists
 * once per QueryBuilder. Ordering by bill number under enhanced ordering is allowed only for one
 * org and one period.
 */
package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.context.OperationContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.service.balance.VoucherOrderbyEnhancer;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.business.service.TimeoutService;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.formplugin.comassist.ComAssistListDataProvider;
import kd.fi.gl.formplugin.voucher.list.VoucherListSummaryHelper;
import kd.fi.gl.formplugin.voucher.list.ctx.VoucherListContext;
import kd.fi.gl.formplugin.voucher.list.enhancer.VoucherListContextEnhancer;
import kd.fi.gl.formplugin.voucher.list.enums.QueryType;
import kd.fi.gl.formplugin.voucher.list.query.VoucherQueryFactory;
import kd.fi.gl.formplugin.voucher.list.utils.PageUtil;
import kd.fi.gl.formplugin.voucher.list.utils.QFilterUtil;
import kd.fi.gl.util.BudgetPropExtender;
import kd.fi.gl.voucher.count.VoucherCountHelper;
import kd.sdk.annotation.SdkDeprecated;

public class VoucherListDataProvider extends ComAssistListDataProvider {

    private static final Log LOG = ExtLogFactory.getLog(VoucherListDataProvider.class, "VOUCHER_LIST_QUERY_");

    private static final String ENTRIES_PREFIX = "entries.";

    /**
     * 全选时是否只查询主键
     */
    protected boolean isOnlyPK4SelectedAllRows() {
        return BillParamUtil
                .getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.query.isOnlyPK4SelectedAllRows", true);
    }

    private final IFormView view;
    /**
     * Holds the QueryBuilder instances already rewritten by getQueryBuilder. add returns false on
     * a repeat, so permission filters are not appended twice to the same builder.
     */
    private final Set<QueryBuilder> processedQueryBuilderSet = new HashSet<>(4);
    /**
     * Starts as a VoucherIdQuery, so getQueryResult has a target before any getData call. Each
     * getData call replaces it.
     */
    private IQuery iQuery = new VoucherIdQuery();
    /**
     * 查询分析上下文
     */
    private VoucherListContext ctx;

    @SdkDeprecated
    public VoucherListDataProvider(IFormView view) {
        super(view);
        this.view = view;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        QueryBuilder queryBuilder = super.getQueryBuilder();
        // 为实现辅助核算方案权限，在查询前对过滤条件进行改造
        if (processedQueryBuilderSet.add(queryBuilder) && view != null) {
            String orgsString = view.getPageCache().get("alluseorg");
            // The "alluseorg" page entry holds a JSON array of org ids. Only the first org is used
            // to pick the ComAssistTable, while all of the ids are passed to the permission
            // lookup.
            List<Long> orgIds = JSON.parseArray(orgsString, Long.class);
            if (!CollectionUtils.isEmpty(orgIds)) {
                ComAssistTable.get(orgIds.get(0), getBookTypeID(getEntityType().getName()))
                        .ifPresent(comAssistTable -> comAssistTable.getCommonAssists().forEach(commonAssist -> {
                            // Filters are read back from queryBuilder on each common assist, so
                            // every pass adds to the filters set by the previous pass. When no
                            // permission ids are found, the builder's filters are set again
                            // unchanged.
                            List<QFilter> filters = new ArrayList<>(Arrays.asList(queryBuilder.getFilters()));
                            ComAssistService.getDataPermIds(commonAssist, orgIds, "id")
                                    .ifPresent(ids -> filters.add(new QFilter(ENTRIES_PREFIX + commonAssist.key,
                                            "in", ids)));
                            queryBuilder.setFilters(filters.toArray(new QFilter[0]));
                        }));
            }
        }
        return queryBuilder;
    }

    protected boolean isRegisterProperty() {
        return true;
    }

    protected VoucherListContext getCtx() {
        return ctx;
    }

    protected VoucherListContext initCtx() {
        ctx = new VoucherListContext();
        ctx.setQueryBuilder(getQueryBuilder());
        ctx.setEntityType(getEntityType());
        ctx.setDataEntityTypes(getDataEntityTypes());
        ctx.setForceSqlQuery(isForceSqlQuery());
        ctx.setSelectEntry(existsEntrySelect(getVisibleSelectFieldList()));
        // The page number comes from the builder's start and limit, read after the permission
        // filters have been applied.
        ctx.setPageNumber(PageUtil.getPageNumber(ctx.getQueryBuilder().getStart(), ctx.getQueryBuilder().getLimit()));
        return ctx;
    }

    private QueryType getQueryTypeOnGetData() {
        // Export is checked before select-all, so an export with all rows selected is still
        // treated as EXPORT.
        boolean isExportList = OperationContext.get() != null
                && "kd.bos.mvc.export.ExportListTask".equals(OperationContext.get().getFormName());
        if (isExportList) {
            return QueryType.EXPORT;
        }
        boolean selectedAllRows = getQueryBuilder().isSelectedAllRows();
        if (selectedAllRows) {
            return QueryType.SELECT_ALL;
        }
        return QueryType.SEARCH;
    }

    @SdkDeprecated
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        PerformanceWatch watch = new PerformanceWatch(this.getClass(), "VoucherListDataProvider#getData", true);
        watch.start("VoucherListDataProvider#getData");
        // The context is built outside the timed lambda, and the timeout comes from the context's
        // query builder.
        VoucherListContext ctx = initCtx();
        return TimeoutService.query(() -> {
            ctx.setQueryType(getQueryTypeOnGetData());
            LOG.info("ctx init {}", ctx);
            VoucherListContextEnhancer.enhance(ctx.getQueryType(), ctx);
            // The bill-number check runs after the enhancer, so it sees the final order-by type,
            // filter orgs and filters.
            checkAllowBillNoOrder();
            iQuery = VoucherQueryFactory.getVoucherQuery(ctx);
            LOG.info("used query {}", iQuery.getClass().getSimpleName());
            LOG.info("ctx final {}", ctx);
            // The query and result packaging run inside an Algo context that is closed when the
            // block exits. The watch is stopped only when the query succeeds.
            try (AlgoContext algoContext = Algo.newContext()) {
                DynamicObjectCollection result = iQuery.getData(ctx.getQueryBuilder());
                packageResults(result);
                watch.stop();
                return result;
            }
        }, ctx.getQueryBuilder().getTimeOutSecends());
    }

    /**
     * 在返回结果前的最后处理
     *
     * @param result 查询的结果
     */
    protected void packageResults(DynamicObjectCollection result) {
        // Adds budget properties to the rows using the entity type of the current context's
        // builder, so initCtx must have run first.
        new BudgetPropExtender(result, (MainEntityType) getCtx().getQueryBuilder().getEntityType()).extend();
    }

    private boolean existsEntrySelect(List<ListField> visibleSelectField) {
        // A selection counts as entry-level when any visible field name starts with "entries.".
        return visibleSelectField.stream()
                .anyMatch(x -> x.getFieldName() != null && x.getFieldName().startsWith(ENTRIES_PREFIX));
    }

    @Override
    public QueryResult getQueryResult() {
        // Returns the result of the query chosen by the last getData call. Before any getData call
        // it is the initial VoucherIdQuery.
        return iQuery.getQueryResult();
    }

    @Override
    public int getRealCount() {
        VoucherListContext ctx = initCtx();
        ctx.setQueryType(QueryType.GET_REAL_COUNT);
        VoucherListContextEnhancer.enhance(ctx.getQueryType(), ctx);
        // The optimized count is used only when VoucherCountHelper accepts the filters. Otherwise
        // the superclass count is used.
        if (VoucherCountHelper.checkFilterOptEnable(ctx.getQueryBuilder().getFilters())) {
            List<QFilter> qFilters = VoucherCountHelper.optimizeVoucherFilters(ctx.getQueryBuilder().getFilters());
            // 是否为分录界面的查询
            if (ctx.isSelectEntry()) {
                return VoucherCountHelper.queryEntryCount(qFilters);
            }
            return VoucherCountHelper.queryVoucherCount(qFilters);
        } else {
            return super.getRealCount();
        }
    }

    @Override
    public int getBillDataCount() {
        VoucherListContext ctx = initCtx();
        ctx.setQueryType(QueryType.GET_BILL_DATA_COUNT);
        VoucherListContextEnhancer.enhance(ctx.getQueryType(), ctx);
        // Unlike getRealCount, this always counts vouchers, even when entry fields are selected.
        if (VoucherCountHelper.checkFilterOptEnable(ctx.getQueryBuilder().getFilters())) {
            List<QFilter> qFilters = VoucherCountHelper.optimizeVoucherFilters(ctx.getQueryBuilder().getFilters());
            return VoucherCountHelper.queryVoucherCount(qFilters);
        } else {
            return super.getBillDataCount();
        }
    }

    @Override
    public List<SummaryResult> getSummaryResults() {
        VoucherListContext ctx = initCtx();
        ctx.setQueryType(QueryType.GET_SUMMARY_RESULTS);
        VoucherListContextEnhancer.enhance(ctx.getQueryType(), ctx);
        final String entity = ctx.getEntityType().getName();
        // When no ComAssistTable exists, null is passed. If the helper then gives no result, the
        // superclass summaries are returned.
        Optional<List<SummaryResult>> summaryResult = VoucherListSummaryHelper.getSummaryResult(ctx.getQueryBuilder(),
                ComAssistTable.get(getOrgID(entity), getBookTypeID(entity)).orElse(null));
        return summaryResult.orElseGet(super::getSummaryResults);
    }

    // 启用排序增强且按单据编号排序时，仅允许单组织、单期间
    protected void checkAllowBillNoOrder() {
        String orderBys = ctx.getQueryBuilder().getOrderBys();
        // The rule applies only when order enhancement is on, the order string starts with
        // "billno" and the order type is DEFAULT. orderBys must not be null here.
        if (VoucherOrderbyEnhancer.isEnhanceOrderEnable() && orderBys.startsWith("billno")
                && ctx.getOrderByType() == VoucherOrderbyEnhancer.OrderEnhancerEnum.DEFAULT) {
            // 单组织
            Set<Long> orgIdSet = ctx.getFilterOrgIds();
            // Zero orgs and several orgs are both rejected.
            if (orgIdSet.size() != 1) {
                throw new KDBizException(
                        ResManager.loadKDString("仅允许对“单组织”和“单期间”进行排序。", "VoucherListDataProvider_0",
                                "fi-gl-formplugin", new Object[0]));
            }
            // Book type ids are looked up for "gl_voucher", which limits the period types to books
            // of those types in the single org.
            Set<Long> effectivePeriodTypeIdSet = getEffectivePeriodType(orgIdSet,
                    getBookTypeIds("gl_voucher"));
            QFilter[] filters = ctx.getQueryBuilder().getFilters();
            // 单期间
            Set<Long> periodIdSet = QFilterUtil.getFilterPeriodIds(Arrays.asList(filters));
            // For example, two filtered periods of the same enabled period type fail this check,
            // while one period of that type plus one of a type not enabled passes.
            if (!isSinglePeriod(periodIdSet, effectivePeriodTypeIdSet)) {
                throw new KDBizException(
                        ResManager.loadKDString("仅允许对“单组织”和“单期间”进行排序。", "VoucherListDataProvider_0",
                                "fi-gl-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 获取组织下账簿启用的期间类型
     *
     * @param orgIdSet 组织ID集合
     * @param bookTypeIds 账簿类型ID集合
     * @return 启用的期间类型ID集合
     */
    private Set<Long> getEffectivePeriodType(Set<Long> orgIdSet, List<Long> bookTypeIds) {
        // Collects the distinct periodtype values of account books that match any of the given
        // orgs and any of the given book types.
        Set<Long> periodTypeIdSet = new HashSet<>(8);
        try (DataSet ds = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "gl_accountbook", "periodtype",
                        new QFilter[] { new QFilter("org", "in", orgIdSet),
                                new QFilter("bookstype", "in", bookTypeIds) },
                        null)) {
            while (ds.hasNext()) {
                periodTypeIdSet.add(ds.next().getLong("periodtype"));
            }
        }
        return periodTypeIdSet;
    }

    /**
     * 判断期间是否单期间
     *
     * @param periodIdSet period set
     * @param periodTypeIdSet 启用的期间类型ID集合
     * @return true:是 false:否
     */
    private boolean isSinglePeriod(Set<Long> periodIdSet, Set<Long> periodTypeIdSet) {
        // Periods whose type is not enabled for those books are ignored, and an empty period set
        // counts as single. The result is false only when two periods share an enabled period
        // type.
        Set<Long> periodTypeIdRecord = new HashSet<>(periodIdSet.size());
        for (Long periodId : periodIdSet) {
            long periodTypeId = PeriodUtil.getTypeid(periodId);
            if (periodTypeIdSet.contains(periodTypeId)) {
                if (periodTypeIdRecord.contains(periodTypeId)) {
                    return false;
                }
                periodTypeIdRecord.add(periodTypeId);
            }
        }
        return true;
    }
}
