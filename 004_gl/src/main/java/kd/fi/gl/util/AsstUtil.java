/*
 * Resolves the numbers carried by open-API requests into ids for general ledger queries, and ids
 * back into numbers. It covers periods by type and number, assist dimension types and values of
 * the GL flex field, accounts valid at a period's end, and an account table's common assists
 * through ComAssistTable. acctAssgrpNumberToID batches its lookups through assgrpNumberToID and
 * queryAccountIds and throws GLException for unknown types or values, whereas assgrpNumberToID
 * simply drops them. queryComAssistIdToNum reuses queryEntityId for the reverse direction. All
 * members are static and share no state.
 */
package kd.fi.gl.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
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
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;

/**
 * 开放接口核算维度工具: turns the numbers an open-API request carries (periods, assist dimension types and
 * values, accounts, common assists) into the ids the query services use, and ids back into numbers.
 * Assist and common-assist value ids are master ids when the value entity has one, ids otherwise.
 */
public class AsstUtil {

    /**
     * Entity of the assist dimension types; each type carries its flex field, value type, value
     * source and assistant type.
     */
    private static final String ASSIST_TYPE = "bd_asstacttype";
    private static final String ASSISTANT_DETAIL = "bos_assistantdata_detail";
    /**
     * 值类型：1 基础资料，2 辅助资料，3 手工录入
     */
    private static final String VALUE_TYPE_BASEDATA = "1";
    private static final String VALUE_TYPE_ASSISTANT = "2";
    /**
     * 总账核算维度弹性域
     */
    private static final long GL_FLEX_ID = 2L;

    /**
     * Result-map keys: the first two name the maps of assgrpNumberToID, and the last two name
     * those of acctAssgrpNumberToID.
     */
    public static final String FLEXFIELD_MAP = "flexfieldMap";
    public static final String ASSGRP_ID_MAP = "assgrpIdMap";
    public static final String FLEX_TO_ID_MAP = "flexToIdMap";
    public static final String NUMBER_TO_FLEX = "numberToFlex";

    private AsstUtil() {
    }

    /**
     * 根据期间类型和期间编码查询期间 (id, number, begindate, enddate); null when there is none.
     */
    public static DynamicObject queryPeriodIdByNumber(long periodTypeId, String periodNumber) {
        // A blank number returns null without a query. Other numbers are trimmed, so " 01 "
        // matches period 01 of the type.
        if (StringUtils.isBlank(periodNumber)) {
            return null;
        }
        QFilter typeFilter = new QFilter("periodtype", QCP.equals, periodTypeId);
        QFilter numberFilter = new QFilter("number", QCP.equals, periodNumber.trim());
        return QueryServiceHelper.queryOne("bd_period", "id,number,begindate,enddate",
                new QFilter[]{typeFilter, numberFilter});
    }

    /**
     * 核算维度编码转id.
     *
     * @param assgrpNumbers key: 核算维度类型编码, value: 核算维度值编码 (null or blank: the dimension without a value)
     * @return "flexfieldMap": 类型编码 -> 弹性域字段; "assgrpIdMap": 弹性域字段 -> (值编码 -> id). Types that are
     *         not found are in neither map; value numbers that are not found are left out of the inner map.
     */
    public static Map<String, Map<String, ?>> assgrpNumberToID(Map<String, List<String>> assgrpNumbers) {
        // Both maps go into result before any early return, so callers always find the two keys,
        // empty when nothing matched.
        Map<String, String> flexfieldMap = new HashMap<>(8);
        Map<String, Map<String, Long>> assgrpIdMap = new HashMap<>(8);
        Map<String, Map<String, ?>> result = new HashMap<>(2);
        result.put(FLEXFIELD_MAP, flexfieldMap);
        result.put(ASSGRP_ID_MAP, assgrpIdMap);
        if (assgrpNumbers == null || assgrpNumbers.isEmpty()) {
            return result;
        }
        // Only types under GL_FLEX_ID come back, so a requested type number that is not found
        // never reaches either map.
        for (DynamicObject type : queryAssistTypes(assgrpNumbers.keySet())) {
            String typeNumber = type.getString("number");
            String flex = type.getString("flexfield");
            flexfieldMap.put(typeNumber, flex);
            Map<String, Long> numberToId = new HashMap<>(8);
            // Every found type gets an inner map even when no values are requested, so
            // acctAssgrpNumberToID can call assgrpIdMap.get(flex) for any found type.
            assgrpIdMap.put(flex, numberToId);
            // trimNumbers collects into a set, so repeated or padded numbers are looked up once.
            Set<String> valueNumbers = trimNumbers(assgrpNumbers.get(typeNumber));
            String entity = getValueEntity(type);
            // Types without requested values, or with manual values and so no entity, keep their
            // empty inner map.
            if (valueNumbers.isEmpty() || entity == null) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>(1);
            // All assistant-data values share bos_assistantdata_detail, so the group filter keeps
            // the lookup to this type's assistant type.
            if (VALUE_TYPE_ASSISTANT.equals(type.getString("valuetype"))) {
                filters.add(new QFilter("group", QCP.equals, type.getLong("assistanttype")));
            }
            numberToId.putAll(ReClassUtils.numbersToMasterids(entity, valueNumbers, filters));
        }
        return result;
    }

    /**
     * 科目及多组核算维度编码转id.
     *
     * @param accountAssgrp key: 科目编码, value: 多组 (核算维度类型编码 -> 核算维度值编码)
     * @param periodDyn     查询期间 (enddate gives the account version)
     * @return "flexToIdMap": 科目id -> 多组 (弹性域字段 -> 核算维度值id, null when the value is blank);
     *         "numberToFlex": 核算维度类型编码 -> 弹性域字段
     */
    public static Map<String, Object> acctAssgrpNumberToID(Map<String, List<Map<String, String>>> accountAssgrp,
            long accountTableId, long orgId, DynamicObject periodDyn) {
        Map<Long, List<Map<String, Long>>> flexToIdMap = new HashMap<>(16);
        Map<String, String> numberToFlex = new HashMap<>(8);
        Map<String, Object> result = new HashMap<>(2);
        result.put(FLEX_TO_ID_MAP, flexToIdMap);
        result.put(NUMBER_TO_FLEX, numberToFlex);
        // Null or empty input returns both maps empty under their keys.
        if (accountAssgrp == null || accountAssgrp.isEmpty()) {
            return result;
        }
        // 核算维度类型编码 -> 所有值编码
        Map<String, List<String>> typeToValues = new HashMap<>(8);
        for (List<Map<String, String>> groups : accountAssgrp.values()) {
            if (groups == null) {
                continue;
            }
            for (Map<String, String> group : groups) {
                if (group == null) {
                    continue;
                }
                // Every type is registered even when its value is blank, so blank-only types are
                // still looked up and validated. Example: {0001:"", 0002:" c1 "} gives 0001 -> []
                // and 0002 -> [c1].
                group.forEach((typeNumber, valueNumber) -> {
                    List<String> values = typeToValues.computeIfAbsent(typeNumber, k -> new ArrayList<>());
                    if (StringUtils.isNotBlank(valueNumber)) {
                        values.add(valueNumber.trim());
                    }
                });
            }
        }
        // One batched lookup covers the types and values of all accounts and all groups.
        Map<String, Map<String, ?>> assistIdMap = assgrpNumberToID(typeToValues);
        @SuppressWarnings("unchecked")
        Map<String, String> flexfieldMap = (Map<String, String>) assistIdMap.get(FLEXFIELD_MAP);
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Long>> assgrpIdMap = (Map<String, Map<String, Long>>) assistIdMap.get(ASSGRP_ID_MAP);
        // Any type number the lookup did not return fails the whole call, naming the missing
        // numbers, before any account is queried.
        Set<String> unknownTypes = new HashSet<>(typeToValues.keySet());
        unknownTypes.removeAll(flexfieldMap.keySet());
        if (!unknownTypes.isEmpty()) {
            throw new GLException(GLErrorCode.common, String.format(ResManager.loadKDString("核算维度类型编码“%s”不存在，请检查核算维度编码。",
                    "AsstUtil_0", "fi-gl-webapi"), unknownTypes));
        }
        numberToFlex.putAll(flexfieldMap);

        Map<String, Long> accountNumberToId = queryAccountIds(accountAssgrp.keySet(), accountTableId, orgId, periodDyn);
        for (Map.Entry<String, List<Map<String, String>>> entry : accountAssgrp.entrySet()) {
            // Keys are trimmed to match queryAccountIds, which drops blanks. Unknown accounts and
            // null keys are skipped without error.
            Long accountId = accountNumberToId.get(entry.getKey() == null ? null : entry.getKey().trim());
            if (accountId == null) {
                continue;
            }
            // The list is created before the null check, so a known account with a null group list
            // still maps to an empty list. Keys that trim to the same number share one list.
            List<Map<String, Long>> idGroups = flexToIdMap.computeIfAbsent(accountId, k -> new ArrayList<>(4));
            if (entry.getValue() == null) {
                continue;
            }
            for (Map<String, String> group : entry.getValue()) {
                if (group == null) {
                    continue;
                }
                Map<String, Long> idGroup = new HashMap<>(group.size());
                for (Map.Entry<String, String> assist : group.entrySet()) {
                    String flex = flexfieldMap.get(assist.getKey());
                    String valueNumber = assist.getValue();
                    // A blank value keeps its flex field in the group, mapped to null, rather than
                    // being dropped.
                    if (StringUtils.isBlank(valueNumber)) {
                        idGroup.put(flex, null);
                        continue;
                    }
                    // The inner map exists because the type passed the unknown-type check. A value
                    // number that is not found fails the call, naming the type and the value.
                    Long valueId = assgrpIdMap.get(flex).get(valueNumber.trim());
                    if (valueId == null) {
                        throw new GLException(GLErrorCode.common, String.format(ResManager.loadKDString("核算维度“%1$s”的值“%2$s”不存在，请检查核算维度。",
                                "AsstUtil_1", "fi-gl-webapi"), assist.getKey(), valueNumber));
                    }
                    idGroup.put(flex, valueId);
                }
                idGroups.add(idGroup);
            }
        }
        return result;
    }

    /**
     * 公共维度值编码转id.
     *
     * @param comassist key: comassistN, value: 值编码; a key without value numbers is not filtered
     * @return key: comassistN, value: 值id (empty when none of the numbers exists)
     */
    public static Map<String, List<Long>> transComassist(long accountTableId, Map<String, List<String>> comassist) {
        Map<String, List<Long>> result = new HashMap<>(4);
        // Null or empty input returns an empty map without loading the table.
        if (comassist == null || comassist.isEmpty()) {
            return result;
        }
        ComAssistTable comAssistTable = ComAssistTable.get(accountTableId);
        for (Map.Entry<String, List<String>> entry : comassist.entrySet()) {
            String key = entry.getKey();
            // An unknown key fails the call even when its number list is empty, because this check
            // runs before the blank filter.
            Optional<CommonAssist> commonAssist = comAssistTable.getCommonAssist(key);
            if (!commonAssist.isPresent()) {
                throw new GLException(GLErrorCode.common, String.format(ResManager.loadKDString("公共维度“%s”不存在，请检查公共维度字段。",
                        "AsstUtil_2", "fi-gl-webapi"), key));
            }
            Set<String> numbers = trimNumbers(entry.getValue());
            // Such keys get no entry at all, whereas numbers that match nothing give an empty
            // list, so callers can tell the two cases apart.
            if (numbers.isEmpty()) {
                continue;
            }
            CommonAssist assist = commonAssist.get();
            List<QFilter> filters = new ArrayList<>(1);
            // The group filter applies only to assistant-data sources with a known assist type.
            if (assist.isAssistantSource() && assist.getAssistType() != null) {
                filters.add(new QFilter("group", QCP.equals, assist.getAssistType()));
            }
            Map<String, Long> numberToId = ReClassUtils.numbersToMasterids(assist.getValueSource(), numbers, filters);
            // The HashSet drops duplicate ids, so the list does not follow request order.
            result.put(key, new ArrayList<>(new HashSet<>(numberToId.values())));
        }
        return result;
    }

    /**
     * 公共维度字段是否都存在于科目表
     */
    public static boolean checkComAssistFieldIsExist(Set<String> comAssistFields, long accountTableId) {
        // Null or empty input counts as present.
        if (comAssistFields == null || comAssistFields.isEmpty()) {
            return true;
        }
        return ComAssistTable.get(accountTableId).getAllCommonAssistKeys().containsAll(comAssistFields);
    }

    /**
     * 按id查询核算维度值: a data set of id, number, name; id is the master id when the entity has one.
     * An unknown entity (manual values) or no ids gives an empty data set.
     */
    public static DataSet queryEntityId(String entityId, Set<Long> ids) {
        // A null set becomes empty, and null ids are removed before the blank checks.
        Set<Long> queryIds = ids == null ? new HashSet<>() : ids.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (StringUtils.isBlank(entityId) || queryIds.isEmpty()) {
            // The empty data set still has the id, number and name columns, so callers can read it
            // like a query result.
            RowMeta rowMeta = new RowMeta(new Field[]{new Field("id", DataType.LongType),
                new Field("number", DataType.StringType), new Field("name", DataType.StringType)});
            return Algo.create("AsstUtil.queryEntityId").createDataSetBuilder(rowMeta).build();
        }
        // With a master id, the selector becomes "masterid id,number,name" and the filter is on
        // masterid, so the id column returns the same kind of id that was passed in.
        String idField = ReClassUtils.hasMasteridProp(entityId) ? "masterid" : "id";
        String selector = ("id".equals(idField) ? "id" : "masterid id") + ",number,name";
        return QueryServiceHelper.queryDataSet("AsstUtil.queryEntityId", entityId, selector,
                new QFilter[]{new QFilter(idField, QCP.in, queryIds)}, null);
    }

    /**
     * 公共维度值id转编码
     *
     * @return row: comassistN, column: 值id, value: number and name
     */
    public static Table<String, Long, Map<String, String>> queryComAssistIdToNum(Map<String, Set<Long>> comAssistToIdsMap,
            long accountTableId) {
        Table<String, Long, Map<String, String>> table = HashBasedTable.create();
        if (comAssistToIdsMap == null || comAssistToIdsMap.isEmpty()) {
            return table;
        }
        ComAssistTable comAssistTable = ComAssistTable.get(accountTableId);
        for (Map.Entry<String, Set<Long>> entry : comAssistToIdsMap.entrySet()) {
            // Unknown keys are skipped silently here, unlike in transComassist.
            Optional<CommonAssist> commonAssist = comAssistTable.getCommonAssist(entry.getKey());
            if (!commonAssist.isPresent()) {
                continue;
            }
            // try-with-resources closes each data set once its rows are copied.
            try (DataSet dataSet = queryEntityId(commonAssist.get().getValueSource(), entry.getValue())) {
                for (Row row : dataSet) {
                    Map<String, String> numberMap = new HashMap<>(2);
                    numberMap.put("number", row.getString("number"));
                    numberMap.put("name", row.getString("name"));
                    // Each row fills the cell (comassist key, id); a repeated id overwrites the
                    // earlier cell.
                    table.put(entry.getKey(), row.getLong("id"), numberMap);
                }
            }
        }
        return table;
    }

    private static DynamicObjectCollection queryAssistTypes(Set<String> typeNumbers) {
        QFilter numberFilter = new QFilter("number", QCP.in, typeNumbers);
        // The flex filter keeps out types with the same number defined for other flex fields.
        QFilter flexFilter = new QFilter("flexid", QCP.equals, GL_FLEX_ID);
        return QueryServiceHelper.query(ASSIST_TYPE, "number,flexfield,valuetype,valuesource,assistanttype",
                new QFilter[]{numberFilter, flexFilter});
    }

    /**
     * 核算维度值来源实体; null for manual values
     */
    private static String getValueEntity(DynamicObject type) {
        // Value type 1 returns its value source, or null when that is blank. Type 2 returns the
        // assistant data detail entity. Any other value, such as manual entry, returns null.
        String valueType = type.getString("valuetype");
        if (VALUE_TYPE_BASEDATA.equals(valueType)) {
            String source = type.getString("valuesource");
            return StringUtils.isBlank(source) ? null : source;
        }
        if (VALUE_TYPE_ASSISTANT.equals(valueType)) {
            return ASSISTANT_DETAIL;
        }
        return null;
    }

    private static Set<String> trimNumbers(List<String> numbers) {
        if (CollectionUtils.isEmpty(numbers)) {
            return new HashSet<>();
        }
        // Blanks are dropped and the rest are trimmed into a set, so [" a ", "a", ""] becomes {a}.
        // Null or empty input gives a new empty set.
        return numbers.stream().filter(StringUtils::isNotBlank).map(String::trim).collect(Collectors.toSet());
    }

    /**
     * 科目编码 -> 期间末有效的科目id
     */
    private static Map<String, Long> queryAccountIds(Set<String> accountNumbers, long accountTableId, long orgId,
            DynamicObject periodDyn) {
        // Blank numbers are removed first; if none are left, no query runs and the map is empty.
        Set<String> numbers = accountNumbers.stream().filter(StringUtils::isNotBlank).map(String::trim)
                .collect(Collectors.toSet());
        Map<String, Long> numberToId = new HashMap<>(numbers.size());
        if (numbers.isEmpty()) {
            return numberToId;
        }
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("accounttable", QCP.equals, accountTableId));
        filters.add(new QFilter("number", QCP.in, numbers));
        // With a period end date, only account versions valid on that date match: start date on or
        // before it and end date on or after it. Without one, every version matches and the last
        // row read wins in the map.
        if (periodDyn != null && periodDyn.getDate("enddate") != null) {
            filters.add(new QFilter("startdate", QCP.less_equals, periodDyn.getDate("enddate")));
            filters.add(new QFilter("enddate", QCP.large_equals, periodDyn.getDate("enddate")));
        }
        // The org base-data filter is added only when the helper returns one.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id,number", filters.toArray(new QFilter[0]))) {
            // Keys are the stored numbers, which equal the trimmed request numbers used in the
            // filter.
            numberToId.put(account.getString("number"), account.getLong("id"));
        }
        return numberToId;
    }
}
