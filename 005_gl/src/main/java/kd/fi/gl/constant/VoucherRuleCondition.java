/*
 * Keys of a voucher rule condition: source and target book types, execution way, trigger timing,
 * an enable flag and whether rates follow the business date; any keys GLField declares are
 * inherited.
 */
package kd.fi.gl.constant;

public class VoucherRuleCondition extends GLField {

    public static final String SRC_BOOK_TYPE = "sourceaccbooktype";    //原账簿类型
    public static final String TAR_BOOK_TYPE = "targetaccbooktype";    //目标账簿类型
    public static final String EXECUTE_WAY = "exeway";                 //执行方式
    public static final String TRIGGER_TIMMING = "strikeopre";            //触发时机
    public static final String ENABLE = "enable";                    //是否可用
    public static final String RATE_BY_BIZDATE = "ratebybizdate";      //汇率按业务日期取

}
