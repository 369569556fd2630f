package kd.fi.gl.enums;

/**
 * Amortization styles of a voucher amortization scheme (field amortstyle of gl_voucheramortacheme).
 */
public enum AmortStyle {
    AVERAGE("1"),
    DATE("2"),
    CUSTOME("4");

    private final String value;

    AmortStyle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The style stored as value, or null when no style has it.
     */
    public static AmortStyle getEnumObj(String value) {
        for (AmortStyle style : values()) {
            if (style.value.equals(value)) {
                return style;
            }
        }
        return null;
    }

    public static boolean isCustome(String value) {
        return CUSTOME.value.equals(value);
    }
}
