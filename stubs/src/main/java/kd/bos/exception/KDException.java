// Stand-in for the platform type kd.bos.exception.KDException: not the real platform, only what the general ledger calls.
package kd.bos.exception;

import java.util.IllegalFormatException;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
        this.args = new Object[0];
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args, cause), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    static String format(ErrorCode code, Object[] args, Throwable cause) {
        String msg = code == null ? null : code.getMessage();
        if (msg == null) {
            return cause == null ? (code == null ? null : code.getCode()) : cause.getMessage();
        }
        if (args != null && args.length > 0) {
            try {
                return String.format(msg, args);
            } catch (IllegalFormatException e) {
                return msg;
            }
        }
        if (msg.contains("%s") && cause != null) {
            return msg.replace("%s", String.valueOf(cause.getMessage()));
        }
        return msg;
    }
}
