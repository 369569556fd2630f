/*
 * Names the fields of the balance entities as string constants on a GLField subclass that also
 * implements IBalance. Amount keys follow a grid: begin, debit, credit and end, each split into
 * quantity, foreign currency (for) and local currency, with further debit and credit splits at
 * period begin and end, year-begin columns and a set of report currency (rpt) columns. Nothing
 * here computes balances; the class holds only names.
 */
package kd.fi.gl.constant;

/**
 * ENTITY and ACCT_ASSGRP_BAL_ENTITY share the value gl_balance while ACCT_BAL_ENTITY is
 * gl_acctbalance, so code choosing between the two balance kinds must pick by value, not by which
 * constant name it reads; comparing ENTITY with ACCT_ASSGRP_BAL_ENTITY always yields true.
 * Year-begin keys use the shortened prefix yearb, for example yearbdebitlocal, while period-begin
 * keys spell out begin, so a search for yearbegin finds none of them.
 */
public class Balance extends GLField implements IBalance {
	// 串余实体
	public static final String ENTITY = "gl_balance";
	// 科目多核算维余额表实体
	public static final String ACCT_ASSGRP_BAL_ENTITY = "gl_balance";
	// 科目余额实体
	public static final String ACCT_BAL_ENTITY = "gl_acctbalance";
	// 是否串余
	public static final String IS_LINK = "islink";
	// 核算组织层级
	public static final String ORG_LEVEL = "orglevel";
	// 结束期间
	public static final String END_PERIOD = "endperiod";
	// 期初数量
	public static final String BEGIN_QTY = "beginqty";
	// 期初外币
	public static final String BEGIN_FOR = "beginfor";
	// 期初本位币
	public static final String BEGIN_LOCAL = "beginlocal";
	// 借方数量
	public static final String DEBIT_QTY = "debitqty";
	// 借方外币
	public static final String DEBIT_FOR = "debitfor";
	// 借方本位币
	public static final String DEBIT_LOCAL = "debitlocal";
	// 贷方数量
	public static final String CREDIT_QTY = "creditqty";
	// 贷方外币
	public static final String CREDIT_FOR = "creditfor";
	// 贷方本位币
	public static final String CREDIT_LOCAL = "creditlocal";
	// 期末数量
	public static final String END_QTY = "endqty";
	// 期末外币
	public static final String END_FOR = "endfor";
	// 期末本位币
	public static final String END_LOCAL = "endlocal";
	// 凭证分录条数
	public static final String COUNT = "count";
	// 单位
	public static final String MEASUREUNIT = "measureunit";
	// 币别id
	public static final String CURRENCYID ="currencyid";
	// 核算组织
	public static final String ORGID ="orgid";
	// 期初借方本位币
	public static final String BEGIN_DEBIT_LOCAL = "begindebitlocal";
	// 期初贷方本位币
	public static final String BEGIN_CREDIT_LOCAL = "begincreditlocal";
	// 期末借方本位币
	public static final String END_DEBIT_LOCAL = "enddebitlocal";
	// 期末贷方本位币
	public static final String END_CREDIT_LOCAL = "endcreditlocal";
	// 期初借方外币
	public static final String BEGIN_DEBIT_FOR = "begindebitfor";
	// 期初贷方外币
	public static final String BEGIN_CREDIT_FOR = "begincreditfor";
	// 期末借方外币
	public static final String END_DEBIT_FOR = "enddebitfor";
	// 期末贷方外币
	public static final String END_CREDIT_FOR = "endcreditfor";
	// 期初借方数量
	public static final String BEGIN_DEBIT_QTY = "begindebitqty";
	// 期初贷方数量
	public static final String BEGIN_CREDIT_QTY = "begincreditqty";
	// 期末借方数量
	public static final String END_DEBIT_QTY = "enddebitqty";
	// 期末贷方数量
	public static final String END_CREDIT_QTY = "endcreditqty";
	// 合并汇总行类型
	public static final String ROW_TYPE = "rowtype";
	
	// 年初借方本位币
	public static final String YEAR_BEGIN_DEBIT_LOCAL = "yearbdebitlocal";
	// 年初贷方本位币
	public static final String YEAR_BEGIN_CREDIT_LOCAL = "yearbcreditlocal";
	// 年初借方外币
	public static final String YEAR_BEGIN_DEBIT_FOR = "yearbdebitfor";
	// 年初贷方外币
	public static final String YEAR_BEGIN_CREDIT_FOR = "yearbcreditfor";
	// 年初借方数量
	public static final String YEAR_BEGIN_DEBIT_QTY = "yearbdebitqty";
	// 年初贷方数量
	public static final String YEAR_BEGIN_CREDIT_QTY = "yearbcreditqty";
	
	// 报告币别
	public static final String RPT_CURRENCY = "currencyrptid";
	
	// 年初借方报告
	public static final String YEAR_BEGIN_DEBIT_RPT = "yearbdebitrpt";
	// 年初贷方报告
	public static final String YEAR_BEGIN_CREDIT_RPT = "yearbcreditrpt";
	// 期初借方报告
	public static final String BEGIN_DEBIT_RPT = "begindebitrpt";
	// 期初贷方报告
	public static final String BEGIN_CREDIT_RPT = "begincreditrpt";
	// 借方报告
	public static final String DEBIT_RPT = "debitrpt";
	// 贷方报告
	public static final String CREDIT_RPT = "creditrpt";
	/** 年借方报告 */
	public static final String YEAR_DEBIT_RPT = "yeardebitrpt";
	/** 年贷方报告 */
	public static final String YEAR_CREDIT_RPT = "yearcreditrpt";
	/** 期末借方 */
	public static final String END_DEBIT_RPT = "enddebitrpt";
	/** 期末贷方*/
	public static final String END_CREDIT_RPT = "endcreditrpt";
	
}
