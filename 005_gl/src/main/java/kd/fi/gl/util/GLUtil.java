package kd.fi.gl.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.constant.Constant;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.interfaces.service.dap.IDAPService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Every member is static. The only state kept across calls lives in ThreadCache (per request
 * thread) or in the platform caches reached through the service helpers.
 */
public class GLUtil {

    private static final Log LOG = LogFactory.getLog(GLUtil.class);

    public static final Long MAX_PERIOD = 99999999999L;
    /**
     * Divisor that isolates the period-type part of a period id: 120230004 / 100000000 = 1.
     * getPeriodIds and getMaxPeriodIdByCount use this quotient directly as the periodtype filter
     * value.
     */
    public static final Long TYPE_PERIOD_L = 100000000L;
    /**
     * Divisor that splits off the period number: 120230004 % 10000 = 4, while 120230004 / 10000 =
     * 12023 keeps type and year together.
     */
    public static final Long YEAR_PERIOD_L = 10000L;

    /**
     * Entity queried by getExchangeRateInfo for the rows of an exchange-rate table.
     */
    public static final String entityID_exchangeRate = "bd_exrate_tree";

    /**
     * ThreadCache key for the map built by getAcctType, so bd_accounttype is read at most once per
     * thread.
     */
    private static final String ACCOUNTTYPE = "local-accttype-key";

    /**
     * ThreadCache key for the flexfield-to-assist-type map that getAsstacttypes fills lazily.
     */
    private static final String ASSGRPMAP = "assgrp-local-map";

    /**
     * Shared set of budget account-type codes; getBudgetTypes hands out copies, so callers cannot
     * change this set.
     */
    private static final Set<String> budgetTypes = new HashSet<>(Arrays.asList("A", "B", "C"));
    /**
     * Maximum characters kept for each filter's text in formatFilterAsString before the rest is
     * replaced by a count.
     */
    private static final int FILTER_LEN_LIMIT = 500;


    /**
     * Looked up from the service factory on each call rather than held in a field.
     */
    private static IDAPService getDAPService() {
        return GLServiceFactory.getService(IDAPService.class);
    }

    /**
     * Integer division drops the year and number digits: 120230004 / 100000000 = 1, then *
     * 100000000 = 100000000, the lowest possible id for that type.
     */
    public static long retainPeriodType(long period) {
        return period / TYPE_PERIOD_L * TYPE_PERIOD_L;
    }

    /**
     * Zeroes the four period-number digits: 120230004 becomes 120230000, the year's base id within
     * its type.
     */
    public static long retainPeriodYear(long period) {
        return period / YEAR_PERIOD_L * YEAR_PERIOD_L;
    }

    /**
     * 判断 val 是否为0
     *
     * @param val
     * @return
     */
    @SdkDeprecated
    public static boolean isZero(BigDecimal val) {

        // compareTo ignores scale, so 0.00 and 0 both count as zero, unlike BigDecimal.equals. A
        // null argument throws NullPointerException.
        return val.compareTo(BigDecimal.ZERO) == 0;
    }

    public static boolean isPkValNull(Object pkVal) {
        // Blank values and anything whose string form is "0" count as empty, so Long 0, Integer 0
        // and the string "0" are all treated as an unset primary key.
        return StringUtils.isBlank(pkVal) || "0".equals(String.valueOf(pkVal));
    }

    public static boolean isPkValNotNull(Object pkVal) {
        return !isPkValNull(pkVal);
    }

    /**
     * 返回科目下的叶子科目
     *
     * @param acctIds
     * @param leafIds
     * @param isLeaf
     */
    public static void getLeafIds(Set<Long> acctIds, Set<Long> leafIds, boolean isLeaf) {
        // Same walk without any extra base-data filter.
        getLeafIds(acctIds, leafIds, isLeaf, null);
    }

    /**
     * Walks the account tree one level per recursive call: it loads the children of acctIds, adds
     * matches to leafIds and recurses on the children that still need expanding. With isLeaf true
     * only leaf accounts are collected and only non-leaf children are expanded; with isLeaf false
     * every descendant is both collected and expanded, so leafIds ends up holding the whole
     * subtree. The starting acctIds are never added themselves, and results accumulate into the
     * caller's set, so leafIds must be a mutable set.
     */
    public static void getLeafIds(Set<Long> acctIds, Set<Long> leafIds, boolean isLeaf,
                                  QFilter baseDataF) {
        QFilter fparent = new QFilter("parent", "in", acctIds);
        // The extra filter narrows every level of the walk, not just the first, because it is
        // passed down unchanged in the recursive call.
        if (baseDataF != null) {
            fparent.and(baseDataF);
        }
        DynamicObjectCollection col = QueryServiceHelper.query("bd_accountview",
                "id,parent,level,isleaf", fparent.toArray());

        HashSet<Long> unLeafAcctIds = new HashSet<>();
        if (col != null) {
            for (DynamicObject obj : col) {
                long acctId = obj.getLong("id");
                if (isLeaf) {
                    if (obj.getBoolean("isleaf")) {
                        leafIds.add(acctId);
                    } else {
                        unLeafAcctIds.add(acctId);
                    }
                } else {
                    leafIds.add(acctId);
                    unLeafAcctIds.add(acctId);
                }
            }
        }
        // Recursion stops when a level produces no accounts to expand, so its depth equals the
        // depth of the tree below acctIds.
        if (unLeafAcctIds.size() > 0) {
            getLeafIds(unLeafAcctIds, leafIds, isLeaf, baseDataF);
        }
    }

    public static long getYear(long periodid) {
        // Removes the type part from the combined type-and-year value: for 120230004, 12023 - (1 *
        // 100000000 / 10000 = 10000) = 2023.
        return periodid / YEAR_PERIOD_L - periodid / TYPE_PERIOD_L * TYPE_PERIOD_L / YEAR_PERIOD_L;
    }

    /**
     * With ids sorted descending the first row is the highest id of the type, which by the id
     * layout is its latest year and number. get(0) throws IndexOutOfBoundsException when the type
     * has no periods.
     */
    public static DynamicObject getMaxPeriodByType(long periodType) {
        QFilter typeFilter = new QFilter("periodtype", "=", Long.valueOf(periodType));
        DynamicObjectCollection dataSet = QueryServiceHelper.query("GLUtil.getMaxPeriodByType",
                "bd_period", "id,enddate", new QFilter[]{typeFilter}, "id desc", 1);
        return dataSet.get(0);
    }

    @SdkDeprecated
    public static DynamicObject getPeriodByDate(Date date, long periodType) {
        // Adjusting periods are included in the search.
        return getPeriodByDate(date, periodType, Boolean.TRUE);
    }

    /**
     * When several periods overlap the date (for example a normal and an adjusting period), the
     * highest id wins because the query sorts by id descending. Returns null when nothing matches.
     */
    public static DynamicObject getPeriodByDate(Date date, long periodType, Boolean includeAdjust) {
        String selectField = "id,periodtype.id,periodyear,periodnumber,begindate,enddate,isadjustperiod,number,name";
        DynamicObjectCollection period = getPeriodByDate(date, selectField, periodType,
                includeAdjust);
        if (!period.isEmpty()) {
            return period.get(0);
        }

        return null;
    }

    public static DynamicObjectCollection getPeriodByDate(Date date, String selectField,
                                                          long periodType, Boolean includeAdjust) {
        return getPeriodByDate(date, date, selectField, periodType, includeAdjust);
    }

    /**
     * Returns every period of the type that overlaps the range: it must begin on or before the end
     * of the last day and end on or after begin. Moving the end to the end of its day keeps a
     * period that starts later on that same day.
     */
    public static DynamicObjectCollection getPeriodByDate(Date begin, Date date, String selectField,
                                                          long periodType, Boolean includeAdjust) {
        Date end = DateUtil.makeDateOnDayEnd(date);
        QFilter f = new QFilter("beginDate", "<=", end);
        QFilter g = new QFilter("enddate", ">=", begin);
        QFilter t = new QFilter("periodtype", "=", Long.valueOf(periodType));
        // includeAdjust is unboxed here, so passing null throws NullPointerException.
        if (!includeAdjust) {
            t = t.and(new QFilter("isadjustperiod", "=", includeAdjust));
        }

        return QueryServiceHelper.query("bd_period", selectField, new QFilter[]{f, g, t},
                "id desc");
    }

    // 一般不建议使用，请优先考虑传入所有日期，获取范围内期间
    public static DynamicObjectCollection getPeriodByDate(Date date, String selectField,
                                                          long periodType) {
        return getPeriodByDate(date, selectField, periodType, Boolean.TRUE);
    }

    /**
     * Unlike getPeriodByDate this keeps only periods lying wholly inside the range, since
     * begindate must be on or after beginDate and enddate on or before endDate.
     */
    public static Set<Long> getPeriodIdSet(Date beginDate, Date endDate, long periodType,
                                           Boolean includeAdjust) {
        QFilterBuilder qFilterBuilder =
                new QFilterBuilder().add("begindate", ">=", beginDate).add("enddate", "<=", endDate);

        return getPeriodIdSet(qFilterBuilder, periodType, includeAdjust);
    }

    public static Set<Long> getPeriodIdSet(QFilterBuilder dateFilter, long periodType,
                                           Boolean includeAdjust) {
        QFilterBuilder qFilterBuilder = new QFilterBuilder(dateFilter.getFilters());
        qFilterBuilder.addEqual("periodtype", Long.valueOf(periodType));
        if (!includeAdjust) {
            qFilterBuilder.addEqual("isadjustperiod", "=", Boolean.FALSE.booleanValue());
        }

        // A top of -1 with no ordering returns every matching primary key.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_period",
                qFilterBuilder.toArray(new QFilter[0]), null, -1);
        // Keys come back as Object and are cast to Long; when nothing matches an immutable empty
        // set is returned, so callers must not add to it.
        return ids.isEmpty() ? Collections.emptySet() : ids.stream().map(id -> (Long) id).collect(Collectors.toSet());
    }

    public static Set<Long> getPeriodIdSet(Date beginDate, Date endDate) {
        // Overlap test over every period type, since no type filter is applied.
        QFilter beginDateFilter = new QFilter("begindate", "<=", endDate);
        QFilter endDateFilter = new QFilter("enddate", ">=", beginDate);
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id",
                new QFilter[]{beginDateFilter, endDateFilter});
        Set<Long> pdIdSet = new HashSet<>();
        for (DynamicObject pd : coll) {
            pdIdSet.add(pd.getLong("id"));
        }
        return pdIdSet;
    }

    /**
     * 获取前一期间(注意此处并没有过滤调整期，用的时候注意，请优先考虑使用getPreviousPeriod(Object
     * curPeriodId, int count, boolean includeAdjust))
     */
    public static DynamicObject getPreviousPeriod(Object curPeriodId) {
        // Counts back one period and includes adjusting periods.
        return getPreviousPeriod(curPeriodId, 1);
    }

    public static DynamicObject getPreviousPeriod(Object curPeriodId, int count) {
        // Adjusting periods stay in the search.
        return getPreviousPeriod(curPeriodId, count, true);
    }

    /**
     * 获取前一期间，注意：此处需要的参数count都是从1开始计数的，需要在此基础上进行减一行为，这样是为了使各个调用者更易读
     *
     * @param curPeriodId
     * @param count
     * @param includeAdjust 是否include调整期
     * @return
     */
    public static DynamicObject getPreviousPeriod(Object curPeriodId, int count,
                                                  boolean includeAdjust) {
        if (curPeriodId == null) {
            return null;
        }

        DynamicObject currPeriod = null;
        String entityName = "bd_period";
        String selector =
                "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";

        currPeriod = BusinessDataServiceHelper.loadSingleFromCache(curPeriodId, entityName,
                "periodtype,periodyear");
        // An id that is not in bd_period yields null instead of a query.
        if (currPeriod == null) {
            return null;
        }

        Object periodtypeid = currPeriod.get("periodtype_id");
        QFilter filterDate = new QFilter("id", "<", curPeriodId);
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);

        if (!includeAdjust) {
            filterType =
                    filterType.and(new QFilter("isadjustperiod", "=", Boolean.valueOf(false)));
        }

        DynamicObjectCollection coll = QueryServiceHelper.query(entityName, selector,
                new QFilter[]{filterDate, filterType}, "id desc", count);

        // 此处考虑到之前的期间并不存在的情况，为了准确获取期间需要按count取值，所以此处比较也需要 >= count判断
        if (coll != null && !coll.isEmpty() && coll.size() >= count) {
            return coll.get(count - 1);
        } else {
            return null;
        }
    }

    /**
     * 获取后一期间(注意此处并没有过滤调整期，用的时候注意，请优先考虑使用getNextPeriod(Object
     * curPeriodId, boolean isAdjustPeriod))
     */
    public static DynamicObject getNextPeriod(Object curPeriodId) {
        return getNextPeriod(curPeriodId, true);
    }

    /**
     * @param curPeriodId
     * @param isAdjustPeriod 是否include调整期
     * @return
     */
    public static DynamicObject getNextPeriod(Object curPeriodId, boolean isAdjustPeriod) {

        DynamicObject currPeriod;
        DynamicObject nextPeriod = null;
        if (!ObjectUtils.isEmpty(curPeriodId)) {
            String entityName = "bd_period";
            String selector =
                    "id,name,number,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
            try {
                currPeriod = BusinessDataServiceHelper.loadSingleFromCache(curPeriodId, entityName,
                        "periodtype,periodyear");

                Object periodtypeid = currPeriod.get("periodtype_id");
                QFilter filterDate = new QFilter("id", ">", curPeriodId);
                QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
                DynamicObjectCollection coll = null;
                if (isAdjustPeriod) {
                    coll = QueryServiceHelper.query(entityName, selector,
                            new QFilter[]{filterDate, filterType}, "id", 1);
                } else {
                    // isAdjustPeriod is false on this branch, so the filter keeps only
                    // non-adjusting periods.
                    QFilter filterAdjustPeriod =
                            new QFilter("isadjustperiod", "=", Boolean.valueOf(isAdjustPeriod));
                    coll = QueryServiceHelper.query(entityName, selector,
                            new QFilter[]{filterDate, filterType, filterAdjustPeriod}, "id", 1);
                }

                if (coll != null && !coll.isEmpty()) {
                    nextPeriod = coll.get(0);
                }
            } catch (Exception e) {
                return null;
            }
        }

        return nextPeriod;
    }

    // 获取上个年度的最后期间
    public static DynamicObject getPreviousYearLastPeriod(long curPeriodId) {
        DynamicObject currPeriod;
        DynamicObject nextPeriod = null;
        if (!ObjectUtils.isEmpty(curPeriodId)) {
            String entityName = "bd_period";
            String selector =
                    "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
            currPeriod = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(curPeriodId),
                    entityName, "periodtype,periodyear");
            Object periodtypeid = currPeriod.get("periodtype_id");
            long periodyear = currPeriod.getLong("periodyear") - 1L;
            QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
            QFilter filterYear = new QFilter("periodyear", "=", Long.valueOf(periodyear));
            DynamicObjectCollection coll = null;
            coll = QueryServiceHelper.query(entityName, selector,
                    new QFilter[]{filterType, filterYear}, "id desc", 1);
            if (coll != null && !coll.isEmpty()) {
                nextPeriod = coll.get(0);
            }
        }
        return nextPeriod;
    }

    // 获取上个年度的最小期间
    public static DynamicObject getPreviousYearMinPeriod(long curPeriodId) {
        DynamicObject currPeriod;
        DynamicObject nextPeriod = null;
        if (!ObjectUtils.isEmpty(curPeriodId)) {
            String entityName = "bd_period";
            String selector =
                    "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
            currPeriod = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(curPeriodId),
                    entityName, "periodtype,periodyear");
            Object periodtypeid = currPeriod.get("periodtype_id");
            long periodyear = currPeriod.getLong("periodyear") - 1L;
            QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
            QFilter filterYear = new QFilter("periodyear", "=", Long.valueOf(periodyear));
            DynamicObjectCollection coll = null;
            coll = QueryServiceHelper.query(entityName, selector,
                    new QFilter[]{filterType, filterYear}, "id", 1);
            if (coll != null && !coll.isEmpty()) {
                nextPeriod = coll.get(0);
            }
        }
        return nextPeriod;
    }

    // 获取上个年度的对应的同一个期间ID，即curPeriodId的年度-1得到对应的上一个年度，
    // 再拼接curPeriodId的期间，例如，curPeriodId=120230004,那么得到的结果便是120220004；期间不存在时返回0
    public static long getPreviousYearSamePeriod(long curPeriodId) {
        long samePeriod = 0;
        if (!ObjectUtils.isEmpty(curPeriodId)) {
            // Worked through the example above: num = 4, 120230004 / 10000 - 1 = 12022, then 12022
            // * 10000 + 4 = 120220004. The existence check is a primary-key lookup, so a missing
            // year gives 0.
            long num = curPeriodId % YEAR_PERIOD_L;
            samePeriod = ((curPeriodId / YEAR_PERIOD_L) - 1) * YEAR_PERIOD_L + num;
            boolean exists = QueryServiceHelper.exists("bd_period", samePeriod);
            if (!exists) {
                samePeriod = 0;
            }
        }
        return samePeriod;
    }


    @SdkDeprecated
    public static boolean isCashAcct(DynamicObject acct) {
        // Any of the cash, bank or cash-equivalent flags marks a cash account; null returns false.
        return acct != null && (acct.getBoolean("iscash") || acct.getBoolean("isbank")
                || acct.getBoolean("iscashequivalent"));
    }

    public static boolean isAccheckAcct(DynamicObject acct) {
        // Null returns false; otherwise the accheck flag decides.
        return acct != null && acct.getBoolean("accheck");
    }

    public static boolean isCashAcct(Row row) {
        // Reads the same three flags from a voucher-entry row, so the row must carry the
        // entries.account.* columns.
        return row.getBoolean("entries.account.iscash")
                || row.getBoolean("entries.account.isbank")
                || row.getBoolean("entries.account.iscashequivalent");
    }

    /**
     * Budget account types are excluded first. After that any pltype other than "0" counts as
     * profit and loss, including a null pltype.
     */
    public static boolean isPLAcct(DynamicObject acct) {
        if (acct == null) {
            return false;
        }
        boolean isBudgetAccount = AccountType.isBudgetType(acct.getLong("accounttype_id"));

        return !isBudgetAccount && !"0".equals(acct.getString("pltype"));
    }

    public static boolean isNCashNPLAcct(DynamicObject acct) {
        if (acct == null) {
            return false;
        }
        // True only for non-budget accounts that are neither cash nor profit and loss; both checks
        // reuse the helpers above.
        boolean isBudgetAccount = AccountType.isBudgetType(acct.getLong("accounttype_id"));

        return !isBudgetAccount && !isCashAcct(acct) && !isPLAcct(acct);
    }

    /**
     * 获取科目表类型，损益科目为true
     *
     * @return
     */
    public static Map<Long, Boolean> getAcctType() {
        // key:accountType -value:ispl
        Map<Long, Boolean> map = (Map<Long, Boolean>) ThreadCache.get(ACCOUNTTYPE);
        // The first call on a thread loads every account type and stores the map, and later calls
        // return that same map. Only accounttype code "4" maps to true.
        if (null == map) {
            map = new HashMap<Long, Boolean>();
            DynamicObjectCollection col = QueryServiceHelper.query("bd_accounttype",
                    "id,accounttype", null);
            for (DynamicObject obj : col) {
                if ("4".equals(obj.getString("accounttype"))) {
                    map.put(obj.getLong("id"), Boolean.TRUE);
                } else {
                    map.put(obj.getLong("id"), Boolean.FALSE);
                }
            }
            ThreadCache.put(ACCOUNTTYPE, map);
        }
        return map;
    }

    public static boolean isPLAcct(long acctTypeId) {
        // Id 0 returns false without building the cache. Ids missing from the map also return
        // false.
        if (acctTypeId == 0) {
            return false;
        }
        Map<Long, Boolean> map = getAcctType();

        return map.get(acctTypeId) == null ? false : map.get(acctTypeId).booleanValue();
    }

    @SdkDeprecated
    public static List<String> getDataSetCols(DataSet ds) {
        // Column names in row-meta order; the dataset is not read or closed.
        RowMeta rowMeta = ds.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<String> list = new ArrayList<String>(fields.length);
        for (Field field : fields) {
            list.add(field.getName());
        }
        return list;
    }

    @SdkDeprecated
    public static List<Long> getPeriodIds(final Long begin, final Long end) {
        // 此处end可能是0
        if (end.longValue() == 0) {
            // An end of 0 gives the single-element list [0] so callers still have one period value
            // to iterate; this list is built fresh and not cached.
            List<Long> ids = new ArrayList<>();
            ids.add(0L);
            return ids;
        }

        // 缓存需关注此对象是否可变
        return (List<Long>) ThreadCache.get(
                String.format("GLUtil_getPeriodIds_start:%s_end:%s", begin, end), () -> {

                    List<Long> result = new ArrayList<>();
                    // Only the type of end is used; begin only bounds the id range.
                    QFilter periodTypeF =
                            new QFilter("periodtype", "=", Long.valueOf(end.longValue() / TYPE_PERIOD_L));
                    QFilter beginFilter = new QFilter("id", ">=", begin);
                    QFilter endFilter = new QFilter("id", "<=", end);
                    // 此处没有过滤调整期，加载范围内所有id
                    try (DataSet rs = QueryServiceHelper.queryDataSet("GLUtil.getPeriodIds",
                            "bd_period", "id", new QFilter[]{periodTypeF, beginFilter, endFilter},
                            "id")) {
                        for (Row r : rs) {
                            result.add(r.getLong(0));
                        }
                    }
                    return result;
                }, true);
    }

    /**
     * Returns the largest id among the first count non-adjusting periods from startPeriodId
     * upward, with the start included. For example start 120230001 and count 3, with no adjusting
     * periods between, returns 120230003. Returns 0 when the start is 0 or nothing matches.
     */
    public static long getMaxPeriodIdByCount(final long startPeriodId, int count) {
        long maxPeriodId = 0L;
        if (startPeriodId == 0) {
            return maxPeriodId;
        }

        QFilter periodTypeF =
                new QFilter("periodtype", "=", Long.valueOf(startPeriodId / TYPE_PERIOD_L));
        QFilter beginFilter = new QFilter("id", ">=", startPeriodId);
        // isadjustperiod is compared with the character '0' to keep non-adjusting periods only.
        QFilter adjustFilter = new QFilter("isadjustperiod", "=", Character.valueOf('0'));

        try (DataSet rs = QueryServiceHelper.queryDataSet("GLUtil.getPeriodIds", "bd_period", "id",
                new QFilter[]{periodTypeF, beginFilter, adjustFilter}, "id asc", count)) {
            for (Row r : rs) {
                long id = r.getLong("id");
                if (maxPeriodId < id) {
                    maxPeriodId = id;
                }
            }
        }

        return maxPeriodId;
    }

    /**
     * 取期间所在年度的最大期间
     *
     * @param periodId
     * @param sel
     * @return
     */
    @Deprecated
    public static DataSet getCurYearMaxPeriod(long periodId, String sel) {
        if (periodId == 0) {
            return null;
        }
        String entityName = "bd_period";

        QFilter fid = new QFilter("id", "=", Long.valueOf(periodId));
        DataSet periodSet = QueryServiceHelper.queryDataSet("GLUtil.getCurYearMaxPeriod", entityName,
                "id, periodtype, periodyear, periodnumber", fid.toArray(), null);

        DataSet rs = null;
        // The loop body returns on the first row, so only the first row of periodSet is read.
        for (Iterator iterator = periodSet.iterator(); iterator.hasNext();) {
            Row row = (Row) iterator.next();
            QFilter filterType = new QFilter("periodtype.id", "=", row.get("periodtype"));
            QFilter filterYear = new QFilter("periodyear", "=", row.get("periodyear"));
            QFilter filterNum = new QFilter("periodnumber", ">=", row.get("periodnumber"));

            rs = QueryServiceHelper.queryDataSet("GLUtil.getCurYearMaxPeriod", entityName, sel,
                    new QFilter[]{filterType, filterYear, filterNum}, "id desc", 1);
            return rs;
        }

        return null;
    }

    /**
     * Same selection as the dataset overload but returns just the id. The list is non-empty for an
     * existing period because the period itself meets the periodnumber >= condition.
     */
    public static Long getCurYearMaxPeriod(long periodId) {
        if (periodId == 0) {
            return 0L;
        }

        QFilter fid = new QFilter("id", "=", Long.valueOf(periodId));
        DynamicObject row = QueryServiceHelper.queryOne("bd_period",
                "id, periodtype, periodyear, periodnumber", fid.toArray());

        QFilter filterType = new QFilter("periodtype.id", "=", row.get("periodtype"));
        QFilter filterYear = new QFilter("periodyear", "=", row.get("periodyear"));
        QFilter filterNum = new QFilter("periodnumber", ">=", row.get("periodnumber"));

        List<Object> periodList =
                QueryServiceHelper.queryPrimaryKeys("GLUtil.getCurYearMaxPeriod", "bd_period",
                        new QFilter[]{filterType, filterYear, filterNum}, "id desc", 1);

        return (Long) periodList.get(0);
    }

    /**
     * Finds the period with the smallest periodnumber in the same type and year, at or before the
     * current one, which is the first period of that year. Both loads use the full entity type, so
     * the result has every field. Returns null for a null id.
     */
    public static DynamicObject getCurYearMinPeriod(Object curPeriodId) {
        if (curPeriodId == null) {
            return null;
        }

        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);

        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);

        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
        QFilter filterYear = new QFilter("periodyear", "=", currPeriod.get("periodyear"));
        QFilter filterNum = new QFilter("periodnumber", "<=", currPeriod.get("periodnumber"));

        QFilter pfilter = filterYear.and(filterNum);
        // 此处无需过滤调整期
        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id",
                new QFilter[]{filterType, pfilter}, "periodnumber");
        if (cols.size() > 0) {
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(cols.get(0).getLong("id")), type);
        }

        return null;
    }

    @SdkDeprecated
    public static String toSerializedString(Object obj) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(obj);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw new BOSException(e);
        }
    }

    @SdkDeprecated
    public static <T> T fromSerializedString(String s) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(s));
            ObjectInputStream is = new ObjectInputStream(in);
            return (T) is.readObject();
        } catch (Exception e) {
            throw new BOSException(e);
        }
    }

    /**
     * Returns enabled coding rules for gl_voucher. For status B or C the rules must also carry a
     * billstatus condition equal to that status; any other status returns every enabled voucher
     * rule.
     */
    public static DynamicObjectCollection getSetCoderules(String billStatus, String ordId) {
        QFilter fenable = new QFilter("enable", "=", "1");
        QFilter fbizobjectid = new QFilter("bizobjectid", "=", "gl_voucher");
        QFilter fpro = new QFilter("conditionentry.property.bizobjectid", "=", "gl_voucher");
        QFilter fpro1 = new QFilter("conditionentry.property.number", "=", "billstatus");
        QFilter[] qfilters;
        if ("B".equals(billStatus) || "C".equals(billStatus)) {
            QFilter fvalue = new QFilter("conditionentry.propertyvalue.value", "=", billStatus);
            qfilters = new QFilter[]{fenable, fbizobjectid, fpro, fpro1, fvalue};
        } else {
            qfilters = new QFilter[]{fenable, fbizobjectid};
        }
        DynamicObjectCollection col = QueryServiceHelper.query("bos_coderule", "id,appmode", qfilters);

        return col;
    }

    /**
     * Groups account-table ids under the accounttype of each book's book type for one org. A table
     * used by two books of the same type appears twice in the list.
     */
    public static Map<String, List<Long>> getBookTypeAndAccountTable(Long org) {
        QFilter f1 = new QFilter("org", "=", org);
        DynamicObjectCollection dyns = QueryServiceHelper.query("gl_accountbook",
                "accounttable, bookstype.accounttype type", new QFilter[]{f1});

        Map<String, List<Long>> result = new HashMap<>();
        for (DynamicObject dyn : dyns) {
            String type = dyn.getString("type");
            if (result.get(type) == null) {
                List<Long> list = new ArrayList<>();
                list.add(dyn.getLong("accounttable"));
                result.put(type, list);
            } else {
                result.get(type).add(dyn.getLong("accounttable"));
            }
        }
        return result;
    }

    @SdkDeprecated
    public static List<Long> getAccounttableIdByOrg(Long org) {
        QFilter f1 = new QFilter("org", "=", org);
        DynamicObjectCollection dyns = QueryServiceHelper.query("gl_accountbook", "accounttable",
                new QFilter[]{f1});

        List<Long> list = new ArrayList<>();
        for (DynamicObject dyn : dyns) {
            list.add(dyn.getLong("accounttable"));
        }
        return list;
    }

    /**
     * Climbs the org tree one parent per call and asks each ancestor for control information on
     * any of the voucher types. It returns the first one whose account table is in accountTables,
     * otherwise it recurses upward.
     */
    public static DynamicObject getParentsControl(Long orgId, List<Long> voucherTypeIds,
                                                  List<Long> accountTables) {
        // 沿默认组织视图逐级向上查找上级组织的控制信息
        QFilter f1 = new QFilter("org.id", "=", orgId);
        QFilter f2 = new QFilter("view.treetype", "=", "10");
        QFilter f3 = new QFilter("view.isdefault", "=", "1");
        DynamicObject dyn = QueryServiceHelper.queryOne("bos_org_structure", "parent",
                new QFilter[]{f1, f2, f3});
        // Stopping when there is no structure row or when the parent equals the org itself keeps a
        // root that points to itself from recursing forever.
        if (dyn != null && dyn.getLong("parent") != orgId) {
            Long parentId = dyn.getLong("parent");
            // A parent of 0 marks the top of the tree.
            if (parentId != null && parentId != 0) {
                DynamicObject controlInformation = getControlMsg(parentId, voucherTypeIds);
                if (controlInformation != null
                        && accountTables.contains(controlInformation.get("accounttable"))) {
                    return controlInformation;
                }
                DynamicObject control =
                        getParentsControl(parentId, voucherTypeIds, accountTables);
                return control;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Same upward walk as the list overload, but the match must equal one account-table id.
     */
    public static DynamicObject getParentsControl(Long orgId, List<Long> voucherTypeIds,
                                                  Long accountTableId) {
        // 沿默认组织视图逐级向上查找上级组织的控制信息
        QFilter f1 = new QFilter("org.id", "=", orgId);
        QFilter f2 = new QFilter("view.treetype", "=", "10");
        QFilter f3 = new QFilter("view.isdefault", "=", "1");

        DynamicObject dyn = QueryServiceHelper.queryOne("bos_org_structure", "parent",
                new QFilter[]{f1, f2, f3});
        if (dyn != null && dyn.getLong("parent") != orgId) {
            Long parentId = dyn.getLong("parent");
            if (parentId != null && parentId != 0) {
                DynamicObject controlInformation = getControlMsg(parentId, voucherTypeIds);
                if (controlInformation != null
                        && accountTableId.longValue() == controlInformation.getLong("accounttable")) {
                    return controlInformation;
                }
                DynamicObject control =
                        getParentsControl(parentId, voucherTypeIds, accountTableId);
                return control;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * queryOne returns one matching row or null; when control rows exist for several of the
     * voucher types, only one of them is returned.
     */
    public static DynamicObject getControlMsg(Long orgId, List<Long> voucherTypeIds) {
        QFilter typeIdFilter = new QFilter("vouchertype", "in", voucherTypeIds);
        QFilter orgIdDilter = new QFilter("orgid", "=", orgId);
        DynamicObject controlInformation = QueryServiceHelper.queryOne("gl_controlinformation",
                "id,accounttable", new QFilter[]{orgIdDilter, typeIdFilter});
        return controlInformation;
    }

    /**
     * Returns 0 when the voucher type does not exist.
     */
    public static Long getMastIdById(Long typeid) {
        QFilter f1 = new QFilter("id", "=", typeid);
        try (DataSet ds = QueryServiceHelper.queryDataSet("query_gl_voucher_getMasterid",
                "gl_vouchertype", "masterid", new QFilter[]{f1}, null)) {
            if (ds.hasNext()) {
                return ds.next().getLong("masterid");
            }
        }
        return 0L;
    }

    /**
     * Returns every voucher-type version sharing the master id, in query order.
     */
    public static List<Long> getIdsByMasterId(Long masterId) {
        QFilter f1 = new QFilter("masterid", "=", masterId);
        List<Long> typeIds = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("query_gl_voucher_getIds", "gl_vouchertype",
                "id", new QFilter[]{f1}, null)) {
            for (Row rs : ds) {
                typeIds.add(rs.getLong("id"));
            }
        }
        return typeIds;
    }

    /**
     * Returns the deepest level among cash-flow items visible to the org, using level descending
     * with top 1, or 0 when none are visible. orgId must be a Long because of the cast.
     */
    public static int getCFItemMaxLevel(Object orgId) {
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", (Long) orgId);

        DynamicObjectCollection dync = QueryServiceHelper.query("gl_cashflowitem", "level",
                new QFilter[]{qFilter}, "level desc", 1);

        String level = "0";
        if (dync != null && !dync.isEmpty()) {
            level = dync.get(0).getString("level");
        }

        return Integer.parseInt(level);
    }

    /**
     * 获取凭证由哪些单据生成的
     *
     * @param voucherIds
     * @return <单据ID, 单据类型>
     */
    public static Map<Long, String> getVoucherLinkUpBills(List<Long> voucherIds) {
        //根据凭证ID获取单据ID,单据类型
        BillToVchRelationDto voucherRelations =
                getDAPService().getBillToVchRelationDtoByVchIDSet(new HashSet<>(voucherIds));
        Map<Long, String> sourceInfos = new HashMap<>();
        for (BillToVchRelationDto.BillToVoucherRelation relation : voucherRelations) {
            //根据单据类型和单据ID加载上游单据
            Long billId = relation.getBillId();
            String billType = relation.getBillType();
            Long[] ids = {billId};
            List<BFRowLinkUpNode> bfRowLinkUpNodes =
                    BFTrackerServiceHelper.loadLinkUpNodes(billType, "", ids);
            sourceInfos.put(billId, billType);

            List<BFRowLinkUpNode> childNodes = getChildNodes(bfRowLinkUpNodes);
            for (BFRowLinkUpNode node : childNodes) {
                // Each node's main table id is turned into its entity number through conversion
                // metadata, one load per node.
                Long tableId = node.getRowId().getMainTableId();
                TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(tableId);
                String sourcebillType = tableDefine.getEntityNumber();
                sourceInfos.put(node.getRowId().getBillId(), sourcebillType);
            }
        }
        return sourceInfos;
    }

    /**
     * 快速获取凭证由哪些单据生成
     *
     * @param voucherIds 凭证ID集合
     * @return <单据ID, 单据类型>
     */
    public static Map<Long, String> getVoucherLinkUpBillsInFast(List<Long> voucherIds) {
        // 根据凭证ID批量获取直接上游单据类型和ID
        BillToVchRelationDto voucherRelations =
                getDAPService().getBillToVchRelationDtoByVchIDSet(new HashSet<>(voucherIds));
        // 按照单据类型分组
        Map<String, List<Long>> groupedBill = groupDirectUpStreamBill(voucherRelations);
        // 通过单据追踪服务批量加载上游单据
        Map<Long, String> sourceInfos = new HashMap<>();
        for (Map.Entry<String, List<Long>> entry : groupedBill.entrySet()) {
            // 直接上游单据ID
            entry.getValue().forEach(id -> {
                // The direct source bills are recorded first, so any upstream node with the same
                // id overwrites them with its own entity number.
                String s = sourceInfos.put(id, entry.getKey());
            });
            // 批量加载所有上游单据
            Long[] idArray = new Long[entry.getValue().size()];
            entry.getValue().toArray(idArray);
            List<BFRowLinkUpNode> bfRowLinkUpNodes =
                    BFTrackerServiceHelper.loadLinkUpNodes(entry.getKey(), "", idArray);
            // 获取所有上游单据
            List<BFRowLinkUpNode> childNodes = getChildNodes(bfRowLinkUpNodes);
            for (BFRowLinkUpNode node : childNodes) {
                Long tableId = node.getRowId().getMainTableId();
                TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(tableId);
                String sourcebillType = tableDefine.getEntityNumber();
                sourceInfos.put(node.getRowId().getBillId(), sourcebillType);
            }
        }
        return sourceInfos;
    }


    /**
     * 将单据按照单据类型分组
     *
     * @param dyos 集合
     * @return 单据ID根据单据类型分组
     */
    private static Map<String, List<Long>> groupDirectUpStreamBill(BillToVchRelationDto dyos) {
        Map<String, List<Long>> groupedBill = new HashMap<>();
        dyos.forEach(dyo -> {
            String billType = dyo.getBillType();
            // The new list is only stored by the put below, so the first bill of each type creates
            // its list.
            List ids = groupedBill.getOrDefault(billType, new LinkedList<>());
            ids.add(dyo.getBillId());
            groupedBill.put(billType, ids);
        });
        return groupedBill;
    }

    /*
     * 获取所有节点,从根节点到叶子节点遍历,包括中间节点
     */

    private static List<BFRowLinkUpNode> getChildNodes(List<BFRowLinkUpNode> bfRowLinkUpNodes) {
        List<BFRowLinkUpNode> childNodes = new ArrayList<>();
        for (BFRowLinkUpNode node : bfRowLinkUpNodes) {
            // 递归获取所有节点，如果无节点继续则说明是叶子节点
            // 如果不为叶子节点，包括自身以及继续遍历子节点
            if (node.findAllSourceNodes() == null || node.findAllSourceNodes().isEmpty()) {
                childNodes.add(node);
            } else {
                childNodes.add(node);
                childNodes.addAll(getChildNodes(node.findAllSourceNodes()));
            }
        }
        return childNodes;
    }


    @Deprecated
    public static Long getAccIdByMasterId(long orgId, long masterid) {
        // Restricts to accounts visible to the org under base-data control.
        QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        // No date filter is applied, so with several versions of the account queryOne returns one
        // of them.
        DynamicObject acct = QueryServiceHelper.queryOne("bd_accountview", "id",
                new QFilter[]{acctFilter, new QFilter("masterid", "=", Long.valueOf(masterid))});

        return acct == null ? null : Long.valueOf(acct.getLong("id"));
    }

    /**
     * Returns the account version whose validity range contains endDate, or null.
     */
    public static DynamicObject getAccIdByMasterId(long orgId, long masterid, Date endDate) {
        QFilter fstartDate = new QFilter("startdate", "<=", endDate);
        QFilter fendDate = new QFilter("enddate", ">=", endDate);
        QFilter fmasterId = new QFilter("masterid", "=", Long.valueOf(masterid));

        QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",
                new QFilter[]{acctFilter, fstartDate, fendDate, fmasterId});

        return acct;
    }

    @SdkDeprecated
    public static DynamicObject[] getAccIdsByMasterIds(long orgId, Set<Long> masterIds, Date endDate) {

        QFilter fstartDate = new QFilter("startdate", "<=", endDate);
        QFilter fendDate = new QFilter("enddate", ">=", endDate);
        QFilter fmasterId = new QFilter("masterid", "in", masterIds);
        QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);

        // Only id is loaded into the returned objects.
        DynamicObject[] acctArray = BusinessDataServiceHelper.load("bd_accountview", "id",
                new QFilter[]{acctFilter, fstartDate, fendDate, fmasterId});

        return acctArray;
    }

    /**
     * @param dyos 查询结果集
     * @param keyfield 主键字段，包括分录主键
     * @return 凭证结果集凭证分录主键集合
     */
    public static List<Object> getIdsFromDynCollection(DynamicObjectCollection dyos,
                                                       String keyfield) {
        List<Object> r = new ArrayList<Object>();
        for (DynamicObject dyo : dyos) {
            r.add(dyo.get(keyfield));
        }
        return r;
    }

    public static DynamicObjectCollection getRealAccts(long orgId, long acctTableId,
                                                       List<String> numbers, String selectFields) {
        // Account data filter for the org and table, combined with the table and number conditions
        // below.
        QFilter qids = kd.fi.bd.util.AccountUtils.getAccountDataFilter(orgId, acctTableId);
        QFilter qtable = new QFilter("accounttable", "=", Long.valueOf(acctTableId));
        QFilter qnum = new QFilter("number", "in", numbers);
        QFilter[] qfilters = new QFilter[]{qtable, qids, qnum};

        DynamicObjectCollection accts =
                QueryServiceHelper.query("bd_accountview", selectFields, qfilters);

        return accts;
    }

    /**
     * @param orgId 应用账簿所属组织
     * @param masterid 会计科目masterId
     * @param defaultDC 默认科目借贷方向 1为借，-1为贷
     * @return
     */
    public static String queryActDCByMasterID(Long orgId, Long masterid, String defaultDC) {
        String actDC = defaultDC;
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter("org", "=", orgId);
        filters[1] = new QFilter("masterid", "=", masterid);

        DynamicObject obj = QueryServiceHelper.queryOne("bd_accountview", "dc", filters);
        if (obj != null) {
            actDC = obj.getString("dc");
        }

        return actDC;
    }

    @SdkDeprecated
    public static String printError(Throwable t) {
        if (null == t) {
            return null;
        }
        StringBuilder upper = new StringBuilder();
        if (null != t.getCause() && null != t.getCause().getStackTrace()) {
            upper.append(printError(t.getCause())).append("\n");
        }
        StringWriter sW = new StringWriter();
        try (PrintWriter writer = new PrintWriter(sW)) {
            t.printStackTrace(writer);
            writer.flush();
        } catch (Exception e) {
            // ignore
        }
        return upper.append(sW.toString()).toString();
    }

    /**
     * 
     * 获取核算维度值，key为assistanttype主键，value为维度主键
     * 
     * @param assgrpJson
     * 
     * 
     */
    public static Map<String, Long> getAssgrpValue(String assgrpJson) {
        Map<String, Long> map = new HashMap<>();
        if (assgrpJson == null) {
            return map;
        }

        JSONObject valueJson = JSONObject.parseObject(assgrpJson);
        Set<String> ks = valueJson.keySet();
        for (String k : ks) {
            QFilter q = new QFilter("flexfield", "=", k);
            // One cached lookup per flex field; for many keys the dealAssgrp path with its thread
            // cache reuses lookups instead.
            Map<Object, DynamicObject> asstacttypes = BusinessDataServiceHelper
                    .loadFromCache("bd_asstacttype",
                            "number,valuetype,valuesource,assistanttype", new QFilter[] {q});
            if (asstacttypes.isEmpty()) {
                continue;
            }
            // Two assist types sharing one flex field is treated as corrupt data and stops the
            // call.
            if (asstacttypes.size() > 1) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("核算维度数据异常,flexfield = %s 重复",
                                "GLUtil_0", "fi-gl-common", new Object[0]), k));
            }

            DynamicObject asstacttype = asstacttypes.values().iterator().next();
            if ("1".equals(asstacttype.getString("valuetype"))) {
                String formid = asstacttype.getString("valuesource.id");
                if (formid != null) {
                    map.put(formid, valueJson.getLong(k));
                }
            }
            if ("2".equals(asstacttype.getString("valuetype"))) {
                map.put(asstacttype.getString("assistanttype"), valueJson.getLong(k));
            }
        }

        return map;
    }

    /**
     * 根据masterid获取对应实体的id字段
     *
     * @param entityId
     * @param masterIds
     * @return
     */
    public static List<Object> getIdsByMasterIds(String entityId, Collection<Long> masterIds,
                                                 String orderBys, int top) {
        QFilter masterIdFilter = new QFilter("masterid", "in", masterIds);
        return QueryServiceHelper.queryPrimaryKeys(entityId, masterIdFilter.toArray(), orderBys, top);
    }

    /*
     * 提交修改的凭证，锁住相关凭证
     */
    public static void lockVouchers(List<Long> vchs) {
        // 校验凭证不能与其他流程同时操作
        if (vchs.isEmpty()) {
            return;
        }
        if (vchs.size() > 999) {
            LOG.warn("A huge voucher ids would be locked: " + vchs.size());
        }

        // Splits the ids into groups of at most 999 placeholders per IN list: 2500 ids run three
        // statements of 999, 999 and 502.
        Lists.partition(vchs, 999).forEach(subVchs -> {
            StringBuilder sql = new StringBuilder("update t_gl_voucher set fmodifytime=now() where fid in ");
            List<Long> ids = new ArrayList<>(subVchs.size());
            for (int i = 0; i < subVchs.size(); i++) {
                // Builds "(?,?,...,?" one placeholder per id and closes it with ")" below, so the
                // values are bound as parameters.
                sql.append(i > 0 ? "," : "(").append("?");
                ids.add(subVchs.get(i));
            }
            DB.execute(DBRoute.of("gl"), sql.append(")").toString(), ids.toArray(new Long[0]));
        });
    }


    /**
     * Takes the same row locks as lockVouchers but assigns fmodifytime to itself, so the modify
     * time does not change.
     */
    public static void lockVouchersWithoutModify(List<Long> vchs) {
        // 校验凭证不能与其他流程同时操作
        if (vchs.isEmpty()) {
            return;
        }
        if (vchs.size() > 999) {
            LOG.warn("A huge voucher ids would be locked: " + vchs.size());
        }

        Lists.partition(vchs, 999).forEach(subVchs -> {
            StringBuilder sql =
                    new StringBuilder("update t_gl_voucher set fmodifytime=fmodifytime where fid in ");
            List<Long> ids = new ArrayList<>(subVchs.size());
            for (int i = 0; i < subVchs.size(); i++) {
                sql.append(i > 0 ? "," : "(").append("?");
                ids.add(subVchs.get(i));
            }
            DB.execute(DBRoute.of("gl"), sql.append(")").toString(), ids.toArray(new Long[0]));
        });
    }

    @SdkDeprecated
    public static Object getSystemParam(String paramName, Long org) {
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        AppParam param = new AppParam(appId, "10", org, Long.valueOf(0L));
        return SystemParamServiceHelper.loadAppParameterFromCache(param, paramName);
    }

    /**
     * Batch read for any app. The result is keyed by the service's org-key strings; an org without
     * the parameter maps to null.
     */
    public static Map<String, Object> getSystemParam(String appIdKey, String paramName, List<Long> orgIds) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appIdKey);
        String appId = appInfo.getId();
        String cloudId = appInfo.getCloudId();
        AppParam param = new AppParam(cloudId, appId, "10", orgIds, Long.valueOf(0L), Long.valueOf(0L));
        Map<String, Map<String, Object>> systemParam = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(param, orgIds);
        Map<String, Object> orgToValue = new HashMap(systemParam.size());
        systemParam.forEach((k, x) -> orgToValue.put(k, x.get(paramName)));
        return orgToValue;
    }

    /**
     * 批量获取各组织的总账系统参数
     * @param paramKey 参数key
     * @param orgIds 组织
     * @param defaultVal 参数值为null时的取值
     * @return 组织id -> 参数值
     */
    public static Map<Long, Object> batchGetSystemParam(String paramKey, Long[] orgIds,
                                                        Object defaultVal) {
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        AppParam appParam = new AppParam(appId, "10", Long.valueOf(-1L), Long.valueOf(0L));
        Map<String, Map<String, Object>> fullOrgParamMap =
                SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam,
                        Arrays.asList(orgIds));

        return fullOrgParamMap.entrySet().stream()
                .collect(Collectors.toMap(e -> Long.parseLong(e.getKey()), e -> Optional
                        .ofNullable(e.getValue().get(paramKey)).orElse(defaultVal)));
    }

    @SdkDeprecated
    public static String getAcctNameBySysParam(Long org) {
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        AppParam param = new AppParam(appId, "10", org, Long.valueOf(0L));
        Object showFullName = SystemParamServiceHelper.loadAppParameterFromCache(param, "showfullname");
        boolean isShowFullName = showFullName == null ? Boolean.FALSE : (Boolean) showFullName;
        return isShowFullName ? "fullname" : "name";
    }

    /**
     * Unset means false.
     */
    public static boolean getEnableBizVoucherBySysParam(Long org) {
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        AppParam param = new AppParam(appId, "10", org, Long.valueOf(0L));
        Object bizvoucher = SystemParamServiceHelper.loadAppParameterFromCache(param, "isbizvoucher");
        Boolean isbizvoucher = bizvoucher == null ? Boolean.FALSE : (Boolean) bizvoucher;
        return isbizvoucher;
    }

    /**
     * Returns null when bizvoucherdate is not set for the org; a non-null value must be a Date.
     */
    public static Date getDateBizVoucherSystemParam(Long orgId) {
        Object bizvoucherdate = SystemParamServiceHelper.getSystemParameter(null, "83bfebc8000017ac",
                "10", orgId, "bizvoucherdate");
        if (null != bizvoucherdate) {
            Date bizDate = (Date) bizvoucherdate;
            return bizDate;
        }
        return null;
    }

    /**
     * 当前组织所有上级去重组织——辅助核算pks
     *
     * @param orgId
     * @return
     */
    public static List<Object> getAssistPKByOrg(Long orgId) {
        // 从顶级到父级的顺序组织集合
        List<Long> superOrg = getAllSuperiorOrgIdsOrderByLevel(orgId);

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("flexid", "=", 2));

        QFilter allCtrl = new QFilter("ctrlstrategy", "=", "5");
        if (superOrg != null && !superOrg.isEmpty()) {
            QFilter orgFilter =
                    new QFilter("createorg.id", "in", superOrg).and(new QFilter("ctrlstrategy", "=", "6"));

            filters.add(allCtrl.or(orgFilter));
        } else {
            filters.add(allCtrl);
        }
        return QueryServiceHelper.queryPrimaryKeys("bd_asstacttype", filters.toArray(new QFilter[0]),
                null, -1);
    }

    /**
     * 当前组织所有上级去重组织——科目组合关系 通过 当前组织 获取父级组织 和 顶级组织
     *
     * @param orgId
     * @return
     */
    public static List<Object> getAssgrRelaPKByOrg(Long orgId) {
        // Same strategy filter as getAssistPKByOrg applied to gl_assgrprelation, with no flexid
        // condition, cached per thread per org.
        return (List<Object>) ThreadCache.get(ThreadCacheKey.getAssgrRelaPKByOrgKey(orgId), () -> {
            // 从顶级到父级的顺序组织集合
            List<Long> superOrg = getAllSuperiorOrgIdsOrderByLevel(orgId);
            List<QFilter> filters = new ArrayList<>();
            QFilter allCtrl = new QFilter("ctrlstrategy", "=", "5");
            if (superOrg != null && !superOrg.isEmpty()) {
                QFilter orgFilter =
                        new QFilter("createorg.id", "in", superOrg).and(new QFilter("ctrlstrategy", "=", "6"));
                filters.add(allCtrl.or(orgFilter));
            } else {
                filters.add(allCtrl);
            }
            return QueryServiceHelper.queryPrimaryKeys("gl_assgrprelation",
                    filters.toArray(new QFilter[0]), null, -1);
        });
    }

    /**
     * 获取所有上级组织id，从顶级到父级的顺序
     *
     * @param orgid
     * @return
     */
    public static List<Long> getAllSuperiorOrgIdsOrderByLevel(long orgid) {
        // Reads the org's longnumber in view "10", drops its last segment and loads the remaining
        // orgs ordered by level, then appends the org itself. For example longnumber "A!B!C" gives
        // the orgs numbered A and B, then orgid. Cached per thread per org id.
        return (List<Long>) ThreadCache.get(ThreadCacheKey.getAllSuperiorOrgIdsOrderByLevelKey(orgid),
                () -> {
                    List<Long> ids = new ArrayList<>();
                    if (orgid == 0) {
                        return ids;
                    }
                    QFilter f2 = new QFilter("view.number", "=", "10");
                    QFilter f3 = new QFilter("org", "=", Long.valueOf(orgid));
                    String longNumber = "";
                    try (DataSet ds = QueryServiceHelper.queryDataSet(PresetCashItemUtil.class.getName(),
                            "bos_org_structure", "longnumber", new QFilter[] {f2, f3}, null)) {
                        if (ds.hasNext()) {
                            Row row = ds.next();
                            longNumber = row.getString("longnumber");
                        }
                    }
                    // An org with no longnumber, or one starting with "!", gets an empty list, not
                    // even itself.
                    if (StringUtils.isBlank(longNumber) || longNumber.indexOf("!") == 0) {
                        return ids;
                    }
                    String[] numbers = StringUtils.substringBeforeLast(longNumber, "!").split("!");
                    QFilter numberFilter = new QFilter("org.number", "in", numbers);
                    try (DataSet ds = QueryServiceHelper.queryDataSet(PresetCashItemUtil.class.getName(),
                            "bos_org_structure", "org", new QFilter[] {f2, numberFilter}, "level")) {
                        while (ds.hasNext()) {
                            Row row = ds.next();
                            ids.add(row.getLong("org"));
                        }
                    }
                    // The org is appended last only when the level query did not already return
                    // it.
                    if (!ids.contains(orgid)) {
                        ids.add(orgid);
                    }
                    return ids;
                });
    }

    @SdkDeprecated
    public static BigDecimal getExchangeRate(Long exchangeTableID, Long sourceCurrencyID,
                                             Long targetCurrencyID, Date date) {
        // Returns null when no rate is configured.
        ExchangeRate exchangeRate = RateServiceHelper.getExchangeRate(sourceCurrencyID, targetCurrencyID, exchangeTableID, date);
        return exchangeRate == null ? null : exchangeRate.getValue();
    }

    @SdkDeprecated
    public static DataSet getEmptyDS(Class<?> clazz) {
        // Zero columns and no rows; the Algo name is derived from the caller's class.
        return Algo.create(clazz.getName() + "#emptyDs").createDataSet(Collections.emptyIterator(), new RowMeta(new Field[0]));
    }

    public static DataSet getEmptyDS(Class<?> clazz, RowMeta rowMeta) {
        // No rows but the given schema, for callers that need a typed empty dataset.
        return Algo.create(clazz.getName() + "#emptyDs").createDataSet(Collections.emptyIterator(), rowMeta);
    }

    public static int getRatePrecision(Long exchangeTableID, Long sourceCurrencyID, Long targetCurrencyID, Date date) {
        return RateServiceHelper.getRatePrecision(sourceCurrencyID, targetCurrencyID, exchangeTableID, date);
    }


    @Deprecated
    public static DynamicObject getExchangeRateInfo(Long exchangeTableID, Long sourceCurrencyID,
                                                    Long targetCurrencyID, Date date) {
        ORM orm = ORM.create();
        List<QFilter> filterList = new ArrayList<>();
        QFilter exchangeTableFilter = new QFilter("exctable", "=", exchangeTableID);
        filterList.add(exchangeTableFilter);
        QFilter sourceCurrencyFilter = new QFilter("orgcur", "=", sourceCurrencyID);
        filterList.add(sourceCurrencyFilter);
        QFilter targetCurrencyFilter = new QFilter("cur", "=", targetCurrencyID);
        filterList.add(targetCurrencyFilter);
        QFilter targetEnableFilter = new QFilter("enable", "=", "1");
        filterList.add(targetEnableFilter);
        if (date != null) {
            QFilter dateFilter = new QFilter("effectdate", "<=", date);
            filterList.add(dateFilter);
        }
        String selectFields = "id,excval,indirectexrate,precision,foreignexcid,effectdate";
        String orderBys = "effectdate desc";
        int top = 3;
        QFilter[] filters = new QFilter[filterList.size()];
        for (int i = 0; i < filterList.size(); i++) {
            filters[i] = filterList.get(i);
        }
        List<DynamicObject> list =
                orm.query(entityID_exchangeRate, selectFields, filters, orderBys, top);

        if (list != null) {
            if (list.size() == 0) {
                return null;
            } else if (list.size() == 1) {
                return list.get(0);
            } else {
                // 只取最新生效日期的汇率
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

                // 分别是实际汇率 账簿汇率（中间价） 参考汇率
                DynamicObject[] result = new DynamicObject[3];
                String dateStr = null;
                for (DynamicObject obj : list) {
                    if (dateStr == null) {
                        // Days are compared as yyyyMMdd text, so the time of day is ignored.
                        dateStr = format.format(obj.getDate("effectdate"));
                        resolve(result, obj);
                    } else {
                        // Rows are sorted newest first, so the first row from another day ends the
                        // scan.
                        if (!dateStr.equals(format.format(obj.getDate("effectdate")))) {
                            break;
                        } else {
                            resolve(result, obj);
                        }
                    }
                }

                return result[1] != null ? result[1] : (result[0] != null ? result[0] : result[2]);
            }
        } else {
            return null;
        }
    }

    /**
     * Sorts a rate row into a slot by foreignexcid: "1" to slot 0, "2" or empty to slot 1, "3" to
     * slot 2. Other codes are dropped, and a later row in the same slot replaces an earlier one.
     */
    private static void resolve(DynamicObject[] result, DynamicObject obj) {
        String excid = obj.getString("foreignexcid");
        if (excid.equals("1")) {
            result[0] = obj;
        } else if (excid.equals("2") || StringUtils.isEmpty(excid)) {
            result[1] = obj;
        } else if (excid.equals("3")) {
            result[2] = obj;
        }
    }

    /**
     * 获取ListView上的Filter
     *
     * @param view
     * @param fieldName
     * @return
     */
    public static List<Long> getCustomFilterIds(IFormView view, String fieldName) {
        // view must be a list view, otherwise the cast throws ClassCastException.
        IListView listView = (IListView) view;
        ControlFilters c = listView.getControlFilters();
        // No control filters gives null rather than an empty list, which getCustomFilterId treats
        // the same as empty.
        if (c == null) {
            return null;
        }
        List<Object> result = c.getFilter(fieldName);
        List<Long> ids = new ArrayList<>(result.size());
        for (Object v : result) {
            // Blank values are skipped; any other value must parse as a long or
            // NumberFormatException is thrown.
            if (!"".equals(v.toString())) {
                ids.add(Long.valueOf(v.toString()));
            }
        }
        return ids;
    }

    /**
     * First filter id, or null when there is none.
     */
    public static Long getCustomFilterId(IFormView view, String fieldName) {
        List<Long> list = getCustomFilterIds(view, fieldName);
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * get assistanttype info
     *
     * @param flexfield
     * @return
     */
    private static Map<Object, DynamicObject> getAsstacttypes(String flexfield) {
        Map<String, Map<Object, DynamicObject>> assMap;
        // 核算维度对象
        if (ThreadCache.get(ASSGRPMAP) == null) {
            QFilter q = new QFilter("flexfield", "=", flexfield);
            Map<Object, DynamicObject> asstacttypes = BusinessDataServiceHelper.loadFromCache(
                    "bd_asstacttype", "number,valuetype,valuesource,assistanttype, disprops",
                    new QFilter[] {q});
            assMap = new HashMap<>();
            assMap.put(flexfield, asstacttypes);
            ThreadCache.put(ASSGRPMAP, assMap);
            return asstacttypes;
        } else {
            assMap = (Map<String, Map<Object, DynamicObject>>) ThreadCache.get(ASSGRPMAP);
            if (assMap.containsKey(flexfield)) {
                return assMap.get(flexfield);
            }
            QFilter q = new QFilter("flexfield", "=", flexfield);
            Map<Object, DynamicObject> asstacttypes = BusinessDataServiceHelper.loadFromCache(
                    "bd_asstacttype", "number,valuetype,valuesource,assistanttype, disprops",
                    new QFilter[] {q});

            assMap.put(flexfield, asstacttypes);
            return asstacttypes;
        }
    }

    /**
     * 将核算维度json数据转为字符串
     *
     * @param valueJson json格式的核算维度
     * @param splitStr 拼接的分隔符
     * @return
     */
    public static String dealAssgrp(JSONObject valueJson, String splitStr) {
        StringBuilder itemsStr = new StringBuilder();
        for (Map.Entry<String, Object> entry : valueJson.entrySet()) {
            String k = entry.getKey();
            Object v = entry.getValue();
            Map<Object, DynamicObject> asstacttypes = getAsstacttypes(k);
            if (asstacttypes.isEmpty()) {
                continue;
            }
            if (asstacttypes.size() > 1) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("核算维度数据异常,flexfield = %s 重复",
                                "GLUtil_0", "fi-gl-common", new Object[0]), k));
            }
            DynamicObject asstacttype = asstacttypes.values().iterator().next();
            String assttype = asstacttype.getString("valuetype");
            String flexName = asstacttype.getString("name");
            String disprop = "";
            // disprops holds JSON whose disp.dispprop picks number, name or both; any parse
            // failure leaves disprop empty, which appendAssgrpProp renders as the name.
            if (StringUtils.isNotBlank(asstacttype.getString("disprops"))) {
                try {
                    Map<String, Object> map = (Map<String, Object>) SerializationUtils
                            .fromJsonString(asstacttype.getString("disprops"), Map.class);

                    disprop = (String) ((Map<String, Object>) map.get("disp")).get("dispprop");
                } catch (Exception e) {
                    // ignore
                }
            }
            if ("1".equals(assttype)) {// 核算维度的值类型选“基础资料”时
                String formid = asstacttype.getString("valuesource.id");
                if (formid == null) {
                    itemsStr.append(flexName).append(":").append(v).append(splitStr);
                } else {
                    BasedataEntityType entityType =
                            (BasedataEntityType) MetadataServiceHelper.getDataEntityType(formid);
                    String num = entityType.getNumberProperty();
                    String name = entityType.getNameProperty();
                    // The value goes through its string form, so an Integer, Long or numeric
                    // string id all load.
                    DynamicObject valueDyn = BusinessDataServiceHelper.loadSingleFromCache(
                            Long.parseLong(v + ""), formid, "id," + num + "," + name);
                    appendAssgrpProp(valueDyn, flexName, itemsStr, disprop, name, num, splitStr);
                }
            }
            if ("2".equals(assttype)) {// 核算维度的值类型选“辅助资料”时
                BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper
                        .getDataEntityType("bos_assistantdata_detail");
                String num = entityType.getNumberProperty();
                String name = entityType.getNameProperty();
                DynamicObject assistantdata = BusinessDataServiceHelper.loadSingleFromCache(v,
                        "bos_assistantdata_detail", "id," + num + "," + name);

                appendAssgrpProp(assistantdata, flexName, itemsStr, disprop, name, num, splitStr);
            }
            if ("3".equals(assttype)) {
                itemsStr.append(flexName).append(":").append(v).append(splitStr);
            }
        }
        // Trims the trailing separator: "A:1;B:2;" becomes "A:1;B:2".
        if (itemsStr.length() > 0) {
            itemsStr.setLength(itemsStr.length() - splitStr.length());
        }
        return itemsStr.toString();
    }

    /**
     * 将核算维度json数据转为字符串
     *
     * @param valueJson json格式的核算维度
     * @param splitStr 拼接的分隔符
     * @param formId2valueDyn [FormId[valueId, DynamicObject]]
     * @param formId2nameAndNumberProp [formId -> [numberPropName,namePropName]]
     * @return
     */
    public static String dealAssgrp(JSONObject valueJson,
                                    String splitStr,
                                    Map<String, Map<Object, DynamicObject>> formId2valueDyn,
                                    Map<String, String[]> formId2nameAndNumberProp) {
        StringBuilder itemsStr = new StringBuilder();
        Map<String, FlexProperty> flexPropertyMap = FlexUtils.batchGetFlexProperty(valueJson.keySet().toArray(new String[0]));

        for (Map.Entry<String, Object> entry : valueJson.entrySet()) {
            String k = entry.getKey();
            Object v = entry.getValue();
            // JSON parsing yields Integer for small numbers, while the preloaded maps are keyed by
            // the loaded ids, so the value is widened to Long before the lookup.
            if (v instanceof Integer) {
                v = Long.parseLong(v.toString());
            }
            FlexProperty flexProperty = flexPropertyMap.get(k);
            if (flexProperty == null) {
                continue;
            }
            String assttype = flexProperty.getValueType();
            String flexName = flexProperty.getName().getLocaleValue();
            String disprop = "";
            if (StringUtils.isNotBlank(flexProperty.getDisplayProp())) {
                try {
                    Map<String, Object> map = (Map<String, Object>) SerializationUtils
                            .fromJsonString(flexProperty.getDisplayProp(), Map.class);

                    disprop = (String) ((Map<String, Object>) map.get("disp")).get("dispprop");
                } catch (Exception e) {
                    // ignore
                }
            }
            if ("3".equals(assttype)) {
                itemsStr.append(flexName).append(":").append(v).append(splitStr);
            } else {
                //核算维度的值类型选“基础资料”或选“辅助资料”时
                String formId = flexProperty.getValueSource();
                // Assistant-type values always live in bos_assistantdata_detail, whatever the
                // value source says.
                if ("2".equals(flexProperty.getValueType())) {
                    //核算维度的值类型选“辅助资料”
                    formId = "bos_assistantdata_detail";
                }
                // A value missing from the preloaded map renders nothing, because appendAssgrpProp
                // returns on null.
                Map<Object, DynamicObject> idDynMap = formId2valueDyn.getOrDefault(formId, Collections.emptyMap());
                appendAssgrpProp(idDynMap.get(v), flexName, itemsStr, disprop, formId2nameAndNumberProp.get(formId)[1],
                        formId2nameAndNumberProp.get(formId)[0], splitStr);
            }
        }

        if (itemsStr.length() > 0) {
            itemsStr.setLength(itemsStr.length() - splitStr.length());
        }
        return itemsStr.toString();
    }

    /**
     * Runs the set overload for each (org, date) cell and stores a fresh form-id-to-value-ids map
     * in the same cell of formIdValueIdsMap. The flex-field and display-property maps are shared
     * across cells, so each flex field's metadata is resolved only once.
     */
    public static void batchDealAssgrp(Table<Long, Date, Set<String>> orgBookedDateAssGrpValTable,
                                       Map<String, String> flexFieldFormIdMap,
                                       Map<String, String[]> formIdDisplayPropMap,
                                       Table<Long, Date, Map<String, Set<Object>>> formIdValueIdsMap) {

        orgBookedDateAssGrpValTable.rowKeySet().stream().forEach(x -> {
            Map<Date, Set<String>> cachedFormIdValues = orgBookedDateAssGrpValTable.row(x);
            cachedFormIdValues.entrySet().stream().forEach(entry -> {
                Map<String, Set<Object>> formIdValueIds = new HashMap<String, Set<Object>>(64);
                GLUtil.batchDealAssgrp(entry.getValue(), flexFieldFormIdMap, formIdDisplayPropMap, formIdValueIds);
                formIdValueIdsMap.put(x, entry.getKey(), formIdValueIds);
            });
        });
    }

    /**
     * First step of batched rendering: collects, per form id, the value ids that must be loaded
     * before calling the four-argument dealAssgrp, and caches flex field to form id and form id to
     * {number, name} property names. Fields whose value type is neither "1" nor "2" never get a
     * cached form id, so they are examined on each occurrence and collect nothing.
     */
    public static void batchDealAssgrp(Set<String> flexValueJsonSet,
                                       Map<String, String> flexFieldFormIdMap,
                                       Map<String, String[]> formIdDisplayPropMap,
                                       Map<String, Set<Object>> formIdValueIdsMap) {
        for (String flexValueJson : flexValueJsonSet) {
            JSONObject flexValueMap = JSONObject.parseObject(flexValueJson);
            for (Map.Entry<String, Object> valueEntry : flexValueMap.entrySet()) {
                String flexField = valueEntry.getKey();
                // 值的类型可能不一致，此处原样收集
                Object value = valueEntry.getValue();
                String formId = flexFieldFormIdMap.get(flexField);
                if (formId == null) {
                    FlexProperty flexProperty = FlexUtils.getFlexProperty(flexField);
                    if ("1".equals(flexProperty.getValueType()) || "2".equals(flexProperty.getValueType())) {
                        formId = flexProperty.getValueSource();
                        if ("2".equals(flexProperty.getValueType())) {
                            formId = "bos_assistantdata_detail";
                        }
                        BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(formId);
                        String numProp = entityType.getNumberProperty();
                        String nameProp = entityType.getNameProperty();
                        flexFieldFormIdMap.put(flexField, formId);
                        formIdDisplayPropMap.put(formId, new String[]{numProp, nameProp});
                        Set<Object> valueIdSet = formIdValueIdsMap.computeIfAbsent(formId, k -> new HashSet<>(1));
                        valueIdSet.add(value);
                    }
                } else {
                    // A cached form id skips the metadata lookup and only records the value.
                    Set<Object> valueIdSet = formIdValueIdsMap.computeIfAbsent(formId, k -> new HashSet<>(1));
                    valueIdSet.add(value);
                }
            }
        }
    }


    // 按显示方式（1编码、2名称、3编码和名称）拼接核算维度值
    private static void appendAssgrpProp(DynamicObject basedata, String flexName,
                                         StringBuilder itemStr, String disprop, String nameProp,
                                         String numberProp, String splitStr) {
        if (null == basedata) {
            return;
        }
        if (null == disprop) {
            disprop = "2";
        }
        switch (disprop) {
            case "1":
                itemStr.append(flexName).append(":").append(basedata.getString(numberProp))
                        .append(splitStr);
                break;
            case "2":
                itemStr.append(flexName).append(":").append(basedata.getString(nameProp))
                        .append(splitStr);
                break;
            case "3":
                itemStr.append(flexName).append(":").append(basedata.getString(numberProp)).append(",")
                        .append(basedata.getString(nameProp)).append(splitStr);
                break;
            default:
                itemStr.append(flexName).append(":").append(basedata.getString(nameProp))
                        .append(splitStr);
                break;
        }
    }

    /**
     * 根据用户，业务组织，表单Id权限项权限
     *
     * @param permItemId
     * @param orgId
     * @param entityNum
     * @return
     */
    public static boolean hasPermission(String permItemId, Long orgId, String entityNum) {
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        return hasPermission(permItemId, orgIds, entityNum);
    }

    /**
     * 根据用户，业务组织列表，表单Id权限项权限
     *
     * @param permItemId
     * @param orgIds
     * @param entityNum
     * @return
     */
    public static boolean hasPermission(String permItemId, List<Long> orgIds, String entityNum) {
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        int result = PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), "DIM_ORG",
                orgIds, appId, entityNum, permItemId);
        return result == 1 ? true : false;
    }

    /**
     * Returns [org id, org name] pairs for orgs in the entity's control view that are control
     * units with fisaccounting set, limited to the user's permitted orgs unless the user has
     * permission on all orgs. When the entity has no control view, view id "16" is used. A null
     * permission result gives an empty list.
     */
    public static List<List<Object>> getAllUseOrg(String entityType) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // appid可固定
        String appid = "gl";
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(userId), appid,
                entityType, "47150e89000000ac");

        List<List<Object>> viewOrgIds = new ArrayList<>();
        if (result == null) {
            return viewOrgIds;
        }
        QFilter idsFilter = new QFilter("org", "in", result.getHasPermOrgs());
        // 具备做账组织
        String orgFuncPro = "org.fisaccounting";
        QFilter orgFuncFilter = new QFilter(orgFuncPro, "=", "1");
        // 获取单据控制视图
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
        String view = null;
        if (null == ctrlview) {
            view = "16";
        } else {
            view = ctrlview.getString("id");
        }
        QFilter f2 = new QFilter("view.id", "=", Long.valueOf(view));
        QFilter f3 = new QFilter("isctrlunit", "=", "1");
        QFilter[] qfilters = null;

        if (result.hasAllOrgPerm()) {
            qfilters = new QFilter[] {f2, f3, orgFuncFilter};
        } else {
            qfilters = new QFilter[] {idsFilter, f2, f3, orgFuncFilter};
        }

        try (DataSet dt = QueryServiceHelper.queryDataSet("getAllUseOrg", "bos_org_structure",
                "org.id,org.name", qfilters, null)) {
            while (dt.hasNext()) {
                Row row = dt.next();
                List<Object> par = new ArrayList<Object>(2);
                par.add(row.getLong("org.id"));
                par.add(row.getString("org.name"));
                viewOrgIds.add(par);
            }
        }
        return viewOrgIds;
    }

    /**
     * Picks the login org when it is in the list, otherwise the first org, as a string. An empty
     * list gives null.
     */
    public static String getDefaultUseOrg(List<List<Object>> col) {
        String defaultUseOrg = null;
        if (!col.isEmpty()) {
            defaultUseOrg = String.valueOf(col.get(0).get(0));
        }
        long longinOrg = RequestContext.get().getOrgId();
        for (List<Object> obj : col) {
            if (longinOrg == Long.parseLong(String.valueOf(obj.get(0)))) {
                defaultUseOrg = String.valueOf(longinOrg);
            }
        }
        return defaultUseOrg;
    }

    /**
     * Priority order: a page-cached "orgid", then a page-cached "deforg", otherwise the default
     * computed from permitted orgs, which is stored as "deforg" so later calls skip the permission
     * queries. Returns 0 when no org is available.
     */
    public static long getFilterInitDefOrgId(final IPageCache pageCache, final String entityId) {
        String orgidStr = pageCache.get("orgid");
        if (orgidStr != null) {
            return Long.parseLong(orgidStr);
        }
        long deforgId = 0;
        String deforg = pageCache.get("deforg");
        if (deforg == null) {
            deforg = getDefaultUseOrg(getAllUseOrg(entityId));
            if (deforg != null) {
                pageCache.put("deforg", deforg);
                deforgId = Long.parseLong(deforg);
            }
        } else {
            deforgId = Long.parseLong(deforg);
        }
        return deforgId;

    }

    /**
     * Get the error message from OperationResult<br>
     * if operation fail return the detail error message fromOperationResult;
     * 
     * @param result
     * @return
     */
    public static String getErrorInfoByOperationResult(OperationResult result) {
        StringBuilder msg = new StringBuilder();
        if (!result.isSuccess()) {
            int successCount = result.getSuccessPkIds().size();
            if (successCount > 0) {
                msg.append(String.format(ResManager.loadKDString("操作成功%d条数据，部分失败",
                        "GLUtil_2", "fi-gl-common", new Object[0]), successCount));
            } else {
                msg.append(ResManager.loadKDString("操作失败", "GLUtil_3", "fi-gl-common", new Object[0]));
            }
            List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
            for (IOperateInfo info : infos) {
                msg.append("\n");
                msg.append(info.getMessage());
            }
        }
        return msg.toString();
    }

    // 放入线程缓存的开账期间
    public static List<Long> getOpenPeriod(final long orgId, final long bookTypeId) {

        // Open periods for one org and book type, sorted ascending by id and cached per thread, so
        // isClosePeriod called repeatedly on one thread queries only once.
        return (List<Long>) ThreadCache.get(
                GLUtil.class.getName() + "#getOpenPeriod_" + orgId + "_" + bookTypeId, () -> {
                    QFBuilder qfBuilder = new QFBuilder();
                    qfBuilder.add("org", "=", orgId);
                    qfBuilder.add("booktype", "=", bookTypeId);
                    Map<Object, DynamicObject> openPeiodDynCache = BusinessDataServiceHelper
                            .loadFromCache("gl_openedperiod", "period.id", qfBuilder.toArray());
                    return openPeiodDynCache.values().stream()
                            .map(x -> x.getLong("period.id")).sorted(Comparator.comparing(x -> x))
                            .collect(Collectors.toList());
                });
    }

    /**
     * Result table: row key bookTypeId, column key org id, value that org's open period ids in
     * dataset order, not sorted as in getOpenPeriod. Orgs are queried in batches whose size comes
     * from a bill parameter with default 1000. Orgs with no open periods are absent from the
     * table.
     */
    public static Table<Long, Long, List<Long>> batchGetOpenPeriod(Collection<Long> orgIds, Long bookTypeId) {
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        Table<Long, Long, List<Long>> res = HashBasedTable.create();
        int batchSize = BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.bd.util.batchprocessutil.size", 1000);
        for (List<Long> batchList : Lists.partition(new ArrayList<>(orgIds), batchSize)) {
            DataSet openPeriodDataSet = QueryServiceHelper.queryDataSet("kd.fi.gl.util.GLUtil.batchGetOpenPeriod",
                    "gl_openedperiod", String.join(",", "org.id", "booktype.id", "period.id"), new QFilter[]{new QFilter("org", "in", batchList),
                            bookTypeFilter}, null);
            try {
                while (openPeriodDataSet.hasNext()) {
                    Row next = openPeriodDataSet.next();
                    long org = next.getLong("org.id");
                    // Reuses the org's list when it already has entries, otherwise starts a new
                    // one, so openPeriod is never null at the check below.
                    List<Long> openPeriod = CollectionUtils.isEmpty(res.get(bookTypeId, org)) ? new ArrayList<>() : res.get(bookTypeId, org);
                    if (openPeriod != null) {
                        openPeriod.add(next.getLong("period.id"));
                    }
                    res.put(bookTypeId, org, openPeriod);
                }
            } finally {
                if (openPeriodDataSet != null) {
                    openPeriodDataSet.close();
                }

            }
        }
        return res;

    }

    /**
     * Evicts only the local-cache entry for the org and book type; the per-thread list from
     * getOpenPeriod uses a separate ThreadCache key and is untouched.
     */
    public static void removeOpenedPeriodCache(long orgId, long booktypeId) {
        CacheKey key = CacheKey.getCacheKey(CacheKeyPrefix.GL_OPENPERIOD, orgId, booktypeId);
        LocalCacheHelper.remove(key);
    }

    @SdkDeprecated
    public static Date getEndDate() {
        try {
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
            return dt.parse("2999-12-31");
        } catch (ParseException e) {
            throw new KDBizException(
                    ResManager.loadKDString("日期解析异常", "GLUtil_4", "fi-gl-common", new Object[0]));
        }
    }

    /**
     * Parsed in the JVM default time zone; a parse error is reported as a KDBizException.
     */
    public static Date getInitBeginDate() {
        try {
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
            return dt.parse("1900-01-01");
        } catch (ParseException e) {
            throw new KDBizException(
                    ResManager.loadKDString("日期解析异常", "GLUtil_4", "fi-gl-common", new Object[0]));
        }
    }

    /**
     * Looks up by the constant's entity key.
     */
    public static IFormView getSpecifiedUpperFormView(IFormView curView, Constant formConstant) {
        return getSpecifiedUpperFormView(curView, formConstant.getEntityKey());
    }

    /**
     * 获取指定的 上游form
     * 
     * @param curView
     * @param formKey
     * @return
     */
    public static IFormView getSpecifiedUpperFormView(IFormView curView, final String formKey) {
        String curPageId = curView.getPageId();
        IFormView originalView = curView;
        // 当 不存在父节点 时 停止
        while ((!StringUtils.isEmpty(curPageId)) && (!Objects.isNull(curView))) {
            if (formKey.equals(curView.getEntityId())) {
                return curView;
            }
            // 不匹配时切换到父页面继续查找
            curPageId = curView.getFormShowParameter().getParentPageId();
            curView = originalView.getViewNoPlugin(curPageId);
        }
        return null;
    }

    /**
     * 注册 F7选择前监听器，追加自定义过滤条件
     * 
     * @param f7Control
     * @param customsFilters
     * @param idNeedClearOriginal 是否清空原有过滤条件
     */
    public static void registerListener(final BasedataEdit f7Control,
            final List<QFilter> customsFilters, final boolean idNeedClearOriginal) {
        f7Control.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            if (idNeedClearOriginal) {
                filters.clear();
            }
            filters.addAll(customsFilters);
            f7Control.getFieldKey();
        });
    }

    /**
     * Only String input is parsed; any other type, Long included, throws IllegalStateException,
     * and null throws NullPointerException while building the message.
     */
    public static Long transferStr2Long(final Object strID) {
        if (strID instanceof String) {
            return Long.parseLong(strID.toString());
        }
        throw new IllegalStateException("error transfer at Object: " + strID.toString());
    }

    /**
     * 实现集合类以String存储id转为long 存储, 主要为了避免集合类一会是long，一会为string的细节问题
     * 
     * @param toTrans
     * @param resCol
     * @return
     */
    public static Collection<Long> groupTransferStr2Long(final Iterable toTrans,
            Collection<Long> resCol) {
        Objects.requireNonNull(resCol, "illegal method invoke for result collection param");
        Objects.requireNonNull(toTrans, "illegal method invoke for toTrans param");
        toTrans.forEach(objID -> {
            resCol.add(Long.parseLong(objID.toString()));
        });
        return resCol;
    }

    /**
     * Renders a stored assist group as text with ";" between dimensions, cached per thread per id.
     * A missing row renders as "".
     */
    public static String assgrpId2String(Long assgrpid) {
        return (String) ThreadCache.get("GLUtil.assgrpId2String." + assgrpid.toString(), () -> {
            DynamicObject assgrp = QueryServiceHelper.queryOne("gl_assist", "assvals",
                    new QFilter[] {new QFilter("id", "=", assgrpid)});
            if (assgrp == null) {
                return "";
            }
            String value = assgrp.getString("assvals");
            return dealAssgrp(JSONObject.parseObject(value), ";");
        });
    }

    /**
     * 通过基准币以及目标币判断汇率类型
     * 
     * @param baseCur 基准币
     * @param targetCur 目标币
     * @return true 如果是 直接汇率 false 为 间接汇率
     */
    public static boolean isDirectRate(long baseCur, long targetCur, Date date) {
        // The rate type's boolean value is negated, so true here means a direct rate.
        RateType rateType = RateServiceHelper.getRateType(baseCur, targetCur, date);
        return !rateType.getValue();
    }

    /**
     * Amount precision, cached per thread under a key tagged "amt".
     */
    public static int getCurrencyScale(Long currencyId) {
        return (Integer) ThreadCache.get(ThreadCacheKey.getCurrencyPrecisionKey(currencyId, "amt"),
                () -> BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency")
                        .getInt("amtprecision"));
    }

    /**
     * Price precision, cached under a key tagged "pri" so it does not collide with the amount
     * precision.
     */
    public static int getCurrencyPriceScale(Long currencyId) {
        return (Integer) ThreadCache.get(ThreadCacheKey.getCurrencyPrecisionKey(currencyId, "pri"),
                () -> BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency")
                        .getInt("priceprecision"));
    }

    /**
     * 多个qfilter序列化拼接
     * 
     * @param filters
     * @return
     */
    public static String serializeQFilter(QFilter... filters) {
        return Arrays.stream(filters).filter(Objects::nonNull).map(QFilter::toSerializedString)
                .collect(Collectors.joining("|"));
    }

    /**
     * 多个qfilter的序列化参数字符串反序列化
     * 
     * @param filterStr
     * @return
     */
    public static QFilter[] deserializeQFilter(String filterStr) {
        return Arrays.stream(StringUtils.split(filterStr, "|")).map(QFilter::fromSerializedString)
                .collect(Collectors.toList()).toArray(new QFilter[0]);
    }

    /**
     * Sends one client action whose argument is a one-element array holding an array of
     * {"type":"keyDown","shortCuts":key} objects, one per key.
     */
    public static void setShortCuts(Collection<String> shortCuts, IFormView view) {
        JSONArray arrayItem = new JSONArray();
        shortCuts.forEach(shortcut -> {
            arrayItem.add(new JSONObject(
                    ImmutableMap.of("type", "keyDown", "shortCuts", shortcut)));
        });
        JSONArray jsonArray = new JSONArray(Collections.singletonList(arrayItem));
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.addAction("setShortCuts", jsonArray);
    }


    // 计算HashMap的初始容量(n / 0.75 + 1)
    public static int calInitialCapacity(int n) {
        // Sizes a HashMap so n entries stay under the 0.75 load factor: n = 12 gives 12 / 0.75 + 1
        // = 17.
        return (int) (n / 0.75f + 1.0f);
    }

    /**
     * 判断是否是最新版本过滤条件
     * 
     * @param qFilter
     * @return
     */
    public static boolean isLastVersionFilter(QFilter qFilter) {
        return qFilter.getProperty().equals("enddate") && qFilter.getCP().equals("=")
                && qFilter.getValue().equals(getEndDate());
    }

    /**
     * 判断该期间是否是关闭期间
     *
     * @return true表示是关闭期间
     */
    public static boolean isClosePeriod(long orgId, long bookTypeId, long periodId) {
        boolean result = true;
        List<Long> openPeriod = getOpenPeriod(orgId, bookTypeId);
        // 开账期间范围之内才可编辑
        if (!CollectionUtils.isEmpty(openPeriod) && openPeriod.contains(periodId)) {
            result = false;
        }

        // 账簿当前期间及之后的期间也视为未关闭
        AccountBookInfo bookDyn = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (bookDyn != null) {
            long curPeriod = bookDyn.getCurPeriodId();
            if (periodId == curPeriod) {
                result = false;
            } else {
                // Both dates default to now, so when either period row is missing after() is false
                // and the result is unchanged.
                Date beginDate = new Date();
                Date curEnddate = new Date();
                DynamicObjectCollection periodDyn =
                        QueryServiceHelper.query("bd_period", "id,begindate,enddate",
                                new QFilter("id", "in", Arrays.asList(periodId, curPeriod)).toArray());
                for (DynamicObject dyn : periodDyn) {
                    long id = dyn.getLong("id");
                    if (id == periodId) {
                        beginDate = dyn.getDate("begindate");
                    } else if (id == curPeriod) {
                        curEnddate = dyn.getDate("begindate");
                    }
                }

                // 期间开始日期晚于当前期间开始日期，视为未关闭
                if (beginDate.after(curEnddate)) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * 获取币别金额精度，优先取对象上的精度字段，取不到时按币别id加载
     * 
     * @param currencyDyn
     * @return
     */
    public static int getCurrencyScale(DynamicObject currencyDyn) {
        return (Integer) ThreadCache.get(
                ThreadCacheKey.getCurrencyPrecisionKey((Long) currencyDyn.getPkValue()), () -> {
                    int scale;
                    try {
                        scale = currencyDyn.getInt("amtprecision");
                    } catch (Exception e) {
                        scale = GLUtil.getCurrencyScale((Long) currencyDyn.getPkValue());
                    }
                    return scale;
                });
    }


    /**
     * 根据动态对象 dynamicObject获取相应的 属性 propName的动态对象类型
     */
    public static DynamicObjectType getDTByPropName(DynamicObject dynamicObject, String propName) {
        if (dynamicObject.getDataEntityType() instanceof MainEntityType) {
            MainEntityType entityType = (MainEntityType) dynamicObject.getDataEntityType();
            IDataEntityProperty property = entityType.findProperty(propName);
            if (property instanceof IComplexProperty) {
                return (DynamicObjectType) ((IComplexProperty) property)
                        .getComplexType(dynamicObject);
            } else {
                throw new KDBizException("property not instance of IComplexProperty");
            }

        }
        throw new KDBizException("dynamic object not instance of MainEntityType");
    }

    /**
     * Builds a Guava cache capped at maximumSize entries, pre-filled with every object that
     * matches initFilters; misses load one object at a time through getCacheLoader. A pre-fill
     * larger than the cap evicts entries straight away, and those are reloaded on demand.
     */
    public static LoadingCache<Long, DynamicObject> getDyoLoadingCache(String entityName,
            String selectFields, long maximumSize, QFilter... initFilters) {
        LoadingCache<Long, DynamicObject> cache = CacheBuilder.newBuilder().maximumSize(maximumSize)
                .build(getCacheLoader(entityName, selectFields));
        // The raw Map cast assumes the loaded keys are Long primary keys.
        Map<Long, DynamicObject> collect = (Map) BusinessDataServiceHelper
                .loadFromCache(entityName, selectFields, initFilters).entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));
        cache.putAll(collect);
        return cache;
    }

    /**
     * CacheLoader.from wraps the single-object load; a null result from the load makes Guava throw
     * InvalidCacheLoadException.
     */
    private static CacheLoader<Long, DynamicObject> getCacheLoader(final String entityName,
            final String selectFields) {
        return CacheLoader.from(
                pk -> BusinessDataServiceHelper.loadSingleFromCache(pk, entityName, selectFields));
    }


    public static Set<String> getBudgetTypes() {
        // A fresh copy on every call keeps the shared set unchanged.
        return new HashSet<>(budgetTypes);
    }

    /**
     * Maps in the collection's iteration order into a new list.
     */
    public static <T, U> List<T> extractToList(Collection<U> collection, Function<U, T> mapper) {
        return collection.stream().map(mapper).collect(Collectors.toList());
    }

    /**
     * Only audited vouchers ("C") are restricted: they may change cash-flow items when the
     * mdifyauditcfitem parameter allows it (default true) or the voucher's period is closed. Every
     * other status returns true.
     */
    public static boolean isCurrentVoucherAllowModifyCF(long orgId, long bookTypeId,
                                                        long vchPeriodId, String billStatus) {
        // 当前凭证是已审核状态
        if ("C".equals(billStatus)) {
            // 当前参数审核后可修改现金流量，或者凭证期间已关闭，则允许修改
            boolean isAllowAuditModifyCFItem =
                    SystemParamHelper.getBooleanParam("mdifyauditcfitem", orgId, true);
            if (!isAllowAuditModifyCFItem && !isClosePeriod(orgId, bookTypeId, vchPeriodId)) {
                return false; // 不允许
            }
        }
        return true;
    }

    /**
     * Joins filters with " | ", writing "null" for null entries and cutting each to 500 characters
     * plus a count: a 620-character filter keeps 500 characters followed by "--ignore 120 chars --
     * ".
     */
    public static String formatFilterAsString(Stream<QFilter> filterStream) {
        return org.apache.commons.lang3.StringUtils
                .join(filterStream.map(x -> {
                    if (null == x) {
                        return "null";
                    }
                    String fullString = x.toString();
                    return fullString.length() <= FILTER_LEN_LIMIT ? fullString
                            : fullString.substring(0, FILTER_LEN_LIMIT)
                                    + String.format("--ignore %s chars -- ",
                                            fullString.length() - FILTER_LEN_LIMIT);
                }).collect(Collectors.toList()), " | ");
    }

    /**
     * 将单个qfilter的value统一转化为List类型的value，如果value本身是collection则展开其元素
     * 
     * @param value
     * @return
     * @see QFilter#QFilter(String name, String cp, Object value)
     */
    public static List<Object> getValuesFromQFilterValue(Object value) {
        List<Object> res = new ArrayList<>(8);
        if (value instanceof Collection) {
            res.addAll((Collection<?>) value);
        } else {
            res.add(value);
        }
        return res;
    }


    // 查询余额表
    public static DataSet queryBalanceByAssist(MainEntityType ormBalanceEntity, String selectors,
            QFilter[] filters, String queryOrder, int limit, String entity) {
        Preconditions.checkArgument(ormBalanceEntity != null);
        ORM orm = ORM.create();
        orm.setDataEntityType(entity, ormBalanceEntity);

        // With debug trace on, each filter's text is truncated to 1000 characters before logging.
        if (DebugTrace.enable()) {
            LOG.info("balance_query filters :{}, order: {}, limit: {}",
                    String.join(" | ", Arrays.asList(filters).stream()
                            .map(x -> org.apache.commons.lang3.StringUtils.truncate(x.toString(), 1000))
                            .collect(Collectors.toList())),
                    queryOrder, limit);
        }

        long qTick = System.currentTimeMillis();
        DataSet balance = orm.queryDataSet(GLUtil.class.getName(), entity, selectors,
                Arrays.asList(filters).toArray(new QFilter[0]), queryOrder, limit);
        // DataSet分析并不会实际查询，第一次被使用时才会实际查询，所以执行耗时没参考意义
        LOG.info("query balance table cost: {}", System.currentTimeMillis() - qTick);
        return balance;
    }

    /**
     * Compares element by element over a1's length and returns the first non-zero result: [1,2,3]
     * against [1,3,0] gives -1. a2 must be at least as long as a1, or an index exception is
     * thrown.
     */
    public static int compareLongArr(long[] a1, long[] a2) {
        // 逐位比较，返回首个不相等元素的比较结果
        return IntStream.range(0, a1.length).map(i -> Long.compare(a1[i], a2[i]))
                .filter(i -> i != 0).findFirst().orElse(0);
    }

    /**
     * 主要用来排序，原则上相同类型的可比较，null 排在最后，类型混杂时以 obj1 的类型为准
     * 
     * @param obj1
     * @param obj2
     * @return
     */
    public static int compareObj(Object obj1, Object obj2) {
        int compare;
        if (obj1 == null && obj2 == null) {
            compare = 0;
        } else if (obj1 == null) {
            compare = 1;
        } else if (obj2 == null) {
            compare = -1;
        } else if (obj1 instanceof Long) {
            compare = Long.compare((Long) obj1, (Long) obj2);
        } else if (obj1 instanceof Integer) {
            compare = Integer.compare((Integer) obj1, (Integer) obj2);
        } else if (obj1 instanceof String) {
            compare = ((String) obj1).compareTo((String) obj2);
        } else if (obj1 instanceof Timestamp) {
            compare = ((Timestamp) obj1).compareTo((Timestamp) obj2);
        } else if (obj1 instanceof BigDecimal) {
            compare = ((BigDecimal) obj1).compareTo((BigDecimal) obj2);
        } else if (obj1 instanceof Date) {
            compare = ((Date) obj1).compareTo((Date) obj2);
        } else {
            compare = 0;
            LOG.info(String.format("undeal type : [%s, %s]", obj1.getClass(), obj2.getClass()));
        }
        return compare;
    }

    /**
     * Any serialization failure is logged and rethrown as a systemError KDException.
     */
    public static String toJsonStr(Object obj) {
        try {
            return JSONUtils.toString(obj);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new KDException(BosErrorCode.systemError, e);
        }
    }

    /**
     * 根据精度处理方式获取舍入模式
     * 
     * @param precisionAccount
     * @return
     */
    @Deprecated
    public static int getRoundMode(String precisionAccount) {
        switch (precisionAccount) {
            case "2":
                return BigDecimal.ROUND_DOWN;
            case "3":
                return BigDecimal.ROUND_UP;
            case "1":
            default:
                return BigDecimal.ROUND_HALF_UP;
        }
    }

    /**
     * Orders objects by the long arrays pulled from them, using compareLongArr's
     * element-by-element rule.
     */
    public static <T> Comparator<T> longArrComparator(Function<T, long[]> extractor) {
        return (o1, o2) -> compareLongArr(extractor.apply(o1), extractor.apply(o2));
    }

    /**
     * A blank entityId fails with IllegalArgumentException before any metadata lookup.
     */
    public static String getEntityDisplayName(String entityId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(entityId), "blank entityId:" + entityId);
        return EntityMetadataCache.getDataEntityType(entityId).getDisplayName().getLocaleValue();
    }


    /**
     * 获取单据头字段
     *
     * @param entityId
     * @return
     */
    public static List<String> getHeadFieldsByMainEntityType(String entityId) {
        MainEntityType userEntity = MetadataServiceHelper.getDataEntityType(entityId);
        List<String> headFields = new ArrayList<>(10);
        DataEntityPropertyCollection properties = userEntity.getProperties();
        for (IDataEntityProperty property : properties) {
            if (!(property instanceof EntryProp)) {
                headFields.add(property.getName());
            }
        }
        return headFields;
    }
}
