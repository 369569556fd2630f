// Stand-in for the platform type kd.bos.metadata.form.control.ButtonAp: not the real platform, only what the general ledger calls.
package kd.bos.metadata.form.control;

public class ButtonAp extends kd.bos.metadata.form.ControlAp {
    private String operationKey;

    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
}
