// Stand-in for the platform type kd.bos.openapi.common.result.OpenApiResult: not the real platform, only what the general ledger calls.
package kd.bos.openapi.common.result;

import java.io.Serializable;

public class OpenApiResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean status;
    private String errorCode;
    private String message;
    private Object data;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
