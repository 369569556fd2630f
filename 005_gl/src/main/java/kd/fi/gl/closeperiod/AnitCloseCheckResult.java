package kd.fi.gl.closeperiod;

import java.io.Serializable;

/**
 * Outcome of an anti-close check: whether reopening may go on and, if not, why.
 */
public class AnitCloseCheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to success, so a check that sets nothing lets reopening go on.
     */
    private boolean success = true;

    /**
     * Null unless set.
     */
    private String resultMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }
}
