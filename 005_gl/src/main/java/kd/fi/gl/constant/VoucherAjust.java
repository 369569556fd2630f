/*
 * Defines keys for the gl_voucher_ajust form, whose entry fields reuse voucher entry property
 * names with "_main" appended, e.g. "entries" becomes "entries_main". suffixMain computes the
 * suffixed names during class initialization, so unlike literal constants they are not
 * compile-time constants: they cannot serve as switch case labels and are not inlined into other
 * classes.
 */
package kd.fi.gl.constant;

public class VoucherAjust {

	public static final String K = "gl_voucher_ajust";

    public static final String SUFFIX_MAIN = "_main";


    public static final String ENTRY_MAIN = suffixMain("entries");

	public static final String EDESCRIPTION_MAIN = suffixMain("edescription"); //摘要

	public static final String ACCOUNT_MAIN = suffixMain("account"); //会计科目

	public static final String ACCOUNTING_TYPE_MAIN = suffixMain("accountingtype"); //核算状态

	public static final String ASSGRP_MAIN = suffixMain("assgrp"); //核算维度

	public static final String EBIZDATE_MAIN = suffixMain("ebizdate"); //业务日期

	public static final String EXPIREDATE_MAIN = suffixMain("expiredate"); //到期日

	public static final String BUSINESSNUM_MAIN = suffixMain("businessnum"); //业务流水号

	public static final String MEASUREUNIT_MAIN = suffixMain("measureunit"); //计量单位

	public static final String QUANTITY_MAIN = suffixMain("quantity"); //数量

	public static final String PRICE_MAIN = suffixMain("price"); //单价

	public static final String CURRENCY_MAIN = suffixMain("currency"); //原币

	public static final String ORIAMOUNT_MAIN = suffixMain("oriamount"); //原币金额

	public static final String DEBITORI_MAIN = suffixMain("debitori"); //原币借方

	public static final String CREDITORI_MAIN = suffixMain("creditori"); //原币贷方

	public static final String LOCALRATE_MAIN = suffixMain("localrate"); //汇率

	public static final String RATETYPE_MAIN = suffixMain("ratetype"); //汇率类型

	public static final String DEBITLOCAL_MAIN = suffixMain("debitlocal"); //本位币借方

	public static final String CREDITLOCAL_MAIN = suffixMain("creditlocal"); //本位币贷方

	public static final String ENTRYDC_MAIN = suffixMain("entrydc"); //借贷方向

	public static final String MAINCFITEM_MAIN = suffixMain("maincfitem"); //现金流量项目

	public static final String MAINCFASSGRP_MAIN = suffixMain("maincfassgrp"); //现金流量项目核算维度

	public static final String MAINCFAMOUNT_MAIN = suffixMain("maincfamount"); //发生额

	public static final String SUPPCFITEM_MAIN = suffixMain("suppcfitem"); //补充项目

	public static final String SUPPCFAMOUNT_MAIN = suffixMain("suppcfamount"); //发生额

	public static final String ISDAP_MAIN = suffixMain("isdap"); //是否预置分录

	public static final String BIZNUMRECORD_MAIN = suffixMain("biznumrecord"); //业务流水号跟进记录

	/**
	 * Written as a literal instead of suffixMain("localcur"); the value is the same, but this one
	 * is a compile-time constant.
	 */
	public static final String LOCAL_CUR_MAIN = "localcur_main"; //本位币

	public static final String DESCASSGRP_MAIN = suffixMain("descassgrp"); //描述性维度



	/**
	 * Appends SUFFIX_MAIN by string concatenation; a null argument yields "null_main" instead of
	 * throwing.
	 */
	public static String suffixMain(String str) {
		return str + SUFFIX_MAIN;
	}


}
