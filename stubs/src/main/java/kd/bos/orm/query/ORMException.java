// Stand-in for the platform type kd.bos.orm.query.ORMException: not the real platform, only what the general ledger calls.
package kd.bos.orm.query;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ORMException extends KDException {
    private static final long serialVersionUID = 1L;

    public static final ErrorCode excessiveInParameters = new ErrorCode("orm.excessiveInParameters", "too many in-list parameters");

    public ORMException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
