// Stand-in for the platform type kd.bos.dataentity.utils.ArrayUtils: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.utils;

public class ArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    public static <T> T[] add(T[] array, T element) {
        return org.apache.commons.lang3.ArrayUtils.add(array, element);
    }

    public static <T> T[] addAll(T[] a, T[] b) {
        return org.apache.commons.lang3.ArrayUtils.addAll(a, b);
    }

    public static boolean contains(Object[] array, Object value) {
        return org.apache.commons.lang3.ArrayUtils.contains(array, value);
    }

    public static <T> T[] subarray(T[] array, int start, int end) {
        return org.apache.commons.lang3.ArrayUtils.subarray(array, start, end);
    }

    public static long[] toPrimitive(Long[] array) {
        return org.apache.commons.lang3.ArrayUtils.toPrimitive(array);
    }
}
