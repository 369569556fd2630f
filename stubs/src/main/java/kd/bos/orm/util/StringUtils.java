// Stand-in for the platform type kd.bos.orm.util.StringUtils: not the real platform, only what the general ledger calls.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Set;

public class StringUtils {
    public static final String EMPTY = "";

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isNumeric(String s) {
        return org.apache.commons.lang3.StringUtils.isNumeric(s);
    }

    public static String join(Object[] values) {
        return org.apache.commons.lang3.StringUtils.join(values);
    }

    public static String join(Object[] values, String separator) {
        return org.apache.commons.lang3.StringUtils.join(values, separator);
    }

    public static String join(Object[] values, char separator) {
        return org.apache.commons.lang3.StringUtils.join(values, separator);
    }

    public static String join(Collection<?> values, String separator) {
        return org.apache.commons.lang3.StringUtils.join(values, separator);
    }

    public static String join(Iterable<?> values) {
        return org.apache.commons.lang3.StringUtils.join(values, "");
    }

    /** Joins an array or iterable; any other value is written as it is. */
    public static String join(Object value, String separator) {
        if (value instanceof Object[]) {
            return join((Object[]) value, separator);
        }
        if (value instanceof Iterable) {
            return org.apache.commons.lang3.StringUtils.join((Iterable<?>) value, separator);
        }
        return value == null ? null : String.valueOf(value);
    }

    public static String[] split(String s, String separatorChars) {
        return org.apache.commons.lang3.StringUtils.split(s, separatorChars);
    }

    public static String substring(String s, int start, int end) {
        return org.apache.commons.lang3.StringUtils.substring(s, start, end);
    }

    public static String substringBefore(String s, String separator) {
        return org.apache.commons.lang3.StringUtils.substringBefore(s, separator);
    }

    public static String substringBeforeLast(String s, String separator) {
        return org.apache.commons.lang3.StringUtils.substringBeforeLast(s, separator);
    }

    public static String substringAfter(String s, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfter(s, separator);
    }

    public static String substringAfterLast(String s, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfterLast(s, separator);
    }

    public static String getStringValue(Object value) {
        return value == null ? "" : value.toString();
    }

    /** The members of a set joined with commas. */
    public static String setToString(Set<String> values) {
        return values == null ? "" : String.join(",", values);
    }
}
