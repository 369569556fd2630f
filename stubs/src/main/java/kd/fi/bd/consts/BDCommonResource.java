// Stand-in for the platform type kd.fi.bd.consts.BDCommonResource: not the real platform, only what the general ledger calls.
package kd.fi.bd.consts;

import kd.bos.dataentity.resource.ResManager;

public class BDCommonResource {
    public static String getLocalCurText() {
        return ResManager.loadKDString("本位币", "BDCommonResource_0", "fi-bd-common");
    }

    /** "%s" org name, "%s" item number. */
    public static String getMessageConstantsS001Text() {
        return ResManager.loadKDString("组织“%s”没有现金流量项目“%s”，已跳过。", "BDCommonResource_1", "fi-bd-common");
    }
}
