// Stand-in for the platform type kd.bos.ext.fi.accountref.CheckResult: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.accountref;

import java.util.*;
import java.math.BigDecimal;

public class CheckResult implements java.io.Serializable {
    private boolean success = true;
    private String message;
    private List<String> messages = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public void setIsSuccess(boolean success) {
        this.success = success;
    }
}
