package kd.fi.gl.enums.synbook;

/**
 * The voucher operation after which a real-time book synchronization runs (field strikeopre of the
 * voucher conversion rule).
 */
public enum TriggerTiming {
    /**
     * These values are the codes stored in strikeopre.
     */
    AUDIT("audit"),
    POST("post");

    private final String value;

    TriggerTiming(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
