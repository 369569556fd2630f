// Stand-in for the platform type kd.bos.print.api.utils.ConfigConstUtil: not the real platform, only what the general ledger calls.
package kd.bos.print.api.utils;

/** The print configuration's tenant version; a run may set it. */
public class ConfigConstUtil {
    private static int tenantVersion = Integer.getInteger("kd.print.tenantVersion", 0);

    public static void setTenantVersion(int version) {
        tenantVersion = version;
    }

    public static boolean isNewTenantOfVersion(int version) {
        return tenantVersion >= version;
    }
}
