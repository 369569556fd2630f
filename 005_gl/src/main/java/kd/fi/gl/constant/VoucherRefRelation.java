/*
 * Names the gl_voucher_relation entity and its fields, which pair a source book and voucher id
 * with a destination book and voucher id.
 */
package kd.fi.gl.constant;

public class VoucherRefRelation {
    public static final String GL_VOUCHER_RELATION = "gl_voucher_relation";
    public static final String SRCBOOK = "srcbook";    // 引用的源账簿
    public static final String DESTBOOK = "destbook";  // 被引用的目标账簿
    public static final String DESTBOOK_ID = "destbook_id";  // 被引用的目标账簿
    public static final String SRCVOUCHERID = "srcvoucherid";  // 源单据ID
    public static final String DESTVOUCHERID = "destvoucherid";  // 目标单据ID
}
