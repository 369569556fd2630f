package kd.fi.gl.constant;

/**
 * Kinds of report columns when printing, each formatted its own way.
 */
public enum PrintFieldTypeEnum {
    STRING("string"),
    AMOUNT("amount"),
    DATE("date");

    private final String value;

    PrintFieldTypeEnum(String value) {
        this.value = value;
    }

    /**
     * The lowercase key of the kind, e.g. AMOUNT gives "amount".
     */
    public String getValue() {
        return value;
    }
}
