package kd.fi.gl.util;

import kd.bos.context.RequestContext;

/**
 * Facts about the current request.
 */
public class ContextUtil {

    public static long getUserId() {
        // The user of the request bound to the current thread.
        return RequestContext.get().getCurrUserId();
    }
}
