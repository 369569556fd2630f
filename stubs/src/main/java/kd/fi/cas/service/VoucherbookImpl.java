// Stand-in for the cash-management module's "voucherbook" service (fi/cas): not that module, only what the general ledger calls.
package kd.fi.cas.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The cash journal's answer to a voucher action, as a run sets it: the vouchers it refuses, with its text. */
public class VoucherbookImpl {
    private static final Map<String, String> REFUSALS = new ConcurrentHashMap<>();

    /** Stand-in helper: the cash journal refuses the voucher for the action ("book", "delete" ...). */
    public static void refuse(String action, long voucherId, String text) {
        REFUSALS.put(action + "|" + voucherId, text);
    }

    /** The refusal text per refused voucher id; null when the journal refuses none. */
    public Map<Long, String> validate(Long[] voucherPks, String action, String opKey) {
        Map<Long, String> refused = new HashMap<>();
        for (Long id : voucherPks) {
            String text = REFUSALS.get(action + "|" + id);
            if (text != null) {
                refused.put(id, text);
            }
        }
        return refused.isEmpty() ? null : refused;
    }
}
