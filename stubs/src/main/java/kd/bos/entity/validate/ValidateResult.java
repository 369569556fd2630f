// Stand-in for the platform type kd.bos.entity.validate.ValidateResult: not the real platform, only what the general ledger calls.
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String validatorKey;
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public ValidateResult() {
    }

    public void addErrorInfo(OperateErrorInfo info) { allErrorInfo.add(info); }
    public List<OperateErrorInfo> getAllErrorInfo() { return allErrorInfo; }
    public String getValidatorKey() { return validatorKey; }
    public void setValidatorKey(String validatorKey) { this.validatorKey = validatorKey; }

    public boolean isSuccess() {
        return allErrorInfo.stream().noneMatch(i -> i.getLevel() == ErrorLevel.Error || i.getLevel() == ErrorLevel.FatalError);
    }
}
