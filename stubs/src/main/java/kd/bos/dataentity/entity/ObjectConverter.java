// Stand-in for the platform type kd.bos.dataentity.entity.ObjectConverter: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

/** Converts a value to a target class. */
public class ObjectConverter {
    public static Object convert(Object value, Class<?> target) {
        if (value == null || target.isInstance(value)) {
            return value;
        }
        if (target == Long.class || target == long.class) {
            return DynamicObject.toLong(value);
        }
        if (target == Integer.class || target == int.class) {
            return (int) DynamicObject.toLong(value);
        }
        if (target == BigDecimal.class) {
            return DynamicObject.toBigDecimal(value);
        }
        if (target == Boolean.class || target == boolean.class) {
            return DynamicObject.toBoolean(value);
        }
        if (Date.class.isAssignableFrom(target)) {
            return DynamicObject.toDate(value);
        }
        if (target == String.class) {
            return DynamicObject.toStr(value);
        }
        return target.cast(value);
    }
}
