// Stand-in for the platform type kd.bos.kdtx.sdk.exception.BeginDtxException: not the real platform, only what the general ledger calls.
package kd.bos.kdtx.sdk.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class BeginDtxException extends KDException {
    private static final long serialVersionUID = 1L;

    public BeginDtxException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
