// Stand-in for the platform type kd.bos.context.RequestContextCreator: not the real platform, only what the general ledger calls.
package kd.bos.context;

public class RequestContextCreator {
    public static RequestContext createForThreadPool() {
        RequestContext rc = RequestContext.get();
        return rc == null ? new RequestContext() : rc.copy();
    }
}
