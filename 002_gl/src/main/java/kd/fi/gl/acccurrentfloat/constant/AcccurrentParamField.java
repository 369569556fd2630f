/*
 * Key names and positional indexes for the account-age parameter JSON. The three string keys match
 * the top-level keys read by AcccurrentFloatParam, and the IDX_ values index each formula's
 * parameter list in AcccurrentFormula's constructor.
 */
package kd.fi.gl.acccurrentfloat.constant;

public class AcccurrentParamField {
    public static final String FORMULANAME = "formulaName";
    public static final String COMMPARAM = "commParam";
    public static final String PARAM_ACCT  = "param";

    public static final String FORMULATYPE_ACCT_AGE = "acctage";  //参数类型

    public static final int IDX_ORG = 0;   //核算组织
    public static final int IDX_BOOK_TYPE = 1;   //核算账簿类型
    public static final int IDX_ACCT = 2;   //会计科目
    public static final int IDX_CURRENCY = 3;   //币别
    public static final int IDX_EXPIRE_DATE = 4;   //到期日
    public static final int IDX_AGING_DAY_FROM = 5;   //账龄起始天数
    public static final int IDX_AGING_DAY_TO = 6;   //账龄结束天数
    public static final int IDX_IS_CACULATEBY_EXPIREDATE = 7;  //是否按到期日计算（1-按到期日）
    public static final int IDX_BOOKED_DATE = 8;   //记账日期
    public static final int IDX_IS_UNDUE = 9;   //是否未到期
    /**
     * AcccurrentFormula reads this index and IDX_COMMON_ASSIST only when the list is long enough
     * to hold them.
     */
    public static final int IDX_IS_LOCALCURRENCY = 10;   //是否本位币
    public static final int IDX_COMMON_ASSIST = 11;   //公共辅助资料 [{"fbasedataid_id":"7000","fbasedataid":"7000"}]
}
