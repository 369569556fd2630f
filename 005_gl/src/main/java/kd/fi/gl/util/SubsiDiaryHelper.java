/*
 * Helpers behind the general-ledger assist (dimension) balance and subsidiary reports, driven by a
 * report FilterInfo. For balances, getChildOrgId settles the orgs, getAcctIDs narrows accounts by
 * the selected dimensions and accounts, and getParam packs filter switches and the account filter
 * into a QueryParam for BalanceQueryExecutor. The column builders turn each flex filter item into
 * report columns according to the dimension's display style. The tree helpers climb parent links
 * one level per call and fill caller-owned maps: a per-leaf id-to-parent chain, levels, long
 * numbers, and relationMap, which numbers nodes from the counter stored under "index" in indexMap;
 * createTreeMapSet and createMulTreeMapSet later turn these maps into DataSets. assToAssgrp
 * queries the assist tables dimension by dimension and joins them on hg to rebuild the dimension
 * combinations.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.util.Tuple2;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.subsidiary.SubsidiaryAccount;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 辅助里面的一些工具方法、普通方法
 */
@SdkDeprecated
public class SubsiDiaryHelper {
    /**
     * Filter key for the start period id, read by the getBalance overload that takes no explicit
     * period range.
     */
    private static final String startPeriod = "startperiod";
    /**
     * Filter key for the end period id; other methods here read "endperiod" as a literal instead.
     */
    private static final String endPeriod = "endperiod";
    private static final String account = "account";
    /**
     * Entity number of account records; every account lookup here (ids, master ids, long numbers,
     * parent links, versions) queries this entity.
     */
    private static final String acctKey = "bd_accountview";
    /**
     * Assist table for text-valued dimensions; used when a dimension's type marker equals
     * TYPE_TXT, and its values are compared with "0" rather than the number 0.
     */
    private static final String assistTxt = "gl_assist_txt";
    /**
     * Marker in the first element of an assistMap tuple; it sends a dimension to the text assist
     * table and gives it a string column in createNullDataSet.
     */
    private static final String TYPE_TXT = "type_txt";
    /**
     * Default assist table, queried for every dimension whose type marker is not TYPE_TXT.
     */
    private static final String assistDb = "gl_assist_bd";
    /**
     * Entity numbers whose trees are read from an org structure table instead of the entity's own
     * parent field; paired by position with structureTreeValues.
     */
    private static final String[] structreTreeKeys = {"bos_org", "bos_adminorg"};
    /**
     * Structure table for the key at the same index in structreTreeKeys, e.g. "bos_adminorg" at
     * index 1 maps to "bos_adminorg_structure".
     */
    private static final String[] structureTreeValues = {"bos_org_structure", "bos_adminorg_structure"};


    public static DataSet getBalance(FilterInfo filterInfo, String balanceSel, List<Long> assgrpIds) {
        // Takes the period range from the filter itself; the overload below resolves orgs and book
        // type.
        return getBalance(filterInfo, balanceSel, assgrpIds, filterInfo.getLong(startPeriod), filterInfo.getLong(endPeriod));
    }

    /**
     * The period bounds come from the arguments rather than the filter, so a caller can query
     * another range with the same filter.
     */
    public static DataSet getBalance(FilterInfo filterInfo, String balanceSel, List<Long> assgrpIds
            , long startPeriodId, long endPeriodId) {
        long orgId = filterInfo.getLong("org");
        // getChildOrgId can leave out the selected org (e.g. when it owns no accounting book), so
        // it is added explicitly; the set ignores a duplicate.
        Set<Long> childOrgId = getChildOrgId(filterInfo);
        childOrgId.add(orgId);
        long bookTypeId = filterInfo.getLong("booktype");
        // Zero means no book type was chosen in the filter.
        if (bookTypeId == 0) {
            // 未选账簿类型时取会计体系的主账簿
            AccountBookInfo defaultBook = AccSysUtil.getDefaultBookFromAccSys((Long) filterInfo.getDynamicObject("org").getPkValue());
            // With no default book in the accounting system, bookTypeId stays 0 and is passed to
            // the executor as is.
            if (defaultBook != null) {
                bookTypeId = defaultBook.getBookTypeId();
            }
        }
        BalanceQueryExecutor balanceQueryExecutor = BalanceQueryExecutor.getInstance();
        // The query param comes from the three-argument getParam, whose account filter is
        // recomputed by getAcctIDs for the filter's "org" only, not per child org.
        DataSet balanceData = balanceQueryExecutor.getBalance(balanceSel, childOrgId.toArray(new Long[0]), bookTypeId, filterInfo.getLong("accounttable"),
                startPeriodId, endPeriodId,
                getParam(filterInfo, assgrpIds, null));
        return balanceData;
    }

    /**
     * @Description 根据masterId获取对应的acctId值
     **/
    public static Object[] getAcctIdByMasterId(Set<Long> masterIdSet) {
        // Collects every account version id that shares any of the given master ids, returned as
        // an untyped array ready for an "in" filter.
        Set<Long> acctIdSet = new HashSet<>(64);
        QFilter acctIdFilter = new QFilter("masterid", "in", masterIdSet);
        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet(AccountUtils.class.getName() + "#getAcctIdByMasterId", acctKey,
                        "id", acctIdFilter.toArray(), null)) {
            for (Row row : dataSet) {
                acctIdSet.add(row.getLong("id"));
            }
        }
        return acctIdSet.toArray();
    }

    /**
     * @Description: 根据会计主体和辅助项查询科目masterid
     */
    public static Set<Long> getAcctMasterIdsNew(QueryParamRpt param) {
        // Cached on the current thread under a key made from the filter's string form, so repeated
        // calls in one request with the same filter text reuse the first service result.
        return (Set<Long>) ThreadCache.get("getAcctMasterIdsNew#" + param.getFilterInfo(), () -> RptAccountServiceHelper.queryAcctMIdsByEOrgAndAssistItems(param, null));
    }

    public static Set<Long> getAcctMasterIds2(FilterInfo filterInfo, long orgId) {
        // Cached per thread under Objects.hash of filter and org; the loader maps the ids from
        // getAcctIDs to their master ids, so several versions of one account collapse to one
        // master id.
        return (Set<Long>) ThreadCache.get(Objects.hash(filterInfo, orgId), () -> {
            Set<Long> acctMasterIdSet = new HashSet<>(64);
            Object[] acctIds = getAcctIDs(filterInfo, orgId);
            QFilter acctIdFilter = new QFilter("id", "in", acctIds);
            try (DataSet dataSet = QueryServiceHelper
                    .queryDataSet(AccountUtils.class.getName() + "#getAcctMasterIds", acctKey,
                            "masterid", acctIdFilter.toArray(), null)) {
                for (Row row : dataSet) {
                    acctMasterIdSet.add(row.getLong("masterid"));
                }
            }
            return acctMasterIdSet;
        });
    }
    public static Object[] getAcctMasterIds(FilterInfo filterInfo, long orgId) {
        // Array form of getAcctMasterIds2; it shares that method's thread cache.
        return getAcctMasterIds2(filterInfo, orgId).toArray();
    }


    public static Set<Long> getAcctIDsNew(QueryParamRpt queryParamRpt) {
        return RptAccountServiceHelper.queryHistoryAcctIdsByEOrgAndAssistItems(queryParamRpt, null);
    }

    public static Object[] getAcctIDs(FilterInfo filter) {
        // Uses the filter's own "org" as the org.
        return getAcctIDs(filter, filter.getLong("org"));
    }

    public static Object[] getAcctIDs(FilterInfo filter, Long orgId) {
        // Property names of the flex (dimension) filter items; ReportUtils keeps accounts for this
        // org, chart and end period that match these dimensions.
        Set<String> flexField = filter.getFlexFilterItems()
                .stream()
                .map(FilterItemInfo::getPropName)
                .collect(Collectors.toSet());
        long accountTable = filter.getLong("accounttable");
        Set<Long> allValidAcctIds = ReportUtils.getAccIdsByFlexFields(Collections.singletonList(orgId), accountTable, flexField, filter.getLong("endperiod"));

        // With accounts chosen, the valid set is cut to them and their sub-accounts:
        // getAllSubAccountMasterID returns the selected ids plus master ids of every account under
        // them, acctMasterIDToID turns that set into all account ids sharing those masters, and
        // retainAll intersects in place.
        if (CollectionUtils.isNotEmpty(filter.getDynamicObjectCollection("account"))) {
            // remove acctIds out of the selected accounts
            Set<Long> accountIDsSelected = filter.getDynamicObjectCollection("account")
                    .stream()
                    .map(DataEntityBase::getPkValue)
                    .map(Long.class::cast)
                    .collect(Collectors.toSet());
            HashSet<Long> allSubAccountMasterIDsSelected = getAllSubAccountMasterID(accountIDsSelected, orgId, accountTable);
            HashSet<Long> selectedAcctIds = acctMasterIDToID(allSubAccountMasterIDsSelected);
            allValidAcctIds.retainAll(selectedAcctIds);
        }

        // Returned as an untyped array; getParam wraps it in an "id in" filter.
        return allValidAcctIds.toArray();
    }

    /**
     * @Description: 查询会计主体、科目表、会计期间范围及所选科目、核算维度限定的科目id
     */
    public static Set<Long> queryDetailVoucherAccountIds(FilterInfo filterInfo, List<Long> orgs, Long accounttable, Long startPeriod, Long endPeriod) {
        // Long numbers of the selected accounts, if any; an empty set is passed to the service
        // when none are selected.
        Set<String> longNums = new HashSet<>(16);
        DynamicObjectCollection acctDyos = filterInfo.getDynamicObjectCollection("account");
        if (CollectionUtils.isNotEmpty(acctDyos)) {
            acctDyos.forEach(acctDyo -> longNums.add(acctDyo.getString("longnumber")));
        }
        // Dimension names from the flex filter items, passed with orgs, chart and period range to
        // the account service.
        List<String> flexFields = filterInfo.getFlexFilterItems().stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
        Set<Long> acctIds = RptAccountServiceHelper.queryHistoryAccountIdsByAssistItems(orgs, accounttable, startPeriod, endPeriod, longNums, flexFields, null);
        return acctIds;
    }

    public static HashSet<Long> getAllSubAccountMasterID(Set<Long> parentAcctIDs, Long orgID, long accountTable) {
        // The result starts with the given ids themselves, and an empty input returns that empty
        // copy without any query.
        HashSet<Long> res = new HashSet<>(parentAcctIDs);
        if (parentAcctIDs.size() > 0) {
            // Long numbers of the given accounts, read through the entity cache.
            Set<String> longNums = BusinessDataServiceHelper.loadFromCache(acctKey, "longnumber", new QFilter("id", "in", parentAcctIDs.toArray()).toArray())
                    .values()
                    .stream()
                    .map(dynamicObject -> dynamicObject.getString("longnumber"))
                    .collect(Collectors.toSet());
            // Reads long number and master id of every account in the chart and keeps those whose
            // long number starts with a selected one; e.g. selecting "1001" keeps "1001" itself
            // and "1001.01", so the selected account's own master id is added too.
            QueryServiceHelper.query(acctKey, String.join(", ", "longnumber", "masterid"), new QFilter("accounttable", "=", accountTable).toArray())
                    .stream()
                    .filter(acctDyo -> {
                        String currentNum = acctDyo.getString("longnumber");
                        return longNums.stream().anyMatch(currentNum::startsWith);
                    })
                    .map(acctDyo -> acctDyo.getLong("masterid"))
                    .forEach(res::add);
        }
        return res;
    }

    public static QueryParam getParam(FilterInfo filterInfo, List<Long> assgrpIds, Map<String, Object> otherParam) {
        // Account filter built from getAcctIDs for the filter's "org".
        return getParam(filterInfo, assgrpIds, new QFilter("id", "in", getAcctIDs(filterInfo)), otherParam);
    }

    public static QueryParam getParam(FilterInfo filterInfo, List<Long> assgrpIds, QFilter acctF, Map<String, Object> otherParam) {
        // Maps the report filter's switches onto the balance query parameters.
        QueryParam param = new QueryParam();
        param.setZeroAmtNoDisplay(filterInfo.getBoolean("nodisplayforzero"));
        param.setZeroBalNoDisplay(filterInfo.getBoolean("balancezero"));
        param.setSubstractPL(filterInfo.getBoolean("issubstractpl"));
        // Account versions are resolved at the end period.
        param.setAccountVersionPeriodId(filterInfo.getLong("endperiod"));
        param.setAccountFilter(acctF);
        // Only leaf account balances are requested.
        param.setOnlyLeafAcctBal(true);
        // A null or empty assgrpIds leaves the group ids on the param unset.
        if (assgrpIds != null && !assgrpIds.isEmpty()) {
            param.setAssGrpIds(new HashSet<>(assgrpIds));
        }
        // Unit ids of the measure-unit multi-select; an empty selection gives an empty array, a
        // missing one leaves the field unset.
        if (filterInfo.getDynamicObjectCollection("measureunits") != null) {
            DynamicObjectCollection unitsDynColl = filterInfo.getDynamicObjectCollection("measureunits");
            List<Long> uList = new ArrayList<>(unitsDynColl.size());
            for (DynamicObject dyn1 : unitsDynColl) {
                uList.add(dyn1.getLong("id"));
            }
            param.setMeasureUnitIds(uList.toArray(new Long[0]));
        }
        // 币别过滤参数不为basecurrency/allcurrency时按所选币别过滤
        long currencyId = 0;
        String currencyVal = filterInfo.getString("currency");
        // Any other value is read as a currency id in text form, e.g. "1" filters on currency id
        // 1; text that is not a number, or null, makes parseLong throw NumberFormatException.
        if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
            currencyId = Long.parseLong(filterInfo.getString("currency"));
            param.setCurrencyIds(new Long[]{currencyId});
        }
        // Only "isAddAmountFilter" is read from otherParam; when it is absent the QueryParam keeps
        // its own default.
        if (otherParam != null) {
            Boolean isAddFilter = (Boolean) otherParam.get("isAddAmountFilter");
            if (isAddFilter != null) {
                param.setAddAmountFilter(isAddFilter);
            }
        }
        return param;
    }

    public static QueryParam getParam(QueryParamRpt queryParam, List<Long> assgrpIds, Map<String, Object> otherParam) {
        // Same as the filter-based getParam, but the account ids come from the account service for
        // the report param instead of getAcctIDs.
        return getParam(queryParam.getFilterInfo(), assgrpIds, new QFilter("id", "in", RptAccountServiceHelper.queryAcctIdsByEOrgAndAssistItems(queryParam, null)), otherParam);
    }

    public static Set<Long> getChildOrgId(FilterInfo filterInfo) {
        List<Long> orgs = null;
        Set<Long> childOrg = new HashSet<>();
        // An "orgs" multi-select supplies all its ids; without it the single "org" is used.
        if (filterInfo.containProp("orgs")) {
            DynamicObjectCollection dyns = filterInfo.getDynamicObjectCollection("orgs");
            orgs = dyns.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        } else {
            orgs = new ArrayList<>();
            orgs.add(filterInfo.getLong("org"));
        }
        DynamicObject orgViewItem = filterInfo.getDynamicObject("orgview");
        // Children are expanded through an org view only for a single org with a view chosen,
        // under the assist balance report's key. Otherwise no expansion happens: the given orgs
        // are kept only when an accounting book row exists for them with isbizunit true, queried
        // in batches, so orgs without a book drop out.
        if (orgs.size() == 1 && orgViewItem != null) {
            childOrg = AccSysUtil.getChildOrgsByView(orgs.get(0), orgViewItem.getLong("id"), "gl_rpt_assistbalance");
        } else {
            QFilter entityFilter = new QFilter("isbizunit", "=", true);
            DynamicObjectCollection btCol = BatchProcessUtil.batchQueryDynColl(orgs, batchOrgs -> {
                return QueryServiceHelper.query("gl_accountbook", "org,bookstype id, bookstype.accounttype type",
                        new QFilter[]{new QFilter("org", "in", batchOrgs), entityFilter});
            });
            childOrg = btCol.stream().map(x -> x.getLong("org")).collect(Collectors.toSet());
        }
        return childOrg;
    }


    private static HashSet<Long> acctMasterIDToID(HashSet<Long> ids) {
        // Two lookups: the master ids of the given account ids, then every account id under those
        // masters. Example: id 10 with master 7, which also has version 11, gives {10, 11}. A null
        // or empty input returns an empty set.
        HashSet<Long> masterIds = new HashSet<>();
        if (ids != null && !ids.isEmpty()) {
            QFilter filter = new QFilter("id", "in", ids);
            DataSet masterSet = QueryServiceHelper.queryDataSet("SubsiDiaryHelper.acctMasterIDToID", acctKey, "masterid", new QFilter[]{filter}, null);
            DataSet accSet;
            for (Row row : masterSet) {
                long masterId = row.getLong("masterid");
                masterIds.add(masterId);
            }
            HashSet<Long> acctIds = new HashSet<>();
            QFilter mFilter = new QFilter("masterid", "in", masterIds);
            accSet = QueryServiceHelper.queryDataSet("SubsiDiaryHelper.acctMasterIDToID", acctKey, "id",
                    new QFilter[]{mFilter}, null);
            for (Row row : accSet) {
                long accId = row.getLong("id");
                acctIds.add(accId);
            }
            return acctIds;
        }
        return masterIds;
    }

    /**
     * @Description: 查询结果列生成，按核算维度的显示类型进行列生成
     *
     * @param reportColumns
     * @param filterInfo
     */
    public static void createAccountancyTypeColumns(List<AbstractReportColumn> reportColumns, FilterInfo filterInfo) {
        // 辅助核算字段生成-begin
        for (FilterItemInfo itemInfo : filterInfo.getFlexFilterItems()) {
            // Initial "2" stands for the name style; it is replaced by the dimension's own display
            // property on the base data path.
            String displayProperty = "2";
            FlexProperty flexProp = FlexEntityMetaUtils.getFlexProperty(itemInfo.getPropName());
            if (flexProp != null) {
                ReportColumn column = null;
                // Dimensions of value type "3" get one plain text column keyed by the filter
                // property; all others are treated as base data and get number and/or name
                // columns.
                if ("3".equals(flexProp.getValueType())) {
                    column = new ReportColumn();
                    column.setFieldType("text");
                    column.setCaption(flexProp.getName());
                    column.setFieldKey(itemInfo.getPropName());
                    reportColumns.add(column);
                } else {
                    // The value source is cast to a base data entity; its number property names
                    // the number column.
                    BasedataEntityType entity = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(flexProp.getValueSource());
                    String numField = entity.getNumberProperty();
                    // 辅助项
                    if (flexProp != null) {
                        // Display style chooses the columns: "1" (number) adds a number column
                        // plus a hidden name column, "2" or null adds only the name column, "3"
                        // adds both visible; any other value adds nothing in this method.
                        displayProperty = flexProp.getDisplayStyle().getDisplayProperty().getValue();
                        // 编码
                        if ("1".equals(displayProperty)) {
                            addNumberColumn(reportColumns, itemInfo, flexProp, Boolean.FALSE, numField);
                            addNameColumn(reportColumns, itemInfo, flexProp, Boolean.TRUE);
                        }
                        // 名称
                        else if ("2".equals(displayProperty) || null == displayProperty) {
                            addNameColumn(reportColumns, itemInfo, flexProp, Boolean.FALSE);
                        }
                        // 编码名称
                        else if ("3".equals(displayProperty)) {
                            addNumberColumn(reportColumns, itemInfo, flexProp, Boolean.FALSE, numField);
                            addNameColumn(reportColumns, itemInfo, flexProp, Boolean.FALSE);
                        }
                    }
                }
            }
        }
        // 辅助核算字段生成-end
    }

    /**
     * @Description: 查询结果列生成，按核算维度的显示类型进行列生成，自定义显示列
     *
     * @param reportColumns
     * @param filterInfo
     */
    public static void createAccountancyTypeColumns2(List<AbstractReportColumn> reportColumns, FilterInfo filterInfo) {
        // 辅助核算字段生成-begin
        for (FilterItemInfo itemInfo : filterInfo.getFlexFilterItems()) {
            // Same column rules as createAccountancyTypeColumns, except that display values other
            // than "1", "2" and "3" produce one extra custom column.
            String displayProperty = "2";
            FlexProperty flexProp = FlexEntityMetaUtils.getFlexProperty(itemInfo.getPropName());
            if (flexProp != null) {
                ReportColumn column = null;
                // Value type "3" dimensions get a plain text column keyed by the filter property.
                if ("3".equals(flexProp.getValueType())) {
                    column = new ReportColumn();
                    column.setFieldType("text");
                    column.setCaption(flexProp.getName());
                    column.setFieldKey(itemInfo.getPropName());
                    reportColumns.add(column);
                } else {
                    BasedataEntityType entity = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(flexProp.getValueSource());
                    String numField = entity.getNumberProperty();
                    // 辅助项
                    if (flexProp != null) {
                        // The display property is read from the dimension's display style and
                        // decides the branch below.
                        displayProperty = flexProp.getDisplayStyle().getDisplayProperty().getValue();
                        // 编码
                        if ("1".equals(displayProperty)) {
                            addNumberColumn(reportColumns, itemInfo, flexProp, Boolean.FALSE, numField);
                            addNameColumn(reportColumns, itemInfo, flexProp, Boolean.TRUE);
                        }
                        // 名称
                        else if ("2".equals(displayProperty) || null == displayProperty) {
                            addNameColumn(reportColumns, itemInfo, flexProp, Boolean.FALSE);
                        } else if ("3".equals(displayProperty)) {
                            // 编码名称
                            addNumberColumn(reportColumns, itemInfo, flexProp, Boolean.FALSE, numField);
                            addNameColumn(reportColumns, itemInfo, flexProp, Boolean.FALSE);
                        } else {
                            // 自定义显示列：长编码或长名称
                            String displayField = ("4".equals(displayProperty)) ? "longNumber" : "fullName";
                            String caption = ("4".equals(displayProperty)) ? String.format(ResManager.loadKDString("%s长编码", "SubsiDiaryHelper_10",
                                    "fi-gl-common", new Object[0]), flexProp.getName()) : String.format(ResManager.loadKDString("%s长名称", "SubsiDiaryHelper_11",
                                    "fi-gl-common", new Object[0]), flexProp.getName());
                            // This column is keyed by the dimension's flex field, not by the
                            // filter item's property name as the other columns are.
                            ReportColumn column2 = ReportColumn.createBaseDataColumn(flexProp.getFlexField(), flexProp.getValueSource());
                            initFieldProperty(column2);
                            column2.setDisplayProp(displayField);
                            column2.setCaption(new LocaleString(caption));
                            // Frozen and visible, like the number columns.
                            column2.setFreeze(true);
                            column2.setHide(Boolean.FALSE);
                            reportColumns.add(column2);
                        }
                    }
                }
            }
        }
        // 辅助核算字段生成-end
    }

    /**
     * 添加辅助项字段对应的名称列
     *
     * @param reportColumns
     * @param itemInfo
     * @param flexProp
     * @param isHide
     */
    private static void addNameColumn(List<AbstractReportColumn> reportColumns, FilterItemInfo itemInfo, FlexProperty flexProp, Boolean isHide) {
        ReportColumn column = null;
        // 基础资料
        if ("1".equals(flexProp.getValueType()) && flexProp.getValueSource() != null) {
            column = ReportColumn.createBaseDataColumn(itemInfo.getPropName(), flexProp.getValueSource());
            initFieldProperty(column);
        } else if ("2".equals(flexProp.getValueType()) && flexProp.getAssistantType() != null) {
            // 辅助资料
            column = ReportColumn.createBaseDataColumn(itemInfo.getPropName(), "bos_assistantdata_detail");
        }

        if (column != null) {
            // Caption is the dimension name followed by "名称"; isHide lets the number style keep
            // this column hidden.
            column.setCaption(new LocaleString(String.format(ResManager.loadKDString("%s名称", "SubsiDiaryHelper_0",
                    "fi-gl-common", new Object[0]), flexProp.getName())));
            column.setHide(isHide);
            reportColumns.add(column);
        }
    }

    /**
     * 设置basedata动态列的属性在json输出时可以动态转换
     *
     * @param col
     */
    public static void initFieldProperty(ReportColumn col) {
        // Only base data columns get a field property; any other type returns unchanged.
        if (!Objects.equals("basedata", col.getFieldType())) {
            return;
        }
        BasedataProp prop = new BasedataProp();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(col.getEntityId());
        DataEntityPropertyCollection entityTypeProperties = entityType.getProperties();
        Set<String> selectedProperties = new HashSet<>(16);
        // Entry (child table) properties are left out so the referenced type carries header fields
        // only.
        for (IDataEntityProperty property : entityTypeProperties) {
            if (property instanceof EntryProp) {
                continue;
            }
            selectedProperties.add(property.getName());
        }
        // 根据entityId获取不含分录的DynamicObjectType子数据包
        DynamicObjectType dataEntityType = EntityMetadataCache.getSubDataEntityType(col.getEntityId(), selectedProperties);
        prop.setComplexType(dataEntityType);
        prop.setBaseEntityId(col.getEntityId());
        // The reference id property is named after the column key with "_Id" appended, e.g. key
        // "dept" gives "dept_Id".
        prop.setRefIdPropName(col.getFieldKey() + "_Id");
        PKFieldProp idProp = null;
        // The id property's type follows the referenced entity's primary key: long keys get a
        // LongProp, all others a VarcharProp.
        if (entityType.getPrimaryKey() instanceof LongProp) {
            idProp = new LongProp();
        } else {
            idProp = new VarcharProp();
        }
        idProp.setName(col.getFieldKey() + "_Id");
        prop.setRefIdProp(idProp);
        prop.setDisplayProp(col.getDisplayProp());
        col.setFieldProperty(prop);
    }

    /**
     * 添加基础资料动态属性的编码属性列
     *
     * @param reportColumns
     * @param itemInfo
     * @param flexProp
     * @param isHide
     * @param numField
     */
    private static void addNumberColumn(List<AbstractReportColumn> reportColumns, FilterItemInfo itemInfo, FlexProperty flexProp, Boolean isHide, String numField) {
        // Key joins property and number field, e.g. "dept" with number field "number" gives
        // "dept.number"; the column is always frozen.
        ReportColumn column = ReportColumn.createBaseDataPropColumn(itemInfo.getPropName() + "." + numField, itemInfo.getPropName(), numField);
        column.setCaption(new LocaleString(String.format(ResManager.loadKDString("%s编码", "SubsiDiaryHelper_1",
                "fi-gl-common", new Object[0]), flexProp.getName())));
        column.setFreeze(true);
        column.setHide(isHide);
        reportColumns.add(column);
    }

    public static DataSet createDatSet(List<String> fileds, List<DataType> dataType, List<List<Long>> fValList) {
        // Builds an in-memory DataSet: field names and types pair up by position, and each inner
        // list is one row in that field order.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fileds.toArray(new String[fileds.size()]), dataType.toArray(new DataType[dataType.size()]));
        Algo algo = Algo.create("query");
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        for (List<Long> row : fValList) {
            builder.append(row.toArray(new Long[row.size()]));
        }
        return builder.build();
    }

    public static DataSet createObjSet(List<String> fileds, List<DataType> dataType, List<List<Object>> fValList) {
        // Same as createDatSet but rows hold mixed Object values, so each value must fit the type
        // declared at its position.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fileds.toArray(new String[fileds.size()]), dataType.toArray(new DataType[dataType.size()]));
        Algo algo = Algo.create("query");
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        for (List<Object> row : fValList) {
            builder.append(row.toArray(new Object[row.size()]));
        }
        return builder.build();
    }
    /**
     递归查询所有下级科目的id
     */
    public static void getLeafIds(HashSet<Long> ids, HashSet<Long> idList) {
        // Adds the ids of all descendants, leaf or not, to idList: each call queries the direct
        // children of ids and recurses on them until a level has none. The starting ids themselves
        // are not added.
        QFilter fparent = new QFilter("parent", "in", ids);
        DynamicObjectCollection col = QueryServiceHelper.query(acctKey, "id,parent,level,isleaf", fparent.toArray());
        HashSet<Long> unLeafAcctIds = new HashSet<>();
        if (col != null) {
            for (DynamicObject obj : col) {
                long acctId = obj.getLong("id");
                idList.add(acctId);
                unLeafAcctIds.add(acctId);
            }
        }
        if (unLeafAcctIds.size() > 0) {
            getLeafIds(unLeafAcctIds, idList);
        }
    }

    public static HashSet<Long> getLeafAcct(HashSet<Long> ids) {
        // Returns the subset of the given ids whose account records are flagged as leaves.
        QFilter fparent = new QFilter("id", "in", ids);
        DynamicObjectCollection col = QueryServiceHelper.query(acctKey, "id,parent,level,isleaf", fparent.toArray());
        HashSet<Long> leafIds = new HashSet<>();
        if (col != null) {
            for (DynamicObject obj : col) {
                long acctId = obj.getLong("id");
                if (obj.getBoolean("isleaf")) {
                    leafIds.add(acctId);
                }
            }
        }
        return leafIds;
    }
    /**
     * 递归获取每个非叶子和叶子组成的树,每个root节点对应多个叶子，或者一个叶子，每个叶子的值用map保存
     * {leafId={id=parentId,id=parentId}, leafId={id=parentId,id=parentId}, leafId={id=parentId,id=parentId}}
     */
    public static void getMulTreeLeafIdToMap(Map<Long, Map<Long, Long>> leafIdToMap, Map<Long, Long> leafIdToIdMap, Set<Long> ids,
                                             String entityNumber, Set<Long> noLeafIds, Map<Long, Integer> levelMap, Map<Long, String> longNumberMap,
                                             Map<Long, Long> relationMap, Map<String, Long> indexMap, Set<Long> pids) {
        // {id, pid}
        QFilter fid = new QFilter("id", "in", ids);
        // Parent is read as pid so rows match the structure-table rows in getTreeLeafIdToMap.
        String sel = "parent pid, id, isleaf, level, longnumber";
        DataSet childSet = QueryServiceHelper.queryDataSet("SubsiDiaryHelper.getPIdToIdMap", entityNumber, sel, new QFilter[]{fid}, null);

        // 循环赋值
        Map<Long, Long> tempIdToLeafIdMap = new HashMap<>(); // leafId:pid
        // ids is reused as the next level's work set: cleared here and refilled with parents found
        // below. When the recursion ends it is empty, and every parent queued along the way is
        // kept in pids.
        ids.clear();
        for (Row row : childSet) {
            // 对应的行数据
            long pid = row.getLong("pid");
            long id = row.getLong("id");
            // Each node seen for the first time takes the next number from indexMap's "index"
            // entry, which must be set beforehand. Example: index 100, new nodes 5 then 3 get 100
            // and 101, and "index" becomes 102.
            if (relationMap.get(id) == null) {
                long index = indexMap.get("index");
                relationMap.put(id, index);
                index++;
                indexMap.put("index", index);
            }

            // leafIdToIdMap maps each leaf to the node reached at this level; the row's id is
            // matched against all of them, so a node shared by several leaves is written into each
            // leaf's chain. Example: leaf 5 at node 5 with parent 3 records {5=3} for leaf 5 and
            // queues 3.
            for (Map.Entry<Long, Long> entryVal : leafIdToIdMap.entrySet()) {
                long idVal = entryVal.getValue();
                if (idVal == id) {// 如果id和上一个循环父级id一致，则写入对应的数据
                    long leafId = entryVal.getKey();
                    if (leafIdToMap.get(leafId) == null) {
                        Map<Long, Long> idToPidMap = new HashMap<>();
                        idToPidMap.put(id, pid);
                        leafIdToMap.put(leafId, idToPidMap);
                    } else {// 追加对应的数据
                        leafIdToMap.get(leafId).put(id, pid);
                    }
                    // A pid of 0 marks a root; that leaf's chain ends and it drops out of the next
                    // level's map.
                    if (pid != 0) {
                        ids.add(pid);
                        tempIdToLeafIdMap.put(leafId, pid);
                    }
                }
            }

            // Non-leaf nodes are kept so createTreeMapSet can flag them as parents.
            if (!row.getBoolean("isleaf")) {
                noLeafIds.add(id); // 不是叶子，则保存非叶子id用于递归组装树
            }
            levelMap.put(id, row.getInteger("level"));
            longNumberMap.put(id, row.getString("longnumber"));
        }
        // 重新赋值
        leafIdToIdMap.clear();
        leafIdToIdMap.putAll(tempIdToLeafIdMap);

        if (!ids.isEmpty()) {
            pids.addAll(ids);// 将上一步处理的id保存到下一步处理的父级id里面
            // Deeper levels continue in getTreeLeafIdToMap with view id 0; the view id matters
            // only for entity numbers in structreTreeKeys.
            getTreeLeafIdToMap(leafIdToMap, leafIdToIdMap, ids, entityNumber, noLeafIds, levelMap, longNumberMap, relationMap, indexMap, pids, 0l);
        }
    }

    /**
     * 递归获取每个非叶子和叶子组成的树,每个root节点对应多个叶子，或者一个叶子，每个叶子的值用map保存
     * {leafId={id=parentId,id=parentId}, leafId={id=parentId,id=parentId}, leafId={id=parentId,id=parentId}}
     */
    public static void getTreeLeafIdToMap(Map<Long, Map<Long, Long>> leafIdToMap, Map<Long, Long> leafIdToIdMap, Set<Long> ids,
                                          String entityNumber, Set<Long> noLeafIds, Map<Long, Integer> levelMap, Map<Long, String> longNumberMap,
                                          Map<Long, Long> relationMap, Map<String, Long> indexMap, Set<Long> pids, long orgViewId) {
        // {id, pid}
        DataSet childSet;
        // Org and admin org trees take parent links from the structure table of the given view;
        // other entities use their own parent field.
        if (isContainsStructTree(entityNumber)) {
            childSet = queryStructTree(ids, entityNumber, orgViewId);
        } else {
            QFilter fid = new QFilter("id", "in", ids);
            String sel = "parent pid, id, isleaf, level, longnumber";
            childSet = QueryServiceHelper.queryDataSet("SubsiDiaryHelper.getPIdToIdMap", entityNumber, sel, new QFilter[]{fid}, null);
        }

        // 循环赋值
        Map<Long, Long> tempIdToLeafIdMap = new HashMap<>(); // leafId:pid
        ids.clear();
        // Rows are handled exactly as in getMulTreeLeafIdToMap: number new nodes, extend each
        // leaf's chain, queue non-zero parents, record non-leaves, levels and long numbers.
        for (Row row : childSet) {
            // 对应的行数据
            long pid = row.getLong("pid");
            long id = row.getLong("id");
            if (relationMap.get(id) == null) {
                long index = indexMap.get("index");
                relationMap.put(id, index);
                index++;
                indexMap.put("index", index);
            }

            for (Map.Entry<Long, Long> entryVal : leafIdToIdMap.entrySet()) {
                long idVal = entryVal.getValue();
                if (idVal == id) {// 如果id和上一个循环父级id一致，则写入对应的数据
                    long leafId = entryVal.getKey();
                    if (leafIdToMap.get(leafId) == null) {
                        Map<Long, Long> idToPidMap = new HashMap<>();
                        idToPidMap.put(id, pid);
                        leafIdToMap.put(leafId, idToPidMap);
                    } else {// 追加对应的数据
                        leafIdToMap.get(leafId).put(id, pid);
                    }
                    // Parent 0 ends the leaf's climb; other parents are queued for the next query.
                    if (pid != 0) {
                        ids.add(pid);
                        tempIdToLeafIdMap.put(leafId, pid);
                    }
                }
            }

            if (!row.getBoolean("isleaf")) {
                noLeafIds.add(id); // 不是叶子，则保存非叶子id用于递归组装树
            }
            levelMap.put(id, row.getInteger("level"));
            longNumberMap.put(id, row.getString("longnumber"));
        }
        // 重新赋值
        leafIdToIdMap.clear();
        leafIdToIdMap.putAll(tempIdToLeafIdMap);

        if (!ids.isEmpty()) {
            pids.addAll(ids);// 将上一步处理的id保存到下一步处理的父级id里面
            // The view id is passed down unchanged so every level reads the same org structure.
            getTreeLeafIdToMap(leafIdToMap, leafIdToIdMap, ids, entityNumber, noLeafIds, levelMap, longNumberMap, relationMap, indexMap, pids, orgViewId);
        }
    }

    /**
     * @Description:  部门、组织要按组织架构取数
     */
    private static boolean isContainsStructTree(String entityName) {
        // True only for the entity numbers listed in structreTreeKeys.
        List<String> list = Arrays.asList(structreTreeKeys);
        return list.contains(entityName);
    }

    private static DataSet queryStructTree(Set<Long> ids, String entityName, long orgViewId) {
        List<String> keyList = Arrays.asList(structreTreeKeys);
        List<String> valueList = Arrays.asList(structureTreeValues);
        // Returns null for other entity numbers; getTreeLeafIdToMap calls this only after
        // isContainsStructTree has matched.
        if (!keyList.contains(entityName)) {
            return null;
        }
        int index = keyList.indexOf(entityName);
        String structureEntityName = valueList.get(index);

        QFilter fview = new QFilter("view", "=", orgViewId);
        // Org is selected as id so structure rows have the same columns as entity rows.
        String sel = "parent pid, org id, isleaf, level, longnumber";
        // The org ids are queried in batches and each batch is also limited to the given view.
        DataSet result = BatchProcessUtil.batchQueryDataSet(ids, batchOrgs -> {
            QFilter forg = new QFilter("org", "in", batchOrgs);
            return QueryServiceHelper.queryDataSet("SubsiDiaryHelper.queryStructTree", structureEntityName, sel, new QFilter[]{forg, fview}, null);
        });
        return result;
    }



    /**
     * @Description: 获取选中的核算维度对应的树
     */
    public static void getDetailOrParent(Set<Long> parents, Map<Long, Map<
            Long, Long>> leafIdToMap, Map<Long, Long> relationMap, Map<String, Long> indexMap) {
        // Keeps the selected ids that are leaf keys of leafIdToMap; ids without a chain are
        // ignored.
        Set<Long> result = new HashSet<>();
        result.addAll(leafIdToMap.keySet());

        result.retainAll(parents);
        if (!result.isEmpty()) {
            Iterator<Map.Entry<Long, Map<Long, Long>>> iterator = leafIdToMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, Map<Long, Long>> entryMap = iterator.next();
                // Each matching leaf gets one extra chain entry from a new index to itself, and
                // relationMap records that index mapping to the leaf, the reverse direction of the
                // node-to-index entries the tree walkers write. Example: index 200 and selected
                // leaf 5 add 200=5 to leaf 5's chain and to relationMap, and "index" becomes 201.
                if (result.contains(entryMap.getKey())) {
                    Long index = indexMap.get("index");
                    entryMap.getValue().put(index, entryMap.getKey());
                    relationMap.put(index, entryMap.getKey());
                    index++;
                    indexMap.put("index", index);
                    result.remove(entryMap.getKey());
                }
            }
        }
    }

    /**
     * @Description: 组装多核算维度分组树
     */
    public static DataSet createMulTreeMapSet(Map<Long, Map<Long, Long>> leafIdToMap, String groupEntityId, List<String> listField,
                                              Map<Long, Integer> levelMap, Map<Long, String> longNumberMap, Map<Long, Long> relationMap, DataSet relationSet) {
        // Names and numbers of every node in the chains are read from the group entity as treename
        // and treenumber.
        Set<Long> groupIds = getKeyMap(leafIdToMap);
        QFilter fgroupId = new QFilter("id", "in", groupIds);
        String sel = "name treename, number treenumber, id";
        DataSet groupNameSet = QueryServiceHelper.queryDataSet("SubsiDiaryHelper.getPIdToIdMap", groupEntityId, sel, new QFilter[]{fgroupId}, null);

        List<List<Object>> listSetVal = new ArrayList<>();
        for (Map.Entry<Long, Map<Long, Long>> entryMap : leafIdToMap.entrySet()) {
            long leafId = entryMap.getKey();
            Map<Long, Long> allParentMap = entryMap.getValue();
            for (Map.Entry<Long, Long> parentMap : allParentMap.entrySet()) {
                // One row per chain entry: parent index, node index, leaf id, flag "1", level and
                // long number; listField must name these six columns in this order and include
                // "id".
                List<Object> listRow = new ArrayList<>();

                long groupId = parentMap.getKey();
                long pid = parentMap.getValue();

                // 父级id
                listRow.add(relationMap.get(pid));
                // id
                listRow.add(relationMap.get(groupId));
                // 叶子id
                listRow.add(leafId);
                // isLeaf
                listRow.add("1");
                // 层级
                listRow.add(levelMap.get(groupId));
                // 长编码
                listRow.add(longNumberMap.get(groupId));

                listSetVal.add(listRow);
            }
        }

        // Column types, by position, for the six values of each row.
        List<DataType> listData = new ArrayList<>();
        listData.add(DataType.LongType);
        listData.add(DataType.LongType);
        listData.add(DataType.LongType);
        listData.add(DataType.IntegerType);
        listData.add(DataType.IntegerType);
        listData.add(DataType.StringType);

        DataSet groupSet = createObjSet(listField, listData, listSetVal);

        // relationSet must have id and pid columns where pid holds the node index, as
        // buildTreeByMap(relationMap) yields. The name rows pick up that index, and groupSet rows
        // whose id equals it get treename and treenumber; e.g. node 3 with index 101 names the
        // rows whose id is 101.
        groupNameSet = groupNameSet.join(relationSet, JoinType.LEFT).on("id", "id").select(new String[]{"treename", "treenumber", "pid"}).finish();
        groupSet = groupSet.join(groupNameSet, JoinType.LEFT).on("id", "pid").select(listField.toArray(new String[0]), new String[]{"treename", "treenumber"}).finish();

        return groupSet;
    }
/**获取集合里面所有节点map的key
    *
    * @param leafIdToMap
    */
    public static Set<Long> getKeyMap(Map<Long, Map<Long, Long>> leafIdToMap){
        // Union of node ids over all chains; each leaf is included because its chain records the
        // leaf as its first node.
        Set<Long> keys = new HashSet<>();
        for (Map.Entry<Long, Map<Long, Long>> entryMap : leafIdToMap.entrySet()) {
            Map<Long, Long> allParentMap = entryMap.getValue();
            for (Map.Entry<Long, Long> parentMap : allParentMap.entrySet()) {
                // 节点id
                keys.add(parentMap.getKey());
            }
        }
        return keys;
    }

    /**
     * @Description: 将核算维度的上下级关系组装成对应的树
     */
    public static DataSet createTreeMapSet(Map<Long, Map<Long, Long>> leafIdToMap, List<String> listField,
                                           Set<Long> noLeafIds, Map<Long, Integer> levelMap, Map<Long, String> longNumberMap, Map<Long, Long> relationMap) {
        // One row per chain entry: node id, parent index, own index, leaf id, flag, level and long
        // number.
        List<List<Object>> listSetVal = new ArrayList<>();
        for (Map.Entry<Long, Map<Long, Long>> entryMap : leafIdToMap.entrySet()) {
            long leafId = entryMap.getKey();
            Map<Long, Long> allToMap = entryMap.getValue();
            // 判断哪些是叶子节点，这些节点不能再作为父级,获取所有的id值
            Set<Long> leafList = isLeafMap(allToMap);
            for (Map.Entry<Long, Long> allMap : allToMap.entrySet()) {
                List<Object> listRow = new ArrayList<>();

                long id = allMap.getKey();
                long pid = allMap.getValue();
                // 被作为父级的非叶子节点
                if (noLeafIds.contains(id) && !leafList.contains(id)) {
                    // id
                    listRow.add(id);
                    // parentId
                    listRow.add(relationMap.get(pid));
                    // 存在最新的id
                    listRow.add(relationMap.get(id));
                    // 叶子id
                    listRow.add(leafId);
                    // isleaf
                    listRow.add("1");
                } else {// 叶子节点
                    // When a node's relationMap value equals its parent, the entry is one added by
                    // getDetailOrParent: key 200 with value 5 and relationMap 200=5 swap so the
                    // row shows id 5 with index 200, and its parent column is leaf 5's own index,
                    // e.g. 100.
                    long rId = relationMap.get(id);
                    if (relationMap.get(id) != null) {
                        long idVal = relationMap.get(id);
                        if (idVal == pid) {
                            rId = id;
                            id = idVal;
                        }
                    }
                    listRow.add(id);
                    // parentId
                    listRow.add(relationMap.get(pid));
                    // 存在最新的id
                    listRow.add(rId);
                    listRow.add(leafId);
                    // isleaf
                    listRow.add("0");
                }

                // 层级
                listRow.add(levelMap.get(id));
                // 长编码
                listRow.add(longNumberMap.get(id));

                listSetVal.add(listRow);
            }
        }

        // Column types for the seven values of each row, by position.
        List<DataType> listData = new ArrayList<>();
        listData.add(DataType.LongType);
        listData.add(DataType.LongType);
        listData.add(DataType.LongType);
        listData.add(DataType.LongType);
        listData.add(DataType.IntegerType);
        listData.add(DataType.IntegerType);
        listData.add(DataType.StringType);
        return createObjSet(listField, listData, listSetVal);
    }

    /**
     * @Description: 判断哪些是叶子节点
     */
    private static Set<Long> isLeafMap(Map<Long, Long> idToPidMap) {
        // Returns the nodes that are no entry's parent within this chain; example {5=3, 3=0} gives
        // {5}.
        Set<Long> ids = new HashSet<>(idToPidMap.size());
        Set<Long> pids = new HashSet<>(idToPidMap.size());
        for (Map.Entry<Long, Long> entry : idToPidMap.entrySet()) {
            long id = entry.getKey();
            ids.add(id);
            long pid = entry.getValue();
            pids.add(pid);
        }
        ids.removeAll(pids);
        return ids;
    }

    // 根据id与父级id的映射构建数据集dataSet
    public static DataSet buildTreeByMap(Map<Long, Long> idToPidMap) {
        // Each map entry becomes one row with two long columns, "id" and "pid".
        List<List<Long>> listSetVal = new ArrayList<>(idToPidMap.size());
        for (Map.Entry<Long, Long> entryMap : idToPidMap.entrySet()) {
            long id = entryMap.getKey();
            long pid = entryMap.getValue();
            List<Long> ids = new ArrayList<>(2);
            ids.add(id);
            ids.add(pid);
            listSetVal.add(ids);
        }

        List<DataType> listDataType = new ArrayList<>();
        listDataType.add(DataType.LongType);
        listDataType.add(DataType.LongType);
        List<String> fieldKeys = new ArrayList<>();
        fieldKeys.add("id");
        fieldKeys.add("pid");
        return createDatSet(fieldKeys, listDataType, listSetVal);
    }

    /**
     * 查询组织的来源视角
     */
    public static long getOrgViewId(String valuetype, String entityName, String flexField) {
        // 当前核算维度的默认视角
        String orgFuncId = getOrgFuncId(valuetype, entityName, flexField);
        // A null function number from getOrgFuncId falls back to "01", then the service turns the
        // function number into a view id.
        orgFuncId = (orgFuncId == null) ? "01" : orgFuncId;
        return OrgUnitServiceHelper.getViewIdByType(orgFuncId);
    }

    /**
     * 获取组织视角
     */
    public static String getOrgFuncId(String valuetype, String entityName, String flexField) {
        // Admin org dimensions always use "01".
        if ("bos_adminorg".equals(entityName)) {
            return "01";
        }
        String orgFuncId = "15";
        // Value type "1", "bos_org" or a blank flex field use the dimension's own org function
        // number when it is set, otherwise "15"; every other case returns null.
        if ("1".equals(valuetype) || "bos_org".equals(entityName) || StringUtils.isBlank(flexField)) {
            // 当前核算维度的默认视角
            FlexProperty flexProperty = FlexEntityMetaUtils.getFlexProperty(flexField);
            if (null != flexProperty && StringUtils.isNotBlank(flexProperty.getOrgFuncNumber())) {
                orgFuncId = flexProperty.getOrgFuncNumber();
            }
            return orgFuncId;
        } else {
            return null;
        }
    }

    /** 过滤掉在其它核算维度上录有非零值的hg记录
     */
    public static DataSet acctBalanceHyper(DataSet assSet, Map<String, List<String>> entityNameFlexsMap) {
        // A null set or a null or empty map returns the input unchanged.
        if (assSet == null || entityNameFlexsMap == null || entityNameFlexsMap.isEmpty()) {
            return assSet;
        }
        // 第一个窗体列表的核算维度对应的辅助表，其所有核算维度放到一个表查询，然后和窗体列表的结果取差集取出id过滤当前结果集，不包括此id
        List<Long> hgIds = new ArrayList<>();
        // assSet 第一个窗体列表辅助余额的查询结果集
        Field field = assSet.getRowMeta().getField("id", false);
        if (field == null) {
            field = assSet.getRowMeta().getField("hg", false);
        }
        String fieldAlias = field.getAlias();
        // A copy is read so assSet can still be filtered at the end.
        for (Row row : assSet.copy()) {
            hgIds.add(row.getLong(fieldAlias));
        }

        DataSet hgSet = null;
        for (Map.Entry<String, List<String>> entry : entityNameFlexsMap.entrySet()) {
            String entityName = entry.getKey();
            List<String> flexs = entry.getValue();
            // 排除当前已选的核算维度
            QFilter fflex = new QFilter("asstype", "not in", flexs);
            QFilter fval = null;
            if (assistTxt.equals(entityName)) {
                // The text table stores values as text, so zero is compared as "0".
                fval = new QFilter("assval", "!=", "0");
            } else{
                fval = new QFilter("assval", "!=", 0);
            }
            // 限定当前结果集的hg
            QFilter fhg = new QFilter("hg", "in", hgIds);

            List<QFilter> list = new ArrayList<>();
            list.add(fflex);
            list.add(fval);
            list.add(fhg);

            String selectFields = "hg";
            DataSet dataSet = QueryServiceHelper.queryDataSet("SubsiDiaryHelper.acctBalanceHyper", entityName, selectFields, list.toArray(new QFilter[0]), null);
            // Several assist tables are combined with a union on hg. A group is excluded
            // if it has such values in any table listed in the map.
            hgSet = hgSet == null ? dataSet : hgSet.union(dataSet);
        }

        Set<Long> noHgIds = new HashSet<>();
        if (hgSet != null) {
            for (Row row : hgSet) {
                noHgIds.add(row.getLong("hg"));
            }
        }
        // Only groups with values on the selected dimensions alone remain; e.g. hg 1 holding both
        // dept and project, with only dept selected, is dropped. The filter expression reads the
        // list through its "hgIds" parameter.
        hgIds.removeAll(noHgIds);
        Map<String, Object> hgIdsMap = new HashMap<>();
        hgIdsMap.put("hgIds", hgIds);

        assSet = assSet.filter(fieldAlias + " in hgIds", hgIdsMap);
        return assSet;
    }

    /** 公共逻辑:按所选核算维度查询科目辅助表，组装成以hg关联的核算维度组合数据集
     * 有过滤值的核算维度之间用内连接，否则用左、右或全连接
     */
    public static DataSet assToAssgrp(FilterInfo filterInfo, Object obj, Map<String, Tuple2<String, Set<Object>>> assistMap) {
        DataSet assTypeData = null;
        // Outside export-all, when every value in obj is "0", "-1" or empty, a single all-null row
        // is returned instead of querying.
        if (!isExportAll(filterInfo)) {
            if (isAllNull(obj)) {
                // 造一个全是null的数据集,join只能用了。
                return createNullDataSet((Map<String, Object>) obj, assistMap);
            }
        }
        // 记录每个核算维度对应的系统表名称
        Map<String, List<String>> entityNameFlexsMap = new HashMap<>();
        // 是否第一个窗体列表
        boolean isOnlyQueryeAssist = filterInfo.getBoolean("firstHyperFormId");

        boolean preFilter = false;
        boolean curFilter = false;
        int i = 0;
        String dsFilter = null;
        for (FilterItemInfo itemInfo : filterInfo.getFlexFilterItems()) {
            String assType = itemInfo.getPropName();
            QFilter filter = new QFilter("asstype", "=", assType);
            QFilter fassVal = null;
            // assistMap must hold an entry for each flex filter item: t1 is the type marker, t2
            // the selected values.
            Tuple2<String, Set<Object>> tuple2 = assistMap.get(assType);
            Set<Object> assval = tuple2.t2;
            // 当前核算维度是否有过滤值
            if (assval != null && assval.size() > 0) {
                curFilter = true;
            } else {
                curFilter = false;
            }

            // Export-all filters by the selected value set; otherwise the value for this dimension
            // comes from obj via getLeftFilter, which gives no filter for "0" or "-1".
            if (isExportAll(filterInfo)) {
                if (assval != null && assval.size() > 0) {
                    fassVal = new QFilter("assval", "in", assval);
                }
            } else {
                fassVal = getLeftFilter(obj, assType);
            }
            // The first dimension keeps hg, later ones alias it hg1 for the join; e.g. dept then
            // proj select "assval dept, hg" and "assval proj,hg hg1".
            String selectFields = "assval " + assType + (i == 0 ? ", hg" : ",hg hg1");
            String entityName = assistDb;
            // Zero values are left out; text dimensions switch to the text table.
            QFilter fnotZero = new QFilter("assval", "!=", 0);
            if (TYPE_TXT.equals(tuple2.t1)) {
                entityName = assistTxt;
                fnotZero = new QFilter("assval", "!=", '0');
            }
            // 记录每个核算维度对应的系统表名称
            if (isOnlyQueryeAssist) {
                if (entityNameFlexsMap.get(entityName) == null) {
                    List<String> flexs = new ArrayList<>();
                    flexs.add(assType);
                    entityNameFlexsMap.put(entityName, flexs);
                } else {
                    List<String> flexs = entityNameFlexsMap.get(entityName);
                    flexs.add(assType);
                }
            }


            if (fassVal != null) {
                filter = filter.and(fassVal);
            }
            // The zero check is always added to the dimension filter.
            DataSet assSet = QueryServiceHelper.queryDataSet("SubsiDiaryHelper.assToAssgrp",
                    entityName, selectFields, new QFilter[]{filter.and(fnotZero)}, null);
            // 设值
            if (assTypeData == null) {
                assTypeData = assSet;
            } else {
                List<String> selField = getSetField(assTypeData);
                List<String> newField = getSel(selField, assType);
                // INNER when both earlier and current dimensions have selected values, LEFT when
                // only earlier ones do, RIGHT when only the current one does, FULL when none do.
                // Example: dept filtered and proj not gives LEFT, keeping dept rows with no
                // project.
                JoinType joinType = (preFilter && curFilter) ? JoinType.INNER : (preFilter ? JoinType.LEFT : (curFilter ? JoinType.RIGHT : JoinType.FULL));
                // After the join getSel drops the old hg and rebuilds hg as hg1 wherever hg is
                // null, because outer joins leave one side empty.
                assTypeData = assTypeData.join(assSet, joinType).on("hg", "hg1")
                        .select(selField.toArray(new String[0]), new String[]{assType, "hg1"}).finish()
                        .select(newField.toArray(new String[0]));

                // The previous dimension's value expression is applied after this join, so a
                // missing value becomes an "is null" match.
                if (dsFilter != null) {
                    assTypeData = assTypeData.filter(dsFilter);
                }
            }

            if (!isExportAll(filterInfo)) {
                // Built only outside export-all, so export-all never applies dataset filters.
                dsFilter = getDsFilter(obj, assType);
            }
            // Once any dimension has values, later joins treat the left side as filtered.
            preFilter = curFilter || preFilter;
            i++;
        }

        // Final filter over every key of obj; example {dept=12, proj="0"} gives "dept = 12 and
        // proj is null".
        if (dsFilter != null) {
            assTypeData = assTypeData.filter(getDsFilter(obj));
        }
        // 第一个窗体列表时，过滤掉其它核算维度录有值的hgId的记录
        if (isOnlyQueryeAssist) {
            assTypeData = acctBalanceHyper(assTypeData, entityNameFlexsMap);
        }

        return assTypeData;
    }

    /**全0过滤
    *             若全为0，则科目辅助表是没有对应的查询记录，但余额表是有记录
    */
    private static DataSet createNullDataSet(Map<String, Object> obj, Map<String, Tuple2<String, Set<Object>>> assistMap) {

        // One column per key of obj, string for text dimensions and long otherwise, plus a long
        // hg; assistMap must hold every key.
        Map<String, Object> param = obj;
        //字段格式
        List<Field> fields = new ArrayList<>(16);
        for(Map.Entry<String, Object> entry : param.entrySet()) {
            Tuple2<String, Set<Object>> tuple2 = assistMap.get(entry.getKey());
            if (TYPE_TXT.equals(tuple2.t1)) {
                fields.add(new Field(entry.getKey(), DataType.StringType));
                continue;
            }
            fields.add(new Field(entry.getKey(), DataType.LongType));
        }

        fields.add(new Field("hg", DataType.LongType));
        // The single row has null for each dimension and 0 for hg; e.g. keys dept and proj give
        // (null, null, 0).
        int size = param.size();
        Object[] vals = new Object[size + 1];
        for(int i=0;i<size;i++) {
            vals[i] = null;
        }
        vals[size] = 0;

        List<Object[]> list = new ArrayList<>(1);
        list.add(vals);

        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        DataSet subTotal = Algo.create("SubsiDiaryHelper").createDataSet(list.iterator(), meta);
        return subTotal;
    }

    private static boolean isAllNull(Object obj) {
        // True only for a Map whose every value prints as "0", "-1" or empty; an empty map counts
        // as true, any non-Map as false, and each value must be non-null.
        boolean isZero = true;
        if(obj instanceof Map) {
            Map<String, Object> param = (Map<String, Object>)obj;

            for(Map.Entry<String, Object> entry : param.entrySet()) {
                if(!"0".equalsIgnoreCase(entry.getValue().toString())
                        && !"-1".equalsIgnoreCase(entry.getValue().toString())
                        && !"".equalsIgnoreCase(entry.getValue().toString())) {
                    isZero = false;
                    break;
                }
            }

            if (isZero) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static List<String> getSel(List<String> sel, String assType) {
        // Example: sel [dept, hg] with proj gives [dept, proj, "case when hg is null then hg1 else
        // hg end hg"].
        List<String> result = new ArrayList<>(10);
        for(String field : sel) {
            if(!field.equalsIgnoreCase("hg")) {
                result.add(field);
            }
        }
        result.add(assType);
        result.add("case when hg is null then hg1 else hg end hg");
        return result;
    }
    
    /**
     * 判断是否导出excel
     *
     * @param filterInfo
     * @return boolean
     */
    public static boolean isExport(FilterInfo filterInfo) {
        // True only when there is exactly one "exportexcel" item and its value is "all" or
        // "single".
        if (filterInfo.getFilterItems("exportexcel") != null) {
            List<FilterItemInfo> listExps = filterInfo.getFilterItems("exportexcel");
            if (listExps.size() == 1) {
                FilterItemInfo eInfo = listExps.get(listExps.size() - 1);
                if ("all".equals(eInfo.getValue()) || "single".equals(eInfo.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isExportByQuery(FilterInfo filterInfo) {
        // True only for exactly one "exportexcel" item with value "single".
        if (filterInfo.getFilterItems("exportexcel") != null) {
            List<FilterItemInfo> listExps = filterInfo.getFilterItems("exportexcel");
            if (listExps.size() == 1) {
                FilterItemInfo eInfo = listExps.get(0);
                return "single".equals(eInfo.getValue());
            }
        }
        return false;
    }

    // 判断是否导出全部
    public static boolean isExportAll(FilterInfo filterInfo) {
        // True only for exactly one "exportexcel" item with value "all".
        if (filterInfo.getFilterItems("exportexcel") != null) {
            List<FilterItemInfo> listExps = filterInfo.getFilterItems("exportexcel");
            if (listExps.size() == 1) {
                FilterItemInfo eInfo = listExps.get(listExps.size() - 1);
                if ("all".equals(eInfo.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isBaseCurrencyByQuery(FilterInfo filterInfo) {
        // True only for exactly one "currency" item with value "basecurrency".
        if (filterInfo.getFilterItems("currency") != null) {
            List<FilterItemInfo> listExps = filterInfo.getFilterItems("currency");
            if (listExps.size() == 1) {
                FilterItemInfo eInfo = listExps.get(listExps.size() - 1);
                if ("basecurrency".equals(eInfo.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 返回核算维度值的过滤条件
     *
     * @param obj
     * @param key
     * @return QFilter
     */
    private static QFilter getLeftFilter(Object obj, String key) {
        QFilter filter = null;
        // A DynamicObject row supplies the value from "<key>_id".
        if (obj instanceof DynamicObject) {
            DynamicObject dyo = (DynamicObject) obj;
            filter = new QFilter("assval", "=", dyo.get(key + "_id"));
        } else {
            Map<String, Object> param = (Map<String, Object>) obj;
            // A Long or String of "0" or "-1" means no value filter; other single values filter by
            // equality, a List or Set by "in", and any other type gives no filter.
            if (param.get(key) instanceof Long || param.get(key) instanceof String) {
                if("0".equalsIgnoreCase(param.get(key).toString()) || "-1".equalsIgnoreCase(param.get(key).toString())) {
                    return null;
                }
                filter = new QFilter("assval", "=", param.get(key));
            } else if (param.get(key) instanceof List<?> || param.get(key) instanceof Set<?>) {
                filter = new QFilter("assval", "in", param.get(key));
            }
        }
        return filter;
    }

    /**
     * @param obj
     * @param key
     * @return 数据集过滤表达式
     */
    private static String getDsFilter(Object obj, String key) {
        // Without a single value the result stays "1=1", which keeps every row.
        String filter = "1=1";
        if (!(obj instanceof DynamicObject)) {
            Map<String, Object> param = (Map<String, Object>) obj;

            Object val = param.get(key);
            if (val instanceof Long || val instanceof String) {
                // "0", "-1" and empty become "is null"; strings are quoted and numbers are not,
                // e.g. dept 12 gives "dept = 12" and dept "a" gives "dept = 'a'".
                if("0".equalsIgnoreCase(val.toString()) || "-1".equalsIgnoreCase(val.toString()) || "".equals(val.toString())) {
                    filter = key + " is null";
                } else {
                    if (val instanceof String) {
                        filter = key + " = " + "'" + param.get(key) + "'";
                    } else {
                        filter = key + " = " + param.get(key);
                    }
                }
            } else if (param.get(key) instanceof List<?> || param.get(key) instanceof Set<?>) {
            }
        }
        return filter;
    }

    /**
     * @param obj
     * @return 数据集过滤表达式
     */
    private static String getDsFilter(Object obj) {
        // Same per-key rules as the overload above, applied to every key of obj and joined with "
        // and "; with no usable key the result is "1=1".
        String filter = "1=1";
        List<String> list = new ArrayList<>();
        if (!(obj instanceof DynamicObject)) {
            Map<String, Object> param = (Map<String, Object>) obj;
            for(Map.Entry<String, Object> enrty : param.entrySet()) {
                String key = enrty.getKey();
                Object val = enrty.getValue();
                if (val instanceof Long || val instanceof String) {
                    if("0".equalsIgnoreCase(val.toString()) || "-1".equalsIgnoreCase(val.toString()) || "".equals(val.toString())) {
                        list.add(key + " is null");
                    } else {
                        if (val instanceof String) {
                            list.add(key + " = " + "'" + param.get(key) + "'");
                        } else {
                            list.add(key + " = " + param.get(key));
                        }
                    }
                } else if (param.get(key) instanceof List<?> || param.get(key) instanceof Set<?>) {
                }
            }
        }
        return list.isEmpty() ? filter : String.join(" and ", list.toArray(new String[0]));
    }

    /**
     * Field aliases in column order; a null DataSet gives null.
     */
    public static List<String> getSetField(DataSet dataSet) {
        if(dataSet == null) {
            return null;
        }

        List<String> list = new ArrayList<>(16);
        RowMeta meta = dataSet.getRowMeta();
        int count = meta.getFieldCount();
        for(int i=0;i<count;i++) {
            String alias = meta.getFieldAlias(i);
            list.add(alias);
        }
        return list;
    }

    /** 查询最新版本的科目id信息
     */
    public static void queryLastVersionAccount(ReportQueryParam param, Row row, Map<Long, SubsidiaryAccount> acctID2MIDMap, QueryParamRpt qpRpt) {
        // Loads the account with exactly the id in the row's "account" column; the name column
        // follows the name field chosen by the system parameter for the report org.
        QFilter idFilter = new QFilter("id", "=", row.getLong("account"));
        String accountNameField = GLUtil.getAcctNameBySysParam(qpRpt.getPorg());
        String selFields = String.format("masterid, id account, dc, %s name, number", accountNameField);
        try (
            DataSet dataSet =
                QueryServiceHelper.queryDataSet(SubsiDiaryHelper.class.getName() + "#queryLastVersionAccount",
                    acctKey, selFields,
                    idFilter.toArray(), null)) {
            for (Row dynRow : dataSet) {
                SubsidiaryAccount account = new SubsidiaryAccount();
                account.setId(dynRow.getLong("account"));
                account.setMasterid(dynRow.getLong("masterid"));
                account.setName(dynRow.getString("name"));
                account.setDc(dynRow.getInteger("dc"));
                account.setNumber(dynRow.getString("number"));
                // Keyed by account id; the map itself is stored in the custom param
                // "acctID2MIDMap" after each call.
                acctID2MIDMap.put(account.getId(), account);
            }
            param.getCustomParam().put("acctID2MIDMap", acctID2MIDMap);
        }
    }
    /** 查询科目历史版本的id
     */
    public static void addAcctMID2IDMap(ReportQueryParam param, Row row, Map<Long, SubsidiaryAccount> acctMID2IDMap, QueryParamRpt qpRpt) {
        // 按结束期间的结束日期找出对应版本的科目
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(qpRpt.getEndPeriod(), "bd_period");
        try (DataSet accSet = ReportUtils.getAccountInfos(row.getLong("org"), qpRpt.getAccountTable(), period.getDate("enddate"), Collections.singleton(row.getLong("account")))) {
            for (Row dyRow : accSet) {
                SubsidiaryAccount account = new SubsidiaryAccount();
                account.setId(dyRow.getLong("account"));
                account.setMasterid(dyRow.getLong("masterid"));
                account.setName(dyRow.getString("name"));
                account.setDc(dyRow.getInteger("dc"));
                account.setNumber(dyRow.getString("number"));
                // Keyed by master id, so a later version of the same master replaces an earlier
                // one; the map is stored in the custom param "acctMID2IDMap".
                acctMID2IDMap.put(account.getMasterid(), account);
            }
            param.getCustomParam().put("acctMID2IDMap", acctMID2IDMap);
        }
    }
}
