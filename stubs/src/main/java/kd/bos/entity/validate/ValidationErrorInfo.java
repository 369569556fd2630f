// Stand-in for the platform type kd.bos.entity.validate.ValidationErrorInfo: not the real platform, only what the general ledger calls.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    private static final long serialVersionUID = 1L;
    private String groupId;

    public ValidationErrorInfo() {
    }

    public ValidationErrorInfo(String groupId, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        super(errorCode, level, pkValue);
        this.groupId = groupId;
        setDataEntityIndex(dataEntityIndex);
        setRowIndex(rowIndex);
        setTitle(title);
        setMessage(message);
    }

    public ValidationErrorInfo(String groupId, ExtendedDataEntity dataEntity, String errorCode, String title,
            String message, ErrorLevel level) {
        this(groupId, dataEntity == null ? null : dataEntity.getBillPkId(),
                dataEntity == null ? -1 : dataEntity.getDataEntityIndex(),
                dataEntity == null ? -1 : dataEntity.getRowIndex(), errorCode, title, message, level);
        if (dataEntity != null) {
            setSubRowIndex(dataEntity.getSubRowIndex());
        }
    }

    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
}
