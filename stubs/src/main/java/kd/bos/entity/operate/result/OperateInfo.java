// Stand-in for the platform type kd.bos.entity.operate.result.OperateInfo: not the real platform, only what the general ledger calls.
package kd.bos.entity.operate.result;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

public class OperateInfo implements IOperateInfo, Serializable {
    private static final long serialVersionUID = 1L;
    private String errorCode;
    private ErrorLevel level = ErrorLevel.Error;
    private Object pkValue;
    private String title;
    private String message;
    private String entityKey;
    private int dataEntityIndex = -1;
    private int rowIndex = -1;
    private int subRowIndex = -1;

    public OperateInfo() {
    }

    public OperateInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
    }

    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
    public ErrorLevel getLevel() { return level; }
    public void setLevel(ErrorLevel level) { this.level = level; }
    public Object getPkValue() { return pkValue; }
    public void setPkValue(Object pkValue) { this.pkValue = pkValue; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getEntityKey() { return entityKey; }
    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }
    public int getDataEntityIndex() { return dataEntityIndex; }
    public void setDataEntityIndex(int dataEntityIndex) { this.dataEntityIndex = dataEntityIndex; }
    public int getRowIndex() { return rowIndex; }
    public void setRowIndex(int rowIndex) { this.rowIndex = rowIndex; }
    public int getSubRowIndex() { return subRowIndex; }
    public void setSubRowIndex(int subRowIndex) { this.subRowIndex = subRowIndex; }

    @Override
    public String toString() {
        return message;
    }

    public void setErrorLevel(String level) {
        this.level = level == null ? null : ErrorLevel.valueOf(level);
    }
}
