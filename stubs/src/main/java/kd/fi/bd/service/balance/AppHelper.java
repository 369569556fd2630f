// Stand-in for the platform type kd.fi.bd.service.balance.AppHelper: not the real platform, only what the general ledger calls.
package kd.fi.bd.service.balance;

/** The app of a form is the prefix of its id ("gl_voucher" belongs to "gl"). */
public class AppHelper {
    public static String getAppIdByFormId(String formId) {
        if (formId == null) {
            return null;
        }
        int i = formId.indexOf('_');
        return i > 0 ? formId.substring(0, i) : formId;
    }

    public static String getSystemProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
