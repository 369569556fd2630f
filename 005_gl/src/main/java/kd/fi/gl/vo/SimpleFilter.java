package kd.fi.gl.vo;

/**
 * A plain condition on one property: its compare operator and value.
 */
public class SimpleFilter {

    private final String cp;

    private final Object value;

    /**
     * Both values are fixed at construction, and neither is checked.
     */
    public SimpleFilter(String cp, Object value) {
        this.cp = cp;
        this.value = value;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }
}
