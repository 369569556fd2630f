/*
 * Accepts a non-empty string of at most 24 characters only when it wholly matches a signed decimal
 * or e-exponent form, optionally ending in e or E.
 */
package kd.fi.gl.util;

import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;

public class NumberFormatUtil {

    public static boolean isValidNumber(String str) {
        if (StringUtils.isEmpty(str) || str.length() > 24) {
            return false;
        }
        Pattern pattern = Pattern.compile("[-+]?(\\d*\\.?\\d+|\\d+\\.?\\d*|e[-+]?\\d+)[eE]?");
        return pattern.matcher(str).matches();
    }
}
