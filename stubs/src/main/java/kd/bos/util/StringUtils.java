// Stand-in for the platform type kd.bos.util.StringUtils: not the real platform, only what the general ledger calls.
package kd.bos.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

public class StringUtils {
    public static final String EMPTY = "";

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean isNumeric(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String getStringValue(Object o) {
        return o == null ? EMPTY : o.toString();
    }

    public static String join(Object[] items) {
        return join(items, EMPTY);
    }

    public static String join(Object[] items, String sep) {
        if (items == null) {
            return null;
        }
        return Arrays.stream(items).map(x -> x == null ? EMPTY : x.toString()).collect(Collectors.joining(sep == null ? EMPTY : sep));
    }

    public static String join(Object[] items, char sep) {
        return join(items, String.valueOf(sep));
    }

    public static String join(Collection<?> items, String sep) {
        return items == null ? null : join(items.toArray(), sep);
    }

    public static String setToString(Collection<?> items) {
        return join(items, ",");
    }

    public static String[] split(String s, String sep) {
        return org.apache.commons.lang3.StringUtils.split(s, sep);
    }

    public static String substring(String s, int start, int end) {
        return org.apache.commons.lang3.StringUtils.substring(s, start, end);
    }

    public static String substringBefore(String s, String sep) {
        return org.apache.commons.lang3.StringUtils.substringBefore(s, sep);
    }

    public static String substringBeforeLast(String s, String sep) {
        return org.apache.commons.lang3.StringUtils.substringBeforeLast(s, sep);
    }

    public static String substringAfter(String s, String sep) {
        return org.apache.commons.lang3.StringUtils.substringAfter(s, sep);
    }

    public static String substringAfterLast(String s, String sep) {
        return org.apache.commons.lang3.StringUtils.substringAfterLast(s, sep);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
