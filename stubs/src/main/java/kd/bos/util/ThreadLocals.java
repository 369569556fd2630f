// Stand-in for the platform type kd.bos.util.ThreadLocals: not the real platform, only what the general ledger calls.
package kd.bos.util;

public class ThreadLocals {
    public static <T> ThreadLocal<T> create() {
        return new ThreadLocal<>();
    }

    public static <T> ThreadLocal<T> create(T initial) {
        return ThreadLocal.withInitial(() -> initial);
    }
}
