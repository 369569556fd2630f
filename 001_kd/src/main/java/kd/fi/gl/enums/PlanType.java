/*
 * Maps the stored plantype string to a constant by exact, case-sensitive comparison with each
 * constant's value. getValue gives back the string to store.
 */
package kd.fi.gl.enums;

/**
 * 凭证摊销方案待摊分录的计划类型（字段 plantype）：0 摊销（按方案摊销方式分期摊销），1 固定（按保存时生成的分期明细摊销）
 */
public enum PlanType {
    AMORT("0"),
    FIXED("1");

    private final String value;

    PlanType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 空值或未知取值视为摊销
     */
    public static PlanType getType(String value) {
        for (PlanType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return AMORT;
    }
}
