// Stand-in for the platform type kd.fi.bd.util.ReverseRelationUtil: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/** Reversal vouchers created by the accounting event platform carry sourcetype "DAP". */
public class ReverseRelationUtil {
    public static final String DAP_SOURCE = "DAP";

    public static boolean isCreateFromDap(long voucherId) {
        DynamicObject v = BdStore.byId("gl_voucher", voucherId);
        return v != null && DAP_SOURCE.equalsIgnoreCase(v.getString("sourcetype"));
    }

    public static Set<Long> getVoucherIdFromDap(Set<Long> voucherIds) {
        Set<Long> result = new LinkedHashSet<>();
        for (Long id : voucherIds) {
            if (isCreateFromDap(id)) {
                result.add(id);
            }
        }
        return result;
    }
}
