/*
 * Returns general-ledger balance data sets and, for queries filtered by assist dimensions, extends
 * the balance entity at runtime with those dimensions. queryBalance picks one of four outcomes in
 * order: an empty result for a zero period, the OLAP service, the plain balance executor when no
 * assist dimension is filtered, or the ORM path. The ORM path converts the request with
 * balanceParamToQueryParam, then asks buildDynamicORMAssistOnBalance for a cloned entity type,
 * extra filters and extra select columns. Flex-field properties come from a process-local cache
 * under one fixed key, which is filled or refreshed by loadAllAssistTypeToCache.
 */
package kd.fi.gl.acctv2.service.impl;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acct.action.FormulaOlapTransService;
import kd.fi.gl.acctv2.service.IBalanceService;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.util.FlexUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * @Description: 余额服务实现类
 */
public class BalanceServiceImpl implements IBalanceService {
    /**
     * Written to only from debugTraceLogPrint, so it logs nothing unless debug tracing is on.
     */
    private final static Log log = LogFactory.getLog(BalanceServiceImpl.class);
    /**
     * Type id passed to FlexEntityMetaUtils.getFlexProperties when the full set of
     * assist-dimension flex properties is loaded.
     */
    private static final int ASSIST_FLEX_TYPE_ID = 2;

    /**
     * param and its assist-dimension map must be non-null, because the OLAP check reads the map's
     * key set before any other branch.
     */
    @Override
    public DataSet queryBalance(String selector, Long[] orgIds, long bookTypeId, long accountTableId, long beginPeriodId, long endPeriodId, BalanceQueryParam param) {
        //如果起期或者止期为0，则直接返回空结果集
        if (beginPeriodId == 0 || endPeriodId == 0) {
            // Builds a data set with no fields and no rows, so callers get an empty result rather
            // than null.
            Algo algo = Algo.create("query");
            RowMeta rowMeta = new RowMeta(new Field[0]);
            DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
            return builder.build();
        }
        //如果满足条件走OLAP
        if (FormulaOlapTransService.enableOlapQuery(selector, param.getAssistflexToValsMap().keySet(), beginPeriodId, endPeriodId, param.isSubstractPL())) {
            return FormulaOlapTransService.floatAcctQueryOlapBalance(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param);
        }
        //走ORM查询余额接口
        debugTraceLogPrint(param.toString());
        if (MapUtils.isNotEmpty(param.getAssistflexToValsMap())) {
            return queryBalanceByORM(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param);
        } else {
            return queryBalanceNonAssist(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param);
        }
    }

    private DataSet queryBalanceNonAssist(String selector, Long[] orgIds, long bookTypeId, long accountTableId, long beginPeriodId, long endPeriodId, BalanceQueryParam balanceQueryParam) {
        QueryParam param = balanceParamToQueryParam(balanceQueryParam);
        return BalanceQueryExecutor.getInstance().getBalance(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param);
    }

    /**
     * Starts from the same QueryParam as the non-assist path, then swaps in the extended entity
     * type and adds the assist filters and columns, so currency, unit, account and common-assist
     * filters still apply.
     */
    private DataSet queryBalanceByORM(String selector, Long[] orgIds, long bookTypeId, long accountTableId, long beginPeriodId, long endPeriodId, BalanceQueryParam balanceQueryParam) {
        QueryParam param = balanceParamToQueryParam(balanceQueryParam);
        //ORM接口，需要根据过滤值构建ORM查询，补充字段
        Map<String, Set<Object>> assistflexToValsMap = balanceQueryParam.getAssistflexToValsMap();
        Triple<MainEntityType, List<QFilter>, List<String>> triple = buildDynamicORMAssistOnBalance(assistflexToValsMap);
        param.setBalEntityType(triple.getLeft());
        param.getCustomFilter().addAll(triple.getMiddle());
        // Appends one aliased column per known flex field, e.g. selector "a,b" with key "x"
        // becomes "a,b,assgrp_x.assval x".
        selector += "," + Joiner.on(",").join(triple.getRight());
        DataSet balance = BalanceQueryExecutor.getInstance().getBalance(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param);
        return balance;
    }

    private void debugTraceLogPrint(String logStr) {
        if (DebugTrace.enable()) {
            log.info(logStr);
        }
    }


    /**
     * The common-assist map is iterated directly, so it must be non-null even when it is empty.
     */
    private QueryParam balanceParamToQueryParam(BalanceQueryParam balanceQueryParam) {
        QueryParam queryParam = new QueryParam();
        //币别
        Set<Long> currencyIds = balanceQueryParam.getCurrencyIds();
        // Currency, measure unit and account filters are set only when non-empty; otherwise the
        // executor gets no restriction on them.
        if (CollectionUtils.isNotEmpty(currencyIds)) {
            queryParam.setCurrencyIds(currencyIds.toArray(new Long[currencyIds.size()]));
        }
        //计量单位
        Set<Long> measureUnitIds = balanceQueryParam.getMeasureUnitIds();
        if (CollectionUtils.isNotEmpty(measureUnitIds)) {
            queryParam.setMeasureUnitIds(measureUnitIds.toArray(new Long[measureUnitIds.size()]));
        }
        //科目
        Set<Long> accountIds = balanceQueryParam.getAccountIds();
        if (CollectionUtils.isNotEmpty(accountIds)) {
            queryParam.setAccountFilter(new QFilter("id", "in", accountIds));
        }
        //特殊科目
        queryParam.setSpecialAccount(balanceQueryParam.isSpecialAccount());
        queryParam.setSubstractPL(balanceQueryParam.isSubstractPL());
        //核算维度
        Map<String, Set<Long>> comAssistToValsMap = balanceQueryParam.getComassitToValsMap();
        // A dimension whose value set is empty adds no filter, so it does not narrow the query.
        for (Map.Entry<String, Set<Long>> comAssistEntry : comAssistToValsMap.entrySet()) {
            if (CollectionUtils.isNotEmpty(comAssistEntry.getValue())) {
                queryParam.getCustomFilter().add(new QFilter(comAssistEntry.getKey(), "in", comAssistEntry.getValue()));
            }
        }
        return queryParam;
    }

    /**
     * 动态构建余额表辅助维度的属性。用于多核算查询
     *
     * @param flexFilter 空集合表无值过滤
     */
    public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnBalance(Map<String, Set<Object>> flexFilter) {
        try {
            Map<String, FlexProperty> propInfos = batchGetFlexProperty(flexFilter.keySet().toArray(new String[0]));
            MainEntityType balEntity = (MainEntityType)EntityMetadataCache.getDataEntityType("gl_balance").clone();
            List<QFilter> qFilters = new ArrayList<>(propInfos.size());
            List<String> selectFields = new ArrayList<>(propInfos.size());

            for (Map.Entry<String, FlexProperty> entry : propInfos.entrySet()) {
                //辅助维度的主属性，分文本和基础资料
                FlexProperty flexProperty = entry.getValue();
                //空的就是查询文本
                DynamicObjectType type = StringUtils.isEmpty(flexProperty.getValueSource()) ? (DynamicObjectType) ((DynamicObjectType) EntityMetadataCache.getDataEntityType("gl_assist_txt")).clone() : (DynamicObjectType) ((DynamicObjectType) EntityMetadataCache.getDataEntityType("gl_assist_bd")).clone();
                BasedataProp prop = new BasedataProp();
                // Every added property uses the same balance column fassgrpid as its join key, and
                // each joins to a different assist table row set through its own name.
                prop.setAlias("fassgrpid");
                prop.setName("assgrp_" + entry.getKey());
                prop.setComplexType(type);
                ((LongProp) type.getProperties().get("id")).setAlias("fid");
                balEntity.addProperty(prop);
                String flexField = "assgrp_" + entry.getKey();
                // With values given, the asstype and assval conditions act as plain filters, so
                // balance rows without a matching assist record are dropped.
                if (!flexFilter.get(entry.getKey()).isEmpty()) {
                    //非在无值，不能左连接。否则gl_assist_bd可能为空
                    qFilters.add(new QFilter(flexField + ".asstype", "=", entry.getKey()));
                    qFilters.add(new QFilter(flexField + ".assval", "in", flexFilter.get(entry.getKey())));
                } else {
                    //核算项算指定维度的无值，则左连接
                    qFilters.add(QFilter.join(flexField, flexField + ".hg", new QFilter(flexField + ".asstype", "=", entry.getKey()), ORMHint.JoinHint.LEFT, false));
                }

                selectFields.add(String.format("%s.assval %s", flexField, entry.getKey()));
            }
            return Triple.of(balEntity, qFilters, selectFields);
        } catch (CloneNotSupportedException e) {
            throw new KDException(e, BosErrorCode.systemError, new Object[0]);
        }
    }

    /**
     * 批量获取核算项的核算维度属性
     */
    public static Map<String, FlexProperty> batchGetFlexProperty(String... flexFields) {
        Set<String> flexFieldSet = Arrays.stream(flexFields).collect(Collectors.toSet());
        Map<String, FlexProperty> flexPropMap = LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.ASSGRP_FLEXFIELD_PROPERTY, new Object[0]), Map.class);
        // No cache yet: the non-forced load checks the cache again under its lock, so concurrent
        // first calls build the map once.
        if (null == flexPropMap) {
            flexPropMap = loadAllAssistTypeToCache(false);
        } else if (!flexPropMap.keySet().containsAll(flexFieldSet)) {
            // Some requested fields are missing: re-read under the lock and force a reload only if
            // they are still missing, so threads that waited do not reload again.
            synchronized (FlexUtils.class) {
                flexPropMap = LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.ASSGRP_FLEXFIELD_PROPERTY, new Object[0]), Map.class);
                if (flexPropMap == null || !flexPropMap.keySet().containsAll(flexFieldSet)) {
                    flexPropMap = loadAllAssistTypeToCache(true);
                }
            }
        }

        // The returned map is a new map, so callers can change it without touching the cached one.
        return (Map) flexPropMap.entrySet().stream().filter((x) -> {
            return flexFieldSet.contains(x.getKey());
        }).collect(Collectors.toMap((x) -> {
            return x.getKey();
        }, (x) -> {
            return x.getValue();
        }));
    }

    /**
     * 加载核算维度属性到缓存
     *
     * @param isForce 是否强制加载
     */
    private static synchronized Map<String, FlexProperty> loadAllAssistTypeToCache(boolean isForce) {
        Map<String, FlexProperty> flexPropMap;
        if (isForce) {
            List<FlexProperty> allFlexProperties = FlexEntityMetaUtils.getFlexProperties(ASSIST_FLEX_TYPE_ID);
            flexPropMap = (Map) allFlexProperties.stream().collect(Collectors.toMap((x) -> {
                return x.getFlexField();
            }, (x) -> {
                return x;
            }));
            LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.ASSGRP_FLEXFIELD_PROPERTY, new Object[0]), flexPropMap);
        } else {
            flexPropMap = LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.ASSGRP_FLEXFIELD_PROPERTY, new Object[0]), Map.class);
            if (null == flexPropMap) {
                List<FlexProperty> allFlexProperties = FlexEntityMetaUtils.getFlexProperties(ASSIST_FLEX_TYPE_ID);
                flexPropMap = (Map) allFlexProperties.stream().collect(Collectors.toMap((x) -> {
                    return x.getFlexField();
                }, (x) -> {
                    return x;
                }));
                LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.ASSGRP_FLEXFIELD_PROPERTY, new Object[0]), flexPropMap);
            }
        }

        return flexPropMap;
    }
}
