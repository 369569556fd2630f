/*
 * Copies a source value to a target dimension only when both use the same field name; for example,
 * source {f1=9} with targets {f1,f2} gives {f1=9}.
 */
package kd.fi.gl.assistitem;

import java.util.HashMap;
import java.util.Map;

/**
 * 核算维度字段相同，取值相同
 */
public class FlexFieldEqualValueMapper extends AbstractAccountItemValueMapper {
    @Override
    public int priority() {
        return 1;
    }

    @Override
    protected Map<String, Object> getMappingValue(AssgrpMappingParam assgrpMappingParam) {
        Map<String, Object> targetFlexToValue = new HashMap<>(assgrpMappingParam.getTargetFlexs().size());
        Object originalValue;
        for (String targetFlex : assgrpMappingParam.getTargetFlexs()) {
            originalValue = assgrpMappingParam.getOriginalFlexToValue().get(targetFlex);
            // Absent keys and explicit nulls are both skipped, leaving the target for later
            // mappers.
            if (null != originalValue) {
                targetFlexToValue.put(targetFlex, originalValue);
            }
        }
        return targetFlexToValue;
    }
}
