// Stand-in for the platform type kd.bos.trace.util.TraceIdUtil: not the real platform, only what the general ledger calls.
package kd.bos.trace.util;

import kd.bos.context.RequestContext;

/** The trace id of the current request. */
public class TraceIdUtil {
    public static String getCurrentTraceIdString() {
        RequestContext rc = RequestContext.get();
        return rc == null ? null : rc.getTraceId();
    }

    public static void setCurrentTraceId(String traceId) {
        RequestContext rc = RequestContext.getOrCreate();
        rc.setTraceId(traceId);
    }
}
