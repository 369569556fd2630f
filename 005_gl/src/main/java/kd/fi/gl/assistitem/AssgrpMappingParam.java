/*
 * Carries one mapping request: the source dimension values, the target dimension names still to
 * fill, the values already known for targets, and the organization. All collections are held by
 * reference, so the helper's additions to the initial-value map are visible to whoever built the
 * parameter.
 */
package kd.fi.gl.assistitem;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AssgrpMappingParam {
    /**
     * 原核算项目字段及对应值名值对
     * key：核算维度字段名
     * value：字段值
     */
    private final Map<String, Object> originalFlexToValue;

    /**
     * 待寻找值的核算项目字段
     * 中间集合属于流程中变量，根据不同取值途径寻找到字段后，将从中移出
     * 核算维度字段名
     */
    private final Set<String> targetFlexs;

    /**
     * 经过映射后得到的目标核算项目字段及对应值的名值对
     * key：核算维度字段名
     * value：字段值
     */
    private final Map<String, Object> targetFlexToInitValue;

    /**
     * 目标核算维度字段所属单据主组织
     */
    private final long useOrgId;

    public AssgrpMappingParam(Map<String, Object> originalFlexToValue, Set<String> targetFlexs, long useOrgId) {
        // The three-argument form starts with an empty mutable map sized to the target count, so
        // results can be added to it. The helper builds the params it passes to each mapper this
        // way.
        this(originalFlexToValue, targetFlexs, new HashMap<>(targetFlexs.size()), useOrgId);
    }

    public AssgrpMappingParam(Map<String, Object> originalFlexToValue, Set<String> targetFlexs, Map<String, Object> targetFlexToInitValue, long useOrgId) {
        this.originalFlexToValue = originalFlexToValue;
        this.targetFlexs = targetFlexs;
        this.targetFlexToInitValue = targetFlexToInitValue;
        this.useOrgId = useOrgId;
    }

    protected Map<String, Object> getOriginalFlexToValue() {
        return originalFlexToValue;
    }

    protected Set<String> getTargetFlexs() {
        return targetFlexs;
    }

    protected Map<String, Object> getTargetFlexToInitValue() {
        return targetFlexToInitValue;
    }

    protected long getUseOrgId() {
        return useOrgId;
    }

    @Override
    public String toString() {
        // The initial-value map is printed under the label targetFlexToValue, which is how it
        // appears in the helper's log lines.
        return "AssgrpMappingParam{" +
                "originalFlexToValue=" + originalFlexToValue +
                ", targetFlexs=" + targetFlexs +
                ", targetFlexToValue=" + targetFlexToInitValue +
                ", useOrgId=" + useOrgId +
                '}';
    }
}
