// Stand-in for the platform type kd.bos.entity.validate.AbstractValidator: not the real platform, only what the general ledger calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    protected String operateKey;
    protected String operationName;
    protected OperateOption option;
    protected ValidateContext validateContext;
    protected Map<String, Object> validation = new HashMap<>();
    private ValidateResult validateResult = new ValidateResult();
    private ValidatePriority validatePriority = ValidatePriority.Normal;
    private int seq;

    public abstract void validate();

    public void initializeConfiguration() {
    }

    public void initialize() {
    }

    public ExtendedDataEntity[] getDataEntities() { return dataEntities; }
    public void setDataEntities(ExtendedDataEntity[] dataEntities) { this.dataEntities = dataEntities; }
    public String getEntityKey() { return entityKey; }
    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }
    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    public String getOperationName() { return operationName; }
    public void setOperationName(String operationName) { this.operationName = operationName; }
    public OperateOption getOption() { return option; }
    public void setOption(OperateOption option) { this.option = option; }
    public ValidateContext getValidateContext() { return validateContext; }
    public void setValidateContext(ValidateContext validateContext) { this.validateContext = validateContext; }
    public Map<String, Object> getValidation() { return validation; }
    public void setValidation(Map<String, Object> validation) { this.validation = validation; }
    public ValidateResult getValidateResult() { return validateResult; }
    public void setValidateResult(ValidateResult validateResult) { this.validateResult = validateResult; }
    public ValidatePriority getValidatePriority() { return validatePriority; }
    public void setValidatePriority(ValidatePriority validatePriority) { this.validatePriority = validatePriority; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }

    /** The data entities that already got an error message from this validator. */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        Set<Integer> failed = new HashSet<>();
        for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
            failed.add(info.getDataEntityIndex());
        }
        List<ExtendedDataEntity> result = new ArrayList<>();
        for (ExtendedDataEntity e : dataEntities) {
            if (e != null && failed.contains(e.getDataEntityIndex())) {
                result.add(e);
            }
        }
        return result;
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel) {
        record(dataEntity, title, content, errorLevel);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String content, ErrorLevel errorLevel) {
        record(dataEntity, operationName, content, errorLevel);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String content) {
        record(dataEntity, operationName, content, ErrorLevel.Error);
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        record(dataEntity, operationName, content, ErrorLevel.Error);
    }

    protected void addWarningMessage(ExtendedDataEntity dataEntity, String content) {
        record(dataEntity, operationName, content, ErrorLevel.Warning);
    }

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String content) {
        record(dataEntity, operationName, content, ErrorLevel.FatalError);
    }

    // each overload records the message itself, so a plug-in overriding one of them and calling another
    // through super does not loop
    private void record(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel) {
        validateResult.addErrorInfo(new ValidationErrorInfo("", dataEntity, "", title, content, errorLevel));
    }
}
