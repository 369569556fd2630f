// Stand-in for the platform type kd.bos.servicehelper.inte.InteServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.inte;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.format.DateFormatObject;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.TimeFormatObject;

/** Per-user display formats; a run may set a user's date and time formats, else yyyy-MM-dd / HH:mm:ss. */
public class InteServiceHelper {
    private static final Map<Long, String> DATE_FORMATS = new ConcurrentHashMap<>();
    private static final Map<Long, String> TIME_FORMATS = new ConcurrentHashMap<>();

    public static void setUserFormats(long userId, String dateFormat, String timeFormat) {
        DATE_FORMATS.put(userId, dateFormat);
        TIME_FORMATS.put(userId, timeFormat);
    }

    public static String getDateFormat(Long userId) {
        return DATE_FORMATS.getOrDefault(userId == null ? 0L : userId, "yyyy-MM-dd");
    }

    public static String getTimeFormat(Long userId) {
        return TIME_FORMATS.getOrDefault(userId == null ? 0L : userId, "HH:mm:ss");
    }

    public static FormatObject getUserFormat(Long userId) {
        FormatObject fo = new FormatObject();
        fo.setDateFormat(new DateFormatObject(getDateFormat(userId)));
        fo.setTimeFormat(new TimeFormatObject(getTimeFormat(userId)));
        return fo;
    }

    public static Map<String, Object> getUserFormatMap(long userId) {
        Map<String, Object> m = new HashMap<>();
        Map<String, Object> number = new HashMap<>();
        number.put("decimalPoint", ".");
        number.put("groupingSeparator", ",");
        Map<String, Object> time = new HashMap<>();
        time.put("timeFormat", getTimeFormat(userId));
        Map<String, Object> currency = new HashMap<>();
        currency.put("decimalPoint", ".");
        m.put("numberFormat", number);
        m.put("timeFormat", time);
        m.put("currencyFormat", currency);
        m.put("dateFormat", getDateFormat(userId));
        return m;
    }
}
