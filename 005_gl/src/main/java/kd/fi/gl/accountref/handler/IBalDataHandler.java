package kd.fi.gl.accountref.handler;

import kd.fi.gl.accountref.constant.SingleAccountRefContext;

/**
 * One step of a balance transfer; the steps run in order on the same context.
 */
public interface IBalDataHandler {

    /**
     * Steps share state only through the context, so a step may rely only on what earlier steps
     * put there.
     */
    void handle(SingleAccountRefContext context);
}
