/*
 * Field names and list positions for the acctage request; each formula value is a list read at
 * these indexes by AcccurrentParseAction and AcccurrentFormula.
 */
package kd.fi.gl.acccurrent.constant;

public class AcccurrentParamField {
	public static final String FORMULANAME = "formulaName";
	public static final String COMMPARAM = "commParam";
	// 获取重分类取数参数
	public static final String PARAM_ACCT = "param";
	// 重分类取数公式名称
	public static final String FORMULATYPE_ACCT_AGE = "acctage";

	// 重分类公式值中出现字段的位置
	public static final int IDX_ORG = 0;
	public static final int IDX_BOOK_TYPE = 1;
	public static final int IDX_ACCT = 2;
	public static final int IDX_CURRENCY = 3;
	public static final int IDX_EXPIRE_DATE = 4;
	public static final int IDX_AGING_DAY_FROM = 5;
	public static final int IDX_AGING_DAY_TO = 6;
	public static final int IDX_IS_CACULATEBY_EXPIREDATE = 7;
	public static final int IDX_BOOKED_DATE = 8;
	public static final int IDX_IS_UNDUE = 9;
	/**
	 * Positions 10 and 11 are read only when the list is long enough, so lists that hold only
	 * indexes 0 to 9 are still accepted.
	 */
	public static final int IDX_IS_LOCALCURRENCY = 10;
	public static final int IDX_COMMON_ASSIST = 11;

}
