/*
 * Lists the notice actions and maps voucher operation keys to them.
 */
package kd.fi.gl.notice;

public enum NoticeAction {

    SEND_AC,
    SEND_CF,
    SEND_ALL,
    DELETE_ALL,
    DO_NOTHING;

    /**
     * 从凭证中获取到对应的通知执行动作 
     * 
     * @param voucherAction
     */
    public static NoticeAction fromVoucherOperation(String voucherAction) {

        // Keys match case-sensitively, and SEND_AC and SEND_CF are never returned here. A null key
        // throws NullPointerException because a string switch calls hashCode.
        switch (voucherAction) {
            case "submit":
            case "audit":
            case "post":
            case "anticancel":
                return SEND_ALL;
                
            case "unsubmit":
            case "antiaudit":
            case "antipost":
            case "cancel":
            case "delete":
                return DELETE_ALL;
                
            // Any other operation maps to no action.
            default:
                return DO_NOTHING;
        }
    }
}
