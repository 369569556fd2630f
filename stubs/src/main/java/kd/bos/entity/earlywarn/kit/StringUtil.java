// Stand-in for the platform type kd.bos.entity.earlywarn.kit.StringUtil: not the real platform, only what the general ledger calls.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
