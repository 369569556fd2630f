// Stand-in for the platform type kd.bos.orm.util.ReflectionUtils: not the real platform, only what the general ledger calls.
package kd.bos.orm.util;

import java.lang.reflect.Field;

public class ReflectionUtils {
    public static Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    return f;
                }
            }
        }
        return null;
    }

    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }

    public static Object getField(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
