// Stand-in for the platform type kd.fi.bd.util.AccountingSysUtil: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Whether an org is in the main view ('bd_accountingsysviewsch' ismainview) of an accounting system. */
public class AccountingSysUtil {
    public static boolean checkOrgInAccountingSys(long accountingSysId, long orgId) {
        List<DynamicObject> views = BdStore.where("bd_accountingsysviewsch",
                v -> BdStore.refId(v, "accountingsys") == accountingSysId && v.getBoolean("ismainview"));
        for (DynamicObject view : views) {
            long viewId = BdStore.idOf(view.getPkValue());
            if (!BdStore.where("bos_org_structure", s -> BdStore.refId(s, "org") == orgId
                    && (BdStore.refId(s, "view") == viewId || BdStore.refId(s, "viewsch") == viewId)).isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
