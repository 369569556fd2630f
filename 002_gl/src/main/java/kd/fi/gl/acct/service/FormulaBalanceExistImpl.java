/*
 * Builds, for each account, the set of assist (flex) values that actually occur in balance data,
 * so that formula assist parameters can be narrowed to combinations that have records.
 * queryAccountToAssistByBalance checks its input, flattens the requested values with
 * transformFlexToValIdsMap, and calls getBalance. getBalance runs one ORM query on gl_balance and
 * one on gl_balance_log through ormQueryDataSet, unions them with mergeDataSets and groups by
 * every column to drop duplicate rows. The rows are then folded into an account → flex → values
 * map, which the caller receives unless a size limit was hit.
 */
package kd.fi.gl.acct.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.collections.MapUtils;

public class FormulaBalanceExistImpl {
    private static final Log LOG = ExtLogFactory.getLog(FormulaBalanceExistImpl.class);

    /**
     * Returns null, not an empty map, when any input is empty, when more than six flexes are
     * requested, or when more than 100000 rows were read; an empty map means the query matched no
     * rows.
     */
    public Map<Long, Map<String, Set<Object>>> queryAccountToAssistByBalance(Long[] orgIds, long bookTypeId, long accountTableId, long endPeriodId, Collection<Long> accountMasterIds, Map<String, Set<Object>> flexToValIdsParamMap) {
        if (orgIds == null || orgIds.length == 0 ||
                CollectionUtils.isEmpty(accountMasterIds) ||
                MapUtils.isEmpty(flexToValIdsParamMap) ||
                flexSizeLimit(flexToValIdsParamMap.size())) {
            return null;
        }

        // Keyed by the account value of each row; each inner map holds the distinct values seen
        // per requested flex.
        Map<Long, Map<String, Set<Object>>> resultMap = Collections.synchronizedMap(new HashMap<>(64));

        Map<String, Set<Object>> balanceFlexToValsMap = transformFlexToValIdsMap(flexToValIdsParamMap);

        // Flexes whose requested value set was null or empty were dropped by the flattening step,
        // so they are not read from the rows either.
        Set<String> flexs = balanceFlexToValsMap.keySet();
        int balanceCount = 0;

        try (DataSet balanceFlexDataSet = getBalance(orgIds, bookTypeId, accountTableId, endPeriodId, accountMasterIds, balanceFlexToValsMap)) {
            for (Row row: balanceFlexDataSet) {
                // The check runs before the increment, so a result with exactly 100000 rows is
                // kept whole, while a 100001st row pushes the count to 100001 and makes the check
                // after the loop return null.
                if (balanceSizeLimit(balanceCount)) {
                    break;
                }
                balanceCount++;
                Long accountId = row.getLong("account");
                Map<String, Set<Object>> flexToValIdsMap = resultMap.computeIfAbsent(accountId, k -> Collections.synchronizedMap(new HashMap<>(64)));
                flexs.forEach(flex -> {
                    // A row with no value for a flex adds null to that flex's set.
                    Set<Object> valSet = flexToValIdsMap.computeIfAbsent(flex, k -> Collections.synchronizedSet(new HashSet<>(64)));
                    valSet.add(row.get(flex));
                });
            }
        }

        // A scan stopped by the limit yields null rather than a partial map.
        if (balanceSizeLimit(balanceCount)) {
            return null;
        }

        return resultMap;
    }

    private boolean flexSizeLimit(int flexCount) {
        return flexCount > 6;
    }

    private boolean balanceSizeLimit(int balanceCount) {
        return balanceCount > 100000;
    }

    /**
     * 获取会计余额数据
     *
     * @return 会计余额数据
     */
    private DataSet getBalance(Long[] orgIds, long bookTypeId, long accountTableId, long endPeriodId, Collection<Long> accountMasterIds, Map<String, Set<Object>> flexToValsMap) {
        try {
            List<QFilter> qFilters = buildQFilters(orgIds, bookTypeId, accountTableId, accountMasterIds);

            // 添加endperiod的过滤条件，大于会计期间id的期间才取
            List<QFilter> balanceQFilters = new ArrayList<>(qFilters);
            // Only balance rows whose endperiod id is greater than the given period id are taken.
            balanceQFilters.add(new QFilter("endperiod", ">", endPeriodId));

            // 获取辅助核算多选set
            FlexDynamicOrmVO balanceFlexOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", flexToValsMap, OrmJoinType.FORCE_LEFT, true);
            DataSet balAssistSet = ormQueryDataSet(balanceQFilters, balanceFlexOrmVO, "gl_balance");
            FlexDynamicOrmVO balanceLogFlexOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance_log", flexToValsMap, OrmJoinType.FORCE_LEFT, true);
            List<QFilter> balanceLogQFilters = new ArrayList<>(qFilters);
            // The log query reuses the base filters without the endperiod condition and keeps only
            // rows whose calculated flag is '0'.
            balanceLogQFilters.add(new QFilter("calculated", "=", '0'));
            DataSet balLogAssistSet = ormQueryDataSet(balanceLogQFilters, balanceLogFlexOrmVO, "gl_balance_log");
            DataSet balanceAssistSet = mergeDataSets(balAssistSet, balLogAssistSet);
            // Null here means both queries returned null, which happens when the helper produced
            // no select fields; an empty data set lets the caller's loop run without a null check.
            if (balanceAssistSet == null) {
                return Algo.create("balanceAssistSet#empty").createDataSet(new Input[0]);
            }
            List<String> cols = DataSetHelper.getDataSetCols(balanceAssistSet);
            // Grouping on every column with no aggregate removes duplicate rows, for example the
            // same account and assist values found in both gl_balance and gl_balance_log.
            return balanceAssistSet.groupBy(cols.toArray(new String[0])).finish();
        } catch (Exception e) {
            LOG.error(GLUtil.printError(e));
            throw new RuntimeException("Error while getting balance information.", e);
        }
    }

    private List<QFilter> buildQFilters(Long[] orgIds, long bookTypeId, long accountTableId, Collection<Long> accountMasterIds) {
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("booktype", "=", bookTypeId));
        qFilters.add(new QFilter("accounttable", "=", accountTableId));
        qFilters.add(new QFilter("org", "in", orgIds));
        qFilters.add(new QFilter("account", "in", accountMasterIds));

        return qFilters;
    }

    /**
     * Either argument may be null when ormQueryDataSet had no fields to select; the result is null
     * only when both are.
     */
    private DataSet mergeDataSets(DataSet set1, DataSet set2) {
        if (set1 == null && set2 == null) {
            return null;
        }
        if (set2 == null) {
            return set1;
        }
        if (set1 == null) {
            return set2;
        }
        return set1.union(set2);
    }

    /**
     * 公式参数里面辅助余额查询的  辅助核算拉平
     * @param flexToValIdsMap 辅助核算数据
     * @return 拉平后的辅助数据
     */
    private Map<String, Set<Object>> transformFlexToValIdsMap(Map<String, Set<Object>> flexToValIdsMap) {
        if (MapUtils.isEmpty(flexToValIdsMap)) {
            return flexToValIdsMap;
        }
        Map<String, Set<Object>> flexToValIdsMapNew = new HashMap<>(flexToValIdsMap.size());
        for (Map.Entry<String, Set<Object>> assistEntry: flexToValIdsMap.entrySet()) {
            String flex = assistEntry.getKey();
            Set<Object> valIds = assistEntry.getValue();
            // Flexes with a null or empty value set are left out of the returned map entirely.
            if (CollectionUtils.isEmpty(valIds)) {
                continue;
            }
            Set<Object> newValIds = new HashSet<>(valIds.size());
            for (Object valId: valIds) {
                // Nested collections are flattened one level, so values {1, [2, 3]} become {1, 2,
                // 3}.
                if (valId instanceof Collection) {
                    newValIds.addAll((Collection<?>) valId);
                } else {
                    newValIds.add(valId);
                }
            }
            // The limit applies after flattening: 2000 or more distinct values keep the flex key
            // but with an empty set.
            if (newValIds.size() > 1999) {
                flexToValIdsMapNew.put(flex, new HashSet<>(0));// 辅助数据过多，不使用该辅助数据来过滤科目
            } else {
                flexToValIdsMapNew.put(flex, newValIds);
            }
        }
        return flexToValIdsMapNew;
    }

    /**
     * Returns null when the helper yields no select fields; otherwise it selects the flex fields
     * plus account, filtered by the shared filters and the helper's flex filters.
     */
    private DataSet ormQueryDataSet(List<QFilter> qFilters, FlexDynamicOrmVO flexOrmVO, String entityName) {
        List<QFilter> balQFilters = new ArrayList<>(8);
        MainEntityType mainEntityType = flexOrmVO.getMainEntityType();
        ORM orm = ORM.create();
        orm.setDataEntityType(entityName, mainEntityType);

        List<String> flexFields = flexOrmVO.getSelectFields();
        if (CollectionUtils.isEmpty(flexFields)) {
            return null;
        }
        // Appended to the helper's own field list; account is needed because the caller groups
        // rows by it.
        flexFields.add("account");
        String selFields = String.join(",", flexFields);

        balQFilters.addAll(qFilters);
        balQFilters.addAll(flexOrmVO.getFilters());

        return orm.queryDataSet("FormulaBalanceExistImpl.ormQueryDataSet" + entityName, entityName, selFields, balQFilters.toArray(new QFilter[0]), null);
    }
}
