// Stand-in for the platform type kd.fi.bd.enums.ConversionMethod: not the real platform, only what the general ledger calls.
package kd.fi.bd.enums;

public enum ConversionMethod {
    BASE("1"), ORIGINAL("2");

    private final String value;

    ConversionMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ConversionMethod of(String value) {
        for (ConversionMethod m : values()) {
            if (m.value.equals(value) || m.name().equalsIgnoreCase(value)) {
                return m;
            }
        }
        return BASE;
    }
}
