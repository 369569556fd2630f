// Stand-in for the platform type com.kingdee.bos.ctrl.common.currency.FormatRMB: not the real platform, only what the general ledger calls.
package com.kingdee.bos.ctrl.common.currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import com.kingdee.bos.ctrl.common.variant.Variant;

public class FormatRMB {
    private static final String DIGITS = "零壹贰叁肆伍陆柒捌玖";
    private static final String[] UNITS = {"", "拾", "佰", "仟"};
    private static final String[] SECTIONS = {"", "万", "亿", "万亿"};

    public String format(Locale locale, Variant value, boolean withSymbol) {
        BigDecimal amount = value == null ? BigDecimal.ZERO : value.toBigDecimal();
        StringBuilder sb = new StringBuilder();
        if (amount.signum() < 0) {
            sb.append("负");
            amount = amount.negate();
        }
        if (withSymbol) {
            sb.append("人民币");
        }
        amount = amount.setScale(2, RoundingMode.HALF_UP);
        long integer = amount.longValue();
        int cents = amount.subtract(BigDecimal.valueOf(integer)).movePointRight(2).intValue();
        String intText = integerText(integer);
        if (integer > 0) {
            sb.append(intText).append("元");
        }
        if (cents == 0) {
            sb.append(integer == 0 ? "零元整" : "整");
        } else {
            int jiao = cents / 10;
            int fen = cents % 10;
            if (jiao > 0) {
                sb.append(DIGITS.charAt(jiao)).append("角");
            } else if (integer > 0) {
                sb.append("零");
            }
            if (fen > 0) {
                sb.append(DIGITS.charAt(fen)).append("分");
            }
        }
        return sb.toString();
    }

    private static String integerText(long value) {
        if (value == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        int section = 0;
        boolean needZero = false;
        while (value > 0) {
            int part = (int) (value % 10000);
            if (part != 0) {
                String text = sectionText(part) + SECTIONS[Math.min(section, SECTIONS.length - 1)];
                if (needZero) {
                    text = text + "零";
                }
                result.insert(0, text);
                needZero = part < 1000;
            } else {
                needZero = result.length() > 0;
            }
            value /= 10000;
            section++;
        }
        String s = result.toString();
        while (s.startsWith("零")) {
            s = s.substring(1);
        }
        while (s.endsWith("零")) {
            s = s.substring(0, s.length() - 1);
        }
        return s.replace("零零", "零");
    }

    private static String sectionText(int part) {
        StringBuilder sb = new StringBuilder();
        boolean zero = false;
        for (int i = 3; i >= 0; i--) {
            int d = (part / (int) Math.pow(10, i)) % 10;
            if (d == 0) {
                zero = sb.length() > 0;
            } else {
                if (zero) {
                    sb.append("零");
                    zero = false;
                }
                sb.append(DIGITS.charAt(d)).append(UNITS[i]);
            }
        }
        return sb.toString();
    }
}
