/*
 * Holds the string keys of voucher options such as auto balance, recalculation after entering
 * amounts, auto save and rate handling, plus a helper that joins field names into one
 * comma-separated selector; every member is marked deprecated.
 */
package kd.fi.gl.constant;

@Deprecated
public class VoucherArgs {

    /**
     * 组织
     */
    @Deprecated
    public static final String ORG = "org";

    /**
     * 用户
     */
    @Deprecated
    public static final String USER = "user";

    /**
     * 是否单据修改中使用系统时间
     */
    @Deprecated
    public static final String IS_USE_SYS_TIME = "isusesystime";

    /**
     * 是否自动平衡
     */
    @Deprecated
    public static final String IS_AUTO_BALANCE = "isautobalance";

    /**
     * 录入数量、单价后是否重算
     */
    @Deprecated
    public static final String QTY_PRICE_RE_CAL_RULE = "qtypricerecalrule";

    /**
     * 录入原币、汇率后是否重算
     */
    @Deprecated
    public static final String ORI_RATE_RE_CAL_RULE = "oriraterecalrule";

    /**
     * 是否自动保存
     */
    @Deprecated
    public static final String AUTO_SAVE = "autosave";

    /**
     * 汇率是否按业务日期存取
     */
    @Deprecated
    public static final String RATE_BIZDATE = "ratebybizdate";

    /**
     * 汇率是否同步
     */
    @Deprecated
    public static final String UPDATE_RATE = "updaterate";

    /**
     * 允许录入未来到期日的凭证
     */
    @Deprecated
    public static final String EXPIRE_DATE = "expiredate";

    /**
     * 分录金额是否自动下移
     */
    @Deprecated
    public static final String IS_AUTO_MOVEDOWN = "isautomovedown";

    /**
     * 是否为默认
     */
    @Deprecated
    public static final String ISDEFAULT = "isdefault";


    /**
     * 用逗号拼接查询字段
     * @param fields
     * @return String
     */
    @Deprecated
    public static String buildFields(String... fields) {
        // String.join puts commas with no spaces, so buildFields("id", "billno") returns
        // "id,billno"; a null element is written as "null", and a null array throws
        // NullPointerException.
        return String.join(",", fields);
    }
}
