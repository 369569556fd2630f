package kd.fi.gl.util;

import kd.bos.db.DBRoute;

/**
 * Small helpers for the texts shown to users or kept with records.
 */
public class TipsUtils {

    /**
     * The message ending with suffix: added only when the message does not end with it already.
     */
    public static String safeSuffix(String msg, String suffix) {
        // Null or empty input comes back unchanged, so a suffix is never returned on its own. For
        // example, "Saved" with "." gives "Saved.", and "Saved." stays as it is.
        if (msg == null || msg.isEmpty() || suffix == null || suffix.isEmpty() || msg.endsWith(suffix)) {
            return msg;
        }
        return msg + suffix;
    }

    /**
     * The message cut to the length of a column of maxLength characters in the database of route.
     */
    public static String safeTruncate(String msg, int maxLength, DBRoute route) {
        // The cut counts Java chars, not bytes.
        if (msg == null || msg.length() <= maxLength) {
            return msg;
        }
        // Math.max keeps the end index at least 0. With maxLength -1, "ab" becomes "".
        return msg.substring(0, Math.max(maxLength, 0));
    }
}
