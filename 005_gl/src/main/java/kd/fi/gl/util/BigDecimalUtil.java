/*
 * Null-tolerant BigDecimal helpers: subtract treats null operands as zero, while add treats nulls
 * as zero when combining two or more values and returns zero for a null or empty array.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.Arrays;

public class BigDecimalUtil {
    public static BigDecimal add(BigDecimal... decimals) {
        if (decimals == null)
            return BigDecimal.ZERO;
        return Arrays.stream(decimals).reduce((a, b) -> nullToZero(a).add(nullToZero(b))).orElse(BigDecimal.ZERO);
    }

    public static BigDecimal subtract(BigDecimal decimal, BigDecimal subtrahend) {
        return nullToZero(decimal).subtract(nullToZero(subtrahend));
    }

    public static BigDecimal nullToZero(BigDecimal decimal) {
        if (decimal == null)
            return BigDecimal.ZERO;
        return decimal;
    }
}
