/*
 * Builds a reconciliation log report from gl_reciprocal_log, filtered by organization, book type,
 * period range, currency, accounts and assist values taken from the report filter. init turns the
 * filter into QFilter fields that the filter builders, the count query and the voucher path all
 * share. If the first voucher filter is set, query finds matching voucher entries, turns them into
 * gl_acccurrent id sets of up to 1000 ids, and unions the log rows found for each set. Otherwise
 * it reads the log directly. queryBatchBy plans pages of 10000 rows, and getReciprocalLogData
 * reads its row range from the current batch row. qpRpt must exist before the query paths and
 * getColumns use it.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.gl.business.service.TimeoutService;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;

/**
 * The QFilter fields below are written by init on every query and queryBatchBy call and then read
 * by the builder methods, so they hold the state of the latest request.
 */
public class ReciprocalLogQueryRpt extends AbstractReportListDataPlugin {

    /**
     * Maximum size of each gl_acccurrent id set, and the number of voucher entry rows gathered
     * into one voucher map.
     */
    private static final int BATCH_SIZE = 1000;
    /**
     * Only presizes the lists and maps; it does not limit how many entries they hold.
     */
    private static final int INITIAL_CAPACITY = 1024;

    private long orgId;
    private long booktype;
    private List<Object> accountIdList;
    /**
     * init replaces this with the filter's currency, which is either "allcurrency" or a numeric id
     * string; any other text makes Long.parseLong throw in init and getVoucherFilters.
     */
    private String currency = ""; // 默认为空字符串
    // 起始期间
    private Long startPeriod;
    // 结束期间
    private Long endPeriod;
    private QFilter orgFilter;
    private QFilter bookTypeFilter;
    private QFilter periodFilter;
    private QFilter currencyQfilter;
    private QFilter accountQFilter;
    /**
     * Null until init finds selected assist values; it is passed into the filter lists as it is,
     * null included.
     */
    private QFilter qassgrpQfilter;
    /**
     * hg ids read from gl_assist_bd for the selected assist values; null when no assist value has
     * been selected yet.
     */
    private Set<Object> assistIds;
    /**
     * init clears this on every call and sets it to "id in" the log ids matched by the
     * "acccurrent" common filter, if that filter is present.
     */
    private QFilter qprocalIdQfilter;
    /**
     * The "gl_voucher" common filters, possibly null; a non-null first element sends query down
     * the voucher path.
     */
    private List<QFilter> vchQFilter;
    private static final String PERIOD = "period";
    private static final String VCH_SELECT_FIELDS = "id vchid, entries.id";
    /**
     * Created once per plugin instance and then reused; it supplies child orgs, period bounds,
     * assist filters and assist columns.
     */
    private MulOrgQPRpt qpRpt;



    @SdkDeprecated
    @Override
    public DataSet query(ReportQueryParam param, Object arg1) throws Throwable {
        // qpRpt is built from the filter of the first query only; later queries on the same
        // instance reuse it.
        if(qpRpt == null){
            qpRpt = new MulOrgQPRpt(param.getFilter(), "gl_rpt_reciprocal_log");
        }
        // init has to run before buildRecipLogFilter, because the filter list is made from the
        // fields that init sets.
        init(param);
        List<QFilter> filters = buildRecipLogFilter();
        DataSet recipLogDs = isVchFilter() ? reciprocalFilterByVoucher(param, filters) : getReciprocalLogData(param, filters);
        // Every row gets null accountname and accountnumber columns and a constant "1" in a column
        // named orderfiled.
        return recipLogDs.addNullField(new String[]{"accountname", "accountnumber"}).addField("1", "orderfiled");
    }

    /**
     * 根据凭证、凭证分录进行查询对账数据
     *
     **/
    protected DataSet reciprocalFilterByVoucher(ReportQueryParam param, List<QFilter> filters) {
        // 按组织和期间设置凭证分片提示
        try (final ShardingHintContext ignored = ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition[] {
            new HintCondition("org", FilterType.in_range, qpRpt.getChildOrg()),
            new HintCondition(PERIOD, FilterType.ge, qpRpt.getStartPeriod()),
            new HintCondition(PERIOD, FilterType.le, qpRpt.getEndPeriod())
        })) {
            // 1.构建凭证过滤条件
            QFilter[] voucherFilters = getVoucherFilters(periodFilter);
            // 2.批量查询凭证及分录id
            List<Map<Long,Set<Long>>> vchIdAndVchEntryIds = queryVoucherIdAndEntries(voucherFilters);
            // 3.转换成往来批量id
            List<Set<Long>> batchAcccurIds = getBatchAcccurIds(param, vchIdAndVchEntryIds);

            // Stays null until the first batch result arrives, then grows by union with each later
            // batch.
            DataSet recipLogDs =null;
            boolean isOnlyBusinesssumFilter = false;
            // The flag is true only when an entries.businessnum filter exists and is the sole
            // voucher filter. For example, [businessnum] gives true, while [businessnum, another
            // filter] gives false.
            for (QFilter filter : vchQFilter) {
                if(filter!=null && "entries.businessnum".equals(filter.getProperty())){
                    isOnlyBusinesssumFilter = vchQFilter.size()==1;
                    break;
                }
            }
            if(isOnlyBusinesssumFilter){
                // Adds gl_acccurrent rows that carry the same business number but no voucher,
                // which the voucher entry lookup cannot reach.
                batchAcccurIds.addAll(getBatchAcccurIdsByBizNum());
            }
            if (batchAcccurIds.isEmpty()){
                // 没有找到
                filters.add(new QFilter("id", "=", 0L));
                recipLogDs = getReciprocalLogData(param, filters);
            }else{
                // 4.根据往来查询记录
                for (Set<Long> batchAcccurId : batchAcccurIds) {
                    // 5.将往来id作为过滤条件
                    List<QFilter> batchFilters = new ArrayList<>(filters);
                    // A log row matches when either its buyer side or its write-off side refers to
                    // an acccurrent id in this set.
                    batchFilters.add(new QFilter("buyerentry", "in", batchAcccurId).or(new QFilter("writeoffentry", "in", batchAcccurId)));
                    // 6.查询对账日志记录
                    DataSet dataSet = getReciprocalLogData(param, batchFilters);
                    recipLogDs = Objects.isNull(recipLogDs) ? dataSet : recipLogDs.union(dataSet);
                }
            }
            return recipLogDs;
        }
    }


    /**
     * 转换成往来批量id
     */
    protected List<Set<Long>> getBatchAcccurIds(ReportQueryParam param, List<Map<Long,Set<Long>>> vchIdAndVchEntryIds) {
        // Collects the id sets from every voucher map into one list, so one set can hold ids found
        // through different maps only when they come from the same map query.
        List<Set<Long>> batchAcccurIds = new ArrayList<>(INITIAL_CAPACITY);
        for (Map<Long, Set<Long>> vchIdAndVchEntryId : vchIdAndVchEntryIds) {
            // The filter takes any voucher id in the map together with any entry id from all of
            // its sets. It does not pair each entry with its own voucher.
            QFilter filter = new QFilter("voucherid", "in", vchIdAndVchEntryId.keySet());
            filter.and(new QFilter("voucherentry","in", vchIdAndVchEntryId.values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
            // 按组织和记账日期对往来表设置分片提示
            try (final ShardingHintContext con = ShardingHintContext.createAndSet("t_gl_acccurrent", new HintCondition[] {
                new HintCondition("forgid", "in", qpRpt.getChildOrg()),
                // 记账日期起
                new HintCondition("fbookeddate", ">=", param.getFilter().getDynamicObject("startperiod").getDate("begindate")),
                // 记账日期止
                new HintCondition("fbookeddate", "<=", param.getFilter().getDynamicObject("endperiod").getDate("enddate"))
            })) {
                // 自动触发分片
                con.prepareShardingIndex();
                // 使用批量id进行分批查询
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_acccurrent", "id", filter.toArray(), null)) {
                    int batchSize = 0;
                    Set<Long> acccurIds = new HashSet<>(BATCH_SIZE);
                    while (dataSet.hasNext()) {
                        batchSize++;
                        Row row = dataSet.next();
                        acccurIds.add(row.getLong("id"));
                        // Ids are cut into sets of 1000. For example, 2500 rows give sets of 1000,
                        // 1000 and 500. With exactly 2000 rows the second set is added at the 1000
                        // mark, and no empty set follows.
                        if (batchSize >= BATCH_SIZE) {
                            batchAcccurIds.add(acccurIds);
                            acccurIds = new HashSet<>(BATCH_SIZE);
                            batchSize=0;
                        }else{
                            // The last partial set is added only when the current row is the final
                            // one. An empty result adds no set.
                            if(!dataSet.hasNext()){
                                batchAcccurIds.add(acccurIds);
                            }
                        }
                    }
                }
            }
        }
        return batchAcccurIds;
    }

    /**
     * 转换成往来批量id
     * <p>根据凭证业务号查询往来id批量
     */
    protected List<Set<Long>> getBatchAcccurIdsByBizNum() {
        // gl_acccurrent.biznum = 该凭证业务号
        // gl_acccurrent.voucherid = 0

        if (Objects.isNull(vchQFilter) || vchQFilter.isEmpty()) {
            // An empty list tells the caller that no business number ids were found.
            return new ArrayList<>(0);
        } else {
            Optional<QFilter> qFilter = vchQFilter.stream().filter(filter -> "entries.businessnum".equals(filter.getProperty())).findAny();
            if (!qFilter.isPresent()) {
                return new ArrayList<>(0);
            } else {
                List<Set<Long>> batchAcccurIds = new ArrayList<>(INITIAL_CAPACITY);
                // The value of the businessnum voucher filter is used with "=". The ids are then
                // batched the same way as in getBatchAcccurIds.
                QFilter filter = new QFilter("biznum", "=",qFilter.get().getValue());
                filter.and(new QFilter("voucherid", "=", 0L));
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_acccurrent", "id", filter.toArray(), null)) {
                    int batchSize = 0;
                    Set<Long> acccurIds = new HashSet<>(BATCH_SIZE);
                    while (dataSet.hasNext()) {
                        batchSize++;
                        Row row = dataSet.next();
                        acccurIds.add(row.getLong("id"));
                        if (batchSize >= BATCH_SIZE) {
                            batchAcccurIds.add(acccurIds);
                            acccurIds = new HashSet<>(BATCH_SIZE);
                            batchSize=0;
                        }else{
                            if(!dataSet.hasNext()){
                                batchAcccurIds.add(acccurIds);
                            }
                        }
                    }
                }
                return batchAcccurIds;
            }
        }
    }

    /**
     * 查询凭证分录批量id
     *
     * @param voucherFilters 凭证过滤条件
     * @return 凭证分录内码集合的批量（Map.key凭证内码，Map.value分录内码）
     */
    protected List<Map<Long,Set<Long>>> queryVoucherIdAndEntries(QFilter[] voucherFilters) {
        // An upper limit on the total number of voucher entry rows read, not on the number of
        // maps.
        int capacitySize = BillParamService.capacityLimitByVoucherFilter();
        List<Map<Long,Set<Long>>> vchIdAndVchEntryIds = new ArrayList<>(INITIAL_CAPACITY);
        // 限时查询，超时限制30秒
        TimeoutService.query(() -> {
            try (DataSet vchDs = VoucherQueryUtils.queryDataSet(VCH_SELECT_FIELDS, voucherFilters, null, -1)) {
                int batchSize = 0;
                // 分录总数
                int vchEntryCounter = 0;
                Map<Long,Set<Long>> vchIdAndEntries = new HashMap<>(INITIAL_CAPACITY);
                // Each row is one voucher entry, grouped by voucher id. A map is closed after 1000
                // entry rows, so one voucher's entries can be split across two maps.
                while (vchDs.hasNext()) {
                    batchSize++;
                    vchEntryCounter++;
                    final Row row = vchDs.next();
                    vchIdAndEntries.computeIfAbsent(row.getLong("vchid"),x -> new HashSet<>(32))
                        .add(row.getLong("entries.id"));
                    if (batchSize >= BATCH_SIZE) {
                        vchIdAndVchEntryIds.add(vchIdAndEntries);
                        vchIdAndEntries = new HashMap<>(INITIAL_CAPACITY);
                        batchSize=0;
                    } else {
                        if (!vchDs.hasNext()) {
                            vchIdAndVchEntryIds.add(vchIdAndEntries);
                        }
                    }
                    // Once capacitySize entry rows have been read, the current map is added and
                    // reading stops early.
                    if(vchEntryCounter >= capacitySize){
                        vchIdAndVchEntryIds.add(vchIdAndEntries);
                        return null;
                    }
                }
            }
            return null;
        }, 30);
        // The check is made on the number of maps, which is about the entry count divided by 1000.
        BusinessLimitService.checkVchSizeLimit(vchIdAndVchEntryIds.size());
        return vchIdAndVchEntryIds;
    }

    /**
     * 获取指定条件的对账数据
     *
     * @return 对账数据
     **/
    protected DataSet getReciprocalLogData(ReportQueryParam param, List<QFilter> filter) {
        // Filled only when assist filters exist; the direct branch below never uses it.
        List<Long> acccurIds = new ArrayList<>(128);
        // 辅助核算作为往来日志较为特殊，需要关联往来来进一步处理过滤条件
        List<QFilter> comAssistFilter = qpRpt.getComAssistFiltersForBill(key->key);
        if (!CollectionUtils.isEmpty(comAssistFilter)) {
            // The common filters use the same field names on gl_acccurrent, so the assist lookup
            // is also limited to the same org, book type, period, currency, accounts and assist
            // groups.
            comAssistFilter.addAll(buildAcccurrentFilter());
            // 辅助核算过滤的是收付表
            try (DataSet acccurDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_acccurrent", "id", comAssistFilter.toArray(new QFilter[0]), null)) {
                while (acccurDs.hasNext()) {
                    Row acccurRow = acccurDs.next();
                    // 收付记录id
                    acccurIds.add(acccurRow.getLong("id"));
                }
            }
        }
        // Aliases: currency becomes currencyfield, which getColumns can hide; the log id becomes
        // entryid; and buyerentry is returned under the name id.
        String selectField = "currency currencyfield,amountfor writeofffor,amount writeofflocal,writeoffdate,account.id accountid,"
            + "writeoffentry writeoffentry,writeofftype,writer.name writername,writer.id writerid,"
            + "id entryid,assgrp.id assgrp,localcurrency,buyerentry id";
        // Reads the paging bounds that queryBatchBy wrote. Because countPerBatch is 1, the first
        // row of the current batch is the only one.
        final Row row = param.byBatchInfo().getCurrentBatchRows().get(0);

        Integer formIndex = row.getInteger("formIndex");
        Integer toIndex = row.getInteger("toIndex");
        final ORM orm = ORM.create();
        DataSet dataSet = null;
        if (!CollectionUtils.isEmpty(comAssistFilter)) {
            // The lambda builds one log query per group of acccurrent ids it receives, adding a
            // buyerentry condition to the caller's filters and applying the same row range each
            // time.
            DataSet logDataSet = BatchProcessUtil.batchQueryDataSet(acccurIds, batchData -> {
                List<QFilter> filters = new ArrayList<>(filter);
                filters.add(new QFilter("buyerentry", "in", batchData));
                return orm.queryDataSet(this.getClass().getName(), "gl_reciprocal_log", selectField, filters.toArray(new QFilter[0]), null,formIndex, toIndex);
            });
            dataSet = dataSet == null ? logDataSet : dataSet.union(logDataSet);

        } else {
            DataSet logDataSet =orm.queryDataSet(this.getClass().getName(), "gl_reciprocal_log", selectField, filter.toArray(new QFilter[0]), null,formIndex,toIndex);
            dataSet = dataSet == null ? logDataSet : dataSet.union(logDataSet);
        }
        return dataSet;
    }

    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        // Sets up the filters again so that the row count below uses the current request.
        init(queryParam);
        RowMeta rowMeta = new RowMeta(new Field[] {
            new Field("formIndex", DataType.IntegerType),
            new Field("toIndex", DataType.IntegerType)});
        DataSetBuilder batchByDSBuilder = Algo.create("").createDataSetBuilder(rowMeta);
        // Counts log rows under the same filters as buildRecipLogFilter; the count only decides
        // how many pages are planned.
        int logCount = reciprocalLogCount();
        int pageRow = 10000;
        // At most 10 batches are planned, so with pageRow 10000 the batches never start past row
        // 90000 whatever logCount is.
        for (int pageIndex = 0; pageIndex < 10; pageIndex++) {
            // Batch start rows are 0, 10000, 20000, ... while each batch asks for pageRow rows
            // from formIndex; with logCount 25000 three batches are built (0, 10000, 20000) and
            // the fourth start, 30000, stops the loop.
            int formIndex = pageIndex * pageRow;
            // With logCount 0, formIndex 0 is not greater than 0, so one page starting at 0 is
            // still built.
            if (formIndex > logCount) {
                break;
            }
            batchByDSBuilder.append(new Object[] {formIndex, pageRow});
        }
        IReportBatchQueryInfo queryInfo = queryParam.byBatchInfo();
        // One planning row per batch, which keeps getCurrentBatchRows().get(0) tied to that
        // batch's bounds.
        queryInfo.setCountPerBatch(1);
        // Excel sheets and the row cache are sized to match one page of 10000 rows.
        queryInfo.setMaxExcelRowCountPerSheet(pageRow);
        queryInfo.setMaxRowCountCached(pageRow);
        return batchByDSBuilder.build();
    }

    protected List<QFilter> buildRecipLogFilter() {
        List<QFilter> filters = buildCommmonFilter();
        // May add null when no "acccurrent" common filter was given.
        filters.add(this.qprocalIdQfilter);
        return filters;
    }

    protected List<QFilter> buildAcccurrentFilter() {
        return buildCommmonFilter();
    }

    /**
     * The list can contain null entries, for example currencyQfilter when currency is
     * "allcurrency", or the assist filter before any assist value is chosen.
     */
    private List<QFilter> buildCommmonFilter() {
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(this.orgFilter);
        filters.add(this.bookTypeFilter);
        filters.add(this.periodFilter);
        filters.add(this.currencyQfilter);
        filters.add(this.accountQFilter);
        filters.add(this.qassgrpQfilter);
        return filters;
    }

    private QFilter[] getVoucherFilters(QFilter periodFilter) {
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(orgFilter);
        filterList.add(bookTypeFilter);
        // 当前期间：起始期间<=当前期间<=结束期间
        filterList.add(periodFilter);

        // The accounts are matched by master id through the entry account, because accountIdList
        // holds master ids.
        filterList.add(new QFilter("entries.account.masterid", "in", accountIdList));
        // "allcurrency" means no currency condition; any other value is parsed as a currency id.
        if (!"allcurrency".equals(currency)) {
            filterList.add(new QFilter("entries.currency", "=", Long.parseLong(currency)));
        }
        // When no assist values are selected, assistIds is null and no assist group condition is
        // added.
        if (assistIds != null) {
            filterList.add(new QFilter("entries.assgrp", "in", assistIds));
        }
        // 凭证过滤条件
        filterList.addAll(vchQFilter);

        return filterList.toArray(new QFilter[0]);
    }

    private int reciprocalLogCount() {
        // 按本表相同条件统计对账日志条数
        QFilter[] logFilters = new QFilter[] {
            this.orgFilter, this.bookTypeFilter, this.periodFilter,
            this.currencyQfilter, this.accountQFilter, this.qassgrpQfilter,
            this.qprocalIdQfilter};
        // Uses the same seven conditions that buildRecipLogFilter produces for the report query.
        return QueryServiceHelper
            .queryDataSet("ReciprocalLogQueryRpt", "gl_reciprocal_log", "id", logFilters, null)
            .count("id", true);
    }

    private boolean isVchFilter(){
        // Only the first voucher filter is tested to choose the path.
        return vchQFilter != null && vchQFilter.get(0) != null;
    }

    private void init(ReportQueryParam param) {
        FilterInfo filter = param.getFilter();
        // 重置对账日志id过滤条件
        qprocalIdQfilter = null;
        //捕捉收付关系信息过滤信息，并设置qprocalIdQfilter过滤信息。
        QFilter qf = filter.getCommFilter().get("acccurrent");
        if (qf != null) {
            Set<Long> recipIds = new HashSet<>(2);
            // 查询gl_reciprocal_log,获取其中的id字段
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_reciprocal_log", "id", qf.toArray(), null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    recipIds.add(row.getLong("id"));
                }
            }
            // If no log rows match, this is an "in" filter on an empty set.
            qprocalIdQfilter = new QFilter("id", "in", recipIds);
        }
        this.orgId = filter.getLong("org");
        this.booktype = filter.getLong("booktype");
        // The period primary keys are cast to Long, so the period objects must carry Long primary
        // keys.
        this.startPeriod = (Long) filter.getDynamicObject("startperiod").getPkValue();
        this.endPeriod = (Long) filter.getDynamicObject("endperiod").getPkValue();
        this.currency = filter.getString("currency");
        DynamicObjectCollection dyns = filter.getDynamicObjectCollection("account");
        // Master ids are collected, which matches the entries.account.masterid condition in
        // getVoucherFilters.
        this.accountIdList = GLUtil.getIdsFromDynCollection(dyns, "masterid");
        // 处理辅助核算
        final List<FilterItemInfo> iteminfos = param.getFilter().getFlexFilterItems();
        Set<Object> itemIds = new HashSet<>();
        for (FilterItemInfo filterItemInfo : iteminfos) {
            // Each flex filter value is cast to a Set, and all the values are merged into one set
            // for the gl_assist_bd lookup.
            Set<Object> values = (Set) filterItemInfo.getValue();
            itemIds.addAll(values);
        }
        if (!itemIds.isEmpty()) {
            assistIds = getAssistIds(itemIds);
            qassgrpQfilter = new QFilter("assgrp", "in", assistIds);
        }

        this.orgFilter = new QFilter("org", "=", this.orgId);
        this.bookTypeFilter = new QFilter("booktype", "=", booktype);
        this.periodFilter = new QFilter(PERIOD, ">=", startPeriod)
            .and(new QFilter(PERIOD, "<=", endPeriod));
        // The currency condition is dropped for "allcurrency"; otherwise the string must parse as
        // a long.
        if (!"allcurrency".equals(currency)) {
            this.currencyQfilter = new QFilter("currency", "=", Long.parseLong(this.currency));
        } else {
            this.currencyQfilter = null;
        }
        this.accountQFilter = new QFilter("account", "in", accountIdList);

        final FilterInfo filterInfo = param.getFilter();
        final Map<String, List<QFilter>> deFilterMap = filterInfo.getCommFilters();
        // This may be null when the filter has no voucher conditions; isVchFilter allows for that.
        vchQFilter = deFilterMap.get("gl_voucher");
    }

    private static Set<Object> getAssistIds(Set<Object> set) {
        Set<Object> idSet = new HashSet<Object>();

        // Each gl_assist_bd row whose assval is among the selected values contributes its hg
        // value, and the Set removes duplicates.
        DynamicObjectCollection dyns = QueryServiceHelper.query("gl_assist_bd", "hg",
            new QFilter[] { new QFilter("assval", "in", set) });
        for (DynamicObject dyn : dyns) {
            idSet.add(dyn.getLong("hg"));
        }
        return idSet;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // 指定币别查询时隐藏币别列
        if(!"allcurrency".equals(this.currency)) {
            for(AbstractReportColumn column : columns) {
                if(column instanceof ReportColumn) {
                    ReportColumn col = (ReportColumn)column;
                    if(col.getFieldKey().equals("currencyfield")) {
                        col.setHide(true);
                    }
                }
            }
        }
        // 辅助核算
        CommonAssistUtil.createComAssistColumns(columns, qpRpt);
        return super.getColumns(columns);
    }

}
