package kd.fi.gl.util;

import java.math.BigDecimal;

import kd.bos.print.core.data.field.Field;

/**
 * Helpers for print data fields.
 */
public class PrintUtil {

    private PrintUtil() {
    }

    /**
     * The number a print field holds; null when there is no field, no value or no number.
     */
    public static BigDecimal safeGetDecimalFieldValue(Field field) {
        if (field == null) {
            return null;
        }
        Object value = field.getValue();
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Through the text form, so a double 0.1 becomes 0.1, not the binary expansion new
            // BigDecimal(double) would give.
            return new BigDecimal(value.toString());
        }
        // Blank or non-numeric text gives null instead of throwing.
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
