// Stand-in for the platform type kd.bos.dataentity.resource.ResManager: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

/** Localized texts: the default text is the text itself, with its arguments filled in. */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return fill(text, args);
    }

    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        return fill(text, args);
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
