/*
 * Static helpers for general-ledger reports: they split large "in" filters into batches, add and
 * subtract loosely typed amounts, widen selected accounts to their descendants, turn assist-group
 * records into display names per flex field, and build account TreeNode maps. Assist names flow
 * from getFlexProp, which parses each group's JSON values, through getEntityIdNames, which queries
 * each flex field's source entity once, back into one map per group. Account trees come from
 * initAccountTriple, which indexes nodes by master id, id and number and links parents by number.
 * buildAccountTreeNode adds a wider master-id map for multi-org queries, and getAccountNode climbs
 * that map to reach a node the report knows. The class holds no mutable static state; each call
 * queries afresh.
 */
package kd.fi.gl.report.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.DailyRptQueryParam;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.BaseDataUtil;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.vo.NameHistoryVO;
import kd.fi.gl.vo.RateBean;

import org.apache.commons.lang3.tuple.Triple;

public class RptUtil {

    private static final Log LOG = LogFactory.getLog(RptUtil.class);

    private static final String NAME = "name";
    private static final String NUMBER = "number";

    private static final Log logger = LogFactory.getLog(RptUtil.class);

    /**
     * Assist-type entity read by getEntityIdNames, getAllAssgrpName and fillAssistTypeName to map
     * a flex field to its name, value source and value type.
     */
    private static final String ASSIST_TYPE = "bd_asstacttype";

    /**
     * Only the first filter on propertyName supplies the values, and its value must be a Set or
     * the cast throws ClassCastException. With no such filter, or fewer values than splitSize, the
     * original array comes back as the only element. Otherwise each batch becomes a full copy of
     * the array in which every filter on that property is swapped for "in" over the batch, while
     * the other filters are shared. For example, 2500 ids with splitSize 1000 give three arrays
     * holding 1000, 1000 and 500 ids.
     */
    public static List<QFilter[]> splitQFilterByFixedSize(QFilter[] filters, String propertyName, int splitSize) {
        List<QFilter[]> result = new ArrayList<>();
        Object[] values = null;
        for (QFilter qf : filters) {
            if (qf.getProperty().equals(propertyName)) {
                values = ((Set<Object>) qf.getValue()).toArray();
                break;
            }
        }
        // Exactly splitSize values still go through partitioning and yield one rebuilt array. A
        // splitSize of zero or less reaches Lists.partition, which rejects it with
        // IllegalArgumentException.
        if (values == null || values.length < splitSize) {
            result.add(filters);
            return result;
        }
        int len = filters.length;
        Lists.partition(new ArrayList(Arrays.asList(values)), splitSize).forEach(ids -> {
            QFilter[] qfs = new QFilter[len];
            for (int i = 0; i < len; i++) {
                QFilter qf = filters[i];
                if (qf.getProperty().equals(propertyName)) {
                    // Matching on the property name rather than the index also replaces any later
                    // filter on the same property with the batch.
                    qfs[i] = new QFilter(propertyName, "in", ids);
                } else {
                    qfs[i] = qf;
                }
            }
            result.add(qfs);
        });
        return result;
    }

    /**
     * A null operand returns the other one unchanged. The type of val1 picks the arithmetic, and
     * val2 is cast to that same type, so mixing a BigDecimal with an Integer throws
     * ClassCastException. Integer sums use int arithmetic, so they wrap past Integer.MAX_VALUE.
     * Other types raise KDBizException.
     */
    public static Object sum(Object val1, Object val2) {
        if (val1 == null) {
            return val2;
        }
        if (val2 == null) {
            return val1;
        }
        if (val1 instanceof BigDecimal) {
            return ((BigDecimal) val1).add((BigDecimal) val2);
        } else if (val1 instanceof Integer) {
            return (Integer) val1 + (Integer) val2;
        } else if (val1 instanceof Double || val1 instanceof Float || val1 instanceof Long) {
            return new BigDecimal(val1.toString()).add(new BigDecimal(val2.toString()));
        }
        throw new KDBizException("value type not support1");
    }

    /**
     * Mirrors sum. Both null gives null, a null val1 gives the negated val2, and a null val2 gives
     * val1. Here too val1 picks the type and val2 must match it.
     */
    public static Object subtract(Object val1, Object val2) {
        if (val1 == null) {
            if (val2 == null) {
                return null;
            }
            if (val2 instanceof BigDecimal) {
                return ((BigDecimal) val2).negate();
            } else if (val2 instanceof Integer) {
                return -((Integer) val2);
            } else if (val2 instanceof Double || val2 instanceof Float || val2 instanceof Long) {
                return new BigDecimal(val2.toString()).negate();
            }
            throw new KDBizException("value type not support2");
        }
        if (val2 == null) {
            return val1;
        }
        if (val1 instanceof BigDecimal) {
            return ((BigDecimal) val1).subtract((BigDecimal) val2);
        } else if (val1 instanceof Integer) {
            return (Integer) val1 - (Integer) val2;
        } else if (val1 instanceof Double || val1 instanceof Float || val1 instanceof Long) {
            return new BigDecimal(val1.toString()).subtract(new BigDecimal(val2.toString()));
        }
        throw new KDBizException("value type not support3");
    }

    /**
     * Returns id to masterid for the accounts in the given table whose master id is in
     * masterIdSet, plus every descendant at any depth, found through the recursive parent lookup
     * below.
     */
    public static Map<Long, Long> getAllLeafAccountByMasterId(Set<Long> masterIdSet, Long accountTableId) {
        Map<Long, Long> result = new HashMap<>();
        QFilter atFilter = new QFilter("accounttable", "=", accountTableId);
        atFilter.and(new QFilter("masterid", "in", masterIdSet));
        try (DataSet accDS = getAccountSet(atFilter)) {
            Set<Long> selAcctSet = new HashSet<>();
            // Iterating a DataSet consumes it, so ids are read from a copy and accDS stays unread
            // for the later union.
            for (Row row : accDS.copy()) {
                selAcctSet.add(row.getLong("id"));
            }
            try (DataSet dd = getAllLeafAcctDataSet(accDS, selAcctSet)) {
                for (Row row : dd) {
                    result.put(row.getLong("id"), row.getLong("masterid"));
                }
            }
        }
        return result;
    }

    private static DataSet getAccountSet(QFilter filter) {
        return QueryServiceHelper.queryDataSet(RptUtil.class.getName() + ".account", "bd_accountview", "id,masterid,parent",
                filter == null ? null : filter.toArray(), null);
    }

    /**
     * Each call queries the direct children of the current parent ids and unions them into the
     * accumulated set, then recurses with those children as the next parents. It stops at the
     * first level with no children. For example, if A has children B and C and B has child D,
     * three queries run (B,C; then D; then none) and A∪{B,C}∪{D} is returned. The copy is read
     * only for ids, so ds itself stays available to union.
     */
    private static DataSet getAllLeafAcctDataSet(DataSet selAllAcctDS, Set<Long> parentId) {
        QFilter qFilter = new QFilter("parent", "in", parentId);
        DataSet ds = getAccountSet(qFilter);
        try (DataSet copy = ds.copy()) {
            if (copy.hasNext()) {
                Set<Long> leafAccList = new HashSet<>();
                for (Row row : copy) {
                    Long id = row.getLong("id");
                    leafAccList.add(id);
                }
                selAllAcctDS = selAllAcctDS.union(ds);
                return getAllLeafAcctDataSet(selAllAcctDS, leafAccList);
            } else {
                return selAllAcctDS;
            }
        }
    }

    /**
     * Values are first grouped by flex field across all groups, so getEntityIdNames queries each
     * source entity once rather than once per group. The per-group map is then rebuilt from that
     * shared lookup. A flex field with no resolved entry gets an empty map and an error log. A
     * value missing from a resolved field's map is stored as null.
     */
    public static Map<Long, Map<String, Map<String, String>>> getAssgrpNameById(Set<Long> assgrpIdSet,
            Map<String, List<String>> flexFieldAndPropMap, NameHistoryVO nameHistoryVO) {
        // key assgrpId , flexfield, values
        Map<Long, Map<String, Map<String, String>>> result = new HashMap<>(16);
        Map<String, Set<Object>> entityValues = new HashMap<>(8);

        // One tuple per gl_assist row with non-null assvals, mapping flex field to the stored
        // value id, with Integers already widened to Long.
        List<Tuple2<Long, Map<String, Object>>> flexProp = getFlexProp(assgrpIdSet);

        List<Map.Entry<String, Object>> list =
            flexProp.stream().flatMap(x -> x.t2.entrySet().stream()).collect(Collectors.toList());

        for (Map.Entry<String, Object> entry : list) {
            String key = entry.getKey();
            Object value = entry.getValue();
            entityValues.computeIfAbsent(key, k -> new HashSet<>()).add(value);
        }
        Map<String, Map<Object, Map<String, String>>> propMap =
            getEntityIdNames(entityValues, flexFieldAndPropMap, nameHistoryVO);
        for (Tuple2<Long, Map<String, Object>> tuple2 : flexProp) {
            Long id = tuple2.t1;
            Map<String, Object> ffToIdMap = tuple2.t2;
            Map<String, Map<String, String>> ffToPropMap = new HashMap<>();
            for (Map.Entry<String, Object> entry : ffToIdMap.entrySet()) {
                String ff = entry.getKey();
                Object val = entry.getValue();
                Map<Object, Map<String, String>> idToPropMap = propMap.get(ff);
                if (idToPropMap != null) {
                    // The lookup key must have the same type as the id read back in
                    // getEntityIdNames, which is why getFlexProp widens Integer values to Long.
                    Map<String, String> props = idToPropMap.get(val);
                    ffToPropMap.put(ff, props);
                } else {
                    ffToPropMap.put(ff, new HashMap<>(3));
                    logger.error("核算维度类型找不到：flexfield: " + ff + ";assgrp: " + id);
                }
            }
            result.put(id, ffToPropMap);
        }
        return result;
    }

    /**
     * orgBookedDateAssgrpId 核算组织，记账日期，核算维度 assgrpProps，核算维度名称信息
     */
    public static Map<String, Map<String, Map<String, String>>> getAssgrpNameById(
        Table<Long, Date, Set<Long>> orgBookedDateAssgrpId, Map<String, List<String>> flexFieldAndPropMap) {
        // Keys come from buildAssgrpKey over org, booked date and group id, so a group used on two
        // dates by one org gets two entries, each named as of its own date.
        Map<String, Map<String, Map<String, String>>> assgrpProps = new HashMap<>(64);
        // Each org and date cell gets its own NameHistoryVO and its own full getAssgrpNameById
        // call, so the number of queries grows with the number of cells.
        orgBookedDateAssgrpId.rowKeySet().stream().forEach(x -> {
            Map<Date, Set<Long>> bookedDateAssgrpId = orgBookedDateAssgrpId.row(x);
            bookedDateAssgrpId.entrySet().stream().forEach(entry -> {
                NameHistoryVO nameHistoryVO = new NameHistoryVO();
                nameHistoryVO.setOrgId(x);
                nameHistoryVO.setNameCtrlDate(entry.getKey());
                Map<Long, Map<String, Map<String, String>>> assgrpNameById =
                    getAssgrpNameById(entry.getValue(), flexFieldAndPropMap, nameHistoryVO);
                assgrpNameById.entrySet().stream().forEach(assgrpName -> {
                    Long assgrpId = assgrpName.getKey();
                    String assgrpKey = buildAssgrpKey(x, entry.getKey(), assgrpId);
                    assgrpProps.put(assgrpKey, assgrpName.getValue());
                });
            });
        });
        return assgrpProps;
    }

    /**
     * Joins orgId, the booked date formatted as yyyy-MM-dd and assgrpId with underscores. Readers
     * of the map returned above must build keys the same way, and the time of day is dropped.
     */
    public static String buildAssgrpKey(Long orgId, Date bookedDate, Long assgrpId) {
        String bookedDateStr = DateUtils.formatString(bookedDate, "yyyy-MM-dd");
        String assgrpKey = String.format("%s_%s_%s", orgId, bookedDateStr, assgrpId);
        return assgrpKey;
    }

    // 核算维度：对应的名称(number,name)及需要显示的属性
    private static Map<String, Map<Object, Map<String, String>>> getEntityIdNames(Map<String, Set<Object>> entityValues,
            Map<String, List<String>> flexFieldAndPropMap, NameHistoryVO nameHistoryVO) {

        // The outer key is the flex field, the middle key is the source record id, and the inner
        // map holds the display text under the flex field name plus each requested property.
        // nameHistoryVO is reused and overwritten for every flex field, so its name map must be
        // read inside the same loop turn before the next field resets it.
        Map<String, Map<Object, Map<String, String>>> result = new HashMap<>(16);

        Set<String> names = entityValues.keySet();
        QFilter flexfieldFilter = new QFilter("flexfield", "in", names);
        String asstacttypeSelectFields = "flexfield,name,valuesource";
        // One row per assist type whose flex field occurs in the groups. Flex fields with no
        // assist type row add nothing to result, and the caller logs them.
        DataSet asstypeDs = QueryServiceHelper.queryDataSet(RptUtil.class.getName() + "getEntityIdNames", ASSIST_TYPE,
            asstacttypeSelectFields, flexfieldFilter.toArray(), null);

        for (Row row : asstypeDs) {
            String flexfield = row.getString("flexfield");
            String assEntity = row.getString("valuesource");

            FlexProperty flexProp = FlexEntityMetaUtils.getFlexProperty(flexfield);
            String displayProperty = flexProp.getDisplayStyle().getDisplayProperty().getValue();
            String valueType = flexProp.getValueType();
            Set<Object> assvalSet = entityValues.get(flexfield);
            // For value type "3" no entity is queried. Each stored value's own text becomes its
            // NAME entry and is keyed by the raw value.
            if ("3".equals(valueType)) {
                if (assvalSet != null) {
                    Map<Object, Map<String, String>> map = new HashMap<>(16);
                    for (Object val : assvalSet) {
                        Map<String, String> propAndValMap = new HashMap<>(16);
                        propAndValMap.put(NAME, val.toString());
                        map.put(val, propAndValMap);
                    }
                    result.put(flexfield, map);
                }
                continue;
            }
            // 没有来源实体的维度跳过
            if (StringUtils.isEmpty(assEntity)) {
                continue;
            }

            // Group entities are swapped for the detail entity, so the id filter and the name and
            // number fields come from the detail records.
            assEntity = "bos_assistantdatagroup".equals(assEntity) ? "bos_assistantdata_detail" : assEntity;
            QFilter idFilter = new QFilter("id", "in", assvalSet);
            // 名称
            Set<String> selectFields = new HashSet<>(32);
            selectFields.add("id");
            // showName may return "name,number", so splits drives both the select list and the
            // order of parts in the display text.
            String showName = showName(displayProperty, assEntity);

            String[] splits = showName.split(",");
            for (String split : splits) {
                selectFields.add(split);
            }
            List<String> props = flexFieldAndPropMap.get(flexfield);
            if (props != null && !props.isEmpty()) {
                selectFields.addAll(props);
            }

            // History lookup runs only for value type "1" when the name column is selected, either
            // for display or as a requested property.
            boolean specialNameProcess = Objects.equals("1", valueType) && selectFields.contains(NAME);
            if (specialNameProcess) {
                // 名称控制，按照时间修改时间戳,去历史记录张取对应的名称
                BasedataEntityType entity = (BasedataEntityType)MetadataServiceHelper.getDataEntityType(assEntity);
                String nameProp = entity.getNameProperty();
                nameHistoryVO.setSelectFields(String.format("id,%s name", nameProp));
                nameHistoryVO.setEntityId(assEntity);
                // The map is cleared because the same VO carries names from the previous flex
                // field. The cast to Long relies on getFlexProp having widened Integer values.
                nameHistoryVO.getAssIdNameMap().clear();
                assvalSet.forEach(x -> nameHistoryVO.addAssId((Long)x));
                Collection<NameHistoryVO> nameHistoryVOS = Collections.singletonList(nameHistoryVO);
                // 获取时间戳记录下最新的name
                BaseDataUtil.queryBaseDataByDate(nameHistoryVOS);
            }

            try (
                DataSet ds = QueryServiceHelper.queryDataSet("AccBalanceFormRpt.analyzeAssgrpNameById", assEntity,
                    String.join(",", selectFields), idFilter.toArray(), null)) {
                Map<Object, Map<String, String>> map = new HashMap<>();
                for (Row r : ds) {
                    // Parts are joined with single spaces and trimmed. For example, splits [name,
                    // number] with name Cash and number 1001 give "Cash 1001".
                    StringBuilder sb = new StringBuilder();
                    Map<String, String> propAndValMap = new HashMap<>(32);
                    for (String s : splits) {
                        if (Objects.equals(s, NAME) && specialNameProcess) {
                            sb.append(nameHistoryVO.getAssIdNameMap().get(r.getLong("id")));
                        } else {
                            sb.append(r.getString(s));
                        }
                        sb.append(" ");
                    }
                    String name = sb.toString().trim();
                    propAndValMap.put(flexfield, name);
                    if (props != null && !props.isEmpty()) {
                        for (String prop : props) {
                            if (Objects.equals(prop, NAME) && specialNameProcess) {
                                propAndValMap.put(prop, nameHistoryVO.getAssIdNameMap().get(r.getLong("id")));
                            } else {
                                propAndValMap.put(prop, r.getString(prop));
                            }
                        }
                    }
                    // Keyed by the id object as the DataSet returns it, so lookups with the parsed
                    // assvals values only hit when both are the same boxed type.
                    map.put(r.get("id"), propAndValMap);
                }
                result.put(flexfield, map);
            }

        }
        return result;
    }

    /**
     * The detail entity uses the literal name and number fields, and any other entity reads its
     * name and number properties from metadata. Display property "1" gives the number, "2" the
     * name, "3" both as "name,number", and any other value the name.
     */
    private static String showName(String displayProperty, String entity) {
        String name = NAME;
        String number = NUMBER;
        if (!entity.equals("bos_assistantdata_detail")) {
            BasedataEntityType entityType = (BasedataEntityType)MetadataServiceHelper.getDataEntityType(entity);
            name = entityType.getNameProperty();
            number = entityType.getNumberProperty();
        }
        switch (displayProperty) {
            case "1":
                return number;
            case "2":
                return name;
            case "3":
                return name + "," + number;
        }
        return name;
    }

    /**
     * Returns one map per assist type used by any of the groups, sorted by flex field, with the
     * flex field under NUMBER and the type name under NAME. A type shared by many groups appears
     * once, because the field names are collected into a set first.
     */
    public static List<Map<String, String>> getAllAssgrpName(Set<Long> assgrpIds) {
        List<Map<String, String>> assgrpName = new ArrayList<>();
        Set<String> numbers = new HashSet<>();
        List<Tuple2<Long, Map<String, Object>>> flexProp = getFlexProp(assgrpIds);
        for (Tuple2<Long, Map<String, Object>> tuple2 : flexProp) {
            Map<String, Object> map = tuple2.t2;
            numbers.addAll(map.keySet());
        }

        String asstacttypeSelectFields = "flexfield, name";
        QFilter numberFilter = new QFilter("flexfield", "in", numbers);
        DataSet asstypeDs = QueryServiceHelper.queryDataSet(RptUtil.class.getName() + "getAllAssgrpName2", ASSIST_TYPE,
            asstacttypeSelectFields, numberFilter.toArray(), "flexfield asc");
        for (Row asstype : asstypeDs) {
            Map<String, String> map = new HashMap<>();
            map.put(NUMBER, asstype.getString("flexfield"));
            map.put(NAME, asstype.getString("name"));
            assgrpName.add(map);
        }

        return assgrpName;
    }

    /**
     * Maps each found id to a (name, number) tuple read from the fixed name and number columns.
     * Ids with no record are absent.
     */
    public static Map<Long, Tuple<String, String>> getIdNameMap(String entityId, Set<Long> ids) {
        Map<Long, Tuple<String, String>> result = new HashMap<>();
        QFilter[] filter = {new QFilter("id", "in", ids)};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RptUtil.class.getName() + ".getIdNameMap", entityId,
            "id,name,number", filter, null)) {
            for (Row row : dataSet) {
                result.put(row.getLong("id"), new Tuple<>(row.getString("name"), row.getString("number")));
            }
        }
        return result;
    }

    /**
     * Same query as getIdNameMap, under the same query tag, but keeps only the number.
     */
    public static Map<Long, String> getIdFnumberMap(String entityId, Set<Long> ids) {
        Map<Long, String> result = new HashMap<>();
        QFilter[] filter = {new QFilter("id", "in", ids)};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RptUtil.class.getName() + ".getIdNameMap", entityId, "id,number",
            filter, null)) {
            for (Row row : dataSet) {
                result.put(row.getLong("id"), row.getString("number"));
            }
        }
        return result;
    }

    /**
     * The parsed JSON keeps its key order through LinkedHashMap. Rows whose assvals is null are
     * skipped and produce no tuple.
     */
    private static List<Tuple2<Long, Map<String, Object>>> getFlexProp(Collection<Long> assgrpIds) {
        List<Tuple2<Long, Map<String, Object>>> result = new ArrayList<>();
        QFilter fvalue = new QFilter("id", "in", assgrpIds);
        // str and id sit outside the try so the error message can name the row whose assvals
        // failed to parse.
        String str = null;
        Long id = null;
        try {
            try (DataSet ds =
                QueryServiceHelper.queryDataSet(RptUtil.class.getName(), "gl_assist", "id,assvals", new QFilter[] {fvalue}, null)) {
                for (Row d : ds) {
                    str = d.getString("assvals");
                    id = d.getLong("id");
                    if (str != null) {
                        Map<String, Object> cast = JSONUtils.cast(str, LinkedHashMap.class);
                        Map<String, Object> map = new LinkedHashMap<>();
                        for (Map.Entry<String, Object> entry : cast.entrySet()) {
                            Object value = entry.getValue();
                            // Integer values are widened to Long because later code casts them to
                            // Long and compares them with Long record ids.
                            if (value instanceof Integer) {
                                Integer v = (Integer)value;
                                map.put(entry.getKey(), v.longValue());
                            } else {
                                map.put(entry.getKey(), entry.getValue());
                            }
                        }
                        Tuple2<Long, Map<String, Object>> tuple2 = new Tuple2<>(id, map);
                        result.add(tuple2);
                    }
                }
            }
        } catch (IOException ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("核算维度解析错误：ID: %1$s%2$s%3$s。", "RptUtil_0",
                "fi-gl-report", new Object[0]), id, ";values: ", str));
        }
        return result;
    }

    /**
     * Returns the entity behind a flex field: the value source for value type "1", the detail
     * entity for value type "2", and null for any other type.
     */
    public static String fillAssistTypeName(String propName) {
        QFilter qFilter = new QFilter("flexfield", "=", propName);
        DynamicObject queryOne =
            QueryServiceHelper.queryOne(ASSIST_TYPE, "name,valuesource,valuetype", new QFilter[] {qFilter});
        String valType = queryOne.getString("valuetype");
        String entityId = null;
        switch (valType) {
            case "1":
                entityId = queryOne.getString("valuesource");
                break;
            case "2":
                entityId = "bos_assistantdata_detail";
                break;

        }
        return entityId;
    }

    /**
     * 通过指定的科目值，获取并保存所有子科目
     *
     * @param numbers
     *            指定的科目值
     *
     * @param acctTableID
     *            科目表内码
     *
     * @param orgIDs
     *            组织范围
     *
     * @param extF
     *            科目获取范围
     *
     * @return res 科目及其对应的MasterID
     */
    public static Map<Long, Long> getAllLeafAccountByNums(Set<String> numbers, Long acctTableID, List<Long> orgIDs,
            QFilter extF) {

        // Result maps account id to master id for every account in the table, within the optional
        // extra filter and the org base-data scope, whose long number contains a wanted number as
        // a whole segment.
        Map<Long, Long> res = new HashMap<>(100);

        QFilter acctTableF = new QFilter("accounttable", "=", acctTableID);

        // extF is optional and is merged into the table filter only when present. orgIDs null
        // means no org restriction.
        Optional.ofNullable(extF).ifPresent(acctTableF::and);

        if (orgIDs != null) {
            acctTableF.and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgIDs, false));
        }

        DataSet dataSet = QueryServiceHelper.queryDataSet(ReportUtils.class.getSimpleName() + "getAllLeafAcctMIDByNumber",
            "bd_accountview", "id, longnumber, masterid", new QFilter[] {acctTableF}, null);
        for (Row row : dataSet) {
            String longnumber = row.getString("longnumber");
            // Long numbers separate ancestor numbers with "_". Matching any segment takes the
            // named account and all its descendants. For example, "1001_100101_10010101" matches
            // when numbers holds 100101.
            String[] split = longnumber.split("_");
            for (String s : split) {
                if (numbers.contains(s)) {
                    res.put(row.getLong("id"), row.getLong("masterid"));
                }
            }
        }

        return res;
    }

    public static Map<Object, TreeNode> initAllMasterIdMap(Map<Object, TreeNode> accMasterIdMap,
        Map<String, TreeNode> accNumIdMap, Long endPeriod, Long accountTable) {
        // Builds nodes for every master-version account in the table that falls under the
        // top-level numbers of the given master ids. Each parent is linked to the report's own
        // node when accNumIdMap has that number.
        Map<Object, TreeNode> allMasterIdMap = new HashMap<>(16);
        Set<String> nums = new HashSet<>(10);
        Set<Object> ids = accMasterIdMap.keySet();
        QFilter fmasterid = new QFilter("masterid", "in", ids);
        // Account versions are limited to those whose validity range covers the end date of
        // endPeriod.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate",
            new QFilter("id", "=", endPeriod).toArray());
        QFilter dateRangeF = new QFilter("startdate", "<=", period.getDate("enddate"));
        dateRangeF.and(new QFilter("enddate", ">=", period.getDate("enddate")));

        // Numbers arrive sorted, and a number is kept only if it does not extend the last kept
        // one, which leaves just the topmost prefixes. For example, 1001, 100101 and 1002 leave
        // {1001, 1002}.
        try (DataSet ds = QueryServiceHelper.queryDataSet("allnumber", "bd_accountview", "number",
            new QFilter[] {fmasterid, dateRangeF}, "number")) {
            String str = "";
            for (Row row : ds) {
                String number = row.getString("number");
                if (StringUtils.isEmpty(str)) {
                    nums.add(number);
                    str = number;
                    continue;
                }
                if (!number.equalsIgnoreCase(str) && !number.startsWith(str)) {
                    nums.add(number);
                    str = number;
                }
            }
        }
        Map<String, TreeNode> numTreeNode = new HashMap<>(100);
        QFilter facctable = new QFilter("accounttable", "=", accountTable);

        try (DataSet ds = QueryServiceHelper.queryDataSet("queryAccountByAccountTable", "bd_accountview",
            "id,masterid,parent.id parent,parent.number pnum,number,longnumber,"
                + "level,isleaf,dc,isassist,isqty",
            facctable.toArray(), null)) {
            for (Row row : ds) {
                long id = row.getLong("id");
                long masterId = row.getLong("masterid");
                // Only master-version rows, where id equals masterid, become nodes, so the map
                // keys serve as both id and master id.
                if (id == masterId) {
                    String number = row.getString("number");
                    for (String num : nums) {
                        if (number.startsWith(num)) {
                            TreeNode node = buildNode(row);
                            allMasterIdMap.put(id, node);
                            numTreeNode.put(number, node);
                        }
                    }
                }
            }

        }

        for (Map.Entry<Object, TreeNode> entry : allMasterIdMap.entrySet()) {
            // A parentId of 0 marks a top-level account that needs no parent link.
            if (entry.getValue().getParentId() == 0) {
                continue;
            }
            TreeNode node = null;
            String pnum = (String)entry.getValue().getPropValue("pnum");
            // The report's own node is preferred as parent, so climbing from these nodes can reach
            // nodes the report already holds.
            if (accNumIdMap.get(pnum) != null) {
                node = accNumIdMap.get(pnum);
            } else {
                node = numTreeNode.get(pnum);
            }
            entry.getValue().setParent(node);
        }

        return allMasterIdMap;
    }

    public static Triple<Map<Object, TreeNode>, Map<Object, TreeNode>, Map<String, TreeNode>>
        initAccountTriple(QueryParamRpt qpRpt) {
        Map<Object, TreeNode> accMasterIdMap = new HashMap<>(10);
        Map<Object, TreeNode> accIdMap = new HashMap<>(10);
        Map<String, TreeNode> accNumIdMap = new HashMap<>(10);
        QFilter atFilter = AccountUtils.getBaseAcctFilter(qpRpt.getEndPeriod(), qpRpt.getPorg(), qpRpt.getAccountTable(),
            qpRpt.getMasterIdSet(), qpRpt.getAccountList());
        // The aliases parent and pnum are required by buildNode.
        String selFields = "id,masterid,parent.id parent,parent.number pnum,number,longnumber,level,isleaf,dc,isassist,isqty";
        if (qpRpt.getMasterIdSet() != null) {
            // 指定了科目范围时，取所选科目及其下级科目
            try (DataSet accDS = QueryServiceHelper.queryDataSet("queryAccountSet", "bd_accountview", selFields,
                atFilter.toArray(), null)) {
                Set<String> selAcctSet = new HashSet<>(10);
                accDS.forEachRemaining(row -> {
                    selAcctSet.add(row.getString("number"));
                });
                try (DataSet childrenDS = AccountUtils.getAllLeafAcct(selAcctSet, qpRpt.getEndPeriod(), qpRpt.getPorg(),
                    qpRpt.getAccountTable())) {
                    childrenDS.forEachRemaining(row -> {
                        TreeNode node = accIdMap.put(row.getLong("id"), buildNode(row));
                    });
                }
            }

        } else {
            // 如果没有指定起止科目，那根据科目过滤条件给出科目范围
            try (DataSet accDS = QueryServiceHelper.queryDataSet("queryAccountSet", "bd_accountview", selFields,
                atFilter.toArray(), null)) {
                accDS.forEachRemaining(row -> {
                    TreeNode node = accIdMap.put(row.getLong("id"), buildNode(row));
                });
            }

        }
        Map<Object, Boolean> hasAssistMap = new HashMap<>(10);
        Map<Object, Boolean> hasQtyMap = new HashMap<>(10);
        // The maps are filled in full before linking, because a parent may come later in iteration
        // than its child.
        for (TreeNode node : accIdMap.values()) {
            hasAssistMap.put(node.getId(), (Boolean)node.getPropValue("isassist"));
            hasQtyMap.put(node.getId(), (Boolean)node.getPropValue("isqty"));
            accNumIdMap.put((String)node.getPropValue("number"), node);
            accMasterIdMap.put(node.getMasterId(), node);
        }
        for (TreeNode node : accIdMap.values()) {
            TreeNode parentNode = accNumIdMap.get(node.getPropValue("pnum"));
            // A parent outside the loaded set gives a null parent, so such nodes act as roots of
            // this tree.
            node.setParent(parentNode);
        }
        for (Map.Entry<Object, TreeNode> entry : accIdMap.entrySet()) {
            // Both flags simply copy the node's own isassist and isqty values.
            entry.getValue().setPropValue("isLeafHasAssist", hasAssistMap.get(entry.getKey()));
            entry.getValue().setPropValue("isLeafHasQty", hasQtyMap.get(entry.getKey()));
        }

        return Triple.of(accMasterIdMap, accIdMap, accNumIdMap);
    }

    /**
     * The row must carry the columns and the parent and pnum aliases used in the select lists
     * above.
     */
    private static TreeNode buildNode(Row row) {
        Long id = row.getLong("id");
        TreeNode node = new TreeNode(id);
        node.setMasterId(row.getLong("masterid"));
        node.setParentId(row.getLong("parent"));
        node.setPropValue("pnum", row.getString("pnum"));
        node.setPropValue("number", row.getString("number"));
        node.setPropValue("level", row.getInteger("level"));
        node.setPropValue("isleaf", row.getBoolean("isleaf"));
        node.setPropValue("dc", row.getString("dc"));
        node.setPropValue("isassist", row.getBoolean("isassist"));
        node.setPropValue("isqty", row.getBoolean("isqty"));
        return node;
    }

    /**
     * 根据科目获取科目节点，找不到时向上查找上级节点
     *
     * @param account
     *            科目masterid
     *
     * @param accountTreeNode
     *            科目树节点信息
     *
     * @return 科目节点，如果不存在为null
     */
    public static TreeNode getAccountNode(Long account, AccountTreeNode accountTreeNode) {
        // A master id missing from the report map is looked up in the wider map and climbed until
        // a node whose number the report knows is reached. After 15 steps the current node is
        // returned as is. A node that is not in accIdMap is swapped for the report's node with the
        // same number. null means the master id is unknown in both maps.
        TreeNode node = accountTreeNode.getAccMasterIdMap().get(account);
        if (node == null) {
            node = accountTreeNode.getAllMasterIdMap().get(account);
            int i = 0;
            while (node != null && accountTreeNode.getAccNumIdMap().get(node.getPropValue("number")) == null) {
                // Nodes in the wider map have id equal to master id, so getId works as the key.
                // The parent may already be a report node linked by initAllMasterIdMap.
                node = accountTreeNode.getAllMasterIdMap().get(node.getId()).getParent();
                if (++i >= 15) {
                    logger.info("foreach 15 time still not found, force quit");
                    return node;
                }
            }
            if (node == null) {
                logger.info("masterid " + account + "not found!");
                return node;
            }
            if (accountTreeNode.getAccIdMap().get(node.getId()) == null) {
                node = accountTreeNode.getAccNumIdMap().get(node.getPropValue("number"));
            }
        }
        return node;
    }

    /**
     * The wider master-id map is built only when the child orgs are not just the single parent
     * org, since only then can accounts outside the parent org's set appear.
     */
    public static AccountTreeNode buildAccountTreeNode(DailyRptQueryParam qpRpt) {
        Triple<Map<Object, TreeNode>, Map<Object, TreeNode>, Map<String, TreeNode>> accountNodeTriple =
            initAccountTriple(qpRpt);
        Map<Object, TreeNode> accMasterIdMap = accountNodeTriple.getLeft();
        Map<String, TreeNode> accNumIdMap = accountNodeTriple.getRight();
        AccountTreeNode accountTreeNode = AccountTreeNode.of(accMasterIdMap, accNumIdMap, accountNodeTriple.getMiddle());
        if (qpRpt.getChildOrg().size() != 1 || qpRpt.getPorg() != qpRpt.getChildOrg().iterator().next()) {
            accountTreeNode.setAllMasterIdMap(
                initAllMasterIdMap(accMasterIdMap, accNumIdMap, qpRpt.getEndPeriod(), qpRpt.getAccountTable()));
        }
        return accountTreeNode;
    }

    /**
     * 本位币子数据集添加报告币数据
     *
     * @param row
     *            一行报告币数据
     *
     * @param result
     *            子数据及集，除了报告币外，还有本位币数据
     *
     * @param rptLocalIndexMap
     *            报告币父数据集至本位币子数据集索引的映射
     *
     * @param orgRateMap
     *            核算组织和其对应的汇率映射信息
     *
     * @param orgIndex
     *            核算组织在父数据集的索引
     */
    public static void setRptAmount(Row row, Object[] result, Map<Integer, Integer> rptLocalIndexMap,
            Map<Long, RateBean> orgRateMap, int orgIndex) {
        // Fills each report-currency slot in place from its paired local slot using the row org's
        // rate. A missing rate writes zero, and a null local amount counts as zero.
        for (Map.Entry<Integer, Integer> entry : rptLocalIndexMap.entrySet()) {
            RateBean rate = orgRateMap.get(row.getLong(orgIndex));
            if (rate == null) {
                result[entry.getKey()] = BigDecimal.ZERO;
                continue;
            }
            Object localVal = result[entry.getValue()];
            BigDecimal localB = localVal == null ? BigDecimal.ZERO : (BigDecimal)localVal;
            result[entry.getKey()] = getRptAmount(localB, rate);
        }
    }

    /**
     * A direct rate multiplies and then rounds to the rate's precision, and an indirect rate
     * divides at that precision, both HALF_UP. For example, 100 at rate 6.5 with precision 2 gives
     * 650.00 direct and 15.38 indirect. A zero rate on the indirect path throws
     * ArithmeticException.
     */
    public static BigDecimal getRptAmount(BigDecimal oriAmount, RateBean rate) {
        return rate.isDirect() ? oriAmount.multiply(rate.getRateVal()).setScale(rate.getPrecision(), RoundingMode.HALF_UP)
            : oriAmount.divide(rate.getRateVal(), rate.getPrecision(), RoundingMode.HALF_UP);
    }

    /**
     * 如果指定了科目，则只包含指定科目
     */
    public static kd.fi.gl.common.Tuple<Set<Long>, Set<Long>> getAccTuple(ReportQueryParam reportQueryParam,
            MulOrgQPRpt qpRpt) {
        // Returns master ids and ids of the accounts to report on. Selected accounts go through
        // getAccountBySelected. Otherwise the accounts carrying the requested flex fields are
        // intersected with the base filter.
        long tick = System.currentTimeMillis();
        Set<Long> accMasterIdSet = new HashSet<>(64);
        Set<Long> accIdSet = new HashSet<>(64);
        if (CollectionUtils.isNotEmpty(qpRpt.getAccountList())) {
            kd.fi.gl.common.Tuple<Set<Long>, Set<Long>> selectedAccTuple =
                getAccountBySelected(accMasterIdSet, accIdSet, qpRpt.getAllEntityOrgs(), qpRpt.getAccountList(),
                    qpRpt.getAccountTable(), qpRpt.getEndPeriod());
            accMasterIdSet = selectedAccTuple.item1;
            accIdSet = selectedAccTuple.item2;
            LOG.info("getAccMasterIdSet_porg by specified cost: {}ms, accIds size: {}",
                System.currentTimeMillis() - tick, accIdSet.size());
        } else {
            Set<Long> accIds = ReportUtils.getAccIdSetByFlexFields(qpRpt, reportQueryParam);
            QFilter atFilter = AccountUtils.getBaseAcctFilter(qpRpt.getEndPeriod(), qpRpt.getPorg(), qpRpt.getAccountTable(),
                    qpRpt.getMasterIdSet(), qpRpt.getAccountList());
            atFilter.and(new QFilter("id", "in", accIds));
            try (DataSet accDS = QueryServiceHelper.queryDataSet("queryAccountSet", "bd_accountview",
                String.join(",", "masterid", "id"), atFilter.toArray(), null)) {
                for (Row row : accDS) {
                    accMasterIdSet.add(row.getLong("masterid"));
                    accIdSet.add(row.getLong("id"));
                }
            }
            LOG.info("getAccMasterIdSet_porg by assist cost: {}ms, accIds size: {}", System.currentTimeMillis() - tick,
                accIdSet.size());
        }
        // For multi-org queries, master-version assist accounts under the same top-level numbers
        // are added, using the prefix reduction of initAllMasterIdMap, so accounts outside the
        // parent org's set are still covered.
        if (qpRpt.getChildOrg().size() != 1 || qpRpt.getPorg() != qpRpt.getChildOrg().iterator().next()) {
            tick = System.currentTimeMillis();
            Set<String> nums = new HashSet<>(64);
            QFilter fmasterid = new QFilter("masterid", "in", accMasterIdSet);
            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate",
                new QFilter("id", "=", qpRpt.getEndPeriod()).toArray());
            QFilter dateRangeF = new QFilter("startdate", "<=", period.getDate("enddate"));
            dateRangeF.and(new QFilter("enddate", ">=", period.getDate("enddate")));
            try (DataSet ds = QueryServiceHelper.queryDataSet("allnumber", "bd_accountview", "number",
                new QFilter[] {fmasterid, dateRangeF}, "number")) {
                String str = "";
                for (Row row : ds) {
                    String number = row.getString("number");
                    if (StringUtils.isEmpty(str)) {
                        nums.add(number);
                        str = number;
                        continue;
                    }
                    if (!number.equalsIgnoreCase(str) && !number.startsWith(str)) {
                        nums.add(number);
                        str = number;
                    }
                }
            }
            QFilter facctable = new QFilter("accounttable", "=", qpRpt.getAccountTable());
            // Compares id with the masterid column, so only master-version rows are read. Their
            // master id is therefore added to both sets.
            facctable.and(new QFilter("id", "=", "masterid", true));
            facctable.and(new QFilter("masterid", "not in", accMasterIdSet));
            facctable.and(new QFilter("isassist", "=", "1"));
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryAccountByAccountTable", "bd_accountview",
                "masterid,number", facctable.toArray(), null)) {
                for (Row row : ds) {
                    long masterId = row.getLong("masterid");
                    String number = row.getString("number");
                    for (String num : nums) {
                        if (number.startsWith(num)) {
                            accMasterIdSet.add(masterId);
                            accIdSet.add(masterId);
                        }
                    }
                }
            }
            logger.info("getAccMasterIdSet_suborg cost: {}ms, accIdSet size: {}", System.currentTimeMillis() - tick,
                accIdSet.size());
        }
        return kd.fi.gl.common.Tuple.create(accMasterIdSet, accIdSet);
    }

    /**
     * Both sets passed in are filled and returned, not copied. Every account under a selected
     * assist account's long number is taken. Under a non-assist selection, only assist accounts
     * and the selected non-leaf accounts themselves are kept.
     */
    public static kd.fi.gl.common.Tuple<Set<Long>, Set<Long>> getAccountBySelected(Set<Long> accMasterIdSet,
        Set<Long> accIdSet, List<Long> orgIds, List<Long> accountList, Long accountTable, Long endPeriod) {
        QFilter accountListF = new QFilter("id", "in", accountList);
        Set<String> assistAcctLongNumRange = new HashSet<>(16);
        Set<String> nonAassistAcctLongNumRange = new HashSet<>(16);
        Set<Long> nonLeafAccountIds = new HashSet<>(16);
        try (DataSet accountDataSet = QueryServiceHelper.queryDataSet("#queryAccountLongNumber", "bd_accountview",
            String.join(",", "id", "longnumber", "isassist", "isleaf"), accountListF.toArray(), null)) {
            for (Row row : accountDataSet) {
                if (row.getBoolean("isassist")) {
                    assistAcctLongNumRange.add(row.getString("longnumber"));
                } else {
                    if (!row.getBoolean("isleaf")) {
                        nonLeafAccountIds.add(row.getLong("id"));
                    }
                    nonAassistAcctLongNumRange.add(row.getString("longnumber"));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(assistAcctLongNumRange)) {
            try (DataSet accountDataSet = RptAccountServiceHelper.queryAccountData(orgIds, accountTable, endPeriod,
                String.join(",", "masterid", "id"), assistAcctLongNumRange, null)) {
                accountDataSet.forEachRemaining(row -> {
                    accMasterIdSet.add(row.getLong("masterid"));
                    accIdSet.add(row.getLong("id"));
                });
            }
        }
        if (CollectionUtils.isNotEmpty(nonAassistAcctLongNumRange)) {
            try (DataSet accountDataSet = RptAccountServiceHelper.queryAccountData(orgIds, accountTable, endPeriod,
                String.join(",", "masterid", "id", "isassist"), nonAassistAcctLongNumRange, null)) {
                accountDataSet.forEachRemaining(row -> {
                    // The id check keeps a selected non-leaf non-assist account even though it has
                    // no assist dimension.
                    if (row.getBoolean("isassist") || nonLeafAccountIds.contains(row.getLong("id"))) {
                        accMasterIdSet.add(row.getLong("masterid"));
                        accIdSet.add(row.getLong("id"));
                    }
                });
            }
        }
        return kd.fi.gl.common.Tuple.create(accMasterIdSet, accIdSet);
    }
}
