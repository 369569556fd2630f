/*
 * Flattens each AcctcfFormulaParam into an eight-slot string list and collects the lists in a
 * LinkedHashMap that keeps request order. Null strings become empty, the fetch type is
 * upper-cased, and buildItemAndAssist and buildComAssist join both dimension maps with | and ,. No
 * lookup or validation happens here.
 */
package kd.fi.gl.api.formula.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.fi.gl.api.formula.param.AcctcfFormulaParam;

/**
 * 取数公式参数构建: turns the open-API formula beans into the positional lists the formula services
 * read, keyed by formula key: [组织, 账簿类型, 现金流量项目|维度1|成员1,成员2|维度2|..., 取数类型, 年度, 期间,
 * 币别, 公共维度 key|v1,v2|key2|v3].
 */
public class BuildParamUtil {

    private static final String SEPARATOR = "|";
    private static final String VALUE_SEPARATOR = ",";

    private BuildParamUtil() {
    }

    /**
     * A null list gives an empty map. A null entry is skipped but still uses up its index. Because
     * put overwrites, a repeated key keeps only the last formula.
     */
    public static Map<String, List<String>> getFormulaParamMap(List<AcctcfFormulaParam> formulaParamList) {
        Map<String, List<String>> formulaParamMap = new LinkedHashMap<>(16);
        if (formulaParamList == null) {
            return formulaParamMap;
        }
        for (int i = 0; i < formulaParamList.size(); i++) {
            AcctcfFormulaParam formulaParam = formulaParamList.get(i);
            if (formulaParam == null) {
                continue;
            }
            // A formula without a key is keyed by its position in the list.
            String key = StringUtils.isBlank(formulaParam.getKey()) ? String.valueOf(i) : formulaParam.getKey();
            // Readers take the values by slot position, so a new value belongs at the end;
            // inserting one elsewhere would shift every later slot.
            List<String> params = new ArrayList<>(8);
            params.add(nullToEmpty(formulaParam.getOrgNumber()));
            params.add(nullToEmpty(formulaParam.getBookTypeNumber()));
            params.add(buildItemAndAssist(formulaParam.getCfItemNumber(), formulaParam.getAssistMap()));
            params.add(nullToEmpty(formulaParam.getFetchType()).toUpperCase());
            params.add(nullToEmpty(formulaParam.getYear()));
            params.add(nullToEmpty(formulaParam.getPeriod()));
            params.add(nullToEmpty(formulaParam.getCurrency()));
            params.add(buildComAssist(formulaParam.getComAssistMap()));
            formulaParamMap.put(key, params);
        }
        return formulaParamMap;
    }

    /**
     * cfitem|assistNum1|v1,v2|assistNum2|v3
     */
    private static String buildItemAndAssist(String cfItemNumber, Map<String, List<String>> assistMap) {
        // Example: CI01 with {0001:[v1,v2], 0002:null} gives CI01|0001|v1,v2|0002|, and a null map
        // gives just CI01.
        StringBuilder sb = new StringBuilder(nullToEmpty(cfItemNumber));
        if (assistMap != null) {
            for (Map.Entry<String, List<String>> entry : assistMap.entrySet()) {
                sb.append(SEPARATOR).append(nullToEmpty(entry.getKey())).append(SEPARATOR);
                if (entry.getValue() != null) {
                    sb.append(String.join(VALUE_SEPARATOR, entry.getValue()));
                }
            }
        }
        return sb.toString();
    }

    /**
     * key|v1,v2|key2|v3; empty when there is none, so the common one of the request applies
     */
    private static String buildComAssist(Map<String, List<String>> comAssistMap) {
        if (comAssistMap == null || comAssistMap.isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>(comAssistMap.size() * 2);
        for (Map.Entry<String, List<String>> entry : comAssistMap.entrySet()) {
            parts.add(nullToEmpty(entry.getKey()));
            // A null value list still adds an empty part, so keys and values stay paired:
            // {c1:[v1,v2], c2:null} joins to c1|v1,v2|c2|.
            parts.add(entry.getValue() == null ? "" : String.join(VALUE_SEPARATOR, entry.getValue()));
        }
        return String.join(SEPARATOR, parts);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
