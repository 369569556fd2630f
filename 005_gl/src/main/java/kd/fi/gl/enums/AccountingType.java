package kd.fi.gl.enums;

/**
 * Whether an account is kept for financial or for budget accounting (entry field accountingtype).
 */
public enum AccountingType {
    /**
     * These values are the codes stored in accountingtype.
     */
    FINANCIAL("1"),
    BUDGET("2");

    private final String value;

    AccountingType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
