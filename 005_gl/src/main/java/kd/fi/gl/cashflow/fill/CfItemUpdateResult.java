package kd.fi.gl.cashflow.fill;

/**
 * Outcome of one cash-flow item filling: success with a message, and whether audited or posted
 * vouchers were left out.
 */
public class CfItemUpdateResult {

    /**
     * Starts as success until setResult or setSuccess says otherwise; msg stays null until
     * setResult is called.
     */
    private boolean success = true;

    private String msg;

    private boolean hasAuditVchs;

    public void setResult(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isHasAuditVchs() {
        return hasAuditVchs;
    }

    public void setHasAuditVchs(boolean hasAuditVchs) {
        this.hasAuditVchs = hasAuditVchs;
    }
}
