/*
 * Resolves the assist dimension values of a cash-flow item from a source set of dimension values.
 * It loads the item definition through a cache and collects the flex fields listed in its
 * assistentry rows. It then runs the mapping helper over those fields, saves the mapped values and
 * returns the saved id. Both public methods share these steps; the second also seeds targets that
 * already have values. A result of 0 comes from the guard steps, when nothing is mapped.
 */
package kd.fi.gl.assistitem;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.cache.IdDynCache;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.util.FlexUtils;

/**
 * 现金流量核算辅助项目核算维度字段值取值
 */
public class CashFLowItemFlexValueGetter {

    /**
     * 现金流量项目定义中的核算维度
     */
    private static final String CASHFLOW_ITEM_ASSIST = String.join(".", "assistentry", "asstypeid");
    /**
     * Caches cash-flow item rows loaded with their assistentry asstypeid field; one getter
     * instance reuses the cache across calls.
     */
    private final IdDynCache cashFlowItemCache;

    public CashFLowItemFlexValueGetter() {
        this.cashFlowItemCache = new IdDynCache(16, "gl_cashflowitem", CASHFLOW_ITEM_ASSIST);
    }

    /**
     * 从源核算维度字段值中获取对应目标核算维度字段值
     *
     * @param accountFlexValue 源核算维度字段值json
     * @param mainCfItemId     主现金流量项目ID
     * @param orgId            核算组织
     * @return 对应目标核算维度字段值保存后的ID
     */
    public long getFromAccountFlexValueJson(FlexValueJson accountFlexValue, long mainCfItemId, long orgId) {
        Map<String, Object> valueMap = accountFlexValue.getValueMap();
        // Each early return yields 0, for one of three cases: no source values, an unknown item
        // id, or an item with no assist dimensions.
        if (valueMap.isEmpty()) {
            return 0;
        }
        DynamicObject cashFlowItem = cashFlowItemCache.get(mainCfItemId);
        if (null == cashFlowItem) {
            return 0;
        }
        DynamicObjectCollection assistEntry = cashFlowItem.getDynamicObjectCollection("assistentry");
        if (assistEntry.isEmpty()) {
            return 0;
        }
        // 现金流量项目定义中包含的所有核算维度
        Set<String> flexFields = assistEntry.stream()
                .map(x -> x.getString(String.join(".", "asstypeid", "flexfield")))
                .collect(Collectors.toSet());
        // The flex fields are collected into a set, so a field listed twice in assistentry is
        // mapped once. Targets that no mapper resolves are absent from the map that gets saved.
        return FlexUtils.saveFlexData(AccountItemValueMappingHelper.getMappingValue(new AssgrpMappingParam(valueMap, flexFields, orgId)));
    }

    /**
     * 从源核算维度字段值中获取对应目标核算维度字段值
     *
     * @param sourceFlexValue  源核算维度字段值json
     * @param targetFlexToValue  初始就存在值的核算维度字段值json
     * @param mainCfItemId     主现金流量项目ID
     * @param orgId            核算组织
     * @return 对应目标核算维度字段值保存后的ID
     */
    public long getFromFlexValue(FlexValueJson sourceFlexValue, FlexValueJson targetFlexToValue, long mainCfItemId, long orgId) {
        Map<String, Object> valueMap = sourceFlexValue.getValueMap();
        if (valueMap.isEmpty()) {
            return 0;
        }
        DynamicObject cashFlowItem = cashFlowItemCache.get(mainCfItemId);
        if (null == cashFlowItem) {
            return 0;
        }
        DynamicObjectCollection assistEntry = cashFlowItem.getDynamicObjectCollection("assistentry");
        if (assistEntry.isEmpty()) {
            return 0;
        }
        // 现金流量项目定义中包含的所有核算维度
        Set<String> flexFields = assistEntry.stream()
                .map(x -> x.getString(String.join(".", "asstypeid", "flexfield")))
                .collect(Collectors.toSet());
        // The target value map is passed in as the initial-value map, so every mapper skips those
        // dimensions. The helper adds the resolved dimensions into that same map before it is
        // saved.
        return FlexUtils.saveFlexData(AccountItemValueMappingHelper.getMappingValue(new AssgrpMappingParam(valueMap, flexFields, targetFlexToValue.getValueMap(), orgId)));
    }
}
