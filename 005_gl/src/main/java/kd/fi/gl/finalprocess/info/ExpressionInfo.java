/*
 * Holds one formula expression as named parts in a single map: account number, assist group,
 * currency, unit, quantity, amount type, period range, then numbered common-assist groups. The map
 * is filled once, either by parsing a comma-separated string in initNormExp or by reading a
 * formula DynamicObject in initDynExp. Whichever runs first is kept, because both return as soon
 * as the map holds entries. The getters read the map with defaults, toString writes the parts back
 * in the same comma order, and fillExpComAssist turns the stored common-assist text into base-data
 * rows on an entity by querying the ids of the listed numbers.
 */
package kd.fi.gl.finalprocess.info;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.util.QFBuilder;

/**
 * 解析公式的兼容类
 *
 */
public class ExpressionInfo {
    /**
     * Set only by initDynExp, from the formula's autorowid; it stays null for expressions parsed
     * from a string.
     */
    private String rowId;

    public static final String EXP_SEPARATOR = ",";

    public static final String ASSGRP__SEPARATOR = "|";
    /**
     * Joins several value numbers inside one common-assist part, as in D01;D02.
     */
    public static final String VALUE_SEPARATOR = ";";
    /**
     * Splits a common-assist part into its group name and its value list, as in Dept:D01;D02.
     */
    public static final String TYPE_VALUE_SEPARATOR = ":";

    /**
     * Written in place of an id that has no number in the lookup map; fillExpComAssist skips a
     * part whose whole value is this text.
     */
    public static final String NULL = "null";

    // 科目编码	核算组合	币别编码	单位	数量	金额类型	期间范围
    // 8220,,BB01,,-1,2,0
    private final String[] itemOrder = {"accountNum", "assgrp", "currencyNum", "unitNum", "qty", "amountType", "periodRange"};

    /**
     * Keys are the itemOrder names plus comAssistPre followed by a 1-based index. The map size is
     * also used to count common-assist parts, so no other keys may be added.
     */
    private final Map<String, String> expression = new HashMap<>();

    /**
     * Holds 7, the count of fixed parts; anything past that position is a common-assist part.
     */
    private int normLength = itemOrder.length;

    private String comAssistPre = "comAssistGroup";

    /**
     * Leaves the map empty so that one of the public init methods can fill it later.
     */
    public ExpressionInfo() {

    }

    public ExpressionInfo(String exp) {
        this(exp, false);
    }

    /**
     * When containsComAssist is false, parts after the seventh are dropped.
     */
    public ExpressionInfo(String exp, boolean containsComAssist) {
        initNormExp(exp, containsComAssist);
    }

    public ExpressionInfo(DynamicObject formula, Map<Long, String> assistNameMap) {
        this(formula, assistNameMap, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * commonAssists and collectedComAssistVal are matched by index, so the second list needs one
     * map for each common assist.
     */
    public ExpressionInfo(DynamicObject formula, Map<Long, String> assistNameMap,
                          List<CommonAssist> commonAssists,
                          List<Map<Long, String>> collectedComAssistVal) {
        initDynExp(formula, assistNameMap, commonAssists, collectedComAssistVal);
    }


    public final void initDynExp(DynamicObject formula, Map<Long, String> assistNameMap,
                                 List<CommonAssist> commonAssists,
                                 List<Map<Long, String>> collectedComAssistVal) {
        // A second call on a filled instance does nothing, and a null formula leaves the instance
        // empty.
        if (!expression.isEmpty() || formula == null) {
            return;
        }

        this.rowId = formula.getString("autorowid");
        expression.put("accountNum", formula.getString("account.number"));
        // If the assist-group id is missing from assistNameMap, the part is stored as null, which
        // toString prints as the text null.
        expression.put("assgrp", assistNameMap.get(formula.getLong("assgrp_id")));
        expression.put("currencyNum", formula.getString("currency.number"));
        expression.put("unitNum", formula.getString("unit.number"));
        expression.put("qty", String.valueOf(formula.getInt("qty")));
        expression.put("amountType", formula.getString("amounttype"));
        // An empty period range is stored as "0", the same value getPeriodRange falls back to.
        expression.put("periodRange", StringUtils.isEmpty(formula.getString("periodrange")) ? "0" : formula.getString(
                "periodrange"));

        if (commonAssists.isEmpty()) {
            return;
        }

        // The formula's fields are named comassist1, comassist2 and so on, matching the 1-based
        // keys in the map.
        for (int i = 1; i <= commonAssists.size(); i++) {
            List<Long> comAssistValues = formula.getDynamicObjectCollection("comassist" + i).stream()
                    .map(dynamicObject -> dynamicObject.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
            Map<Long, String> comAssistIdToNum = collectedComAssistVal.get(i - 1);
            // Example: ids [5, 7] with a lookup of {5: D01} give D01;null, which is stored as
            // <assist name>:D01;null.
            String comAssistNum = comAssistValues.stream().map(id -> comAssistIdToNum.getOrDefault(id, NULL))
                    .collect(Collectors.joining(VALUE_SEPARATOR));
            expression.put(comAssistPre + i, commonAssists.get(i - 1).getName() + TYPE_VALUE_SEPARATOR + comAssistNum);
        }
    }

    public final void initNormExp(String exp, boolean containsComAssist) {
        if (exp == null || !expression.isEmpty()) {
            return;
        }
        // String.split drops trailing empty strings. So 8220,,BB01,,-1,2,0 gives seven parts with
        // an empty assgrp and unitNum, while a string ending in commas gives fewer parts.
        String[] split = exp.split(EXP_SEPARATOR);

        // With fewer than seven parts, the missing keys are simply absent and their getters return
        // defaults.
        int minLength = Math.min(split.length, normLength);

        for (int i = 0; i < minLength; i++) {
            expression.put(itemOrder[i], split[i]);
        }
        if (containsComAssist) {
            // The 0-based part i+6 becomes comAssistGroup i; for 9 parts this stores
            // comAssistGroup1 and comAssistGroup2.
            for (int i = 1; i <= split.length - normLength; i++) {
                expression.put(comAssistPre + i, split[i - 1 + normLength]);
            }
        }
    }

    public String getComAssistGroup(int idx) {
        return expression.getOrDefault(comAssistPre + idx, "");
    }

    public String getAccountNum() {
        return expression.getOrDefault("accountNum", "");
    }

    public String getAssgrp() {
        return expression.getOrDefault("assgrp", "");
    }

    public String getCurrencyNum() {
        return expression.getOrDefault("currencyNum", "");
    }

    public String getUnitNum() {
        return expression.getOrDefault("unitNum", "");
    }

    public String getQty() {
        return expression.getOrDefault("qty", "");
    }

    public String getPeriodRange() {
        return expression.getOrDefault("periodRange", ExpressionPeriodRange.NULL);
    }

    public String getAmountType() {
        return expression.getOrDefault("amountType", "");
    }

    public int getNormLength() {
        return normLength;
    }

    /**
     * 获取对应分录的行号
     */
    public String getRowId() {
        return this.rowId;
    }

    /**
     * Copies each stored common-assist part onto the comassistN field of autoExpEntity. It acts
     * only when the map holds exactly the seven fixed parts plus one part per entry of
     * commonAssists; otherwise nothing is written.
     */
    public void fillExpComAssist(DynamicObject autoExpEntity, List<CommonAssist> commonAssists) {
        if (expression.size() != normLength + commonAssists.size()) {
            return;
        }

        for (int i = 1; i <= commonAssists.size(); i++) {
            String comAssistValue = expression.get(comAssistPre + i);
            CommonAssist commonAssist = commonAssists.get(i - 1);
            String comAssistKey = "comassist" + i;

            // Skips parts that are the text null or that don't split on ':' into exactly a name
            // and a value list, such as Dept: with no values.
            if (NULL.equals(comAssistValue) || comAssistValue.split(":").length != 2) {
                continue;
            }

            String[] comAssist1Split = comAssistValue.split(TYPE_VALUE_SEPARATOR);

            QFBuilder qfBuilder = new QFBuilder();
            // The value list after the colon is split on ';' into the numbers to look up.
            qfBuilder.add(new QFilter("number", "in", comAssist1Split[1].split(VALUE_SEPARATOR)));

            // For assist-data sources, the lookup is also narrowed to the group of the assist
            // type.
            if (AssistValueType.isAssistData(commonAssist.valueSourceType)) {
                qfBuilder.add(new QFilter("group", "=", commonAssist.assistType));
            }
            if (AssistValueType.isManualTxt(commonAssist.valueSourceType)) {
                // Manual-text groups store the whole name:values text on the field instead of ids.
                autoExpEntity.set(comAssistKey, comAssistValue);
                continue;
            }

            // Only non-manual-text groups reach here; their matching ids are queried and appended.
            DataSet comAssistDataSet = QueryServiceHelper.queryDataSet(
                    "kd.fi.gl.formplugin.AutoTransEditPlugin.dealComAssist",
                    commonAssist.valueSource,
                    "id",
                    qfBuilder.toArray(),
                    null
            );
            List<Object> res = new ArrayList<>();

            // The data set is closed in finally, so it is released even if reading a row fails.
            try {
                for (Row row : comAssistDataSet) {
                    res.add(row.getLong("id"));
                }
            } finally {
                comAssistDataSet.close();
            }

            // Numbers with no match add no row; only the ids that were found are added.
            comAssistToDyn(comAssistKey, autoExpEntity, res);
        }
    }

    /**
     * Adds one row per id to the multi-value collection, setting fbasedataid; rows already in the
     * collection are kept.
     */
    private void comAssistToDyn(String comAssistKey, DynamicObject autoExpEntity, List<Object> values) {
        for (Object value : values) {
            DynamicObjectCollection comAssist = autoExpEntity.getDynamicObjectCollection(comAssistKey);
            DynamicObject mulBaseRow = new DynamicObject(comAssist.getDynamicObjectType());
            mulBaseRow.set("fbasedataid", value);
            comAssist.add(mulBaseRow);
        }
    }


    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();

        // Missing fixed parts are appended as the text null, so the output keeps all seven fixed
        // positions.
        for (String s : itemOrder) {
            res.append(expression.get(s)).append(ExpressionInfo.EXP_SEPARATOR);
        }

        // Common-assist parts are read back by index, from 1 up to the map size minus seven.
        if (expression.size() > normLength) {
            for (int i = 1; i <= expression.size() - normLength; i++) {
                res.append(expression.get(comAssistPre + i)).append(ExpressionInfo.EXP_SEPARATOR);
            }
        }

        // Removes the comma added after the last part.
        return res.substring(0, res.toString().length() - 1);
    }
}
