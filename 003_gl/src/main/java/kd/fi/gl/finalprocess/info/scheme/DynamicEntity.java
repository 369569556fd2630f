package kd.fi.gl.finalprocess.info.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * A loaded entity object read through property keys.
 */
public class DynamicEntity {

    private final DynamicObject dynamicObject;

    public DynamicEntity(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public Object getValue(PropertyKey prop) {
        return dynamicObject.get(prop.getKey());
    }

    public String getString(PropertyKey prop) {
        Object value = getValue(prop);
        // A null value stays null rather than becoming the text "null".
        return value == null ? null : value.toString();
    }

    public long getLong(PropertyKey prop) {
        Object value = getValue(prop);
        // A referenced object gives its id, so base-data fields and plain id fields read alike.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // Any other value falls back to the object's own getLong on the same key.
        return value instanceof Number ? ((Number) value).longValue() : dynamicObject.getLong(prop.getKey());
    }

    /**
     * A multi-language text in the current language.
     */
    public String getLocalString(PropertyKey prop) {
        Object value = getValue(prop);
        if (value instanceof ILocaleString) {
            // Multi-language text gives the value in the current language; anything else gives its
            // plain toString.
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }

    /**
     * Walks referenced objects along the keys, e.g. the number of the base-data type of an
     * accounting dimension; null when a step is empty.
     */
    public String getInnerString(PropertyKey[] props) {
        Object current = dynamicObject;
        for (PropertyKey prop : props) {
            // A null or non-object step ends the walk with null instead of throwing.
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            current = ((DynamicObject) current).get(prop.getKey());
        }
        if (current instanceof ILocaleString) {
            return ((ILocaleString) current).getLocaleValue();
        }
        return current == null ? null : current.toString();
    }
}
