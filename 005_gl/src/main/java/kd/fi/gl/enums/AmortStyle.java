package kd.fi.gl.enums;

/**
 * Amortization styles of a voucher amortization scheme (field amortstyle of gl_voucheramortacheme).
 */
public enum AmortStyle {
    /** 按期平均摊销 */
    AVERAGE("1"),
    /** 按日期摊销 */
    DATE("2"),
    /** 按期按固定金额分期摊销 */
    FIX("3"),
    /** 按期自定义摊销 */
    CUSTOME("4");

    private final String value;

    AmortStyle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The style stored as value; an unknown value counts as AVERAGE (as in
     * kd.fi.gl.finalprocess.constant.AmortStyle).
     */
    public static AmortStyle getEnumObj(String value) {
        // Exact, case-sensitive match; null also falls through to AVERAGE.
        for (AmortStyle style : values()) {
            if (style.value.equals(value)) {
                return style;
            }
        }
        return AVERAGE;
    }

    public static boolean isCustome(String value) {
        // Null or any other value gives false, while getEnumObj never fails.
        return CUSTOME.value.equals(value);
    }
}
