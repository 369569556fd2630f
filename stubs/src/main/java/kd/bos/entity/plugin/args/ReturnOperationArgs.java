// Stand-in for the platform type kd.bos.entity.plugin.args.ReturnOperationArgs: not the real platform, only what the general ledger calls.
package kd.bos.entity.plugin.args;

import kd.bos.entity.operate.result.OperationResult;

public class ReturnOperationArgs {
    private final OperationResult operationResult;

    public ReturnOperationArgs(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() { return operationResult; }
}
