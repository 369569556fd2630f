/*
 * Names the fields of a reference tracking record (id, user name, operation description and time,
 * source voucher and target book) and gathers all six in ALL_FIELDS in that order.
 */
package kd.fi.gl.constant;

public class VoucherRefTracker {
    /** 定义标识Id */
    public static final String ID = "id";

    /** 定义用户名 */
    public static final  String USER_NAME = "username";

    /** 定义操作描述 */
    public static final  String OP_DESC= "opdesc";

    /** 定义操作时间 */
    public static final  String OP_TIME = "optime";

    /** 定义源凭证 */
    public static final  String SOURCE_VOUCHER = "sourcevoucher";

    /** 定义目标账簿 */
    public static final  String TARGET_BOOK = "targetbook";

    /** 所有字段汇总 */
    public static final String[] ALL_FIELDS = new String[]{ID, USER_NAME, OP_DESC, OP_TIME, SOURCE_VOUCHER, TARGET_BOOK};
}
