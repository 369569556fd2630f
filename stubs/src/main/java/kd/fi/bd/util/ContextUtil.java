// Stand-in for the platform type kd.fi.bd.util.ContextUtil: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import kd.bos.context.RequestContext;

public class ContextUtil {
    public static long getUserId() {
        return RequestContext.getOrCreate().getCurrUserId();
    }
}
