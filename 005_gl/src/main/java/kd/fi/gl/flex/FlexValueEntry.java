package kd.fi.gl.flex;

/**
 * One dimension value of an assist group: the flex field and its value.
 */
public class FlexValueEntry {

    private final String flexField;

    private final Object value;

    private FlexItem flexItem;

    public FlexValueEntry(String flexField, Object value) {
        this.flexField = flexField;
        this.value = value;
    }

    public String getFlexField() {
        return flexField;
    }

    public Object getValue() {
        return value;
    }

    public FlexItem getFlexItem() {
        if (flexItem == null) {
            // Created once per entry, so its cached flex property is reused for the entry's
            // lifetime.
            flexItem = new FlexItem(flexField);
        }
        return flexItem;
    }
}
