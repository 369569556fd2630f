/*
 * Turns a parameter map into a single log line and bounds its size. Each value is rendered by
 * type: collections and arrays show at most 50 elements joined with '|', and strings keep at most
 * 500 characters. Whatever is dropped is reported as a trailing marker giving the count of ignored
 * elements or characters.
 */
package kd.fi.gl.formplugin.voucher.list.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

public class LogUtil {

    /**
     * Characters kept from any one rendered value before the ignored-chars marker is appended.
     */
    private static final int TRUNCATED_LENGTH = 500;
    /**
     * Elements shown from a collection or array; the rest are only counted in the marker.
     */
    private static final int MULTI_MAX_SIZE = 50;

    public static String truncatedToLog(Map<String, Object> param) {
        // A null or empty map gives an empty string; otherwise key=value pairs are joined with
        // commas in the map's iteration order.
        if (param == null || param.isEmpty()) {
            return "";
        }
        List<String> logs = new ArrayList<>(param.size());
        param.forEach((k, v) -> logs.add(k + "=" + truncatedToString(v)));
        return String.join(",", logs);
    }

    //region toString with size limit

    private static String truncatedToString(Object value) {
        // Null values print as the text null instead of failing.
        if (value == null) {
            return "null";
        }
        // Collections are tested before arrays; any other object falls back to String.valueOf and
        // then to truncate.
        if (value instanceof Collection) {
            return collectionToString((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            return arrayToString(value);
        }
        return truncate(String.valueOf(value));
    }

    private static String collectionToString(Collection<?> collection) {
        // Each element is rendered with String.valueOf and then truncated, so nested collections
        // are not expanded. A 53-element list shows its first 50 elements followed by --ignore 3
        // elements--.
        String fullString = collection.stream().limit(MULTI_MAX_SIZE).map(x -> truncate(String.valueOf(x))).collect(Collectors.joining("|"));
        if (collection.size() > MULTI_MAX_SIZE) {
            fullString += String.format("--ignore %s elements--", collection.size() - MULTI_MAX_SIZE);
        }
        return fullString;
    }

    private static <T> String arrayToString(Object array) {
        Class<?> arrayClass = array.getClass();
        // Join only the elements that exist, at most MULTI_MAX_SIZE
        int end = Math.min(Array.getLength(array), MULTI_MAX_SIZE);
        String fullString;
        // Primitive arrays cannot be cast to Object[], so each primitive type gets its own branch,
        // and the final branch handles reference arrays.
        if (arrayClass == byte[].class) {
            // The start and end indexes make join stop after the first end elements.
            fullString = StringUtils.join((byte[]) array, '|', 0, end);
        } else if (arrayClass == short[].class) {
            fullString = StringUtils.join((short[]) array, '|', 0, end);
        } else if (arrayClass == int[].class) {
            fullString = StringUtils.join((int[]) array, '|', 0, end);
        } else if (arrayClass == long[].class) {
            fullString = StringUtils.join((long[]) array, '|', 0, end);
        } else if (arrayClass == char[].class) {
            fullString = StringUtils.join((char[]) array, '|', 0, end);
        } else if (arrayClass == float[].class) {
            fullString = StringUtils.join((float[]) array, '|', 0, end);
        } else if (arrayClass == double[].class) {
            fullString = StringUtils.join((double[]) array, '|', 0, end);
        } else if (arrayClass == boolean[].class) {
            boolean[] booleans = (boolean[]) array;
            // Booleans are joined element by element over the same 0..end range.
            fullString = IntStream.range(0, end).mapToObj(i -> String.valueOf(booleans[i])).collect(Collectors.joining("|"));
        } else {
            // Only reference-array elements are truncated one by one; primitive values are printed
            // whole.
            fullString = Arrays.stream((Object[]) array).limit(MULTI_MAX_SIZE).map(x -> truncate(String.valueOf(x))).collect(Collectors.joining("|"));
        }
        int length = Array.getLength(array);
        if (length > MULTI_MAX_SIZE) {
            fullString += String.format("--ignore %s elements--", length - MULTI_MAX_SIZE);
        }
        return fullString;
    }

    private static String truncate(String fullString) {
        // A 620-character string keeps its first 500 characters and gains --ignore 120 chars--.
        return fullString.length() <= TRUNCATED_LENGTH ? fullString :
                fullString.substring(0, TRUNCATED_LENGTH) + String.format("--ignore %s chars--", fullString.length() - TRUNCATED_LENGTH);
    }

    //endregion
}
