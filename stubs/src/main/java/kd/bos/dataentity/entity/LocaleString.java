// Stand-in for the platform type kd.bos.dataentity.entity.LocaleString: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    /** The language of the current request (zh_CN when none is set). */
    static String currentLang() {
        return kd.bos.lang.Lang.get().name();
    }

    @Override
    public String getLocaleValue() {
        String v = get(currentLang());
        if (v == null) {
            v = get(DEFAULT_LANG);
        }
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    @Override
    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    public String getLocaleValue_zh_TW() {
        return get("zh_TW");
    }

    public void setLocaleValue_zh_TW(String value) {
        put("zh_TW", value);
    }

    public String getLocaleValue_en() {
        return get("en_US");
    }

    public void setLocaleValue_en(String value) {
        put("en_US", value);
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getDefaultItem() {
        return getLocaleValue();
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
