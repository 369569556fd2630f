// Stand-in for the platform type kd.bos.kdtx.common.exception.DtxErrorCodeConstants: not the real platform, only what the general ledger calls.
package kd.bos.kdtx.common.exception;

import kd.bos.exception.ErrorCode;

public enum DtxErrorCodeConstants {
    NEST_DTX_ERROR("kdtx.nestDtx", "a distributed transaction is already open on this thread");

    private final String errorCode;
    private final String message;

    DtxErrorCodeConstants(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public ErrorCode toErrorCode() {
        return new ErrorCode(errorCode, message);
    }
}
