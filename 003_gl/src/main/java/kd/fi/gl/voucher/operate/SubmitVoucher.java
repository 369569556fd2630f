package kd.fi.gl.voucher.operate;

import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Form-side submit of a voucher. A combined operation built on it (e.g. submit and new) follows the
 * submit with its next operation through {@link #invokeNextOperation(OperationResult)}.
 */
public class SubmitVoucher extends Submit {

    @Override
    public OperationResult execute() {
        OperationResult opResult = super.execute();
        // Called whatever the submit's result, so an override must check opResult before going on.
        invokeNextOperation(opResult);
        return opResult;
    }

    /**
     * Runs after the submit with its result; nothing follows a plain submit.
     */
    protected void invokeNextOperation(OperationResult opResult) {
    }
}
