// Stand-in for the platform type kd.bos.id.ID: not the real platform, only what the general ledger calls.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/** Makes unique ids from one counter. */
public class ID {
    private static final AtomicLong NEXT = new AtomicLong(100_000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return Long.toString(genLongId(), 36).toUpperCase();
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }
}
