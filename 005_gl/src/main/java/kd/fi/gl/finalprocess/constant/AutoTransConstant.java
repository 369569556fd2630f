/*
 * Describes the gl_autotrans entity for ending-process code: its entity key, its autotransentry
 * entry, and PropertyKey handles for the entry's columns. These cover account, price, unit, rate,
 * currency, quantity and its sources and formulas, and the amount source and formula display. The
 * overrides tell EndingProcessConstant callers that autotransentry is the only entry carrying an
 * account, and that its account column is accountid.
 */
package kd.fi.gl.finalprocess.constant;

import java.util.HashSet;
import java.util.Set;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

public class AutoTransConstant extends EndingProcessConstant {
	public final static String Entity = "gl_autotrans";
	public static final String KEY_TRANS_TYPE = "transfertype";
	public final static String Entry = "autotransentry";

	@Override
	public String getEntityKey() {
		return Entity;
	}

	/**
	 * Key for the entry collection itself, with no column.
	 */
	public final static PropertyKey Prop_Entry = new PropertyKey(Entity, Entry);
	public final static PropertyKey Entry_RowID = new PropertyKey(Entity, Entry, "autorowid");
	public final static PropertyKey Entry_Key_Account = new PropertyKey(Entity, Entry, "accountid");
	public final static PropertyKey Entry_PRICE = new PropertyKey(Entity, Entry, "price");
	public final static PropertyKey Entry_MeasureUnit = new PropertyKey(Entity, Entry, "measureunitid");
	public final static PropertyKey Entry_Rate = new PropertyKey(Entity, Entry, "rate");
	public final static PropertyKey Entry_Currency = new PropertyKey(Entity, Entry, "currencyid");
	/**
	 * The key reaches through the currency reference to its amtprecision, which gives the
	 * currency's amount scale.
	 */
	public final static PropertyKey Entry_CurrencyScale = new PropertyKey(Entity, Entry, "currencyid.amtprecision");
	//数量
	public static final PropertyKey Entry_QTY = new PropertyKey(Entity, Entry, "qty");
	//数量来源
	public static final PropertyKey Entry_QTY_FROM = new PropertyKey(Entity, Entry, "qtyfrom");
	/**
	 * Plain string keys like this one repeat the column name of the matching PropertyKey, for code
	 * that needs the bare name.
	 */
	public static final String Key_QTY_FROM = "qtyfrom";
	//系统报表公式展示
	public static final PropertyKey Entry_QTY_FormulaShow = new PropertyKey(Entity, Entry, "qtyformulashow");
	//数量公式
	public static final String Key_QTY_FORMULA = "qtyformula";
	public static final PropertyKey Entry_QTY_FORMULA = new PropertyKey(Entity, Entry, "qtyformula");
	public static final String Key_QTY_RPT = "qtyrptexp";
	public static final PropertyKey Entry_QTY_PRT = new PropertyKey(Entity, Entry, "qtyrptexp");

	//来自取数还是模板计算
	public static final String KEY_DS_TYPE = "datasourcetype";
	/**
	 * Built from KEY_DS_TYPE, so the string key and the PropertyKey share one column name.
	 */
	public static final PropertyKey Entry_AMT_FROM = new PropertyKey(Entity, Entry, KEY_DS_TYPE);
	public static final String Key_AMT_FORMULA = "bcmformulajson";
	//公式
	public static final PropertyKey Entry_AMT_FORMULA = new PropertyKey(Entity, Entry, "bcmformulajson");
	//公式显示的字段
	public final static PropertyKey Entry_AMT_FormulaShow = new PropertyKey(Entity, Entry, "dataexedesc");
	//计算引擎公式选择器
	public static final PropertyKey Entry_BCM_FormulaPicker = new PropertyKey(Entity, Entry, "bcm_formulapicker");

	//计算引擎计算金额结果缓存
	public static final String Key_BcmFormula_CalculateRes = "row2bcmFormulaCalculateInfo";
	public static final String ROW_TO_RPT_RESULT = "rowToRptResult";

	@Override
	public Set<String> getAccountEntryKeySet() {
		// A new set is built on each call, so callers get their own copy to change.
		HashSet<String> res = new HashSet<String>();
		res.add(Entry);
		return res;
	}

	@Override
	public String getAccountColumnKey(String entryKey) {
		// Any other entry key, including null, yields null, meaning that entry has no account
		// column.
		if (Entry.equals(entryKey)) {
			return Entry_Key_Account.key;
		}
		return null;
	}
}
