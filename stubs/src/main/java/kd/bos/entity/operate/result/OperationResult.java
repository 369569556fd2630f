// Stand-in for the platform type kd.bos.entity.operate.result.OperationResult: not the real platform, only what the general ledger calls.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private Map<Object, String> billNos = new HashMap<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public int getBillCount() { return billCount; }
    public void setBillCount(int billCount) { this.billCount = billCount; }
    public List<Object> getSuccessPkIds() { return successPkIds; }
    public void setSuccessPkIds(List<Object> successPkIds) { this.successPkIds = successPkIds; }
    public Map<Object, String> getBillNos() { return billNos; }
    public void setBillNos(Map<Object, String> billNos) { this.billNos = billNos; }
    public List<OperateErrorInfo> getAllErrorInfo() { return allErrorInfo; }
    public List<IOperateInfo> getAllErrorOrValidateInfo() { return allErrorOrValidateInfo; }
    public ValidateResultCollection getValidateResult() { return validateResult; }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
        allErrorOrValidateInfo.add(info);
    }

    public void addValidateResult(ValidateResult result) {
        if (result == null || result.getAllErrorInfo().isEmpty()) {
            return;
        }
        validateResult.addValidateError(result);
        allErrorOrValidateInfo.addAll(result.getAllErrorInfo());
    }

    public void mergeOperateResult(OperationResult other) {
        if (other == null) {
            return;
        }
        success = success && other.isSuccess();
        billCount += other.getBillCount();
        successPkIds.addAll(other.getSuccessPkIds());
        billNos.putAll(other.getBillNos());
        allErrorInfo.addAll(other.getAllErrorInfo());
        allErrorOrValidateInfo.addAll(other.getAllErrorOrValidateInfo());
        validateResult.getValidateErrors().addAll(other.getValidateResult().getValidateErrors());
        if (message == null) {
            message = other.getMessage();
        }
    }
}
