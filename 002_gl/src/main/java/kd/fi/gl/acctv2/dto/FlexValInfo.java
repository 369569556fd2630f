/*
 * Builds lookup maps from accounting-type records for the standard flex fields. The constructor
 * reads each record's properties through the names in ASSTACTTYPE_FIELDS, so a query selecting
 * getAssistTypeQuerySel() supplies everything it needs. The value-number, range, standard, group
 * and float maps start empty or null and are filled through their getters and setters.
 */
package kd.fi.gl.acctv2.dto;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.collections.MapUtils;

public class FlexValInfo {
    private static final String AUXILIARY_DATA_TYPE = "2";

    // <辅助核算类型编码,标准核算项字段>的映射
    private Map<String, String> assistNumberToFlexMap = new HashMap<>(4);

    // <标准核算项字段,辅助资料实体标识或编码>的映射(包括辅助资料)
    private Map<String, String> flexFieldToAssistEntityMap = new HashMap<>(4);

    // <标准核算项字段,Map<辅助核算标准值编码,Set<辅助核算项ID>>>缓存
    private Map<String, Map<String, Set<Object>>> flexToAssistValueNumberToIdMap = new HashMap<>(8);
    // <标准核算项字段,Map<辅助核算范围值,Set<辅助核算项ID>>>
    private Map<String, Map<String, Set<Object>>> flexToAssistRangeValToIdMap = new HashMap<>(8);

    // 浮动核算项信息
    private FloatFlexValInfo floatFlexValInfo;

    // <标准核算项字段,辅助资料类别ID>
    private Map<String, Long> flexToGroupIdMap = new HashMap<>(4);
    // 标准资料
    private Map<String, Long> standardMap = new HashMap<>(1);
    // 辅助资料
    private Map<String, DataSet> groupMap = new HashMap<>(1);

    public FlexValInfo(Map<Object, DynamicObject> assistDynMap) {
        // A null or empty input leaves every map empty and floatFlexValInfo null rather than
        // failing.
        if (MapUtils.isEmpty(assistDynMap)) {
            return;
        }
        for (DynamicObject assistDyn : assistDynMap.values()) {
            String assistNumber = assistDyn.getString(getAssistTypeNumberField());
            String flex = assistDyn.getString(getFlexField());

            assistNumberToFlexMap.put(assistNumber, flex);

            // The value source is optional; without it, the flex gets no entity entry unless the
            // value-type branch below adds one.
            DynamicObject valueSourceDyn = assistDyn.getDynamicObject(getValueSourceField());
            if (valueSourceDyn != null) {
                flexFieldToAssistEntityMap.put(flex, valueSourceDyn.getString("number"));
            }

            // This check comes after the value-source put so that, for auxiliary data, the fixed
            // detail entity replaces whatever the value source gave.
            if (AUXILIARY_DATA_TYPE.equals(assistDyn.getString(getValueTypeField()))) {
                // Only auxiliary-type records read assistanttype, so only they need that
                // reference; it must be non-null there or getLong fails.
                Long groupId = assistDyn.getDynamicObject("assistanttype").getLong("id");
                // 辅助资料类型
                flexToGroupIdMap.put(flex, groupId);
                // 辅助资料实体标识替换
                flexFieldToAssistEntityMap.put(flex, "bos_assistantdata_detail");
            }
        }
    }

    /**
     * The index order is fixed: each field getter below reads a set position, so reordering this
     * array changes which property each getter names.
     */
    private static String[] ASSTACTTYPE_FIELDS = {"number", "valuetype", "assistanttype", "valuesource", "flexfield"};

    public static String getAssistTypeQuerySel() {
        StringJoiner stringJoiner = new StringJoiner(",");
        // This yields "number,valuetype,assistanttype,valuesource,flexfield".
        Arrays.stream(ASSTACTTYPE_FIELDS).forEach(x -> stringJoiner.add(x));
        return stringJoiner.toString();
    }

    private String getAssistTypeNumberField() {
        return ASSTACTTYPE_FIELDS[0];
    }

    public String getValueTypeField() {
        return ASSTACTTYPE_FIELDS[1];
    }

    public String getAssistantTypeField() {
        return ASSTACTTYPE_FIELDS[2];
    }

    public final String getValueSourceField() {
        return ASSTACTTYPE_FIELDS[3];
    }

    public static String getFlexField() {
        return ASSTACTTYPE_FIELDS[4];
    }

    public Map<String, String> getAssistNumberToFlexMap() {
        return assistNumberToFlexMap;
    }

    public Map<String, String> getFlexFieldToAssistEntityMap() {
        return flexFieldToAssistEntityMap;
    }

    public Map<String, Long> getFlexToGroupIdMap() {
        return flexToGroupIdMap;
    }

    public Map<String, Map<String, Set<Object>>> getFlexToAssistValueNumberToIdMap() {
        return flexToAssistValueNumberToIdMap;
    }

    public void setFlexToAssistValueNumberToIdMap(Map<String, Map<String, Set<Object>>> flexToAssistValueNumberToIdMap) {
        this.flexToAssistValueNumberToIdMap = flexToAssistValueNumberToIdMap;
    }

    public Map<String, Map<String, Set<Object>>> getFlexToAssistRangeValToIdMap() {
        return flexToAssistRangeValToIdMap;
    }

    public void setFlexToAssistRangeValToIdMap(Map<String, Map<String, Set<Object>>> flexToAssistRangeValToIdMap) {
        this.flexToAssistRangeValToIdMap = flexToAssistRangeValToIdMap;
    }

    public Map<String, Long> getStandardMap() {
        return standardMap;
    }

    public Map<String, DataSet> getGroupMap() {
        return groupMap;
    }

    public FloatFlexValInfo getFloatFlexValInfo() {
        return floatFlexValInfo;
    }

    public void setFloatFlexValInfo(FloatFlexValInfo floatFlexValInfo) {
        this.floatFlexValInfo = floatFlexValInfo;
    }
}
