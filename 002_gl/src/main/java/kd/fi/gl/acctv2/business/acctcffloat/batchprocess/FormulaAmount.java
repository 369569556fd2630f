/*
 * Accumulates amounts for one formula from data rows and turns them into a map keyed by assist
 * numbers. Each row's amount is picked by fetch type, negated for direction "o" when dc is "b",
 * and summed per combination of float dimension values. Callers add rows, then call
 * calculateFormulaAmountAndClearMap with a value-to-number lookup to publish the totals. An
 * invalid fetch type makes row adding a no-op, and getAmountResult then returns the error text
 * instead of the map.
 */
package kd.fi.gl.acctv2.business.acctcffloat.batchprocess;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.acctv2.dto.AssistWrap;
import kd.fi.gl.acctv2.dto.acctcffloat.AcctCFFetchTypeParam;

import org.apache.commons.collections.MapUtils;

public class FormulaAmount {
    private String fetchType;

    private String errorMsg;

    //分录的数量/本位币金额/原币金额
    private Map<String, BigDecimal> floatStrToAmountResultMap = new HashMap<>(64);

    //分录的数量/本位币金额/原币金额
    private Map<AssistWrap, BigDecimal> floatAssitWrapToAmountMap = new HashMap<>(64);


    // 浮动核算维度字段
    private List<String> floatFlexs;

    /**
     * Supplied by the caller and emptied by clearMap, so the caller's own map is cleared after
     * each calculation.
     */
    private Map<String, Set<Long>> comAssistToIdMap;

    private String dc;

    /**
     * fetchType is validated right away. floatFlexs must be non-null, because every added row
     * iterates over it.
     */
    public FormulaAmount(String fetchType, List<String> floatFlexs, String dc,
                         Map<String, Set<Long>> comAssistToIdMap) {
        this.fetchType = fetchType;
        this.floatFlexs = floatFlexs;
        this.comAssistToIdMap = comAssistToIdMap;
        this.dc = dc;

        setBalFieldIndex();
    }

    public String getFetchType() {
        return fetchType;
    }

    public void setFetchType(String fetchType) {
        this.fetchType = fetchType;
    }

    public Map<String, Set<Long>> getComAssistToIdMap() {
        return comAssistToIdMap;
    }

    private void setBalFieldIndex() {
        // A fetch type missing from the field map sets errorMsg, which disables addRowAmount and
        // makes getAmountResult return the message.
        String cashFlowField = AcctCFFetchTypeParam.getFetchTypeFieldMap().get(fetchType);
        if (cashFlowField == null) {
            errorMsg = ResManager.loadKDString("取数类型“%s”无效。", "FormulaAmount_0", "fi-gl-mservice",
                    fetchType);
        }
    }

    public void addRowAmount(Row rowData) {
        if (errorMsg != null) {
            return;
        }

        BigDecimal amtRow = AcctCFFetchTypeParam.rowAmountByFetchType(rowData, fetchType);
        // Any other dc value keeps the row amount's sign as read.
        if ("b".equals(dc)) { //按借贷方向取数
            String leafItemDc = rowData.getString("direction");
            // 借贷方向是贷方时金额取负
            if ("o".equals(leafItemDc)) {
                amtRow = amtRow.negate();
            }
        }

        // 获取行的辅助项值映射
        AssistWrap assistWrap = getAssistWrapByRowAndFlexs(rowData, floatFlexs);
        // BigDecimal is immutable, so the sum must be put back; computeIfAbsent only seeds zero
        // for a new combination. Example: with dc "b", a row of 100 and a row of 40 with direction
        // "o" under the same values total 60.
        BigDecimal floatAmount = floatAssitWrapToAmountMap.computeIfAbsent(assistWrap, x -> new BigDecimal("0"));
        floatAmount = floatAmount.add(amtRow);
        floatAssitWrapToAmountMap.put(assistWrap, floatAmount);
    }

    private AssistWrap getAssistWrapByRowAndFlexs(Row row, List<String> flexs) {
        Map<String, Object> assistMap = new HashMap<>(8);
        // Each float dimension's value is read from the row by field name, so rows with the same
        // values produce equal wraps and share one total.
        flexs.stream().forEach(x -> assistMap.put(x, row.get(x)));

        return getAssistWrap(assistMap);
    }

    private AssistWrap getAssistWrap(Map<String, Object> assistMap) {
        return AssistWrap.retrievalAssistWrapFromCacheOrBuild(assistMap);
    }


    /**
     * Conversion runs only when both the lookup and the accumulated totals are non-empty, but the
     * working maps are cleared either way. Totals added since the last call are dropped when the
     * lookup is empty. Results are never cleared, so they accumulate across calls.
     */
    public void calculateFormulaAmountAndClearMap(Map<String, Map<Object, String>> floatFlexToValIdToNumMap) {

        if (MapUtils.isNotEmpty(floatFlexToValIdToNumMap) && MapUtils.isNotEmpty(floatAssitWrapToAmountMap)) {
            transToResultMap(floatFlexToValIdToNumMap);
        }

        clearMap();
    }

    private void clearMap() {
        floatAssitWrapToAmountMap.clear();
        comAssistToIdMap.clear();
    }


    /**
     * Returns either a String error or the Map of results, so callers must check the type.
     */
    public Object getAmountResult() {
        if (errorMsg != null) {
            return errorMsg;
        }
        return floatStrToAmountResultMap;
    }

    private void transToResultMap(Map<String, Map<Object, String>> floatFlexToValIdToNumMap) {
        for (Map.Entry<AssistWrap, BigDecimal> floatToAmountResultEntry : floatAssitWrapToAmountMap.entrySet()) {
            AssistWrap assistWrap = floatToAmountResultEntry.getKey();
            Map<String, Object> floatAssistToValMap = (Map<String, Object>) assistWrap.getMap();

            StringBuilder assistKey = new StringBuilder();
            // Dimensions follow floatFlexs order, and a dimension with no lookup map is left out
            // of the key. Example: with flexs [a, b], row values a=10 and b=20, and lookups a:{10
            // to X1} and b:{20 to Y2}, the key is X1|Y2.
            for (String floatFlex : floatFlexs) {
                Object floatVal = floatAssistToValMap.get(floatFlex);
                Map<Object, String> valToNumberMap = floatFlexToValIdToNumMap.get(floatFlex);
                if (MapUtils.isNotEmpty(valToNumberMap)) {
                    assistKey.append(valToNumberMap.get(floatVal));
                    assistKey.append("|");
                }
            }
            // Drops the trailing separator. When no dimension had a lookup, the key stays the
            // empty string.
            if (assistKey.length() > 0) {
                assistKey.delete(assistKey.length() - 1, assistKey.length());
            }
            floatStrToAmountResultMap.put(assistKey.toString(), floatToAmountResultEntry.getValue());
        }
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "FormulaAmount{" +
                "fetchType='" + fetchType + '\'' +
                ", errorMsg='" + errorMsg + '\'' +
                ", floatStrToAmountResultMap=" + floatStrToAmountResultMap +
                ", floatAssitWrapToAmountMap=" + floatAssitWrapToAmountMap +
                ", floatFlexs=" + floatFlexs +
                ", comAssistToIdMap=" + comAssistToIdMap +
                '}';
    }
}
