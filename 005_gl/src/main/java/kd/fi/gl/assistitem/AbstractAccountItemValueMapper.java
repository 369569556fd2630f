/*
 * Guards every mapping call: when there are no source dimension values or no target dimensions
 * left to fill, it returns an empty map without calling the subclass. Subclass getMappingValue can
 * therefore assume both inputs are non-empty.
 */
package kd.fi.gl.assistitem;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public abstract class AbstractAccountItemValueMapper implements IAccountingItemValueMapper {

    @Override
    public Map<String, Object> mapping(AssgrpMappingParam assgrpMappingParam) {
        // The empty map returned here is immutable; callers only read it or copy it with putAll.
        if (MapUtils.isEmpty(assgrpMappingParam.getOriginalFlexToValue())
                || CollectionUtils.isEmpty(assgrpMappingParam.getTargetFlexs())) {
            return Collections.emptyMap();
        }
        return getMappingValue(assgrpMappingParam);
    }

    /**
     * 获取目标核算项目在原核算项目中的值
     *
     * @param assgrpMappingParam 核算项目映射参数
     * @return 目标核算项目字段及对应值的名值对
     */
    protected abstract Map<String, Object> getMappingValue(AssgrpMappingParam assgrpMappingParam);
}
