// Stand-in for the platform type kd.fi.bd.util.MultiLangPunc: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.Locale;

import kd.bos.context.RequestContext;

public class MultiLangPunc {
    private static boolean chinese() {
        RequestContext rc = RequestContext.get();
        Locale locale = rc != null && rc.getLang() != null ? rc.getLang().getLocale() : Locale.getDefault();
        return locale == null || "zh".equals(locale.getLanguage());
    }

    public static String comma() {
        return chinese() ? "，" : ", ";
    }

    public static String fullStop() {
        return chinese() ? "。" : ".";
    }

    public static String semicolon() {
        return chinese() ? "；" : "; ";
    }
}
