// Stand-in for the platform type kd.bos.kdtx.sdk.check.TxCheckUtil: not the real platform, only what the general ledger calls.
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

public class TxCheckUtil {
    /** The ids among businessIds that have a distributed transaction of this type not yet ended. */
    public static List<String> loadUnfinishedTx(String businessType, List<String> businessIds) {
        Set<String> open = ECGlobalSession.unfinished(businessType);
        List<String> out = new ArrayList<>();
        for (String id : businessIds) {
            if (open.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }
}
