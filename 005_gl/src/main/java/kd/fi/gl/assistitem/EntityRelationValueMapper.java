/*
 * Resolves target dimensions through relations between external dimension types. A type-specific
 * mapper translates each source value into a map of related types and ids, cached per value, type
 * and organization. Target fields whose type appears in that map receive the id. Source entries
 * are tried in turn until every target is filled.
 */
package kd.fi.gl.assistitem;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.util.FlexUtils;

/**
 * 外部维度间关系
 */
public class EntityRelationValueMapper extends AbstractAccountItemValueMapper {

    @Override
    public int priority() {
        return 3;
    }

    @Override
    protected Map<String, Object> getMappingValue(AssgrpMappingParam assgrpMappingParam) {
        Map<String, Object> targetFlexToValue = new HashMap<>(assgrpMappingParam.getTargetFlexs().size());
        // 待获取的目标核算维度字段集合，在获取过程中逐步减少
        Set<String> tempFlexs = new HashSet<>(assgrpMappingParam.getTargetFlexs());
        for (Map.Entry<String, Object> entry : assgrpMappingParam.getOriginalFlexToValue().entrySet()) {
            // Stopping early avoids further type lookups and relation queries once all targets are
            // filled.
            if (tempFlexs.isEmpty()) {
                break;
            }
            // Only still-unresolved fields are passed, so a target filled by an earlier source
            // entry is never overwritten. Which source wins therefore follows the original map's
            // iteration order.
            targetFlexToValue.putAll(getMappingValueByEntityRelation(entry.getKey(), entry.getValue(), tempFlexs, assgrpMappingParam.getUseOrgId()));
            // 从待寻找核算项目字段集合中移除已经寻找到值的核算维度字段
            tempFlexs.removeAll(targetFlexToValue.keySet());
        }

        return targetFlexToValue;
    }

    /**
     * 通过对应值，对照原核算维度和目标核算维度关系中对应关系
     *
     * @param originalFlexField 原核算维度字段名
     * @param originalValue     原核算维度在此行数据中的值
     * @param targetFlexs       待寻找目标核算维度字段集合
     * @param useOrgId          核算组织ID
     * @return 已匹配的目标核算维度字段集合及对应值
     */
    private Map<String, Object> getMappingValueByEntityRelation(String originalFlexField, Object originalValue, Set<String> targetFlexs, long useOrgId) {
        // 根据字段名获取对应核算维度的类型
        String entity = FlexUtils.getEntity(originalFlexField);
        if (StringUtils.isBlank(entity)) {
            // 未找到对应核算维度类型时，将跳过此值继续查找
            return Collections.emptyMap();
        }
        // 根据核算维度类型在外部维度间关系中获取可能映射到的其他核算维度类型
        IEntityRelationValueMapper mapper = EntityRelationValueMapperFactory.getMapper(entity);
        if (null == mapper) {
            // 未找到对应类型关系时，将跳过此值继续查找
            return Collections.emptyMap();
        }
        // 获取根据外部维度关系配置的得到的其他核算维度类型及对应值的名值对
        Map<String, Object> entityToValue = mapper.getMappingValueWithCache(originalValue, entity, useOrgId);
        if (entityToValue.isEmpty()) {
            // 原核算维度类型和目标核算维度类型无映射关系，跳过此字段
            return Collections.emptyMap();
        } else {
            // 获取对应待寻找核算维度字段的核算维度类型标识
            Map<String, String> targetFlexToEntity = FlexUtils.batchGetFlexEntity(targetFlexs.toArray(new String[0]));
            // 获取到的目标核算维度字段及对应值名值对
            Map<String, Object> targetFlexToValue = new HashMap<>(targetFlexs.size());
            // Example: a relation map {bd_customer=7} with target f2 of type bd_customer and
            // target f3 of type bd_supplier gives {f2=7}. f3 stays pending for the next source
            // entry.
            targetFlexToEntity.forEach((targetFlexField, targetEntity) -> {
                if (StringUtils.isNotBlank(targetEntity)) {
                    // The lookup is by entity type, so two target fields of the same type both
                    // receive the same id.
                    Object value = entityToValue.get(targetEntity);
                    if (null != value) {
                        targetFlexToValue.put(targetFlexField, value);
                    }
                }
            });
            return targetFlexToValue;
        }
    }
}
