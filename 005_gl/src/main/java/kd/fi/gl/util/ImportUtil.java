package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.fi.gl.format.DateFormatter;

/**
 * Typed reads of the values of an imported row (field key to value, as the import hands them over:
 * numbers, texts or dates, often as text).
 */
public class ImportUtil {

    /**
     * The value as an amount; zero when it is missing or blank.
     */
    public static BigDecimal getBigDecimal(Map<String, Object> data, String key) {
        Object value = data == null ? null : data.get(key);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Thousands separators are removed, so "1,234.50" reads as 1234.50. Other non-numeric text
        // throws NumberFormatException.
        String text = value.toString().trim().replace(",", "");
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    /**
     * The value as text; null when it is missing.
     */
    public static String getString(Map<String, Object> data, String key) {
        Object value = data == null ? null : data.get(key);
        // A non-text value gives its toString form.
        return value == null ? null : value.toString();
    }

    /**
     * The value as a date, text read as "yyyy-MM-dd" or "yyyy/MM/dd"; null when it is missing or
     * blank.
     */
    public static Date getDate(Map<String, Object> data, String key) {
        Object value = data == null ? null : data.get(key);
        // A Date is returned as it is.
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : DateFormatter.yearMonthDayParse(text);
    }
}
