/*
 * Maps a number to a value through a rule string such as "0-10:5;10-:1". Each ";"-separated entry
 * is a lower-upper range and a value, split at ":". The lower bound is inclusive and the upper
 * bound exclusive. An entry with no upper bound is open-ended. The input is parsed again on every
 * call, and nothing is cached.
 */
package kd.fi.gl.business.service.common;

import java.util.Arrays;
import java.util.Comparator;

public class RangeMatcher {

    public static int findValue(String input, int number) {
        // Parses every entry before matching, so one malformed entry throws
        // IllegalArgumentException (or NumberFormatException) even if an earlier range would have
        // matched.
        return Arrays.stream(input.split(";"))
                .map(kv -> {
                    String[] parts = kv.split(":");
                    if (parts.length != 2) {
                        throw new IllegalArgumentException("format error:" + kv);
                    }
                    return new RangeValue(parseRange(parts[0]), Integer.parseInt(parts[1]));
                })
                .sorted(Comparator.comparingInt(rv -> rv.range.lower))
                .filter(rv -> isInRange(number, rv.range))
                .findFirst()
                .map(rv -> rv.value)
                .orElse(1);
    }

    private static Range parseRange(String rangeStr) {
        // "3-" splits to just ["3"] because String.split drops trailing empty strings, so it
        // becomes an open-ended range from 3.
        String[] bounds = rangeStr.split("-");
        int lower = 0;
        Integer upper = null;

        if (bounds.length == 1) {
            lower = Integer.parseInt(bounds[0]);
        } else if (bounds.length == 2) {
            lower = Integer.parseInt(bounds[0]);
            upper = Integer.valueOf(bounds[1]);
        } else {
            throw new IllegalArgumentException("illegal range format：" + rangeStr);
        }

        return new Range(lower, upper);
    }

    private static boolean isInRange(int number, Range range) {
        if (range.upper == null) {
            return number >= range.lower;
        }
        // The upper bound is excluded, so 10 does not fall in "0-10" but does fall in "10-".
        return number >= range.lower && number < range.upper;
    }

    private static class Range {

        final int lower;
        final Integer upper;

        Range(int lower, Integer upper) {
            this.lower = lower;
            this.upper = upper;
        }
    }

    private static class RangeValue {

        final Range range;
        final int value;

        RangeValue(Range range, int value) {
            this.range = range;
            this.value = value;
        }
    }
}
