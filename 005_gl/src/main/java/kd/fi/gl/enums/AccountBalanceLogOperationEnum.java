/*
 * Operation names for account balance log records; isDelete matches "delete" case-insensitively
 * and returns false for null.
 */
package kd.fi.gl.enums;

/**
 * @desc 总账-科目余额表-科目余额变动间隙记录表 单据状态
 */
public enum AccountBalanceLogOperationEnum {
    submit,
    enable,
    disable,
    delete;

    public static boolean isDelete(String operation){
        return delete.name().equalsIgnoreCase(operation);
    }
}
