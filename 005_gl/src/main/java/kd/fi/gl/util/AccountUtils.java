/*
 * Builds query filters over the bd_accountview account entity and runs queries on it, returning
 * ids, loaded objects, DataSets or maps from account numbers to their descendants. Most public
 * query methods go through the private getAccountFilter base, which sets the account table, the
 * enabled flag, the custom filter, the optional leaf flag and the org base-data filter. A
 * validity-date clause is then added, either a point-in-time test or an end date equal to
 * GLUtil.getEndDate(). The hierarchy helpers split each account's longnumber on "_" to relate an
 * account to every ancestor segment. All members are static and final, so the class keeps no state
 * between calls.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.consts.AccountType;
import kd.fi.bd.util.BDUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.AccountingType;
import kd.fi.gl.report.QueryParamRpt;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 提供对科目的查询，筛选和扩展
 */
public class AccountUtils {

    /**
     * 私有化构造器
     */
    private AccountUtils() {
        // 防止类的实例化
    }

    /**
     * 科目实体
     */
    private static final String ACCOUNT_ENTITY = "bd_accountview";
    /**
     * 科目核算项目
     */
    private static final String ACCOUNT_ENTRY = "checkitementry";
    /**
     * 核算类型(辅助核算)
     */
    private static final String ASSSIT_ACT_ITEM = "asstactitem";
    /**
     * 核算类型(辅助核算)字段
     */
    private static final String ASSIST_ACT_ITEM_FLEX_FIELD = ASSSIT_ACT_ITEM + "." + "flexfield";
    /**
     * 科目表
     */
    private static final String ACCOUNT_TABLE = "accounttable";
    /**
     * 启用状态
     */
    private static final String IS_BLOCK = "enable";
    /**
     * 有效期起始日期
     */
    private static final String START_DATE = "startdate";
    /**
     * 有效期结束日期
     */
    private static final String END_DATE = "enddate";
    /**
     * 是否明细科目
     */
    private static final String IS_LEAF = "isleaf";
    /**
     * 是否明细科目过滤器
     */
    private static final QFilter LEAF_FILTER = new QFilter(IS_LEAF, QCP.equals, '1');

    /**
     * 获取科目的过滤器
     *
     * @param orgId 组织id
     * @param accountTableId 科目表id
     * @param date 指定日期
     * @param isOnlyLeaf 是否只获取明细科目
     * @param customFilter 自定义过滤器
     * @return QFBuilder 科目过滤器
     * @deprecated 不再提供查询科目的API，请使用kd.fi.bd.util.AccountUtils
     */
    @Deprecated
    @SdkDeprecated
    public static QFBuilder getAccountFilter(long orgId, long accountTableId, Date date, boolean isOnlyLeaf,
        QFilter customFilter) {
        // The base clauses are built first and the date clause is added afterwards, so both date
        // modes share the same table, enable, leaf and org restrictions.
        QFBuilder qfBuilder = getAccountFilter(orgId, accountTableId, isOnlyLeaf, customFilter);
        // With no date, only accounts whose end date equals GLUtil.getEndDate() are kept, rather
        // than accounts valid on some particular day.
        if (Objects.isNull(date)) {
            qfBuilder.add(END_DATE, QCP.equals, GLUtil.getEndDate());
        } else {
            // Point-in-time validity has an inclusive start and an exclusive end: an account
            // starting on the given day is included, while one whose end date is exactly that day
            // is excluded.
            qfBuilder.add(START_DATE, QCP.less_equals, date);
            qfBuilder.add(END_DATE, QCP.large_than, date);
        }
        return qfBuilder;
    }

    /**
     * 根据期间获取科目过滤器
     *
     * @param orgId 组织id
     * @param accountTableId 科目表id
     * @param periodId 期间id
     * @param isOnlyLeaf 是否只获取明细科目
     * @param customFilter 自定义过滤器
     * @return QFBuilder 科目过滤器
     * @deprecated 不再提供查询科目的API，请使用kd.fi.bd.util.AccountUtils
     */
    @Deprecated
    @SdkDeprecated
    public static QFBuilder getAccountFilter(long orgId, long accountTableId, long periodId, boolean isOnlyLeaf,
        QFilter customFilter) {
        // The period is read from the cache by id only for its end date, which becomes the
        // validity day passed to the Date overload.
        DynamicObject periodDO =
            BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                new QFilter("id", QCP.equals, periodId).toArray());
        // An unknown period id does not fail; it falls back to the null-date mode, where the end
        // date must equal GLUtil.getEndDate().
        if (null == periodDO) {
            return getAccountFilter(orgId, accountTableId, null, isOnlyLeaf, customFilter);
        }
        // With a period found, accounts must be valid on the period's last day, so accounts that
        // expired earlier in the period are dropped.
        return getAccountFilter(orgId, accountTableId, periodDO.getDate("enddate"), isOnlyLeaf, customFilter);
    }

    /**
     * 获取帐簿+期间对应的科目过滤器，使用会计期间对应的科目表ID。
     * 
     * @param book
     * @param periodID
     * @param customFilter
     * @param onlyLeaf
     * @return
     * @deprecated 不再提供查询科目的API，请使用kd.fi.bd.util.AccountUtils
     */
    @Deprecated
    public static QFBuilder getAccountFilerOnBookAndPeriod(AccountBookInfo book, long periodID, QFilter customFilter,
        boolean onlyLeaf) {
        // The org and book type from the book select the account table assigned to this period, so
        // a change of table between periods is respected.
        long orgID = book.getOrgId();
        long bookTypeID = book.getBookTypeId();
        // 取会计期间对应的科目表ID
        long acctTableID = AccSysUtil.getCurPeriodAccountTableId(orgID, bookTypeID, periodID);
        // Passing the period id, rather than a date, reuses the period overload, including its
        // fallback when the period is missing.
        return getAccountFilter(orgID, acctTableID, periodID, onlyLeaf, customFilter);
    }

    /**
     * 根据账簿+期间+科目编码获取科目ID，使用会计期间对应的科目表ID，找不到时返回0。
     *
     * @param book 账簿
     * @param periodId
     * @param accNum 科目编码
     * @param onlyLeaf 是否只是明细科目
     * @return 科目ID
     */
    public static long getAccountOnBookAndPeriod(AccountBookInfo book, long periodId, String accNum,
        boolean onlyLeaf) {
        // The account number is passed as the custom filter, so the number match is combined with
        // the table, enabled, org and period-end validity clauses.
        QFBuilder accountFilterOnBookAndPeriod =
            getAccountFilerOnBookAndPeriod(book, periodId, new QFilter("number", QCP.equals, accNum), onlyLeaf);

        // At most one primary key is fetched; if several accounts match, the query decides which
        // one comes first.
        List<Object> accId = QueryServiceHelper.queryPrimaryKeys("bd_accountview",
                accountFilterOnBookAndPeriod.toArray(), "id", 1);
        // An empty result yields 0, which callers must treat as not found; otherwise the key's
        // string form is parsed to long.
        return accId.size() != 0 ? Long.parseLong(accId.get(0).toString()) : 0;
    }

    /**
     * 获取科目的过滤器
     *
     * @param orgId 组织id
     * @param accountTableId 科目表id
     * @param startDate 指定日期开始时间
     * @param endDate 指定日期结束时间
     * @param isOnlyLeaf 是否只获取明细科目
     * @param customFilter 自定义过滤器
     * @return QFBuilder 科目过滤器
     * @deprecated 不再提供查询科目的API，请使用kd.fi.bd.util.AccountUtils
     */
    @SdkDeprecated
    public static QFBuilder getAccountFilter(long orgId, long accountTableId, Date startDate, Date endDate,
        boolean isOnlyLeaf, QFilter customFilter) {
        // Range mode keeps accounts whose validity overlaps the range: the account's end date is
        // on or after the range start, and its start date is on or before the range end. For a
        // one-month range, an account starting mid-month and one ending mid-month are both kept,
        // but one that ended before the month began is not.
        QFBuilder qfBuilder = getAccountFilter(orgId, accountTableId, isOnlyLeaf, customFilter);
        // 开始日期设置
        if (Objects.isNull(startDate)) {
            // A missing start falls back to GLUtil.getInitBeginDate(); below, a missing end falls
            // back to GLUtil.getEndDate(), so each open side is bounded by those values.
            qfBuilder.add(END_DATE, QCP.large_equals, GLUtil.getInitBeginDate());
        } else {
            qfBuilder.add(END_DATE, QCP.large_equals, startDate);
        }
        if (Objects.isNull(endDate)) {
            qfBuilder.add(START_DATE, QCP.less_equals, GLUtil.getEndDate());
        } else {
            qfBuilder.add(START_DATE, QCP.less_equals, endDate);
        }
        return qfBuilder;
    }

    /**
     * 获取科目的过滤器
     *
     * @param orgId 组织id
     * @param accountTableId 科目表id
     * @param isOnlyLeaf 是否只获取明细科目的标记
     * @param customFilter 自定义过滤器
     * @return 科目过滤器
     */
    private static QFBuilder getAccountFilter(long orgId, long accountTableId, boolean isOnlyLeaf,
        QFilter customFilter) {
        // This is the shared base for the public filters. The account table and enable="1" are
        // always required, while the custom filter and the leaf flag are added only when given.
        // The base-data filter from BaseDataServiceHelper limits the accounts to those the
        // platform makes available to orgId.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(ACCOUNT_TABLE, QCP.equals, accountTableId);
        qfBuilder.add(IS_BLOCK, QCP.equals, "1");
        if (!Objects.isNull(customFilter)) {
            qfBuilder.add(customFilter);
        }
        if (isOnlyLeaf) {
            qfBuilder.add(LEAF_FILTER);
        }
        qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter(ACCOUNT_ENTITY, orgId));
        return qfBuilder;
    }

    /**
     * 获取科目dyno
     *
     * @param orgId 组织
     * @param accountTableId 会计科目表id
     * @param date 指定日期
     * @param isOnlyLeaf 是否只获取明细科目的标记
     * @param customFilter 自定义的过滤器
     * @param fields 要查的字段
     * @return List<DynamicObject> 会计科目dyno
     */
    public static List<DynamicObject> getAccountDOs(long orgId, long accountTableId, Date date, boolean isOnlyLeaf,
        QFilter customFilter, String... fields) {
        QFBuilder qfBuilder = getAccountFilter(orgId, accountTableId, date, isOnlyLeaf, customFilter);
        // Without a field list, full objects come from the cache, in the order of the map's
        // values. With fields, a direct load requests only those properties, joined with commas.
        if (Objects.isNull(fields) || fields.length == 0) {
            return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(ACCOUNT_ENTITY, qfBuilder.toArray()).values());
        }
        // 查询字段
        DynamicObject[] accountDOs =
            BusinessDataServiceHelper.load(ACCOUNT_ENTITY, String.join(",", fields), qfBuilder.toArray());
        // 转化List
        return Stream.of(accountDOs).collect(Collectors.toList());
    }

    /**
     * 根据条件查询科目的数据
     *
     * @param orgId 组织
     * @param accountTableId 会计科目表id
     * @param date 指定日期
     * @param isOnlyLeaf 是否只获取明细科目的标记
     * @param customFilter 自定义的过滤器
     * @param fields 要查的字段
     * @return DataSet 会计科目数据集
     */
    public static DataSet getAccountDataSet(long orgId, long accountTableId, Date date, boolean isOnlyLeaf,
        QFilter customFilter, String... fields) {
        QFBuilder qfBuilder = getAccountFilter(orgId, accountTableId, date, isOnlyLeaf, customFilter);
        // With no fields given, only "id" is selected, and the result is ordered by id. The caller
        // receives an open DataSet and is responsible for closing it.
        if (Objects.isNull(fields) || fields.length == 0) {
            fields = new String[] {"id"};
        }
        return QueryServiceHelper.queryDataSet(AccountUtils.class.getName(), ACCOUNT_ENTITY, String.join(",", fields),
            qfBuilder.toArray(), "id");
    }

    /**
     * 根据条件查询科目的数据(支持多组织)
     *
     * @param orgIds 组织
     * @param accountTableId 会计科目表id
     * @param date 指定日期
     * @param isOnlyLeaf 是否只获取明细科目的标记
     * @param customFilter 自定义的过滤器
     * @param fields 要查的字段
     * @return DataSet 会计科目数据集
     */
    public static DataSet getAccountDataSet(List<Long> orgIds, long accountTableId, Date date, boolean isOnlyLeaf,
        QFilter customFilter, String... fields) {
        // The multi-org variant builds its clauses inline. Unlike the single-org overload it adds
        // no enable="1" clause, and the org restriction uses the list form of getBaseDataFilter.
        // The date clause then follows the same two modes as the point-in-time filter.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(ACCOUNT_TABLE, QCP.equals, accountTableId);
        if (!Objects.isNull(customFilter)) {
            qfBuilder.add(customFilter);
        }
        if (isOnlyLeaf) {
            qfBuilder.add(LEAF_FILTER);
        }
        qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter(ACCOUNT_ENTITY, orgIds, false));
        if (Objects.isNull(date)) {
            qfBuilder.add(END_DATE, QCP.equals, GLUtil.getEndDate());
        } else {
            qfBuilder.add(START_DATE, QCP.less_equals, date);
            qfBuilder.add(END_DATE, QCP.large_than, date);
        }
        if (Objects.isNull(fields) || fields.length == 0) {
            fields = new String[] {"id"};
        }
        return QueryServiceHelper.queryDataSet(AccountUtils.class.getName(), ACCOUNT_ENTITY, String.join(",", fields),
            qfBuilder.toArray(), "id");
    }

    /**
     * 获取指定会计科目id及科目所属组织下的会计科目
     *
     * @param orgId 组织id
     * @param accountTableId 会计科目表
     * @param periodId 期间id
     * @param isOnlyLeaf 是否只是明细科目
     * @param customFilter 自定义过滤器
     * @return 会计科目idset
     * @deprecated 不再提供查询科目的API，请使用kd.fi.bd.util.AccountUtils
     */
    @Deprecated
    public static Set<Long> getAccountIdSet(long orgId, long accountTableId, long periodId, boolean isOnlyLeaf,
        QFilter customFilter) {
        // This uses the period-based filter. Keys come back as Objects and are parsed through
        // their string form into a set, so duplicates collapse and order is lost.
        QFBuilder qfBuilder = getAccountFilter(orgId, accountTableId, periodId, isOnlyLeaf, customFilter);
        List<Object> pkValueList =
            QueryServiceHelper.queryPrimaryKeys(ACCOUNT_ENTITY, qfBuilder.toArray(), null, -1);

        return pkValueList.stream().map(x -> Long.parseLong(x.toString())).collect(Collectors.toSet());
    }

    /**
     * 根据条件查询科目的数据
     *
     * @param orgId 组织
     * @param accountTableId 会计科目表id
     * @param startDate 指定日期开始时间
     * @param endDate 指定日期结束时间
     * @param isOnlyLeaf 是否只获取明细科目的标记
     * @param customFilter 自定义的过滤器
     * @param fields 要查的字段
     * @return DataSet 会计科目数据集
     */
    public static DataSet getAccountDataSet(long orgId, long accountTableId, Date startDate, Date endDate,
        boolean isOnlyLeaf, QFilter customFilter, String... fields) {
        // The range semantics are the same as the range filter's: validity must overlap the range,
        // and the default is to select only "id", ordered by id.
        QFBuilder qfBuilder = getAccountFilter(orgId, accountTableId, startDate, endDate, isOnlyLeaf, customFilter);
        if (Objects.isNull(fields) || fields.length == 0) {
            fields = new String[] {"id"};
        }
        return QueryServiceHelper.queryDataSet(AccountUtils.class.getName(), ACCOUNT_ENTITY, String.join(",", fields),
            qfBuilder.toArray(), "id");
    }

    /**
     * 获取科目基础资料过滤 - 科目以及科目所有组织的会计科目
     *
     * @return 过滤对象
     * @deprecated 不再提供查询科目的API，请使用kd.fi.bd.util.AccountUtils
     */
    @Deprecated
    public static QFilter getBaseAcctFilter(Long endPeriod, Long pOrg, Long accountableId, Set<Long> masterIdSet,
        List<Long> accountList) {
        // endPeriod must name an existing period, because its end date is read directly from the
        // result. Validity here is inclusive at both ends (start ≤ period end ≤ end), unlike the
        // exclusive end in getAccountFilter, and no enable clause is added.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate",
                new QFilter("id", QCP.equals, endPeriod).toArray());
        QFilter atFilter = new QFilter("startdate", QCP.less_equals, period.getDate("enddate"));
        atFilter.and(new QFilter("enddate", QCP.large_equals, period.getDate("enddate")));
        atFilter.and(new QFilter("accounttable", QCP.equals, accountableId));
        atFilter.and(BaseDataServiceHelper.getBaseDataFilter(ACCOUNT_ENTITY, pOrg));
        // 指定科目
        if (null != masterIdSet) {
            atFilter.and(new QFilter("id", QCP.in, accountList));
        }
        return atFilter;
    }

    /**
     * 获取科目的下级明细科目dataset，包括它自己
     *
     * @return DataSet 字段 id,masterid,parent.id,parent.number,number,level,isleaf,dc,isassist,isqty
     * @deprecated 不再提供查询科目的API，请使用kd.fi.bd.util.AccountUtils
     */
    @Deprecated
    public static DataSet getAllLeafAcct(Set<String> numbers, Long endPeriod, Long pOrg, Long accountableId) {
        Set<Long> ids = new HashSet<>(100);

        // No account restriction is passed, so every account in the table that is visible to pOrg
        // and valid at the period end is scanned.
        QFilter atFilter = getBaseAcctFilter(endPeriod, pOrg, accountableId, null, null);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(AccountUtils.class.getName() + "#getAcctLongNumber",
            ACCOUNT_ENTITY, "id,longnumber", atFilter.toArray(), null);) {
            // Each longnumber is split on "_", and an account is kept when any segment is one of
            // the given numbers. With numbers {"1001"}, an account whose longnumber is
            // "1001_100101" is kept, as is the account "1001" itself. No isleaf clause is applied,
            // so non-leaf descendants are returned as well.
            for (Row row : dataSet) {
                String longnumber = row.getString("longnumber");
                String[] split = longnumber.split("_");
                for (String s : split) {
                    if (numbers.contains(s)) {
                        ids.add(row.getLong("id"));
                    }
                }
            }
        }

        // A second query reloads the matched ids with hierarchy and flag columns, aliasing parent
        // id and parent number to parent and pnum. If nothing matched, the in-clause receives an
        // empty set.
        QFilter filter = new QFilter("id", QCP.in, ids);
        return QueryServiceHelper.queryDataSet(AccountUtils.class.getName() + "#getAllLeafAcct", ACCOUNT_ENTITY,
            "id,masterid,parent.id parent,parent.number pnum,number,level,isleaf,dc,isassist,isqty", filter.toArray(),
            null);
    }

    /**
     * 获取科目表叶子的科目masterid
     *
     * @param qpRpt
     * @return
     */
    public static HashSet<Long> getAccMasterIdSet(QueryParamRpt qpRpt) {
        HashSet<Long> accMasterIdSet = new HashSet<>(8);

        // The filter comes from kd.fi.bd.util.AccountUtils rather than from this class's
        // getBaseAcctFilter, and it also receives the selected master ids and account list.
        QFilter atFilter = kd.fi.bd.util.AccountUtils.getBaseAcctFilter(qpRpt.getEndPeriod(),
            qpRpt.getPorg(), qpRpt.getAccountTable(),
            qpRpt.getMasterIdSet(), qpRpt.getAccountList());
        // 指定科目不为空
        if (qpRpt.getMasterIdSet() != null) {
            // 获取这些指定科目号
            try (DataSet accDS = QueryServiceHelper.queryDataSet(AccountUtils.class.getName() + "#getAccount",
                ACCOUNT_ENTITY, "number", atFilter.toArray(), null);) {

                Set<String> selAcctSet = new HashSet<>(10);
                for (Row row : accDS) {
                    selAcctSet.add(row.getString("number"));
                }
                // 获取这些科目下的所有的叶子科目
                try (DataSet childrenDS = kd.fi.bd.util.AccountUtils.getAllLeafAcct(selAcctSet, qpRpt.getEndPeriod(),
                    qpRpt.getPorg(), qpRpt.getAccountTable());) {
                    for (Row row : childrenDS) {
                        accMasterIdSet.add(row.getLong("masterid"));
                    }
                }
            }
        } else {
            // Without a selection, the masterid of every account that matches the filter is
            // collected directly.
            try (DataSet accDS = QueryServiceHelper.queryDataSet(AccountUtils.class.getName() + "#getAccount",
                ACCOUNT_ENTITY, "masterid", atFilter.toArray(), null);) {
                for (Row row : accDS) {
                    accMasterIdSet.add(row.getLong("masterid"));
                }
            }
        }
        return accMasterIdSet;
    }

    /**
     * 获取不同的科目类型ID的过滤器
     *
     * @param curAccTableId 会计科目表
     * @param isFinancial 是否为财务科目的标记
     * @return 科目类型
     */
    public static QFilter getAccTypeFilter(long curAccTableId, boolean isFinancial) {
        // The in-clause lists the account type ids found for the table; if none exist, the set is
        // empty.
        return new QFilter("accounttype", QCP.in, getAccTypeId(curAccTableId, isFinancial));
    }

    /**
     * 获取不同的科目类型ID
     *
     * @param curAccTableId 会计科目表ID
     * @param isFinancial 是否为财务科目的标记
     * @return 科目类型
     */
    public static Set<Long> getAccTypeId(long curAccTableId, boolean isFinancial) {
        Set<Long> ids = new HashSet<>(8);
        // The flag picks the type-code array from AccountType: financial codes when true, budget
        // codes otherwise. Matching bd_accounttype rows are then limited to curAccTableId, and
        // their ids are collected.
        String[] accType = isFinancial ? AccountType.FINANCIAL_ACCOUNT : AccountType.BUDGET_ACCOUNT;
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("accounttype", QCP.in, accType));
        qfBuilder.add(new QFilter("accounttableid", QCP.equals, curAccTableId));
        try (DataSet accountType = QueryServiceHelper.queryDataSet(AccountUtils.class.getName() + "#getAccTypeId",
            "bd_accounttype", "id", qfBuilder.toArray(), null);) {
            for (Row row : accountType) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 获取指定会计科目id及科目所属组织下的会计科目
     *
     * @param orgId 组织id
     * @param accountTableId 会计科目表
     * @return 会计科目idSet
     */
    public static Set<Long> getAccountIdSet(long orgId, long accountTableId) {
        // There is no enable, leaf or date clause here, so every account of the table that is
        // visible to orgId is returned, whatever its validity period.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(ACCOUNT_TABLE, QCP.equals, accountTableId);
        qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter(ACCOUNT_ENTITY, orgId));
        List<Object> pkValueList =
            QueryServiceHelper.queryPrimaryKeys(ACCOUNT_ENTITY, qfBuilder.toArray(), null, -1);

        return pkValueList.stream().map(x -> Long.parseLong(x.toString())).collect(Collectors.toSet());
    }

    /**
     * 判断会计科目的类型，返回“预算”或者“财务”
     * 
     * @param accountDyn
     * @return
     */
    public static String parseAccountingType(DynamicObject accountDyn) {
        // A null input gives an empty string instead of either type value.
        if (accountDyn == null) {
            return "";
        }
        // Only the accounttype_id reference is read: when AccountType.isBudgetType accepts it the
        // result is budget, and every other id maps to financial.
        return AccountType.isBudgetType(accountDyn.getLong("accounttype_id")) ? AccountingType.BUDGET.getValue()
            : AccountingType.FINANCIAL.getValue();
    }

    /**
     * 获取科目对应的所有最底层科目
     * 
     * @param orgId
     * @param accountTableId
     * @param accountNumSet
     * @param customFilters
     * @return
     */
    public static Map<String, Set<String>> getLeafAcctNumByNum(long orgId, long accountTableId,
        Collection<String> accountNumSet, Collection<QFilter> customFilters) {
        // The query is limited to leaf accounts of the table that are visible to orgId;
        // customFilters are added only when non-empty.
        List<QFilter> filterList = new ArrayList<>(8);
        filterList.add(BaseDataServiceHelper.getBaseDataFilter(ACCOUNT_ENTITY, orgId));
        filterList.add(new QFilter(ACCOUNT_TABLE, QCP.equals, accountTableId));
        filterList.add(new QFilter(IS_LEAF, QCP.equals, "1"));
        if (CollectionUtils.isNotEmpty(customFilters)) {
            filterList.addAll(customFilters);
        }

        Map<String, Set<String>> resultMap = new HashMap<>(8);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(AccountUtils.class.getName(), ACCOUNT_ENTITY,
            "number, longnumber", filterList.toArray(new QFilter[0]), null)) {
            // Each leaf is registered under every segment of its longnumber. For example, leaf
            // "10010101" with longnumber "1001_100101_10010101" is added to the sets keyed "1001",
            // "100101" and "10010101".
            for (Row row : dataSet) {
                String[] accountNums = row.getString("longnumber").split("_");
                String leafAccountNum = row.getString("number");

                // When accountNumSet has entries, only segments found in it become keys, and a
                // requested number with no leaf below it gets no entry rather than an empty set.
                // Otherwise every segment of every leaf becomes a key.
                if (CollectionUtils.isNotEmpty(accountNumSet)) {
                    for (String accountNum : accountNums) {
                        if (accountNumSet.contains(accountNum)) {
                            Set<String> leafAcctNumberSet =
                                resultMap.computeIfAbsent(accountNum, k -> new HashSet<>(8));
                            leafAcctNumberSet.add(leafAccountNum);
                        }
                    }
                } else {
                    for (String accountNum : accountNums) {
                        Set<String> leafAcctNumberSet =
                            resultMap.computeIfAbsent(accountNum, k -> new HashSet<>(8));
                        leafAcctNumberSet.add(leafAccountNum);
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * 获取科目对应的所有最底层科目
     * 
     * @param orgId
     * @param accountTableId
     * @param accountIdSet
     * @param customFilters
     * @return
     */
    public static Map<Long, Set<Long>> getLeafAcctIdById(long orgId, long accountTableId,
        Collection<Long> accountIdSet, Collection<QFilter> customFilters) {
        // The first pass maps each requested account's number to its ids. This query has no org or
        // table clause, so several requested ids may share one number, and all of them are kept.
        Map<String, Set<Long>> accountNumToIdMap = new HashMap<>(8);
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(AccountUtils.class.getName(), ACCOUNT_ENTITY, "id, number",
                new QFilter[] {new QFilter("id", "in", accountIdSet)}, null)) {
            for (Row row : dataSet) {
                Set<Long> curAccountIdSet = accountNumToIdMap.computeIfAbsent(row.getString("number"),
                    k -> new HashSet<>(8));
                curAccountIdSet.add(row.getLong("id"));
            }
        }

        // The second pass uses the same leaf filter as getLeafAcctNumByNum: org, table, isleaf="1"
        // and any custom filters.
        List<QFilter> filterList = new ArrayList<>(8);
        filterList.add(BaseDataServiceHelper.getBaseDataFilter(ACCOUNT_ENTITY, orgId));
        filterList.add(new QFilter(ACCOUNT_TABLE, QCP.equals, accountTableId));
        filterList.add(new QFilter(IS_LEAF, QCP.equals, "1"));
        if (CollectionUtils.isNotEmpty(customFilters)) {
            filterList.addAll(customFilters);
        }

        Map<Long, Set<Long>> resultMap = new HashMap<>(8);
        Set<String> accountNumSet = accountNumToIdMap.keySet();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(AccountUtils.class.getName(), ACCOUNT_ENTITY,
            "id, longnumber", filterList.toArray(new QFilter[0]), null)) {
            for (Row row : dataSet) {
                String[] accountNums = row.getString("longnumber").split("_");
                Long leafAccountId = row.getLong("id");

                // Each segment of a leaf's longnumber that matches a requested number credits the
                // leaf to every requested id under that number. For example, requested ids 11 and
                // 12, both numbered "1001", and leaf 55 with longnumber "1001_100101" give
                // {11=[55], 12=[55]}. An empty accountIdSet leaves the number map empty, so the
                // result is empty.
                for (String accountNum : accountNums) {
                    if (accountNumSet.contains(accountNum)) {
                        Set<Long> acctIdSet = accountNumToIdMap.get(accountNum);
                        acctIdSet.forEach(id -> {
                            Set<Long> leafAcctNumberSet = resultMap.computeIfAbsent(id, k -> new HashSet<>(8));
                            leafAcctNumberSet.add(leafAccountId);
                        });
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * 根据条件查询科目的数据
     *
     * @param accountTableId 会计科目表id
     * @param date 指定日期
     * @param isOnlyLeaf 是否只获取明细科目的标记
     * @param customFilter 自定义的过滤器
     * @return DataSet 会计科目数据集
     */
    public static DataSet getAccountDataSet(long accountTableId, Date date, boolean isOnlyLeaf,
                                            QFilter customFilter, String... fields) {
        // In this table-only variant no org base-data filter is applied, so accounts from every
        // org in the table are returned. The enable, leaf and date clauses match the point-in-time
        // filter, and the default field is "id", ordered by id.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(ACCOUNT_TABLE, QCP.equals, accountTableId);
        qfBuilder.add(IS_BLOCK, QCP.equals, "1");
        if (!Objects.isNull(customFilter)) {
            qfBuilder.add(customFilter);
        }
        if (isOnlyLeaf) {
            qfBuilder.add(LEAF_FILTER);
        }
        if (Objects.isNull(date)) {
            qfBuilder.add(END_DATE, QCP.equals, GLUtil.getEndDate());
        } else {
            qfBuilder.add(START_DATE, QCP.less_equals, date);
            qfBuilder.add(END_DATE, QCP.large_than, date);
        }
        if (Objects.isNull(fields) || fields.length == 0) {
            fields = new String[]{"id"};
        }
        return QueryServiceHelper.queryDataSet(AccountUtils.class.getName(), ACCOUNT_ENTITY, String.join(",", fields),
                qfBuilder.toArray(), "id");
    }

    /**
     * @description 提取会计科目的辅助核算项 **flexField** 列表
     * @param accountDyn 会计科目动态类
     * @return java.util.List<java.lang.String>
     */
    public static List<String> extractAssistItemFlexFields(DynamicObject accountDyn) {
        // Reads the flexfield of each entry's assist accounting item from the checkitementry
        // collection, so accountDyn must be non-null and carry that collection.
        return BDUtil.extractToList(accountDyn.getDynamicObjectCollection(ACCOUNT_ENTRY),
                e -> e.getString(ASSIST_ACT_ITEM_FLEX_FIELD));
    }
}
