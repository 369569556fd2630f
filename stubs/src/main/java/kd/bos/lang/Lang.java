// Stand-in for the platform type kd.bos.lang.Lang: not the real platform, only what the general ledger calls.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE), en_US(Locale.US), zh_TW(Locale.TRADITIONAL_CHINESE);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public static Lang get() {
        RequestContext rc = RequestContext.get();
        Lang lang = rc == null ? null : rc.getLang();
        return lang == null ? zh_CN : lang;
    }

    public static Lang from(String name) {
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(name) || l.locale.toString().equalsIgnoreCase(name)) {
                return l;
            }
        }
        return null;
    }
}
