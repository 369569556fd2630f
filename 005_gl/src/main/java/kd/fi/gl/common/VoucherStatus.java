/*
 * Defines the string codes for voucher states: A to D for the main bill status, lowercase a to c
 * for a separate set, 1 and 0 as error flags, and 2 for resubmit; codes are case-sensitive, so C
 * and c differ.
 */
package kd.fi.gl.common;

/**
 * 凭证状态
 */
public class VoucherStatus {

    /** 未提交 */
    public static final String TEMP = "A";

    /** 已提交 */
    public static final String SUBMITTED = "B";

    /** 已审核 */
    public static final String AUDITTED = "C";

    /** 作废 */
    public static final String CANCELLED = "D";

    // 非记账
    public static final String NONCHECK = "a";

    // 待审核
    public static final String UNCHECK = "b";

    // 已审核
    public static final String CHECKED = "c";
    
    public static final String HAS_ERROR = "1";
    public static final String NO_ERROR = "0";

    public static final String RE_SUBMIT = "2";
}
