/*
 * Adds keys for voucher reference results (referenced bill number, type, org, book type and
 * failure reason) and for the reference info, grid and list controls; by extending Voucher it also
 * inherits every Voucher key and query helper.
 */
package kd.fi.gl.constant;

public class VoucherRef extends Voucher {

    public static final String REF_BILLNO = "refbillno";
    public static final String REF_TYPE = "reftype";
    public static final String REF_ORG = "reforg";
    public static final String REF_BOOKTYPE = "refbooktype";
    public static final String FAILED_REASON = "failedreason";
    public static final String CONTAINER_REF_INFO = "refinfo";
    public static final String GRIDVIEW = "gridview";
    public static final String BILLLISTAP = "billlistap";

}
