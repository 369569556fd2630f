/*
 * Fills a target dimension from a source dimension of the same base-data type but a different
 * field name. Source values are grouped by type into a table, and each target takes the first
 * non-null value found in its type's row. Fields whose type cannot be resolved are ignored on both
 * sides.
 */
package kd.fi.gl.assistitem;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.util.FlexUtils;

/**
 * 基础类型实体相同，取值相同
 */
public class BaseEntityEqualValueMapper extends AbstractAccountItemValueMapper {

    @Override
    public int priority() {
        return 2;
    }

    @Override
    protected Map<String, Object> getMappingValue(AssgrpMappingParam assgrpMappingParam) {
        // 根据核算维度字段名批量获取对应核算维度类型标识
        String[] flexFields = assgrpMappingParam.getOriginalFlexToValue().keySet().toArray(new String[0]);
        Map<String, String> originalFlexToEntity = FlexUtils.batchGetFlexEntity(flexFields);
        Table<String, String, Object> entity2flex2value = HashBasedTable.create();
        for (Map.Entry<String, Object> entry : assgrpMappingParam.getOriginalFlexToValue().entrySet()) {
            String entity = originalFlexToEntity.get(entry.getKey());
            // Source fields whose type cannot be resolved are left out of the table, so they never
            // feed any target.
            if (StringUtils.isNotBlank(entity)) {
                entity2flex2value.put(entity, entry.getKey(), entry.getValue());
            }
        }
        // 批量获取待寻找核算维度字段对应的核算维度类型标识
        Map<String, String> targetFlexToEntity = FlexUtils.batchGetFlexEntity(assgrpMappingParam.getTargetFlexs().toArray(new String[0]));
        Map<String, Object> targetFlexToValue = new HashMap<>(assgrpMappingParam.getTargetFlexs().size());
        for (String targetFlex : assgrpMappingParam.getTargetFlexs()) {
            String targetEntity = targetFlexToEntity.get(targetFlex);
            if (StringUtils.isNotBlank(targetEntity)) {
                // 根据待对照核算维度类型标识，从原核算维度值表中同核算维度类型且非取待对照核算维度值的字段
                Map<String, Object> flex2value = entity2flex2value.row(targetEntity);
                if (flex2value.isEmpty()) {
                    continue;
                }
                // Example: sources {f1=null, f2=5}, both of type bd_customer, and target f3 of
                // that type give f3=5. When several non-null candidates exist, the one kept
                // depends on the row's iteration order.
                for (Map.Entry<String, Object> entry : flex2value.entrySet()) {
                    // 若存在符合上述标准，且值不为空的字段，则直接使用该字段值作为目标核算维度值对应值
                    if (!targetFlex.equalsIgnoreCase(entry.getKey()) && null != entry.getValue()) {
                        targetFlexToValue.put(targetFlex, entry.getValue());
                        break;
                    }
                }
            }
        }

        return targetFlexToValue;
    }
}
