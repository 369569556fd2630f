package kd.fi.gl.flex;

import kd.bos.entity.flex.FlexProperty;
import kd.fi.gl.util.FlexUtils;

/**
 * An accounting dimension, by its flex field: its property, the entity its values come from, and
 * whether its values are plain text.
 */
public class FlexItem {

    private final String flexField;

    private FlexProperty flexProperty;

    public FlexItem(String flexField) {
        this.flexField = flexField;
    }

    public FlexProperty getFlexProperty() {
        // Looked up on first use and kept. A null result is looked up again on every call.
        if (flexProperty == null) {
            flexProperty = FlexUtils.getFlexProperty(flexField);
        }
        return flexProperty;
    }

    /**
     * The entity whose records are the values; null for a text dimension.
     */
    public String getEntity() {
        // Not cached; each call looks the entity up again.
        return FlexUtils.getEntity(flexField);
    }

    public boolean isTxtType() {
        FlexProperty property = getFlexProperty();
        // A missing property counts as not text.
        return property != null && "3".equals(property.getValueType());
    }
}
