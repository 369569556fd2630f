/*
 * Holds the per-thread state for one subsidiary ledger batch query: the batch row, the report
 * filter and the query parameters built from it, plus lookups of accounts and voucher types that
 * are built on first use. open stores a new context in a ThreadLocal so that deeper query code can
 * reach it through getCurrent, and close clears that slot, which is why callers use it in
 * try-with-resources. initAccountCache fills both account maps in one pass over the accounts whose
 * master ids come from getAcctMids. The first getSortExtVoucherFields call fills all three sort
 * lists, and cache/get keep small strings in a distributed cache scoped to the batch.
 */
package kd.fi.gl.report.subsidiary.v2.core;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.enums.SubsiDiarySortFieldEnum;
import kd.fi.gl.report.QueryParamFactory;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.subsidiary.v2.batch.SubsiBatchRow;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.SubsiDiaryHelper;

public class SubsidiaryQueryContext implements AutoCloseable {
    /**
     * One context per thread; open overwrites whatever is stored here, and close sets it to null.
     */
    private static final ThreadLocal<SubsidiaryQueryContext> current = new ThreadLocal<>();
    private final SubsiBatchRow batchRow;
    private final FilterInfo filter;
    private final ReportQueryParam reportQueryParam;
    private final QueryParamRpt queryParam;
    private final List<FlexUtils.AssistFilterEntry> assistFilterEntries;
    /**
     * Starts at the configured display limit; setDetailLimit overrides it for this context only.
     */
    private int detailLimit = ReportConfiguration.SUBSIDIARY_DISPLAY_LIMIT.getInt();

    private Map<Long, Long> id2MidCache;
    private Map<Long, ThreeTuple<String, String, Long>> mid2IdNumDcCache;
    private Map<Long, String> vchTypeCache;

    private SubsidiaryQueryContext(SubsiBatchRow batchRow, ReportQueryParam reportQueryParam) {
        this.batchRow = batchRow;
        this.filter = reportQueryParam.getFilter();
        this.queryParam = QueryParamFactory.createOrGetWithThreadCache(filter, "gl_rpt_subsidiaryledger");
        this.reportQueryParam = reportQueryParam;
        // A new list built from the batch row's assist entries, so edits made through
        // getAssistEntries change only this context's list.
        this.assistFilterEntries = new ArrayList<>(batchRow.getAssistEntryValues());
    }

    /**
     * Must be followed by close on the same thread, or the context stays bound to that thread.
     */
    public static SubsidiaryQueryContext open(SubsiBatchRow batchRow, ReportQueryParam reportQueryParam) {
        current.set(new SubsidiaryQueryContext(batchRow, reportQueryParam));
        return current.get();
    }

    public boolean isExportAll() {
        return SubsiDiaryHelper.isExportAll(getQueryParam().getFilterInfo());
    }

    public long getOrgId() {
        // Uses only the first org in the query parameters.
        return (long) queryParam.getOrgs().get(0);
    }

    /**
     * Single-row and total batches cover every account master id that the query parameters select;
     * any other batch is narrowed to its own account.
     */
    public Set<Long> getAcctMids() {
        return batchRow.isSingleBatchRow() || batchRow.isTotalBatch()
                ? SubsiDiaryHelper.getAcctMasterIdsNew(getQueryParam())
                : Collections.singleton(batchRow.getAcctMid());
    }


    public Object[] getHistoryAccountIds() {
        Set<Long> mIds = null;
        // mIds stays null for single-row and total batches, so the helper gets no master id
        // restriction.
        if (!batchRow.isSingleBatchRow() && !batchRow.isTotalBatch()) {
            mIds = Sets.newHashSet(batchRow.getAcctMid());
        }
        SqlBuilder midFilter = new SqlBuilder();
        if (mIds != null) {
            midFilter.appendIn(" a.fmasterid ", mIds.toArray());
        }
        return RptAccountServiceHelper.queryHistoryAcctIdsByEOrgAndAssistItemsForVoucher(queryParam.getFilterInfo(),
                queryParam.getAllEntityOrgs(), queryParam.getAccountTable(), queryParam.getEndPeriod(), mIds).toArray();
    }

    public List<FlexUtils.AssistFilterEntry> getAssistEntries() {
        return assistFilterEntries;
    }

    public Set<Long> getAcctIdsOnEndPeriod() {
        if (id2MidCache == null) {
            initAccountCache();
        }
        return id2MidCache.keySet();
    }

    /**
     * Both maps are created before the period check, so if the end period is not found they stay
     * empty and are not reloaded; later lookups then return their default values.
     */
    private void initAccountCache() {
        mid2IdNumDcCache = new HashMap<>(128);
        id2MidCache = new HashMap<>(128);

        DynamicObject periodDyo = BusinessDataServiceHelper.loadSingleFromCache(getQueryParam().getEndPeriod(),
                "bd_period", "begindate, enddate");
        if (periodDyo == null) {
            return;
        }

        Set<Long> acctMidRange = getAcctMids();
        QFilter midF = new QFilter("masterid", "in", acctMidRange);
        // Loads the entity orgs' accounts in the master id range; if two rows share a master id,
        // the one read last replaces the earlier one.
        RptAccountServiceHelper.queryAccountDataByEOrg(queryParam, "id, masterid, number, dc", midF).forEach(acct -> {
            long mid = acct.getLong("masterid");
            long id = acct.getLong("id");
            String number = acct.getString("number");
            mid2IdNumDcCache.put(mid, new ThreeTuple<>(number, acct.getString("dc"), id));
        });

        // Every master id in the range gets an id2MidCache entry, and a master id with no account
        // is stored under key 0. For example, if two master ids have no account, both go to key 0
        // and only the later one is kept.
        for (Long mid : acctMidRange) {
            ThreeTuple<String, String, Long> tuple = mid2IdNumDcCache.get(mid);
            long id = tuple == null ? 0 : tuple.item3;
            id2MidCache.put(id, mid);
        }
    }

    /**
     * Returns 0 for an account id that is not on the end period.
     */
    public Long getAccountMidFromCache(Long acctIdOnEndPeriod) {
        if (id2MidCache == null) {
            initAccountCache();
        }
        return id2MidCache.getOrDefault(acctIdOnEndPeriod, 0L);
    }

    public Long getAccountIdFromCache(Long acctMasterId) {
        if (mid2IdNumDcCache == null) {
            initAccountCache();
        }
        // Falls back to 0 when the master id has no account; the dc and number lookups below fall
        // back to "1" and "".
        return Optional.ofNullable(mid2IdNumDcCache.get(acctMasterId)).map(t -> t.item3).orElse(0L);
    }

    public String getAccountDcFromCache(Long acctMasterID) {
        if (mid2IdNumDcCache == null) {
            initAccountCache();
        }
        return Optional.ofNullable(mid2IdNumDcCache.get(acctMasterID)).map(t -> t.item2).orElse("1");
    }

    public String getAccountNumberFromCache(Long acctMasterID) {
        if (mid2IdNumDcCache == null) {
            initAccountCache();
        }
        return Optional.ofNullable(mid2IdNumDcCache.get(acctMasterID)).map(t -> t.item1).orElse("");
    }

    /**
     * Loads every voucher type once per context into a pk to number map; an unknown pk returns "".
     */
    public String getVchTypeFromCache(Long pk) {
        if (vchTypeCache == null) {
            vchTypeCache = new HashMap<>();
            BusinessDataServiceHelper.loadFromCache("gl_vouchertype", "number", new QFilter[]{}).forEach((id, vchType) -> {
                String s = vchTypeCache.put((Long) id, vchType.getString("number"));
            });
        }
        return vchTypeCache.getOrDefault(pk, "");
    }

    /**
     * All three lists are filled together by getSortExtVoucherFields; getSortType and
     * getSortExtFieldAlias return null until it has run.
     */
    private List<String> sortExtFieldAlias;
    private List<String> sortExtVoucherFields;
    private List<String> sortType;

    public List<String> getSortType() {
        return sortType;
    }

    public List<String> getSortExtFieldAlias() {
        return sortExtFieldAlias;
    }

    /**
     * Reads the filter items whose names start with "sort". Each one adds an "s_" alias, a select
     * expression of the form "field alias" and its sort type, all at the same index in the three
     * lists.
     */
    public List<String> getSortExtVoucherFields() {
        if (sortExtVoucherFields == null) {
            sortExtFieldAlias = new ArrayList<>(4);
            sortExtVoucherFields = new ArrayList<>(4);
            sortType = new ArrayList<>(4);
            List<FilterItemInfo> itemInfoList = queryParam.getFilterInfo().getFilterItems();
            for (FilterItemInfo filterItemInfo : itemInfoList) {
                String propName = filterItemInfo.getPropName();
                if (!propName.startsWith("sort"))
                    continue;
                String sortFieldName = propName.substring("sort".length());
                if (PRESET_SORT_FIELDS.containsKey(sortFieldName) || "entries.entrydc".equals(sortFieldName)) {
                    sortExtFieldAlias.add(MASK + sortFieldName);
                    sortExtVoucherFields.add(PRESET_SORT_FIELDS.get(sortFieldName) + " " + MASK + sortFieldName);
                } else if (sortFieldName.startsWith("entries")) {
                    String fieldName = sortFieldName.substring("entries.".length());
                    sortExtFieldAlias.add(MASK + fieldName);
                    sortExtVoucherFields.add(sortFieldName + " " + MASK + fieldName);
                } else {
                    sortExtFieldAlias.add(MASK + sortFieldName);
                    sortExtVoucherFields.add(sortFieldName + " " + MASK + sortFieldName);
                }
                // The item's value must be non-null, because toString is called on it.
                sortType.add(filterItemInfo.getValue().toString());
            }
        }
        return sortExtVoucherFields;
    }

    private static final String MASK = "s_";

    /**
     * Maps sort field numbers from the enum to the voucher fields that are selected for them.
     */
    private static final Map<String, String> PRESET_SORT_FIELDS = new HashMap<String, String>() {
        private static final long serialVersionUID = -7941447971478101630L;

        {
            // 默认排序中存在的字段
            put(SubsiDiarySortFieldEnum.BILLNO.getNumber(), "billno");
            put(SubsiDiarySortFieldEnum.TYPENUMBER.getNumber(), "vouchertype.number");
            put(SubsiDiarySortFieldEnum.BIZDATE.getNumber(), "bizdate");
            put(SubsiDiarySortFieldEnum.BOOKDATE.getNumber(), "bookeddate");
        }
    };

    private final DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    /**
     * cache tool，key按批次的cacheId隔离
     */
    public void cache(String key, String value) {
        // The key is the batch's cache id, then '#', then the caller's key, so batches do not see
        // each other's values; entries are stored with a timeout of 1800.
        String cacheKey = getReportQueryParam().byBatchInfo().getBatchBy().getCacheId() + '#' + key;
        cache.put(cacheKey, value, 1800);
    }

    public String get(String key) {
        String cacheKey = getReportQueryParam().byBatchInfo().getBatchBy().getCacheId() + '#' + key;
        return cache.get(cacheKey);
    }

    @Override
    public void close() {
        current.set(null);
    }

    public static SubsidiaryQueryContext getCurrent() {
        SubsidiaryQueryContext context = current.get();
        // The assert runs only when assertions are enabled; otherwise a missing context is
        // returned as null.
        assert context != null;
        return context;
    }

    /**
     * Lets another thread bind an existing context; it must still clear the slot through close.
     */
    public static SubsidiaryQueryContext setCurrent(SubsidiaryQueryContext context) {
        current.set(context);
        return getCurrent();
    }

    public QueryParamRpt getQueryParam() {
        return queryParam;
    }

    public SubsiBatchRow getBatchRow() {
        return batchRow;
    }

    public ReportQueryParam getReportQueryParam() {
        return reportQueryParam;
    }

    /**
     * Reads the query parameters' zero-amount setting.
     */
    public boolean isNoZeroAmountHideGrp() {
        return queryParam.isNoZeroAmount();
    }

    public boolean isNoZeroAmountHidePeriod() {
        // Read from the "nozeroperiod" filter entry.
        return queryParam.getFilterInfo().getBoolean("nozeroperiod");
    }

    public int getDetailLimit() {
        return detailLimit;
    }

    public void setDetailLimit(int detailLimit) {
        this.detailLimit = detailLimit;
    }
}
