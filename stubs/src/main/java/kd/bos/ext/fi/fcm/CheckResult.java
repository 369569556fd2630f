// Stand-in for the platform type kd.bos.ext.fi.fcm.CheckResult: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.fcm;

import java.util.*;
import java.math.BigDecimal;
import kd.bos.orm.query.QFilter;

public class CheckResult implements java.io.Serializable {
    private boolean success;
    private String message;
    private List<String> messages = new ArrayList<>();
    private String onlineViewId;
    private QFilter[] billFilters;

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

    public String getOnlineViewId() {
        return onlineViewId;
    }

    public void setOnlineViewId(String onlineViewId) {
        this.onlineViewId = onlineViewId;
    }

    public QFilter[] getBillFilters() {
        return billFilters;
    }

    public void setBillFilters(QFilter[] billFilters) {
        this.billFilters = billFilters;
    }

    private String onlineQueryParams;

    public String getOnlineQueryParams() {
        return onlineQueryParams;
    }

    public void setOnlineQueryParams(String onlineQueryParams) {
        this.onlineQueryParams = onlineQueryParams;
    }

    public void setIsSuccess(boolean success) {
        this.success = success;
    }

    public boolean getIsSuccess() {
        return success;
    }
}
