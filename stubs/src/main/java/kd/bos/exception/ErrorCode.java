// Stand-in for the platform type kd.bos.exception.ErrorCode: not the real platform, only what the general ledger calls.
package kd.bos.exception;

import java.io.Serializable;
import java.util.Objects;

public class ErrorCode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String code;
    private String message;

    public ErrorCode() {
    }

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ErrorCode && Objects.equals(code, ((ErrorCode) o).code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
