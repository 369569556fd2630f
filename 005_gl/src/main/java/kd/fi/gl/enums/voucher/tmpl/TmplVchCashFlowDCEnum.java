/*
 * Maps the cash-flow debit/credit side of a template voucher between a boolean, this enum and its
 * stored code.
 */
package kd.fi.gl.enums.voucher.tmpl;

public enum TmplVchCashFlowDCEnum {
    /**
     * 对方借贷
     */
    OPPOSITE_SET("0"),
    /**
     * 本方借贷
     */
    LOCAL_SET("1");

    TmplVchCashFlowDCEnum(String code) {
        this.code = code;
    }
    private final String code;

    public String getCode() {
        return code;
    }

    public static TmplVchCashFlowDCEnum get(boolean isLocalSet) {
        return isLocalSet ? LOCAL_SET : OPPOSITE_SET;
    }

    /**
     * Only the code "1" counts as the own side; null or any other value reads as the opposite
     * side.
     */
    public static boolean isLocalSet(String code) {
        return LOCAL_SET.code.equalsIgnoreCase(code);
    }
}
