/*
 * Maps an entity ID to the length limit for auxiliary group descriptions, falling back to a
 * default of 500. Only gl_adjustexchangerate has its own limit, 50.
 */
package kd.fi.gl.formplugin.finalprocess;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 期末处理 辅助核算组合描述长度
 *
 */
public enum FPAssgrpDescLengthConfig {
    DEF("", 500),
    ADJUST_L("gl_adjustexchangerate", 50);

    private final String entityId;
    private final int assgrpLength;

    private static final Map<String, FPAssgrpDescLengthConfig> PROPERTY_MAP = new HashMap<>();

    FPAssgrpDescLengthConfig(String entityId, int assgrpLength) {
        this.entityId = entityId;
        this.assgrpLength = assgrpLength;
    }

    static {
        // Keyed by entity ID, so DEF sits under the empty string.
        for (FPAssgrpDescLengthConfig value : values()) {
            PROPERTY_MAP.put(value.getEntityId(), value);
        }
    }

    /**
     * 辅助核算组合描述长度
     *
     * @return 长度
     */
    @SdkDeprecated
    public int getAssgrpLength() {
        return assgrpLength;
    }

    public String getEntityId() {
        return entityId;
    }

    /**
     * 根据实体ID,获取辅助核算组合描述长度配置，未配置时返回默认配置
     *
     * @param property 实体ID
     * @return 长度配置
     */
    @SdkDeprecated
    public static FPAssgrpDescLengthConfig fromProperty(String property) {
        // Any ID not in the map, including null or an unlisted one such as gl_autotrans, gives
        // DEF.
        return PROPERTY_MAP.getOrDefault(property, DEF);
    }
}
