// Stand-in for the platform type kd.bos.entity.format.FormatFactory: not the real platform, only what the general ledger calls.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;

public class FormatFactory {
    public interface Formatter {
        Format getFormat(FormatObject formatObject);
    }

    public static Formatter get(FormatTypes type) {
        switch (type) {
            case Currency:
                return fo -> {
                    CurrencyFormatObject c = fo == null ? new CurrencyFormatObject() : fo.getCurrencyFormat();
                    DecimalFormat f = decimal(c.getMinimumFractionDigits(), c.getGroupingSymbols(), c.getDecimalSymbols());
                    if (c.getCurrencySymbols() != null) {
                        f.setPositivePrefix(c.getCurrencySymbols());
                        f.setNegativePrefix("-" + c.getCurrencySymbols());
                    }
                    return f;
                };
            case Number:
                return fo -> {
                    NumberFormatObject n = fo == null ? new NumberFormatObject() : fo.getNumberFormat();
                    return decimal(n.getMinimumFractionDigits(), n.getGroupingSymbols(), n.getDecimalSymbols());
                };
            case Time:
                return fo -> new SimpleDateFormat(fo == null ? "HH:mm:ss" : fo.getTimeFormat().getTimeFormat());
            default:
                return fo -> new SimpleDateFormat(fo == null ? "yyyy-MM-dd" : fo.getDateFormat().getDateFormat());
        }
    }

    private static DecimalFormat decimal(int digits, String grouping, String decimal) {
        DecimalFormatSymbols s = new DecimalFormatSymbols();
        if (grouping != null && !grouping.isEmpty()) {
            s.setGroupingSeparator(grouping.charAt(0));
        }
        if (decimal != null && !decimal.isEmpty()) {
            s.setDecimalSeparator(decimal.charAt(0));
        }
        DecimalFormat f = new DecimalFormat("#,##0", s);
        f.setMinimumFractionDigits(Math.max(digits, 0));
        f.setMaximumFractionDigits(Math.max(digits, 0));
        return f;
    }
}
