// Stand-in for the platform type kd.bos.entity.operate.result.IOperateInfo: not the real platform, only what the general ledger calls.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();

    String getTitle();

    String getErrorCode();

    ErrorLevel getLevel();
}
