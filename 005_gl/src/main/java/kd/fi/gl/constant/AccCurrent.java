/*
 * Gathers the string keys of the gl_acccurrent entity's fields as static members on a class that
 * extends GLField; no method runs here, so each value's text is the whole contract, and changing a
 * value changes the key that every reader of that member uses.
 */
package kd.fi.gl.constant;

public class AccCurrent extends GLField {
	public static String ENTITY = "gl_acccurrent";
	/**
	 * ALIAS carries a t_ prefixed name that differs from the ENTITY value, so the two are not
	 * interchangeable where one of them is expected.
	 */
	public static final String ALIAS = "t_gl_acccurrent";
	/**
	 * 科目主键
	 */
	public static final String MASTERID="masterid";
	/**
	 *  本位币ID
	 */
	public static String LOCALCURRENCY = "localcurrency";
	/**
	 * 科目多币别信息
	 */
	public static final String AMOUNTFOR = "amountfor";
	/**
	 * 科目分录金额
	 */
	public static final String AMOUNT = "amount";
	/**
	 * 科目多币别余额信息
	 */
	public static final String AMOUNTBALFOR = "amountbalfor";
	/**
	 * 科目余额金额
	 */
	public static final String AMOUNTBAL = "amountbal";
	
	/**
	 * 业务日期
	 */
	public static final String BIZDATE = "bizdate";
	
	/**
	 * 到账日期
	 */
	public static final String EXPIREDATE = "expiredate";
	
	/**
	 * 票据号
	 */
	public static final String BIZNUM = "biznum";
	
	/**
	 * 摘要
	 */
	public static final String DESCRIPTION = "description";
	/**
	 * 参照凭证头信息id
	 */
	public static final String VOUCHERID = "voucherid";
	/**
	 * 参照凭证分录信息entryid 
	 */
	public static final String VOUCHERENTRY = "voucherentry";
	/**
	 * 往来明细账记录状态
	 */
	public static final String STATUS = "status";
	/**
	 * 参照单据来源
	 */
	public static final String SOURCETYPE="sourcetype";
	
	/**
	 * 到期日
	 */
	public static final String EFFECTIVEDATE="effectivedate";
	
	/**
	 * 逾期天数
	 */
	public static final String UNEFFECTIVEDATE="uneffectivedate";
	
	/**
	 * 借贷方
	 */
	public static final String ENTRYDC="entrydc";
	/**
	 * 记账日期
	 */
	public static final String BOOKEDDATE="bookeddate";
}
