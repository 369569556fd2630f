// Stand-in for the platform type kd.bos.entity.basedata.BaseDataResponse: not the real platform, only what the general ledger calls.
package kd.bos.entity.basedata;

import java.util.HashMap;
import java.util.Map;

public class BaseDataResponse implements java.io.Serializable {
    private boolean success = true;
    private String errorMsg;
    private Map<Long, Map<Long, String>> result = new HashMap<>();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getErrorMsg() { return errorMsg; }
    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
    public Map<Long, Map<Long, String>> getResult() { return result; }
    public void setResult(Map<Long, Map<Long, String>> result) { this.result = result; }
}
