/*
 * Maps balance fetch codes to the balance-table columns to read and to a formula over those
 * columns. Each constant holds its code, a localized label loaded on demand, and a function. The
 * function takes a BalanceFields column-name holder and returns a Tuple: the column list, plus an
 * expression array in which column names alternate with "+" or "-" strings. The currency families
 * all call the same getters, so which currency's columns come back depends only on the
 * BalanceFields passed in. The static group getters pick one family of codes, and the two map
 * builders turn a group into code-keyed maps of columns or expressions.
 */
package kd.fi.gl.enums.acct;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;

/**
 * 余额获取类型枚举类，以后增加余额获取类型，直接增加枚举
 * 数量字段获取类型以Q开头，金额字段获取值以非Q开头
 */
public enum AcctFetchType {

	/**
	 * CY 年初余额 (外币)
	 * JFCY 年初借方余额 (外币)
	 * DFCY 年初贷方余额 (外币)
	 * 
	 * C 期初余额 (外币)
	 * JC 借方期初余额 (外币)
	 * DC 贷方期初余额 (外币)
	 * 
	 * Y 期末余额 (外币)
	 * JY 借方期末余额 (外币)
	 * DY 贷方期末余额 (外币)
	 * 
	 * SY 损益表本期发生额 (外币)
	 * SL 损益表本年累计发生额 (外币)
	 * 
	 * FS 本期发生额
	 * JF 本期借方发生额
	 * DF 本期贷方发生额
	 * 
	 * LJ 本年累计发生额
	 * JL 本年累计借方发生额
	 * DL 本年累计贷方发生额
	 * 
	 */
	CY("CY", ()->ResManager.loadKDString("CY 年初余额", "AcctFetchType_0", "fi-gl-common"),
			f->{
				// Lists the three columns the formula below uses, in the order they appear in the
				// expression. Arrays.asList gives a fixed-size list, so a caller can replace
				// elements but cannot add or remove them.
				List<String> balanceFields = Arrays.asList(f.getEnd(), f.getYearDebit(), f.getYearCredit());
				// 年初余额 = 期末余额 - 本年累计借方 + 本年累计贷方
				Object[] balanceIndexs = new Object[] {f.getEnd(), "-", f.getYearDebit(), "+", f.getYearCredit()};
				// A fresh list, array and Tuple are built on every call. item1 carries the columns
				// and item2 the expression, and the two instance getters each read one of them.
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	/**
	 * JFCY builds exactly the same columns and expression as CY. Within this enum the two codes
	 * differ only in their code string and label.
	 */
	JFCY("JFCY", ()->ResManager.loadKDString("JFCY 年初借方余额", "AcctFetchType_1", "fi-gl-common"),
			f->{
				// Same three columns as CY, since the figure is derived from the end balance and
				// both year-to-date movements.
				List<String> balanceFields = Arrays.asList(f.getEnd(), f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getEnd(), "-", f.getYearDebit(), "+", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	/**
	 * DFCY is also identical to CY in columns and expression; only the code and label set it
	 * apart.
	 */
	DFCY("DFCY", ()->ResManager.loadKDString("DFCY 年初贷方余额", "AcctFetchType_2", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getEnd(), f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getEnd(), "-", f.getYearDebit(), "+", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	/**
	 * The simplest shape: one column and a one-element expression with no operator. The value is
	 * therefore the begin column as read.
	 */
	C("C", ()->ResManager.loadKDString("C 期初余额", "AcctFetchType_3", "fi-gl-common"),
			f->{
				// singletonList is immutable, so unlike the Arrays.asList results neither set nor
				// add works on this list.
				List<String> balanceFields = Collections.singletonList(f.getBegin());
				Object[] balanceIndexs = new Object[] {f.getBegin()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	/**
	 * JC and DC repeat C exactly; the debit or credit side is carried only by the code and label.
	 */
	JC("JC", ()->ResManager.loadKDString("JC 借方期初余额", "AcctFetchType_4", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getBegin());
				Object[] balanceIndexs = new Object[] {f.getBegin()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	/**
	 * Same single begin column as C and JC.
	 */
	DC("DC", ()->ResManager.loadKDString("DC 贷方期初余额", "AcctFetchType_5", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getBegin());
				Object[] balanceIndexs = new Object[] {f.getBegin()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	/**
	 * Y reads only the end-balance column. The year-opening codes above also start from this same
	 * column before adjusting it.
	 */
	Y("Y", ()->ResManager.loadKDString("Y 期末余额", "AcctFetchType_6", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getEnd());
				Object[] balanceIndexs = new Object[] {f.getEnd()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	/**
	 * JY and DY repeat Y exactly, each returning just the end column.
	 */
	JY("JY", ()->ResManager.loadKDString("JY 借方期末余额", "AcctFetchType_7", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getEnd());
				Object[] balanceIndexs = new Object[] {f.getEnd()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	/**
	 * Same single end column as Y and JY.
	 */
	DY("DY", ()->ResManager.loadKDString("DY 贷方期末余额", "AcctFetchType_8", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getEnd());
				Object[] balanceIndexs = new Object[] {f.getEnd()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	/**
	 * SY has the same columns and formula as FS, debit minus credit. For example, debit 800 and
	 * credit 250 give 800 - 250 = 550, and a period where credit exceeds debit gives a negative
	 * result.
	 */
	SY("SY", ()->ResManager.loadKDString("SY 损益表本期发生额", "AcctFetchType_9", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getDebit(), f.getCredit());
				// Debit comes first and credit is subtracted. Swapping the names here without
				// changing the list would flip the sign but still read the same columns.
				Object[] balanceIndexs = new Object[] {f.getDebit(), "-", f.getCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	/**
	 * SL is the year-to-date counterpart of SY: year debit minus year credit, identical to LJ
	 * below.
	 */
	SL("SL", ()->ResManager.loadKDString("SL 损益表本年累计发生额", "AcctFetchType_10", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getYearDebit(), "-", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),

	/**
	 * FS names debit before credit in both the list and the expression. The list order and the
	 * operand order stay aligned for every two-column code.
	 */
	FS("FS", ()->ResManager.loadKDString("FS 本期发生额", "AcctFetchType_11", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getDebit(), f.getCredit());
				Object[] balanceIndexs = new Object[] {f.getDebit(), "-", f.getCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	/**
	 * JF and DF each read a single movement column with no operator, so the value is the raw debit
	 * or credit total.
	 */
	JF("JF", ()->ResManager.loadKDString("JF 本期借方发生额", "AcctFetchType_12", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getDebit());
				Object[] balanceIndexs = new Object[] {f.getDebit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	/**
	 * Only the credit column, with no sign change applied here.
	 */
	DF("DF", ()->ResManager.loadKDString("DF 本期贷方发生额", "AcctFetchType_13", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getCredit());
				Object[] balanceIndexs = new Object[] {f.getCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	/**
	 * LJ is year debit minus year credit. For example, year debit 1200 and year credit 900 give
	 * 300.
	 */
	LJ("LJ", ()->ResManager.loadKDString("LJ 本年累计发生额", "AcctFetchType_14", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getYearDebit(), "-", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	/**
	 * JL and DL each return one year-to-date column as is.
	 */
	JL("JL", ()->ResManager.loadKDString("JL 本年累计借方发生额", "AcctFetchType_15", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getYearDebit());
				Object[] balanceIndexs = new Object[] {f.getYearDebit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	/**
	 * Last foreign-currency code; the getForCurrencyFetchType group ends here.
	 */
	DL("DL", ()->ResManager.loadKDString("DL 本年累计贷方发生额", "AcctFetchType_16", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	/**
	 * LCY 年初余额 (本位币)
	 * LJFCY 年初借方余额 (本位币)
	 * LDFCY 年初贷方余额 (本位币)
	 * 
	 * LC 期初余额 (本位币)
	 * LJC 借方期初余额 (本位币)
	 * LDC 贷方期初余额 (本位币)
	 * 
	 * LY 期末余额 (本位币)
	 * LJY 借方期末余额 (本位币)
	 * LDY 贷方期末余额 (本位币)
	 * 
	 * LSY 损益表本期发生额 (本位币)
	 * LSL 损益表本年累计发生额 (本位币)
	 * 
	 * LFS 本期发生额
	 * LJF 本期借方发生额
	 * LDF 本期贷方发生额
	 * 
	 * LLJ 本年累计发生额
	 * LJL 本年累计借方发生额
	 * LDL 本年累计贷方发生额
	 * 
	 */
	LCY("LCY", ()->ResManager.loadKDString("LCY 本位币年初余额", "AcctFetchType_23", "fi-gl-common"),
			f->{
				// The local-currency family uses the same getters as the family above. With fields
				// from createLocalOrForFields(true) these resolve to the *local names, and with
				// false to the *for names. The constant alone does not choose the currency column;
				// the BalanceFields instance does.
				List<String> balanceFields = Arrays.asList(f.getEnd(), f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getEnd(), "-", f.getYearDebit(), "+", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	/**
	 * Same columns and expression as LCY, matching how JFCY mirrors CY.
	 */
	LJFCY("LJFCY", ()->ResManager.loadKDString("LJFCY 本位币年初借方余额", "AcctFetchType_24", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getEnd(), f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getEnd(), "-", f.getYearDebit(), "+", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	/**
	 * Same columns and expression as LCY.
	 */
	LDFCY("LDFCY", ()->ResManager.loadKDString("LDFCY 本位币年初贷方余额", "AcctFetchType_25", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getEnd(), f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getEnd(), "-", f.getYearDebit(), "+", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	/**
	 * LC, LJC and LDC each read only the begin column of the given fields.
	 */
	LC("LC", ()->ResManager.loadKDString("LC 本位币期初余额", "AcctFetchType_26", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getBegin());
				Object[] balanceIndexs = new Object[] {f.getBegin()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	LJC("LJC", ()->ResManager.loadKDString("LJC 本位币借方期初余额", "AcctFetchType_27", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getBegin());
				Object[] balanceIndexs = new Object[] {f.getBegin()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	LDC("LDC", ()->ResManager.loadKDString("LDC 本位币贷方期初余额", "AcctFetchType_28", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getBegin());
				Object[] balanceIndexs = new Object[] {f.getBegin()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	/**
	 * LY, LJY and LDY each read only the end column.
	 */
	LY("LY", ()->ResManager.loadKDString("LY 本位币期末余额", "AcctFetchType_29", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getEnd());
				Object[] balanceIndexs = new Object[] {f.getEnd()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	LJY("LJY", ()->ResManager.loadKDString("LJY 本位币借方期末余额", "AcctFetchType_30", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getEnd());
				Object[] balanceIndexs = new Object[] {f.getEnd()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	LDY("LDY", ()->ResManager.loadKDString("LDY 本位币贷方期末余额", "AcctFetchType_31", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getEnd());
				Object[] balanceIndexs = new Object[] {f.getEnd()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	/**
	 * LSY and LFS both yield debit minus credit for the period; LSL and LLJ yield the year-to-date
	 * equivalent.
	 */
	LSY("LSY", ()->ResManager.loadKDString("LSY 本位币损益表本期发生额", "AcctFetchType_32", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getDebit(), f.getCredit());
				Object[] balanceIndexs = new Object[] {f.getDebit(), "-", f.getCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	LSL("LSL", ()->ResManager.loadKDString("LSL 本位币损益表本年累计发生额", "AcctFetchType_33", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getYearDebit(), "-", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),

	/**
	 * With createLocalOrForFields(true), this expression becomes debitlocal, "-", creditlocal.
	 */
	LFS("LFS", ()->ResManager.loadKDString("LFS 本位币本期发生额", "AcctFetchType_34", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getDebit(), f.getCredit());
				Object[] balanceIndexs = new Object[] {f.getDebit(), "-", f.getCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	LJF("LJF", ()->ResManager.loadKDString("LJF 本位币本期借方发生额", "AcctFetchType_35", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getDebit());
				Object[] balanceIndexs = new Object[] {f.getDebit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	LDF("LDF", ()->ResManager.loadKDString("LDF 本位币本期贷方发生额", "AcctFetchType_36", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getCredit());
				Object[] balanceIndexs = new Object[] {f.getCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	/**
	 * With true fields this is yeardebitlocal - yearcreditlocal. For example, 1000 and 400 give
	 * 600.
	 */
	LLJ("LLJ", ()->ResManager.loadKDString("LLJ 本位币本年累计发生额", "AcctFetchType_37", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getYearDebit(), "-", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	LJL("LJL", ()->ResManager.loadKDString("LJL 本位币本年累计借方发生额", "AcctFetchType_38", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getYearDebit());
				Object[] balanceIndexs = new Object[] {f.getYearDebit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	/**
	 * Last local-currency code; the getLocalCurrencyFetchType group ends here.
	 */
	LDL("LDL", ()->ResManager.loadKDString("LDL 本位币本年累计贷方发生额", "AcctFetchType_39", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}), 
	
	/**
	 * GLCY 集团本位币年初余额
	 * GLJFCY 集团本位币年初借方余额
	 * GLDFCY 集团本位币年初贷方余额
	 * 
	 * GLC 集团本位币期初余额
	 * GLJC 集团本位币借方期初余额
	 * GLDC 集团本位币贷方期初余额
	 * 
	 * GLY 集团本位币期末余额
	 * GLJY 集团本位币借方期末余额
	 * GLDY 集团本位币贷方期末余额
	 * 
	 * GLSY 集团本位币损益表本期发生额
	 * GLSL 集团本位币损益表本年累计发生额
	 * 
	 * GLFS 集团本位币本期发生额
	 * GLJF 集团本位币本期借方发生额
	 * GLDF 集团本位币本期贷方发生额
	 * 
	 * GLLJ 集团本位币本年累计发生额
	 * GLJL 集团本位币本年累计借方发生额
	 * GLDL 集团本位币本年累计贷方发生额
	 * 
	 */
	GLCY("GLCY", ()->ResManager.loadKDString("GLCY 集团本位币年初余额", "AcctFetchType_40", "fi-gl-common"),
			f->{
				// The group local-currency family again reads through the same getters. The two
				// createLocalOrForFields choices produce only the for or local names, so other
				// column names reach these codes through createMulCurFields.
				List<String> balanceFields = Arrays.asList(f.getEnd(), f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getEnd(), "-", f.getYearDebit(), "+", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	/**
	 * Identical to GLCY, as JFCY is to CY.
	 */
	GLJFCY("GLJFCY", ()->ResManager.loadKDString("GLJFCY 集团本位币年初借方余额", "AcctFetchType_41", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getEnd(), f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getEnd(), "-", f.getYearDebit(), "+", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	GLDFCY("GLDFCY", ()->ResManager.loadKDString("GLDFCY 集团本位币年初贷方余额", "AcctFetchType_42", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getEnd(), f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getEnd(), "-", f.getYearDebit(), "+", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	/**
	 * GLC, GLJC and GLDC share the single begin column.
	 */
	GLC("GLC", ()->ResManager.loadKDString("GLC 集团本位币期初余额", "AcctFetchType_43", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getBegin());
				Object[] balanceIndexs = new Object[] {f.getBegin()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	GLJC("GLJC", ()->ResManager.loadKDString("GLJC 集团本位币借方期初余额", "AcctFetchType_44", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getBegin());
				Object[] balanceIndexs = new Object[] {f.getBegin()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	GLDC("GLDC", ()->ResManager.loadKDString("GLDC 集团本位币贷方期初余额", "AcctFetchType_45", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getBegin());
				Object[] balanceIndexs = new Object[] {f.getBegin()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	/**
	 * GLY, GLJY and GLDY share the single end column.
	 */
	GLY("GLY", ()->ResManager.loadKDString("GLY 集团本位币期末余额", "AcctFetchType_46", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getEnd());
				Object[] balanceIndexs = new Object[] {f.getEnd()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	GLJY("GLJY", ()->ResManager.loadKDString("GLJY 集团本位币借方期末余额", "AcctFetchType_47", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getEnd());
				Object[] balanceIndexs = new Object[] {f.getEnd()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	GLDY("GLDY", ()->ResManager.loadKDString("GLDY 集团本位币贷方期末余额", "AcctFetchType_48", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getEnd());
				Object[] balanceIndexs = new Object[] {f.getEnd()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	/**
	 * GLSY and GLFS both give debit minus credit; GLSL and GLLJ both give year debit minus year
	 * credit.
	 */
	GLSY("GLSY", ()->ResManager.loadKDString("GLSY 集团本位币损益表本期发生额", "AcctFetchType_49", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getDebit(), f.getCredit());
				Object[] balanceIndexs = new Object[] {f.getDebit(), "-", f.getCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	GLSL("GLSL", ()->ResManager.loadKDString("GLSL 集团本位币损益表本年累计发生额", "AcctFetchType_50", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getYearDebit(), "-", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),

	GLFS("GLFS", ()->ResManager.loadKDString("GLFS 集团本位币本期发生额", "AcctFetchType_51", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getDebit(), f.getCredit());
				Object[] balanceIndexs = new Object[] {f.getDebit(), "-", f.getCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	GLJF("GLJF", ()->ResManager.loadKDString("GLJF 集团本位币本期借方发生额", "AcctFetchType_52", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getDebit());
				Object[] balanceIndexs = new Object[] {f.getDebit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	GLDF("GLDF", ()->ResManager.loadKDString("GLDF 集团本位币本期贷方发生额", "AcctFetchType_53", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getCredit());
				Object[] balanceIndexs = new Object[] {f.getCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	/**
	 * Year-to-date net over whatever year debit and credit names the fields carry.
	 */
	GLLJ("GLLJ", ()->ResManager.loadKDString("GLLJ 集团本位币本年累计发生额", "AcctFetchType_54", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getYearDebit(), "-", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	GLJL("GLJL", ()->ResManager.loadKDString("GLJL 集团本位币本年累计借方发生额", "AcctFetchType_55", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getYearDebit());
				Object[] balanceIndexs = new Object[] {f.getYearDebit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	/**
	 * Last group local-currency code; getGrpLocalCurrencyFetchType ends here.
	 */
	GLDL("GLDL", ()->ResManager.loadKDString("GLDL 集团本位币本年累计贷方发生额", "AcctFetchType_56", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	/**
	 * SLCY 第二本位币年初余额
	 * SLJFCY 第二本位币年初借方余额
	 * SLDFCY 第二本位币年初贷方余额
	 * 
	 * SLC 第二本位币期初余额
	 * SLJC 第二本位币借方期初余额
	 * SLDC 第二本位币贷方期初余额
	 * 
	 * SLY 第二本位币期末余额
	 * SLJY 第二本位币借方期末余额
	 * SLDY 第二本位币贷方期末余额
	 * 
	 * SLSY 第二本位币损益表本期发生额
	 * SLSL 第二本位币损益表本年累计发生额
	 * 
	 * SLFS 第二本位币本期发生额
	 * SLJF 第二本位币本期借方发生额
	 * SLDF 第二本位币本期贷方发生额
	 * 
	 * SLLJ 第二本位币本年累计发生额
	 * SLJL 第二本位币本年累计借方发生额
	 * SLDL 第二本位币本年累计贷方发生额
	 * 
	 */
	SLCY("SLCY", ()->ResManager.loadKDString("SLCY 第二本位币年初余额", "AcctFetchType_57", "fi-gl-common"),
			f->{
				// The second local-currency family has the same shapes as the families above. The
				// columns it reads come entirely from the BalanceFields argument.
				List<String> balanceFields = Arrays.asList(f.getEnd(), f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getEnd(), "-", f.getYearDebit(), "+", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	SLJFCY("SLJFCY", ()->ResManager.loadKDString("SLJFCY 第二本位币年初借方余额", "AcctFetchType_58", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getEnd(), f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getEnd(), "-", f.getYearDebit(), "+", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	SLDFCY("SLDFCY", ()->ResManager.loadKDString("SLDFCY 第二本位币年初贷方余额", "AcctFetchType_59", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getEnd(), f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getEnd(), "-", f.getYearDebit(), "+", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	/**
	 * SLC, SLJC and SLDC share the single begin column.
	 */
	SLC("SLC", ()->ResManager.loadKDString("SLC 第二本位币期初余额", "AcctFetchType_60", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getBegin());
				Object[] balanceIndexs = new Object[] {f.getBegin()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	SLJC("SLJC", ()->ResManager.loadKDString("SLJC 第二本位币借方期初余额", "AcctFetchType_61", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getBegin());
				Object[] balanceIndexs = new Object[] {f.getBegin()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	SLDC("SLDC", ()->ResManager.loadKDString("SLDC 第二本位币贷方期初余额", "AcctFetchType_62", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getBegin());
				Object[] balanceIndexs = new Object[] {f.getBegin()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	SLY("SLY", ()->ResManager.loadKDString("SLY 第二本位币期末余额", "AcctFetchType_63", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getEnd());
				Object[] balanceIndexs = new Object[] {f.getEnd()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	SLJY("SLJY", ()->ResManager.loadKDString("SLJY 第二本位币借方期末余额", "AcctFetchType_64", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getEnd());
				Object[] balanceIndexs = new Object[] {f.getEnd()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	SLDY("SLDY", ()->ResManager.loadKDString("SLDY 第二本位币贷方期末余额", "AcctFetchType_65", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getEnd());
				Object[] balanceIndexs = new Object[] {f.getEnd()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	/**
	 * SLSY and SLFS give debit minus credit; SLSL and SLLJ give the year-to-date equivalent.
	 */
	SLSY("SLSY", ()->ResManager.loadKDString("SLSY 第二本位币损益表本期发生额", "AcctFetchType_66", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getDebit(), f.getCredit());
				Object[] balanceIndexs = new Object[] {f.getDebit(), "-", f.getCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	SLSL("SLSL", ()->ResManager.loadKDString("SLSL 第二本位币损益表本年累计发生额", "AcctFetchType_67", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getYearDebit(), "-", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),

	SLFS("SLFS", ()->ResManager.loadKDString("SLFS 第二本位币本期发生额", "AcctFetchType_68", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getDebit(), f.getCredit());
				Object[] balanceIndexs = new Object[] {f.getDebit(), "-", f.getCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	SLJF("SLJF", ()->ResManager.loadKDString("SLJF 第二本位币本期借方发生额", "AcctFetchType_69", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getDebit());
				Object[] balanceIndexs = new Object[] {f.getDebit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	SLDF("SLDF", ()->ResManager.loadKDString("SLDF 第二本位币本期贷方发生额", "AcctFetchType_70", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getCredit());
				Object[] balanceIndexs = new Object[] {f.getCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	SLLJ("SLLJ", ()->ResManager.loadKDString("SLLJ 第二本位币本年累计发生额", "AcctFetchType_71", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getYearDebit(), "-", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	SLJL("SLJL", ()->ResManager.loadKDString("SLJL 第二本位币本年累计借方发生额", "AcctFetchType_72", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getYearDebit());
				Object[] balanceIndexs = new Object[] {f.getYearDebit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	/**
	 * Last second local-currency code; getSecLocalCurrencyFetchType ends here.
	 */
	SLDL("SLDL", ()->ResManager.loadKDString("SLDL 第二本位币本年累计贷方发生额", "AcctFetchType_73", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),

	/**
	 * TLCY 第三本位币年初余额
	 * TLJFCY 第三本位币年初借方余额
	 * TLDFCY 第三本位币年初贷方余额
	 * 
	 * TLC 第三本位币期初余额
	 * TLJC 第三本位币借方期初余额
	 * TLDC 第三本位币贷方期初余额
	 * 
	 * TLY 第三本位币期末余额
	 * TLJY 第三本位币借方期末余额
	 * TLDY 第三本位币贷方期末余额
	 * 
	 * TLSY 第三本位币损益表本期发生额
	 * TLSL 第三本位币损益表本年累计发生额
	 * 
	 * TLFS 第三本位币本期发生额
	 * TLJF 第三本位币本期借方发生额
	 * TLDF 第三本位币本期贷方发生额
	 * 
	 * TLLJ 第三本位币本年累计发生额
	 * TLJL 第三本位币本年累计借方发生额
	 * TLDL 第三本位币本年累计贷方发生额
	 * 
	 */
	TLCY("TLCY", ()->ResManager.loadKDString("TLCY 第三本位币年初余额", "AcctFetchType_74", "fi-gl-common"),
			f->{
				// The third local-currency family follows the same pattern. The year-opening codes
				// derive from end, year debit and year credit, as CY does.
				List<String> balanceFields = Arrays.asList(f.getEnd(), f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getEnd(), "-", f.getYearDebit(), "+", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	TLJFCY("TLJFCY", ()->ResManager.loadKDString("TLJFCY 第三本位币年初借方余额", "AcctFetchType_75", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getEnd(), f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getEnd(), "-", f.getYearDebit(), "+", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	TLDFCY("TLDFCY", ()->ResManager.loadKDString("TLDFCY 第三本位币年初贷方余额", "AcctFetchType_76", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getEnd(), f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getEnd(), "-", f.getYearDebit(), "+", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	/**
	 * TLC, TLJC and TLDC share the single begin column.
	 */
	TLC("TLC", ()->ResManager.loadKDString("TLC 第三本位币期初余额", "AcctFetchType_77", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getBegin());
				Object[] balanceIndexs = new Object[] {f.getBegin()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	TLJC("TLJC", ()->ResManager.loadKDString("TLJC 第三本位币借方期初余额", "AcctFetchType_78", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getBegin());
				Object[] balanceIndexs = new Object[] {f.getBegin()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	TLDC("TLDC", ()->ResManager.loadKDString("TLDC 第三本位币贷方期初余额", "AcctFetchType_79", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getBegin());
				Object[] balanceIndexs = new Object[] {f.getBegin()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	TLY("TLY", ()->ResManager.loadKDString("TLY 第三本位币期末余额", "AcctFetchType_80", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getEnd());
				Object[] balanceIndexs = new Object[] {f.getEnd()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	TLJY("TLJY", ()->ResManager.loadKDString("TLJY 第三本位币借方期末余额", "AcctFetchType_81", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getEnd());
				Object[] balanceIndexs = new Object[] {f.getEnd()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	TLDY("TLDY", ()->ResManager.loadKDString("TLDY 第三本位币贷方期末余额", "AcctFetchType_82", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getEnd());
				Object[] balanceIndexs = new Object[] {f.getEnd()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	/**
	 * TLSY and TLFS give debit minus credit; TLSL and TLLJ give year debit minus year credit.
	 */
	TLSY("TLSY", ()->ResManager.loadKDString("TLSY 第三本位币损益表本期发生额", "AcctFetchType_83", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getDebit(), f.getCredit());
				Object[] balanceIndexs = new Object[] {f.getDebit(), "-", f.getCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	TLSL("TLSL", ()->ResManager.loadKDString("TLSL 第三本位币损益表本年累计发生额", "AcctFetchType_84", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getYearDebit(), "-", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),

	TLFS("TLFS", ()->ResManager.loadKDString("TLFS 第三本位币本期发生额", "AcctFetchType_85", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getDebit(), f.getCredit());
				Object[] balanceIndexs = new Object[] {f.getDebit(), "-", f.getCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	TLJF("TLJF", ()->ResManager.loadKDString("TLJF 第三本位币本期借方发生额", "AcctFetchType_86", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getDebit());
				Object[] balanceIndexs = new Object[] {f.getDebit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	TLDF("TLDF", ()->ResManager.loadKDString("TLDF 第三本位币本期贷方发生额", "AcctFetchType_87", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getCredit());
				Object[] balanceIndexs = new Object[] {f.getCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	TLLJ("TLLJ", ()->ResManager.loadKDString("TLLJ 第三本位币本年累计发生额", "AcctFetchType_88", "fi-gl-common"),
			f->{
				List<String> balanceFields = Arrays.asList(f.getYearDebit(), f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getYearDebit(), "-", f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	TLJL("TLJL", ()->ResManager.loadKDString("TLJL 第三本位币本年累计借方发生额", "AcctFetchType_89", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getYearDebit());
				Object[] balanceIndexs = new Object[] {f.getYearDebit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	/**
	 * Last third local-currency code; getTrdLocalCurrencyFetchType ends here.
	 */
	TLDL("TLDL", ()->ResManager.loadKDString("TLDL 第三本位币本年累计贷方发生额", "AcctFetchType_90", "fi-gl-common"),
			f->{
				List<String> balanceFields = Collections.singletonList(f.getYearCredit());
				Object[] balanceIndexs = new Object[] {f.getYearCredit()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	
	/**
	 * QC 期初结存数量
	 * QY 期末结存数量
	 * QJF 当期收入数量
	 * QDF 当期发出数量
	 * QJL 本年累计收入数量
	 * QDL 本年累计发出数量
	 * 
	 */
	QC("QC", ()->ResManager.loadKDString("QC 期初结存数量", "AcctFetchType_17", "fi-gl-common"),
			f->{
				// The quantity codes read the fixed quantity names held directly on BalanceFields,
				// not the currency holder. QC therefore gives beginqty whichever factory built f.
				List<String> balanceFields = Collections.singletonList(f.getBeginQTY());
				Object[] balanceIndexs = new Object[] {f.getBeginQTY()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	QY("QY", ()->ResManager.loadKDString("QY 期末结存数量", "AcctFetchType_18", "fi-gl-common"),
			f->{
				// Always endqty, since the quantity names have no setter or factory argument.
				List<String> balanceFields = Collections.singletonList(f.getEndQTY());
				Object[] balanceIndexs = new Object[] {f.getEndQTY()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	QJF("QJF", ()->ResManager.loadKDString("QJF 当期收入数量", "AcctFetchType_19", "fi-gl-common"),
			f->{
				// Single column with no operator. Unlike the amount codes, no quantity code
				// subtracts one column from another.
				List<String> balanceFields = Collections.singletonList(f.getDebitQTY());
				Object[] balanceIndexs = new Object[] {f.getDebitQTY()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	QDF("QDF", ()->ResManager.loadKDString("QDF 当期发出数量", "AcctFetchType_20", "fi-gl-common"),
			f->{
				// Single column, creditqty.
				List<String> balanceFields = Collections.singletonList(f.getCreditQTY());
				Object[] balanceIndexs = new Object[] {f.getCreditQTY()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	QJL("QJL", ()->ResManager.loadKDString("QJL 本年累计收入数量", "AcctFetchType_21", "fi-gl-common"),
			f->{
				// Single column, yeardebitqty.
				List<String> balanceFields = Collections.singletonList(f.getYearDebitQTY());
				Object[] balanceIndexs = new Object[] {f.getYearDebitQTY()};
				return new Tuple<>(balanceFields, balanceIndexs);
			}),
	QDL("QDL", ()->ResManager.loadKDString("QDL 本年累计发出数量", "AcctFetchType_22", "fi-gl-common"),
			f->{
				// Last constant: the enum constant list ends with this semicolon.
				List<String> balanceFields = Collections.singletonList(f.getYearCreditQTY());
				Object[] balanceIndexs = new Object[] {f.getYearCreditQTY()};
				return new Tuple<>(balanceFields, balanceIndexs);
			});
	
	/**
	 * Used as the key in both static map builders. Each constant passes its own constant name
	 * here, so the keys are distinct across the enum.
	 */
	private String fetchType; // 余额类型
	/**
	 * Held as a Supplier, so the label is loaded when getName is called, not when the enum class
	 * is initialized.
	 */
	private Supplier<String> name; // 余额名称
	/**
	 * Maps a column-name holder to the pair (columns, expression). It is applied afresh on every
	 * getter call rather than cached.
	 */
	private Function<BalanceFields, Tuple<List<String>, Object[]>> balanceFields; // 余额字段 和 字段关系式
	
	/**
	 * Stores the three values unchanged; the fields are assigned only here.
	 */
	private AcctFetchType(String fetchType, Supplier<String> name, Function<BalanceFields, Tuple<List<String>, Object[]>> balanceFields) {
		this.fetchType = fetchType;
		this.name = name;
		this.balanceFields = balanceFields;
	}
	
	public String getFetchType() {
		return fetchType;
	}
	
	/**
	 * Runs the supplier on every call, so ResManager.loadKDString is invoked each time and the
	 * result is not cached.
	 */
	public String getName() {
		return name.get();
	}
	
	/**
	 * Applies the function and keeps only the column list; the expression is built as well and
	 * discarded. A null argument throws NullPointerException, because every constant's function
	 * calls a getter on it.
	 */
	public List<String> getBalanceFields(BalanceFields fields) {
		return balanceFields.apply(fields).item1;
	}
	
	/**
	 * Applies the function again, independently of getBalanceFields. Fetching both for one code
	 * runs the function twice and yields unrelated objects.
	 */
	public Object[] getBalanceIndexs(BalanceFields fields) {
		return balanceFields.apply(fields).item2;
	}
	
	/**
	 * 获取业务表期初、期末数量字段的枚举
	 */
	public static AcctFetchType[] getQuantityFetchType() {
		// Returns a new array on each call, so callers may reorder or overwrite it without
		// affecting later calls. It holds the six quantity codes.
		return new AcctFetchType[] {QC, QY, QJF, QDF, QJL, QDL};
	}
	
	/**
	 * 获取业务表原币期初、期末等字段的枚举
	 */
	public static AcctFetchType[] getForCurrencyFetchType() {
		// Seventeen foreign-currency codes. The four other currency groups list their codes in
		// this same order, so position i in every group holds the same kind of figure.
		return new AcctFetchType[] {CY, JFCY, DFCY, C, JC, DC, Y, JY, DY, SY, SL, FS, JF, DF, LJ, JL, DL};
	}
	
	/**
	 * 获取业务表本位币期初、期末等字段的枚举
	 */
	public static AcctFetchType[] getLocalCurrencyFetchType() {
		// With fields from createLocalOrForFields(true), these codes resolve to the *local column
		// names.
		return new AcctFetchType[] {LCY, LJFCY, LDFCY, LC, LJC, LDC, LY, LJY, LDY, LSY, LSL, LFS, LJF, LDF, LLJ, LJL, LDL};
	}
	
	/**
	 * 获取业务表集团本位币期初、期末等字段的枚举
	 */
	public static AcctFetchType[] getGrpLocalCurrencyFetchType() {
		// Same positions as the foreign-currency group, with group local-currency codes.
		return new AcctFetchType[] {GLCY, GLJFCY, GLDFCY, GLC, GLJC, GLDC, GLY, GLJY, GLDY, GLSY, GLSL, GLFS, GLJF, GLDF, GLLJ, GLJL, GLDL};
	}
	
	/**
	 * 获取业务表第二本位币期初、期末等字段的枚举
	 */
	public static AcctFetchType[] getSecLocalCurrencyFetchType() {
		// Same positions as the foreign-currency group, with second local-currency codes.
		return new AcctFetchType[] {SLCY, SLJFCY, SLDFCY, SLC, SLJC, SLDC, SLY, SLJY, SLDY, SLSY, SLSL, SLFS, SLJF, SLDF, SLLJ, SLJL, SLDL};
	}
	
	/**
	 * 获取业务表第三本位币期初、期末等字段的枚举
	 */
	public static AcctFetchType[] getTrdLocalCurrencyFetchType() {
		// Same positions as the foreign-currency group, with third local-currency codes.
		return new AcctFetchType[] {TLCY, TLJFCY, TLDFCY, TLC, TLJC, TLDC, TLY, TLJY, TLDY, TLSY, TLSL, TLFS, TLJF, TLDF, TLLJ, TLJL, TLDL};
	}
	
	/**
	 * 根据数据格式返回余额类型对应的余额字段映射
	 */
	public static Map<String, List<String>> getFetchTypeToBalanceFieldsMap(AcctFetchType[] acctFetchTypes, BalanceFields balanceFields) {
		// Capacity 32 with HashMap's default load factor 0.75 gives a resize threshold of 24. That
		// is above the 17 codes in any currency group, so filling one group never triggers a
		// resize.
		Map<String, List<String>> fetchTypeToBalanceFieldsMap = new HashMap<>(32);
		// A null array throws NullPointerException here, and an empty array returns an empty map.
		// If a caller's array repeats a constant, the later put replaces an equal entry.
		for(AcctFetchType acctFetchType : acctFetchTypes) {
			// Each entry receives the list just built for that code; no list is shared between
			// entries.
			fetchTypeToBalanceFieldsMap.put(acctFetchType.getFetchType(), acctFetchType.getBalanceFields(balanceFields));
		}
		// HashMap keeps no order, so the order of the input array is not carried into the result.
		return fetchTypeToBalanceFieldsMap;
	}
	
	/**
	 * 根据数据格式返回余额类型对应的余额字段之间的关系式映射
	 */
	public static Map<String, Object[]> getFetchTypeToBalanceIndexsMap(AcctFetchType[] acctFetchTypes, BalanceFields balanceFields) {
		// Same sizing as the column map: 32 buckets hold any 17-code group without a resize.
		Map<String, Object[]> fetchTypeToBalanceIndexsMap = new HashMap<>(32);
		// For example, a CY entry under createLocalOrForFields(false) maps "CY" to endfor, "-",
		// yeardebitfor, "+", yearcreditfor.
		for(AcctFetchType acctFetchType : acctFetchTypes) {
			fetchTypeToBalanceIndexsMap.put(acctFetchType.getFetchType(), acctFetchType.getBalanceIndexs(balanceFields));
		}
		// The arrays in the map are the ones just built, so changing one affects only this map's
		// entry.
		return fetchTypeToBalanceIndexsMap;
	}
	
	/**
	 * 余额字段的包装类
	 */
	public static class BalanceFields {
		
		/**
		 * The six quantity names are set only by these initializers, and no setter exists, so
		 * every instance reports the same quantity columns.
		 */
		private String beginQTY = "beginqty"; // 期初数量
		private String endQTY = "endqty"; // 期末数量
		private String debitQTY = "debitqty"; // 借方发生数量
		private String creditQTY = "creditqty"; // 贷方发生数量
		private String yearDebitQTY = "yeardebitqty"; // 年累计借方发生数量
		private String yearCreditQTY = "yearcreditqty"; // 年累计贷方发生数量
		/**
		 * Holds the six currency-dependent amount column names. Both factories always supply a new
		 * holder, and every amount getter below delegates to it.
		 */
		private MulCurBalanceFields mulCurBalanceFields;

		/**
		 * Private, so instances come only from the two static factories.
		 */
		private BalanceFields(MulCurBalanceFields mulCurBalanceFields) {
			this.mulCurBalanceFields = mulCurBalanceFields;
		}
		
		/**
		 * true yields the *local column names and false the *for names, as set in
		 * MulCurBalanceFields(boolean).
		 */
		public static BalanceFields createLocalOrForFields(boolean isLocal) {
			return new BalanceFields(new MulCurBalanceFields(isLocal));
		}
		
		/**
		 * Takes the six amount names in the order begin, end, debit, credit, year debit, year
		 * credit, and passes them on unchanged. No check is made, so a null name would appear as
		 * is in the returned lists and expressions.
		 */
		public static BalanceFields createMulCurFields(String begin, String end, String debit, String credit, String yearDebit, String yearCredit) {
			return new BalanceFields(new MulCurBalanceFields(begin, end, debit, credit, yearDebit, yearCredit));
		}
		
		public String getBeginQTY() {
			return beginQTY;
		}
		
		public String getEndQTY() {
			return endQTY;
		}
		
		public String getDebitQTY() {
			return debitQTY;
		}
		
		public String getCreditQTY() {
			return creditQTY;
		}
		
		public String getYearDebitQTY() {
			return yearDebitQTY;
		}
		
		public String getYearCreditQTY() {
			return yearCreditQTY;
		}
		
		/**
		 * The amount getters delegate to the currency holder, so the name returned depends on
		 * which factory built this instance.
		 */
		public String getBegin() {
			return mulCurBalanceFields.getBegin();
		}
		
		public String getEnd() {
			return mulCurBalanceFields.getEnd();
		}

		public String getDebit() {
			return mulCurBalanceFields.getDebit();
		}

		public String getCredit() {
			return mulCurBalanceFields.getCredit();
		}

		public String getYearDebit() {
			return mulCurBalanceFields.getYearDebit();
		}

		public String getYearCredit() {
			return mulCurBalanceFields.getYearCredit();
		}
	}
	
	/**
	 * 币别字段的包装类
	 */
	static class MulCurBalanceFields {

		/**
		 * Assigned only in the constructors, and no setter exists, so a holder's names never
		 * change after construction.
		 */
		private String begin;
		private String end;
		private String debit;
		private String credit;
		private String yearDebit;
		private String yearCredit;
		
		/**
		 * Package-private; code outside this package reaches it only through createMulCurFields.
		 */
		MulCurBalanceFields(String begin, String end, String debit, String credit, String yearDebit, String yearCredit) {
			this.begin = begin;
			this.end = end;
			this.debit = debit;
			this.credit = credit;
			this.yearDebit = yearDebit;
			this.yearCredit = yearCredit;
		}
		
		/**
		 * Two fixed naming schemes. They share the stems begin, end, debit, credit, yeardebit and
		 * yearcredit and differ only in the suffix.
		 */
		public MulCurBalanceFields(boolean isLocal) {
			if (isLocal) {
				// For example, with true, LC reads beginlocal, and LCY reads endlocal,
				// yeardebitlocal and yearcreditlocal.
				this.begin = "beginlocal";
				this.end = "endlocal";
				this.debit = "debitlocal";
				this.credit = "creditlocal";
				this.yearDebit = "yeardebitlocal";
				this.yearCredit = "yearcreditlocal";
			} else {
				// With false, the foreign-currency codes resolve to these names. For example, C
				// reads beginfor and FS gives debitfor - creditfor.
				this.begin = "beginfor";
				this.end = "endfor";
				this.debit = "debitfor";
				this.credit = "creditfor";
				this.yearDebit = "yeardebitfor";
				this.yearCredit = "yearcreditfor";
			}
		}
		
		/**
		 * Plain accessors, read through BalanceFields by every amount code's function.
		 */
		public String getBegin() {
			return begin;
		}
		
		public String getEnd() {
			return end;
		}

		public String getDebit() {
			return debit;
		}

		public String getCredit() {
			return credit;
		}

		public String getYearDebit() {
			return yearDebit;
		}

		public String getYearCredit() {
			return yearCredit;
		}
	}
}
