/*
 * Holds the fixed field list for reading vouchers together with their entries in one flat query,
 * one row per entry, plus constants giving each field's position in that list. query fetches those
 * fields for a set of voucher ids in the caller's order. getSelect builds a wider list by joining
 * every registered supplier's fields in registration order with duplicates removed; SELECT is
 * registered first, so its fields keep their leading positions.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.CommonAssistUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 凭证提交验证查询工具，负责批量查询凭证信息
 */
public class VoucherSubmitQueryUtil {
	// id字段在dataset中的索引，下同
	public static final int ID = 0;
	/**
	 * Positions follow the comma order of SELECT; inserting or removing a field there shifts every
	 * later constant.
	 */
	public static final int BIZ_DATE = 2;
	public static final int PERIOD = 3;
	// 本位币的金额精度
	public static final int LOC_CURRENCY_PRE = 5;
	public static final int ACCOUNT = 7;
	public static final int ENTRY_ID = 8;
	public static final int ENTRY_SEQ = 9;
	//分录信息中的贷方本位币
	public static final int CREDIT_LOC = 10;
	//分录信息中的贷方原币
	public static final int CREDIT_ORI = 11;
	//分录信息中的借方本位币
	public static final int DEBIT_LOC = 12;
	public static final int DEBIT_ORI = 13;
	public static final int MAIN_CASH_ITEM = 14;
	public static final int MAIN_CASH_ASSGRP = 15;
	public static final int MAIN_CASH_AMOUNT = 16;
	public static final int SUPP_CASH_ITEM = 17;
	public static final int SUPP_CASH_AMOUNT = 18;
	public static final int QUANTITY = 19;
	public static final int BUSINESS_NUM = 20;
	public static final int EXPIRE_DATE = 21;
	public static final int PRICE = 22;
	//entrydc解释：表示当前分录行为贷方还是借方
	public static final int ENTRY_DC = 23;
	public static final int ASSGRP = 24;
	public static final int MEASUREUNIT = 25;
	public static final int CURRENCY = 26;
	public static final int ENTRY_DESC = 27;
	public static final int CUR_PRICEPRECISION = 28;
	public static final int ENTRY_RATE = 29;
	public static final int CUR_AMTPRECISION = 30;
	public static final int BOOKED_DATE = 31;
	public static final int ENTRIES_MEASUREUNIT_PRECISION = 32;
	public static final int DESCFLEXES=33;
	public static final int DESCASSGRP  =34;
	/* 分录业务日期 */
	public static final int E_BIZDATE  =35;

	private VoucherSubmitQueryUtil() {

	}

	/**
	 * Positions 1, 4 and 6 (sourcetype, localcur, vouchertype.islimitmultdc) have no constant.
	 */
	public static String SELECT = "id,sourcetype,bizdate,period,localcur,"
			+ "localcur.amtprecision,vouchertype.islimitmultdc,"
			+ "entries.account,entries.id,entries.seq,entries.creditlocal,entries.creditori,entries.debitlocal,entries.debitori,"
			+ "entries.maincfitem,entries.maincfassgrp,entries.maincfamount,entries.suppcfitem,entries.suppcfamount,"
			+ "entries.quantity,entries.businessnum,entries.expiredate,entries.price,entries.entrydc,entries.assgrp,"
			+ "entries.measureunit,entries.currency,entries.edescription,entries.currency.priceprecision,entries.localrate,"
			+ "entries.currency.amtprecision,bookeddate,entries.measureunit.precision,entries.descflexes,entries.descassgrp,"
			+ "entries.ebizdate";

	@SdkDeprecated
	static public DataSet query(Collection<Long> vchIds, String orderBy) {
		// Selects SELECT itself, not getSelect, so rows hold exactly the 36 fields the constants
		// index.
		return QueryServiceHelper.queryDataSet(VoucherSubmitQueryUtil.class.getName(), "gl_voucher", SELECT,
				new QFilter("id", "in", vchIds).toArray(), orderBy);
	}

	/**
	 * Suppliers are kept in registration order, which fixes the field order getSelect returns.
	 */
	private static final List<Supplier<String[]>> SELECTS_BUILDER = new ArrayList<>(32);

	static {
		register(() -> SELECT.split(","));
		// Adds every select key CommonAssistUtil reports for gl_voucher; those repeating SELECT
		// fields are dropped by getSelect.
		register(() -> CommonAssistUtil.getAllSelectKeys("gl_voucher").split(","));
	}

	public synchronized static void register(Supplier<String[]> selectsBuilder) {
		SELECTS_BUILDER.add(selectsBuilder);
	}

	public static String getSelect() {
		// make sure the order and no dup
		Set<String> selects = new LinkedHashSet<>(32);
		// Each supplier is called anew on every getSelect call; e.g. suppliers giving a,b and b,c
		// produce a,b,c.
		for (Supplier<String[]> supplier : SELECTS_BUILDER) {
			selects.addAll(Arrays.asList(supplier.get()));
		}
		return String.join(",", selects);
	}

}
