/*
 * Collects the keys of the gl_adjustexchangerate form: header fields, the locentry and
 * accountentry entries, the assgrpentry columns and button keys. It also holds option values
 * stored in some fields, such as 1 and 2 for the adjust type and 0, 1 and 2 for the balance
 * direction choice, so code checking those fields compares against these strings.
 */
package kd.fi.gl.constant;

/**
 * Values for related options do not share one order: for the account range, 1 means all accounts
 * and 2 means only the profit-and-loss kind.
 */
public class AdjustExchangeRate extends GLField {

	/** 汇兑损益单实体 **/
	public static final String ENTITY = "gl_adjustexchangerate";
	/**
	 * 单据编号
	 */
	public static final String NO = "billno";
	/**
	 * 单据ID
	 */
	public static final String ID = "id";
	/**
	 * 调整方式
	 */
	public static final String F_ADJUST_TYPE = "adjusttype";
	// 财务
	public static final String ADJUST_TYPE_FINANCIAL = "1";
	// 预算
	public static final String ADJUST_TYPE_BUDGET = "2";
	/**
	 * 账簿类型
	 */
	public static final String BD_BOOKS_TYPE = "bookstype";
	/**
	 * The _id suffix form of bookstype, matching the pattern used for fieldname_id below.
	 */
	public static final String BD_BOOKS_TYPE_ID = "bookstype_id";
	/**
	 * 组织ID
	 */
	public static final String BD_ORG_ID = "org_id";
	/**
	 * 实体创建者头像字段ID
	 */
	public static final String K_USER_AVATAR = "useravatarfield";
	/**
	 * 实体创建者
	 */
	public static final String K_CREATOR = "creator";
	// 盈亏类科目
	public static final String BD_PL_ACCOUNT = "placcountid";
	/**
	 * 损失项目
	 */
	public static final String FLEX_ASSGRP = "assgrp";
	/**
	 * 损失科目
	 */
	public static final String BD_LOSS_ACCOUNT = "lossaccount";
	/**
	 * 按损失生成
	 */
	public static final String K_BYPL = "bypl";

	// 科目
	public static final String AE_BD_ACCOUNT = "accountid";

	// 科目范围
	public static final String BG_SET_ACCOUNT = "setaccountgroup";
	// 仅损益类
	public static final String IS_SET_ACCOUNT_DEST = "2";
	// 全部
	public static final String IS_SET_ACCOUNT_ALL = "1";

	// 按制定日期取汇率
	public static final String K_ASSIGNED_DATE_RATE_PANEL = "asigneddateratepanel";

	// 币别范围
	public static final String BG_SET_CURRENCY = "setcuruencygroup";

	// 调整方式
	public static final String K_ADJUST_STYLE = "adjuststyle";

	// 按余额方向调整类型
	public static final String K_ACC_DIRECTION_TYPE = "bybalancereverse";

	// 按余额方向调整
	public static final String V_ACC_BALANCE = "0";
	// 按余额反方向调整
	public static final String V_REVERSE_ACC_BALANCE = "1";
	// 按余额正方向和余额为 0 的调整
	public static final String V_POSITIVE_ACC_AMOUNT = "2";

	// 是否多币别调整
	public static final String K_MUL_CUR_ADJUST = "mulcuradjust";

	// 汇率取值单据体
	public static final String E_LOC_ENTRY = "locentry";
	// 本位币
	public static final String LE_LOC_CUR = "loccurrency";
	// 指定汇率
	public static final String LE_RATE = "rate";
	// 目标币别
	public static final String LE_TAR_CUR = "tarcur";

	/** 科目分录 */
	public static final String E_ACCOUNT_ENTRY = "accountentry";
	/**
	 * 核算项目描述
	 */
	public static final String AE_ASS_GRP_DESC = "assgrpdesc";
	/**
	 * 核算项目设置按钮
	 */
	public static final String AE_ASSGRP_IMPORT = "assgrpsetup";
	/**
	 * 核算项目
	 */
	public static final String E_ASS_GRP_ENTRY = "assgrpentry";
	/**
	 * 核算项目类型
	 */
	public static final String AGE_ASS_GRP_TYPE = "fieldname";
	/**
	 * A compile-time constant expression, so the value is fieldname_id and it can be used wherever
	 * a constant is required, such as a switch case.
	 */
	public static final String AGE_ASS_GRP_TYPE_ID = "fieldname" + "_id";
	/**
	 * 核算项值
	 */
	public static final String AGE_MBD_VALUE = "value";
	/**
	 * 核算项目取值
	 */
	public static final String AGE_TXT_VAL = "txtval";

	/**
	 * 按钮查看汇率
	 */
	public static final String BTN_VIEW_RATE = "viewrate";

	/**
	 * 按钮生成凭证
	 */
	public static final String BTN_GEN_VOUCHER = "generatevoucher";

	/**
	 * 按钮查询凭证
	 */
	public static final String BTN_QUERY_VOUCHER = "queryvoucher";

	/**
	 * 按钮删除凭证
	 */
	public static final String BTN_DELETE_VOUCHER = "deletevoucher";

	public static final String AUTO_AGAINST_TYPE = "autoagainsttype";

	/**
	 * A value, not a field key, in mixed case; comparisons with it are exact, so BaseCurrency and
	 * basecurrency would differ.
	 */
	public static final String DEFAULT_CUR_TYPE = "BaseCurrency";
}
