// Stand-in for the platform type kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.operation.closeperiod.result;

import java.util.*;
import java.math.BigDecimal;

public class CloseCheckItemResult implements java.io.Serializable {
    private String checkItem;
    private String checkState;
    private String message;
    private String icon;
    private String onlineViewId;
    private String filter;

    public String getCheckItem() {
        return checkItem;
    }

    public void setCheckItem(String checkItem) {
        this.checkItem = checkItem;
    }

    public String getCheckState() {
        return checkState;
    }

    public void setCheckState(String checkState) {
        this.checkState = checkState;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getOnlineViewId() {
        return onlineViewId;
    }

    public void setOnlineViewId(String onlineViewId) {
        this.onlineViewId = onlineViewId;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public static CloseCheckItemResult build(String checkState, String checkItem, String message, String icon, String onlineViewId, String filter) {
        CloseCheckItemResult r = new CloseCheckItemResult();
        r.checkItem = checkItem;
        r.checkState = checkState;
        r.message = message;
        r.icon = icon;
        r.onlineViewId = onlineViewId;
        r.filter = filter;
        return r;
    }
}
