// Stand-in for the platform type kd.bos.bd.ext.pojo.ExtActionInfo: not the real platform, only what the general ledger calls.
package kd.bos.bd.ext.pojo;

import java.util.HashMap;
import java.util.Map;

public class ExtActionInfo {
    private boolean success;
    private final Map<Object, Object> data = new HashMap<>();

    public ExtActionInfo(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<Object, Object> getData() {
        return data;
    }
}
