// Stand-in for the platform type kd.bos.entity.operate.result.OperateErrorInfo: not the real platform, only what the general ledger calls.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo extends OperateInfo {
    private static final long serialVersionUID = 1L;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        super(errorCode, level, pkValue);
    }
}
