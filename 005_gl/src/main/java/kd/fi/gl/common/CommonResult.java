package kd.fi.gl.common;

import java.io.Serializable;

import kd.fi.gl.enums.ResultCode;

/**
 * The answer of a service call as its callers send it on in JSON: a result code, a message and
 * the data. The getters name the JSON properties.
 */
public class CommonResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private long code;

    private String message;

    private T data;

    /**
     * Leaves code 0, and message and data null, until fields are set another way.
     */
    public CommonResult() {
    }

    public CommonResult(long code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * Code and message come from ResultCode.SUCCESS, so callers can tell success by the code
     * alone.
     */
    public static <T> CommonResult<T> success(T data) {
        return new CommonResult<>(ResultCode.SUCCESS.getCode(), ResultCode.SUCCESS.getMessage(), data);
    }

    public long getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
