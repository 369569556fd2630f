/*
 * Lists the string keys of the gl_accountbook entity's fields, its b_entry and o_entry entries and
 * their columns, as constants on a GLField subclass with no methods or state. Each value must
 * match the entity's field name exactly, since the text itself is the key.
 */
package kd.fi.gl.constant;

/**
 * 核算所有字段的定义
 *
 */
public class AccountBook extends GLField{
	
	/**
	 * 页面 KEY gl_accountbook
	 */
	public static final String ENTITY = "gl_accountbook";
	
	/**
	 * 账簿的期间类型
	 */
	public static final String PERIOD_TYPE = "periodtype";
	/**
	 * 账簿的启用时间
	 */
	public static final String START_PERIOD = "startperiod";
	/**
	 * 账簿的当前期间
	 */
	public static final String CURPERIOD = "curperiod";
	/**
	 * 账簿是否结束初始化
	 */
	public static final String ISENDINIT = "isendinit";
	/**
	 * 账簿的账簿类型
	 */
	public static final String BOOKSTYPE = "bookstype";
	/**
	 * 账簿的是否是核算组织
	 */
	public static final String ISBIZUNIT = "isbizunit";
	/**
	 * 账簿的汇率表
	 */
	public static final String EXRATETABLE = "exratetable";
	/**
	 * 账簿的默认凭证类型
	 */
	public static final String DEFAULTVOUCHERTYPE = "defaultvouchertype";
	/**
	 * 科目表
	 */
	public static final String ACCOUNTTABLE = "accounttable";
	/**
	 * 现金流量初始化期间
	 */
	public static final String CASH_INITPERIOD = "cashinitperiod";
	/**
	 * 现金流量结束初始化(是否直接维护初始数据)
	 */
	public static final String CASH_ISENDINIT = "isendinitcashflow";
	/**
	 * 核算体系
	 */
	public static final String ACCOUNTING_SYS = "accountingsys";
	
	/**
	 * Java folds this concatenation at compile time, giving the constant path
	 * bookstype.accounttype, which reaches the accounttype property through the books type
	 * reference.
	 */
	public static final String BOOKS_TYPE_ACCOUNT_TYPE = BOOKSTYPE+"."+ "accounttype";

    /**
     * Same value as Account.ENABLE, so both classes name one key text.
     */
    public static final String IS_ENABLE = "enable";
	
	public static final String YEAR_PROFIT_ACCT = "yearprofitacct";  //本年利润科目
	
	public static final String IS_BUDGET = "isbudget";  //是否启用预算

	/**是否本位币设定 对应字段@localset */
	public static final String LOCAL_SET = "localset";
	/**本位币设定日期 对应字段@localsetdate */
	public static final String LOCAL_SET_DATE = "localsetdate";

	/** 会计主体组@b_entry */
	public static final String B_ENTRY = "b_entry";
	/** 应用@b_app */
	public static final String ENTRY_B_APP = "b_app";
	/** 关联账簿@b_relatebook */
	public static final String ENTRY_B_RELATEBOOK = "b_relatebook";

	/** 关联账簿 **/
	public static final String ENTRY_B_RELATEBOOKSHOW = "b_relatebookshow";

	/** 适用组织关联关系@o_entry */
	public static final String O_ENTRY = "o_entry";
	/** 应用@o_app */
	public static final String ENTRY_O_APP = "o_app";
	/** 引用组织@o_relateorg */
	public static final String ENTRY_O_RELATEORG = "o_relateorg";
	/**
	 * The value is enablemullocalcur, not the constant's name; search by the value when tracing
	 * stored data.
	 */
	public static final String MULTIPLE_LOCAL_CURRENCY = "enablemullocalcur";
}
