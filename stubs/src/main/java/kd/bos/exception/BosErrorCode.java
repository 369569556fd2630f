// Stand-in for the platform type kd.bos.exception.BosErrorCode: not the real platform, only what the general ledger calls.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
    public static final ErrorCode sQL = new ErrorCode("bos.sQL", "SQL error: %s");
    public static final ErrorCode sQLRWTimeOut = new ErrorCode("bos.sQLRWTimeOut", "SQL read/write time out: %s");
    public static final ErrorCode tableNotDefined = new ErrorCode("bos.tableNotDefined", "table not defined: %s");
    public static final ErrorCode variableNotValid = new ErrorCode("bos.variableNotValid", "variable %s not valid: %s");
}
