package kd.fi.gl.enums;

/**
 * States of a voucher amortization scheme, each as the field and value that mark it.
 */
public enum VoucherAmortStatus {
    /**
     * Each state is kept in its own field, so a filter needs both getField() and getValue(), e.g.
     * "enable" equal to "1".
     */
    ENABLE("enable", "1"),
    FINISH("status", "3");

    private final String field;
    private final String value;

    VoucherAmortStatus(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }
}
