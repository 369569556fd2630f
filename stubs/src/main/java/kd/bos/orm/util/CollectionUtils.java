// Stand-in for the platform type kd.bos.orm.util.CollectionUtils: not the real platform, only what the general ledger calls.
package kd.bos.orm.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isNotEmpty(Map<?, ?> m) {
        return !isEmpty(m);
    }

    public static List<Long> arrayToList(long[] values) {
        List<Long> list = new ArrayList<>();
        if (values != null) {
            for (long v : values) {
                list.add(v);
            }
        }
        return list;
    }

    public static List<Integer> arrayToList(int[] values) {
        List<Integer> list = new ArrayList<>();
        if (values != null) {
            for (int v : values) {
                list.add(v);
            }
        }
        return list;
    }
}
