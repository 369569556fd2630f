// Stand-in for the platform type kd.bos.entity.api.ApiResult: not the real platform, only what the general ledger calls.
package kd.bos.entity.api;

public class ApiResult implements java.io.Serializable {
    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }

    public boolean getSuccess() { return success; }

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.setSuccess(true);
        r.setErrorCode("0");
        r.setData(data);
        return r;
    }

    public static ApiResult fail(String errorCode, String message) {
        ApiResult r = new ApiResult();
        r.setSuccess(false);
        r.setErrorCode(errorCode);
        r.setMessage(message);
        return r;
    }

    public static ApiResult fail(String message) {
        return fail("500", message);
    }

    public static ApiResult ex(Exception e) {
        return fail("500", e.getMessage());
    }
}
