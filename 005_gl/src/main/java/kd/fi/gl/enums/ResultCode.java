/*
 * Pairs three outcome states with numeric codes 0, 202 and 500 and a localized message; each
 * message is looked up once when the enum initializes and getMessage returns that stored text
 * unchanged afterwards.
 */
package kd.fi.gl.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ResultCode {

    SUCCESS(0, getSuccessMsg()),
    EXCEED(202, getExceedingDataMsg()),
    FAILED(500, getFailedMsg());
    private long code;

    private String message;

    private ResultCode(long code, String message) {
        this.code = code;
        this.message = message;
    }

    public long getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public static String getSuccessMsg() {
        return ResManager.loadKDString("操作成功。", "ResultCode_1", "fi-gl-common");
    }

    public static String getFailedMsg() {
        return ResManager.loadKDString("操作失败。", "ResultCode_2", "fi-gl-common");
    }

    /**
     * Message for EXCEED; the limit named in the text is not checked anywhere in this enum.
     */
    public static String getExceedingDataMsg() {
        return ResManager.loadKDString("返回数据超过上限10万。", "ResultCode_3", "fi-gl-common");
    }

}
