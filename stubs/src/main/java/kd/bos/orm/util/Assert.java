// Stand-in for the platform type kd.bos.orm.util.Assert: not the real platform, only what the general ledger calls.
package kd.bos.orm.util;

public class Assert {
    public static void notNull(Object value) {
        notNull(value, "the value must not be null");
    }

    public static void notNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
