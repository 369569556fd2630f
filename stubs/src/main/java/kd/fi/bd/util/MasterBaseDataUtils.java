// Stand-in for the platform type kd.fi.bd.util.MasterBaseDataUtils: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

public class MasterBaseDataUtils {
    public static String getMasterIdField(String alias) {
        return (alias == null || alias.isEmpty()) ? "masterid" : alias + ".masterid";
    }
}
