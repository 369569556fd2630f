package kd.fi.gl.util;

/**
 * Text of accounting dimensions (flex values) as shown to the user: items "name:value" joined by a
 * separator.
 */
public class FlexFormatUtil {

    /** separator between the items of a displayed dimension value */
    public static final String DISPLAY_VALUE_SEPARATOR = ";";

    /**
     * The full-width semicolon is read as the same separator as ";".
     */
    private static final String FULL_WIDTH_SEPARATOR = "；";

    private FlexFormatUtil() {
    }

    /**
     * Replaces the separators between displayed items (and the spaces around them), e.g. with a
     * line break to print one item per line.
     */
    public static String replaceDisplayValueSeparator(String displayValue, String replacement) {
        if (displayValue == null || displayValue.isEmpty()) {
            return displayValue;
        }
        // Both separators are made one before the split, so either kind splits items.
        String normalized = displayValue.replace(FULL_WIDTH_SEPARATOR, DISPLAY_VALUE_SEPARATOR);
        String[] items = normalized.split(DISPLAY_VALUE_SEPARATOR);
        StringBuilder sb = new StringBuilder(displayValue.length());
        for (String item : items) {
            String trimmed = item.trim();
            // Empty items, e.g. from ";;" or a trailing separator, are dropped: "a:1； b:2;" with
            // "\n" gives "a:1\nb:2".
            if (trimmed.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(replacement);
            }
            sb.append(trimmed);
        }
        return sb.toString();
    }
}
