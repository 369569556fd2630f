/*
 * Names the fields of the bd_accountview entity as string constants, and adds direction codes,
 * currency option names, an integer constant and six static getters that return localized labels.
 * The getters call ResManager.loadKDString on each call, so the text follows the language in force
 * when they are called, not when the class loaded. Apart from those lookups the class holds only
 * fixed values and needs no call order.
 */
package kd.fi.gl.constant;

import kd.bos.dataentity.resource.ResManager;

public class Account extends GLField{
	
	/**
	 * 页面 KEY bd_accountview
	 */
	public static final String ENTITY = "bd_accountview";
	/** 
	 * 科目级次
	 */
	public static final String LEVEL = "level";
	/**
	 * 科目是否是明细科目
	 */
	public static final String IS_LEAF = "isleaf";
	/**
	 * 科目父亲
	 */
	public static final String PARENT = "parent";
	/**
	 * 科目的全名
	 */
	public static final String FULL_NAME = "fullname";
	/**
	 * 方向
	 */
	public static final String DC = "dc";
	/**
	 * 主键
	 */
	public static final String MASTER_ID = "masterid";
	/**
	 * 科目方向
	 */
	public static final String DEBIT = "1";

	/**
	 * DEBIT and CREDIT are strings, not numbers, so a direction read as text must be compared with
	 * equals against "1" or "-1".
	 */
	public static final String CREDIT = "-1";
	/**
	 * helpcode
	 */
	public static final String HELPCODE = "helpcode";
	/**
	 * longnumber
	 */
	public static final String LONGNUMBER = "longnumber";
	
	public static final String ACCOUNTTABLE = "accounttable";
	
	public static final String ACCOUNTTYPE = "accounttype";
	/**
	 * The _id suffix form of accounttype; MEASUREUNITGROUP_ID follows the same pattern.
	 */
	public static final String ACCOUNTTYPE_ID = "accounttype_id";
	/**
	 * Dotted path to the accounttype property reached through the accounttype reference, so the
	 * same word appears on both sides of the dot.
	 */
	public static final String ACCOUNTTYPE_ACC_TYPE = "accounttype.accounttype";
	
	public static final String PLTYPE = "pltype";
	/**
	 * 启用期间
	 */
	public static final String STARTDATE = "startdate";
	/**
	 * 停用期间
	 */
	public static final String ENDDATE = "enddate";
	/**
	 * 状态
	 */
	public static final String ENABLE = "enable";
	/**
	 * 归集方向
	 */
	public static final String DIRECTION = "accrualdirection";
	
	/**
	 * The constant's name differs from its value, so search for orgcontrollevel when tracing uses
	 * of the stored key.
	 */
	public static final String CONTROLLEVEL = "orgcontrollevel";
	
	/**
	 * 允许跨核算组织记账(是否内部交易)
	 */
	public static final String ISALLOWCA = "isallowca";

	/**
	 * 是否手工核算(人工选择做内部交易的凭证)
	 */
	public static final String ISMANUAL = "ismanual";
	
	/**
	 * 是否现金科目
	 */
	public static final String ISCASH = "iscash";
	/**
	 * 是否银行科目
	 */
	public static final String ISBANK = "isbank";
	/**
	 * 是否现金等价物
	 */
	public static final String ISCASHEQUIVALENT = "iscashequivalent";
	/**
	 * 是否要做汇率调整
	 */
	public static final String ISCHANGECURRENCY = "ischangecurrency";
	
	/**
	 * 是否进行数量核算
	 */
	public static final String ISQTY="isqty";
	/**
	 * 计量单位组
	 */
	public static final String MEASUREUNITGROUP="measureunitgroup";
	public static final String MEASUREUNITGROUP_ID="measureunitgroup_id";
	/**
	 * 计量单位
	 */
	public static final String MEASUREUNIT="measureunit";
	
	/**
	 * 是否有核算项目
	 */
	public static final String ISASSIST = "isassist";
	/**
	 * 核算类型
	 */
	public static final String ACCHECK = "accheck";
	
	/**  是否通知余额不足 */
	public static final String ISACNOTICE = "acnotice";
	/**  余额方向*/
	public static final String BW = "bw";
	
	/**
	 * 出纳式核算
	 */
	public static final String ISJOURNAL ="isjournal";
	/**
	 * 核算项目组合对象
	 */
	public static final String ASSIST_ENTRY = "checkitementry";
	/**
	 * 核算项目类型
	 */
	public static final String ASSIST_ITEM = "asstactitem";
	/**
	 * 是否必录项
	 */
	public static final String ISREQUIRE ="isrequire";
	/** 是否允许末级录入*/
	public static final String ISDETAIL = "isdetail";
	/**
	 * 动态核算
	 */
	public static final String ENACCHECK = "enaccheck";
	
	public static final int MAXITEM = 8;
	/**
	 * 核算币别组合
	 */
	public static final String CURRENCY_ENTRY = "currencyentry";
	/** 币别类型 */
	public static final String CURRENCY_TYPE = "acctcurrency";
	/** 科目币别,特指科目中设置的币别  */
	public static final String CURRENCY = "currency";
	public static final String CURRENCY_SYMBOL = "currencysymbol";
	/** 无限制 **/
	public static final String NO_CURRENCY = "nocurrency";
	/** 指定币别 **/
	public static final String DES_CURRENCY = "descurrency";
	/** 所有币别  **/
	public static final String ALL_CURRENCY = "allcurrency";

	/**
	 * Each getter passes Chinese default text and a resource key in the fi-gl-common set to
	 * loadKDString; the key index is one lower than the getter's number, e.g. getPLTYPE_1 uses
	 * Account_0 and getPLTYPE_6 uses Account_5.
	 */
	public static String getPLTYPE_1() {
		return ResManager.loadKDString("收入要素","Account_0","fi-gl-common",new Object[0]);
	}

	public static String getPLTYPE_2() {
		return ResManager.loadKDString("成本要素","Account_1","fi-gl-common",new Object[0]);
	}

	public static String getPLTYPE_3() {
		return ResManager.loadKDString("管理费用","Account_2","fi-gl-common",new Object[0]);
	}
	
	public static String getPLTYPE_4() {
		return ResManager.loadKDString("销售费用","Account_3","fi-gl-common",new Object[0]);
	}
	
	public static String getPLTYPE_5() {
		return ResManager.loadKDString("财务费用","Account_4","fi-gl-common",new Object[0]);
	}
	
	/**
	 * Returns the label for other profit-and-loss types, looked up under Account_5.
	 */
	public static String getPLTYPE_6() {
		return ResManager.loadKDString("其它损益类型","Account_5","fi-gl-common",new Object[0]);
	}


	/**
	 * A fixed identifier string rather than a field key; any comparison against it is exact, so
	 * its case and hyphens must stay unchanged.
	 */
	public static final String ACCOUNTTYPETREEROOTKEY = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
}
