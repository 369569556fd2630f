/*
 * Turns configured assgrp values, grouped by flex field, into hg ids. One create method reads
 * configuration rows: base data ids are resolved to master ids and numbers, and text values are
 * split on ';'. The other create method reads a JSON object mapping each flex field to a value.
 * getHgIds walks the Cartesian product of all non-empty value sets by backtracking and saves the
 * combinations in batches of 999 through FlexUtils.batchSaveFlexData, collecting the returned ids.
 * getHgIdSet instead queries existing hg rows per flex and inner-joins the results. Both results
 * are cached in fields once they are non-null.
 */
package kd.fi.gl.autotrans;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.MasterBaseDataUtils;
import kd.sdk.annotation.SdkDeprecated;

public class FinalProcessAssgrp {

    /**
     * Field of each configuration row that holds the assgrp type object read by create.
     */
    private static final String Key_Assgrp = "fieldname";

    /**
     * Key=flexField
     */
    private Map<String, AssgrpValues> flex2values;

    /**
     * Key=核算项目编码
     */
    private Map<String, AssgrpValues> number2values;

    /**
     * Cached results of getHgIds and getHgIdSet, where null means not yet computed. Replacing the
     * value maps through the setters does not reset them.
     */
    private Set<Long> hgIds;
    private DataSet hgIdSet;

    /**
     * Used only as the outer instance needed to create FlexData inner objects in backtrack.
     */
    private FlexEntireData tempFlexEntireData = new FlexEntireData();

    /**
     * Batch size for saving flex combinations. A batch is saved as soon as 999 have built up, so
     * large products are never held in memory at once.
     */
    private static final int SAVE_THRESHOLD = 999;

    private final PerformanceWatch watch = new PerformanceWatch(this.getClass(), "finalProcessAssgrp", false);

    @SdkDeprecated
    public static FinalProcessAssgrp create(DynamicObjectCollection expEntries) {
        // Null or empty input gives null rather than an empty instance.
        if (expEntries == null || expEntries.isEmpty()) {
            return null;
        }
        Map<String, AssgrpValues> flex2values = new HashMap<>(expEntries.size());
        Map<String, AssgrpValues> number2values = new HashMap<>(expEntries.size());
        for (DynamicObject row : expEntries) {
            DynamicObject assgrp = row.getDynamicObject(Key_Assgrp);
            String valueType = assgrp.getString("valuetype");
            String entity = null;
            Set<Object> values = null;
            Boolean isBaseData = Boolean.TRUE;
            Tuple2<Set<Object>, List<String>> baseDataVal2Num = new Tuple2<>(null, null);
            // valuetype "1" reads base data from the entity named by valuesource, and "2" reads it
            // from bos_assistantdata_detail. Any other value is text: "a;b" becomes {"a", "b"} and
            // the values are marked as not base data.
            if ("1".equals(valueType)) {
                entity = assgrp.getString("valuesource.number");
                baseDataVal2Num = getBaseDataVal2Num(entity, row);
                values = baseDataVal2Num.t1;
            } else if ("2".equals(valueType)) {
                entity = "bos_assistantdata_detail";
                baseDataVal2Num = getBaseDataVal2Num(entity, row);
                values = baseDataVal2Num.t1;
            } else {
                // A blank text leaves values null and isBaseData TRUE. getValues later turns that
                // into an empty set, and both hg paths then skip this flex.
                String txtVal = row.getString("txtval");
                if (StringUtils.isNotBlank(txtVal)) {
                    isBaseData = Boolean.FALSE;
                    String[] split = txtVal.split(";");
                    values = Stream.of(split).collect(Collectors.toSet());
                }
            }
            AssgrpValues assgrpValues = new AssgrpValues(values, isBaseData, baseDataVal2Num.t2);
            // Both maps share the same AssgrpValues object. A later row with the same flexfield or
            // number replaces the earlier one.
            flex2values.put(assgrp.getString("flexfield"), assgrpValues);
            number2values.put(assgrp.getString("number"), assgrpValues);
        }

        return new FinalProcessAssgrp(flex2values, number2values);
    }

    /**
     * The JSON keys are flex fields, and each value is wrapped in a one-element set. Only flex
     * fields found in bd_asstacttype are kept, with valuetype "3" meaning text and every other
     * type meaning base data. Duplicate flexfield rows make Collectors.toMap throw
     * IllegalStateException, and number2values is left null.
     */
    public static FinalProcessAssgrp create(String assgrpJsonVal) {
        if (StringUtils.isNotBlank(assgrpJsonVal)) {
            JSONObject valueJson = JSONObject.parseObject(assgrpJsonVal);
            Set<String> flexs = valueJson.keySet();
            DynamicObjectCollection flexDyns = QueryServiceHelper.query("bd_asstacttype", "flexfield, valuetype",
                new QFilter("flexfield", "in", flexs).toArray());
            // <flex, 是否基础资料>
            Map<String, Boolean> flex2isBaseData = flexDyns.stream()
                .collect(Collectors.toMap(x -> x.getString("flexfield"), x -> !"3".equals(x.getString("valuetype"))));

            Map<String, AssgrpValues> flex2values = flex2isBaseData.entrySet().stream()
                .collect(Collectors.toMap(x -> x.getKey(), x -> {
                    Object value = valueJson.get(x.getKey());
                    Set<Object> values = Stream.of(value).collect(Collectors.toSet());
                    AssgrpValues assgrpValues = new AssgrpValues(values, x.getValue(), null);
                    return assgrpValues;
                }));
            return new FinalProcessAssgrp(flex2values, null);
        }
        return null;
    }

    /**
     * Loads the base data whose ids come from the row's "value" entries. It returns their master
     * ids, or primary keys when the entity has no master id field, together with their numbers.
     */
    private static Tuple2<Set<Object>, List<String>> getBaseDataVal2Num(String entity,
        DynamicObject row) {
        DynamicObjectCollection values = row.getDynamicObjectCollection("value");
        Set<Long> ids = new HashSet<>(values.size());
        for (DynamicObject value : values) {
            ids.add(value.getLong("fbasedataid_id"));
        }
        QFilter filter = new QFilter("id", "in", ids);
        String masterIDField = MasterBaseDataUtils.getMasterIdField(entity);
        // The master id field is selected only when the entity defines one. With master field M
        // the select is "number, M"; without one it is just "number".
        String selectField = "number" + (!StringUtils.isEmpty(masterIDField) ? ", " + masterIDField : "");
        Map<Object, DynamicObject> valueDyns = BusinessDataServiceHelper.loadFromCache(entity, selectField, filter.toArray());
        List<String> baseDataNumbers = valueDyns.values().stream().map(v -> v.getString("number")).collect(Collectors.toList());
        // Being a set, this collapses two loaded rows that share a master id into one value.
        // baseDataNumbers is a list and keeps both numbers.
        Set<Object> masterIDs = valueDyns.values().stream()
                .map(dyo -> !StringUtils.isEmpty(masterIDField) ? dyo.get(masterIDField) : dyo.getPkValue())
                .collect(Collectors.toSet());
        return new Tuple2(masterIDs, baseDataNumbers);
    }

    private FinalProcessAssgrp(Map<String, AssgrpValues> flex2values, Map<String, AssgrpValues> number2values) {
        this.flex2values = flex2values;
        this.number2values = number2values;
    }

    /**
     * Leaves every field null, so the value maps must be set before either hg getter is called.
     */
    protected FinalProcessAssgrp() {
    }

    public Map<String, AssgrpValues> getFlex2values() {
        return flex2values;
    }

    public void setFlex2values(Map<String, AssgrpValues> flex2values) {
        this.flex2values = flex2values;
    }

    public Map<String, AssgrpValues> getNumber2values() {
        return number2values;
    }

    public void setNumber2values(Map<String, AssgrpValues> number2values) {
        this.number2values = number2values;
    }

    /**
     * Computed on first call and then cached. An empty set stays cached too, because parseToHgIds
     * assigns the set before filling it.
     */
    public Set<Long> getHgIds() {
        if (hgIds == null) {
            parseToHgIds();
        }

        return hgIds;
    }

    @SdkDeprecated
    public DataSet getHgIdSet() {
        // Can stay null after parsing when every flex is skipped. Each later call then parses
        // again and still returns null.
        if (hgIdSet == null) {
            parseToHgIdSet();
        }

        return hgIdSet;
    }

    public AssgrpValues getValuesByAssgrpNumber(String number) {
        AssgrpValues result = null;
        if (StringUtils.isNotBlank(number)) {
            // Scans the entries in order and returns the value whose key equals the number. A
            // blank or unknown number gives null.
            for (Map.Entry<String, AssgrpValues> entry : getNumber2values().entrySet()) {
                if (number.equals(entry.getKey())) {
                    result = entry.getValue();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Builds every combination of one value per non-empty flex, saves each as flex data and
     * collects the returned hg ids. With two flexes of 2 and 3 values, 6 combinations are built;
     * being under 999, they are all saved by the final batch.
     */
    private void parseToHgIds() {
        // 原始的flex和核算项目的映射关系
        List<Tuple<FlexProperty, AssgrpValues>> valuesList = getFlex2values().entrySet().stream()
                .filter(e -> !e.getValue().getValues().isEmpty())
                .map(e -> Tuple.create(FlexUtils.getFlexProperty(e.getKey()), e.getValue()))
                .collect(Collectors.toList());

        // Holds the values chosen so far, one per flex, in list order.
        LinkedList<FlexEntireData.FlexData> path = new LinkedList<>();

        // 先按照flex的笛卡尔积求出所有值的组合，各个核算项目对应的值就是笛卡尔相乘
        // 1、获取flex的笛卡尔积，unique ids的个数用笛卡尔的值来初始化；
        // 2、临时的保存区，batchsave的方法来save，阈值是999。
        int cartesianProductCount = valuesList.stream()
                .mapToInt(tuple -> tuple.item2.getValues().size())
                .reduce((s1, s2) -> s1 * s2)
                .orElse(0);
        // The product only sizes the set. With no non-empty flex it is 0, yet backtrack reaches
        // the end at once and still saves one combination with no flex data.
        hgIds = new HashSet<>(cartesianProductCount);
        // Capped at 999 because saveIfExceedThreshold empties the list whenever it reaches that
        // size.
        int initialCapacity = Math.min(cartesianProductCount, SAVE_THRESHOLD);
        List<FlexEntireData> result = new ArrayList<>(initialCapacity);

        backtrack(valuesList, 0, path, result);
        // Saves whatever is left below the threshold after the walk.
        if (!result.isEmpty()) {
            watch.start("execute last batch save");
            hgIds.addAll(FlexUtils.batchSaveFlexData(result));
            watch.stop();
        }
    }

    /**
     * Depth-first over the flex list: at index i it tries each value of flex i, appends it to
     * path, recurses and then removes it again. This keeps path holding exactly curIndex values on
     * entry.
     */
    private void backtrack(List<Tuple<FlexProperty, AssgrpValues>> valuesList, int curIndex, LinkedList<FlexEntireData.FlexData> path, List<FlexEntireData> result) {

        if (curIndex == valuesList.size()) {
            FlexEntireData flexEntireData = new FlexEntireData();
            // Copies the path because the same LinkedList keeps changing as the recursion unwinds.
            flexEntireData.setFlexDatas(new ArrayList<>(path));
            result.add(flexEntireData);

            saveIfExceedThreshold(result);
            return;
        }

        Tuple<FlexProperty, AssgrpValues> flexPropertyAssgrpValuesTuple = valuesList.get(curIndex);
        AssgrpValues assgrpValues = flexPropertyAssgrpValuesTuple.item2;
        for (Object value : assgrpValues.getValues()) {
            FlexEntireData.FlexData flexData = tempFlexEntireData.new FlexData(flexPropertyAssgrpValuesTuple.item1, value);
            // Base data values are stored as LONG and text values as STRING. A null isBaseData
            // would throw NullPointerException when unboxed here.
            flexData.setDbType(assgrpValues.isBaseData ? FlexEntireData.FlexFieldDataType.LONG : FlexEntireData.FlexFieldDataType.STRING);
            path.addLast(flexData);
            backtrack(valuesList, curIndex + 1, path, result);
            path.removeLast();
        }
    }

    private void saveIfExceedThreshold(List<FlexEntireData> flexEntireDataList) {
        // Saves and clears the buffer at 999 entries, so at most 999 combinations are held at
        // once.
        if (flexEntireDataList.size() >= SAVE_THRESHOLD) {
            watch.start("execute saveIfExceedThreshold()");
            hgIds.addAll(FlexUtils.batchSaveFlexData(flexEntireDataList));
            flexEntireDataList.clear();
            watch.stop();
        }
    }

    /**
     * 按各核算项目分别查询hg，再内连接求交集
     */
    private void parseToHgIdSet() {
        // Each included flex narrows the result. The first query becomes the set, and each later
        // one is inner-joined on hg so that only hg ids present for every included flex remain.
        for (Map.Entry<String, AssgrpValues> row : flex2values.entrySet()) {
            String flex = row.getKey();
            AssgrpValues assgrpValues = row.getValue();
            if (assgrpValues == null) {
                continue;
            }
            Set<Object> values = assgrpValues.getValues();
            if (values == null || values.isEmpty()) {
                continue;
            }
            // 基础资料只配置了0时不参与过滤
            Object first = values.iterator().next();
            // The skip needs a Number equal to 0. A String "0", or a set such as {0, 5}, is still
            // queried, and text flexes are always queried.
            if (!assgrpValues.isBaseData || values.size() != 1 || !(first instanceof Number && ((Number) first).longValue() == 0L)) {
                DataSet hgDataSet = getHgDataSet(flex, values, assgrpValues.isBaseData);
                if (hgIdSet == null) {
                    hgIdSet = hgDataSet;
                } else {
                    hgIdSet = hgIdSet.join(hgDataSet, JoinType.INNER).on("hg", "hg").select(new String[] {"hg"}).finish();
                }
            }
        }
    }

    /**
     * Text values are looked up in gl_assist_txt. Base data values are looked up in gl_assist_bd
     * with 0 excluded, so {0, 5} matches only 5. The DataSet selects just the hg column.
     */
    private DataSet getHgDataSet(String flexField, Set<Object> values, boolean isBaseData) {
        QFilter flexFilter = new QFilter("asstype", "=", flexField);
        QFilter valueFilter = new QFilter("assval", "in", values);
        String entity = "gl_assist_txt";
        if (isBaseData) {
            valueFilter = valueFilter.and(new QFilter("assval", "!=", 0));
            entity = "gl_assist_bd";
        }
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getHgDataSet",
            entity, "hg", new QFilter[] {flexFilter, valueFilter}, null);
    }

    /**
     * Values for one flex, whether they are base data ids or text, and the base data numbers when
     * they were loaded from rows.
     */
    public static class AssgrpValues {
        private Set<Object> values;
        private Boolean isBaseData;
        private List<String> baseDataNumbers;

        public AssgrpValues(Set<Object> values, Boolean isBaseData, List<String> baseDataNumbers) {
            this.values = values;
            this.isBaseData = isBaseData;
            this.baseDataNumbers = baseDataNumbers;
        }

        /**
         * Replaces a null set with an empty one on first read, so callers can iterate without a
         * null check.
         */
        public Set<Object> getValues() {
            if (values == null) {
                values = new HashSet<>(0);
            }
            return values;
        }

        public void setValues(Set<Object> values) {
            this.values = values;
        }

        public List<String> getBaseDataNumbers() {
            return baseDataNumbers;
        }

        public void setBaseDataNumbers(List<String> baseDataNumbers) {
            this.baseDataNumbers = baseDataNumbers;
        }

        public Boolean getIsBaseData() {
            return isBaseData;
        }

        public void setIsBaseData(Boolean isBaseData) {
            this.isBaseData = isBaseData;
        }
    }

}
