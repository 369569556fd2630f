/*
 * Maps the amortstyle string "1" to "4" to one of four styles by exact string comparison. A null
 * value matches nothing and also falls to the default. getValue gives back the stored string.
 */
package kd.fi.gl.finalprocess.constant;

/**
 * 凭证摊销方案的摊销方式（方案字段 amortstyle 的取值）
 */
public enum AmortStyle {
    /** 按期平均摊销 */
    amortOnPeriodInAvr("1"),
    /** 按日期摊销 */
    amortOnDate("2"),
    /** 按期按固定金额分期摊销 */
    amortOnPeriodInFix("3"),
    /** 按期自定义摊销 */
    amortOnPeriodInCst("4");

    private final String value;

    AmortStyle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 未知取值按平均摊销处理
     */
    public static AmortStyle getEnumObj(String value) {
        for (AmortStyle style : values()) {
            if (style.value.equals(value)) {
                return style;
            }
        }
        return amortOnPeriodInAvr;
    }
}
