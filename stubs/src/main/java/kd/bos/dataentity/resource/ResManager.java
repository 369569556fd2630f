// Stand-in for the platform type kd.bos.dataentity.resource.ResManager: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

/** Localized texts: the default text is the text itself, with its arguments filled in. */
public class ResManager {

    /**
     * In this stub the resource id and project are ignored and the given text is returned, unlike
     * the platform, which looks the text up by its resource id.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return fill(text, args);
    }

    /** A format text's %1, %2 ... marks take the arguments in turn; else as loadKDString. */
    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        String out = text;
        for (int i = 1; text != null && args != null && i <= args.length; i++) { // not %1$s, a format's own mark
            out = out.replaceAll("%" + i + "(?![$\\d])", java.util.regex.Matcher.quoteReplacement(String.valueOf(args[i - 1])));
        }
        return out != null && out.equals(text) ? fill(text, args) : out;
    }

    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }

    /** Fills {0}, {1} ... with the arguments; without such marks, %s-style marks are filled. */
    static String fill(String text, Object[] args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        boolean indexed = false;
        String out = text;
        for (int i = 0; i < args.length; i++) {
            String mark = "{" + i + "}";
            if (out.contains(mark)) {
                indexed = true;
                out = out.replace(mark, String.valueOf(args[i]));
            }
        }
        if (indexed || !text.contains("%")) {
            return out;
        }
        try {
            return String.format(text, args);
        } catch (java.util.IllegalFormatException e) {
            return text;
        }
    }
}
