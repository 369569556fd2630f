// Stand-in for the platform type kd.bos.template.orgctrl.utils.ParamUtils: not the real platform, only what the general ledger calls.
package kd.bos.template.orgctrl.utils;

/** Whether print templates are isolated by organization; a run may set it. */
public class ParamUtils {
    private static boolean templateOrgIsolated = Boolean.getBoolean("kd.print.templateOrgIsolated");

    public static void setTemplateOrgIsolated(boolean isolated) {
        templateOrgIsolated = isolated;
    }

    public static boolean isTemplateOrgIsolated() {
        return templateOrgIsolated;
    }
}
