// Stand-in for the platform type kd.bos.login.utils.ErrorCodeUtils: not the real platform, only what the general ledger calls.
package kd.bos.login.utils;

import kd.bos.exception.ErrorCode;

public class ErrorCodeUtils {
    public static ErrorCode getSystemErrorCode(String message) {
        return new ErrorCode("bos.systemError", message);
    }
}
