/*
 * Posts cash flow movements into the cash flow balance table and, for incremental runs, into
 * per-account summary rows with their linked voucher entries. Rows come from unprocessed cash flow
 * log entries or, when recalculating, from vouchers: main items, supplementary items, an optional
 * profit item and any extension datasets. The batching updateBalance splits the ordered rows into
 * batches by period and key. Each batch is folded into balance keys, turned into insert and update
 * parameters by the base class's builders, and written in its own transaction by storeDB. The
 * logIds list is shared across batches and is emptied by storeDB after every batch.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.bd.service.voucher.TempVoucherService;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.balcal.log.DataChangeLog;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.GLUtil;
import kd.sdk.fi.gl.extpoint.bal.BalKey;
import kd.sdk.fi.gl.extpoint.bal.CashflowItemKey;
import kd.sdk.fi.gl.extpoint.bal.ISuppAssgrpExt;

public class CashflowCalculator extends AbstractCalculator<CashflowData, CashflowLog, CashflowKey> {

	/**
	 * Reads only rows with fcalculated '0'. %1$s is filled with the assist columns, which end in a
	 * comma when present, so they sit directly before faccountid and fassgrpid. Ordering by period
	 * first and then by every key column keeps all rows of one key contiguous within a period, so
	 * the batching in updateBalance never splits one key of one period across two batches.
	 */
	private static final String LOG_SQL = "SELECT fid,fperiodid,fvoucherid,fvchentryid,fcfitemid fcfitemid,fassgrpid,fcurrencyid,famount,%1$sfaccountid,ftype,fdc, fcount,fbookeddate"
			+ " FROM t_gl_cashflow_log where forgid=? and fbooktypeid=? and fcalculated = '0' ORDER BY fperiodid,fcfitemid,fcurrencyid,%1$s fassgrpid,faccountid,ftype,fdc";

	/**
	 * Incremental form: adds the deltas from getUpdateBalAmtParam to the stored period amount,
	 * year amount and count.
	 */
	private static final String UPD_BAL_AMT_SQL = "UPDATE t_gl_cashflow set famount = famount + ?, fyearamount = fyearamount + ?, fcount=fcount+?,fmodifytime=? where fid = ?";

	private static final String UPD_SUM_BAL_AMT_SQL = "UPDATE t_gl_cashflowsum set famount = famount + ? where fid = ?";

	/**
	 * Recalculation form: overwrites the period amount, year amount and count with absolute
	 * values.
	 */
	private static final String RE_UPD_BAL_AMT_SQL = "UPDATE t_gl_cashflow set famount = ?, fyearamount = ?, fcount=?,fmodifytime=? where fid = ?";

	/**
	 * %1$s takes the comma-terminated assist columns and %2$s whatever getDynparam yields for
	 * comassist.size(), after the twelve fixed placeholders.
	 */
	private static final String INSERT_BAL_SQL = "INSERT INTO t_gl_cashflow(fid,forgid,fbooktypeid,fperiodid,fendperiodid,fcfitemid,fcurrencyid,fassgrpid,%1$s famount,fyearamount,fcount,fmodifytime)"
			+ " VALUES (?,?,?,?,?,?,?,?,?,?,?,? %2$s)";

	/**
	 * Parameter order matches the arrays built in buildDetailParams for keys that have no stored
	 * summary row.
	 */
	private static final String INSERT_SUM_BAL_SQL = "INSERT INTO t_gl_cashflowsum(fid,forgid,fbooktypeid,fperiodid,faccountid,fcfitemid,fmaincfassgrpid,ftype,fdc,famount) VALUES (?,?,?,?,?,?,?,?,?,?)";

	/**
	 * fseq is always written as 0 by buildDetailParams, and fentryid takes a generated global id.
	 */
	private static final String INSERT_SUM_ENTRY_BAL_SQL = "INSERT INTO t_gl_cashflowsumentry(fid,fseq,fvoucherid,fvchentryid,fbookeddate,feamount,fentryid) values (?,?,?,?,?,?,?)";

	/**
	 * Ends after the column name because storeDetailBal appends the IN list and an fid condition
	 * through SqlBuilder.
	 */
	private static final String DEL_SUM_ENTRY_BAL_SQL = "DELETE FROM t_gl_cashflowsumentry WHERE fvchentryid ";

	/**
	 * Adds a delta to the year amount of a later balance in the same year. Used by dealNext and
	 * recalDealNext.
	 */
	private static final String UPD_CURR_Y_BAL_SQL = "UPDATE t_gl_cashflow SET fyearamount = fyearamount+?,fmodifytime=? WHERE FID = ?";

	/**
	 * Removes summary rows that are left with no voucher entries. The IN list of candidate ids is
	 * appended in storeDetailBal.
	 */
	private static final String DEL_SUM_BAL_SQL = "DELETE FROM t_gl_cashflowsum s WHERE NOT EXISTS (SELECT 1 FROM t_gl_cashflowsumentry e WHERE s.FID = e.FID) and FID ";

	/**
	 * Column order must match the order of CashflowSumLogKey.getKeyValue, because
	 * getSumlogSqlBuilder pairs them by index.
	 */
	private static final String[] SUM_LOG_KEY = { "faccountid", "fcfitemid", "fmaincfassgrpid", "ftype", "fdc" };

	/**
	 * Join shared by the three voucher queries. The account book supplies the base currency that
	 * is used as fcurrencyid.
	 */
	String fromVoucher = " FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN t_bd_accountbooks bk ON v.fbookid = bk.fid ";

	/**
	 * Returns the period amount and then the year amount. Incremental runs return the log amount
	 * twice, as deltas for UPD_BAL_AMT_SQL. Recalculation returns absolute values for
	 * RE_UPD_BAL_AMT_SQL. With no previous balance, the year amount is the log amount, except at
	 * the start period, where the stored year amount is kept. Otherwise it is the previous year
	 * amount plus the log amount when both periods fall in the same year (period id divided by
	 * GLUtil.YEAR_PERIOD_L). For example, previous 300 plus 50 gives 350. Across a year boundary
	 * it is just the log amount.
	 */
	@Override
	protected List<BigDecimal> getUpdateBalAmtParam(long periodId, CashflowLog logData, CashflowData cashflow, CashflowData preCashflow,
			boolean reCal, long startPeriodId) {
		List<BigDecimal> param = new ArrayList<>();
		param.add(logData.getAmount());
		if (!reCal) {
			param.add(logData.getAmount());
		} else {
			if(preCashflow == null) {
				if (periodId != startPeriodId)
					param.add(logData.getAmount());
				else
					param.add(cashflow.getYearAmount());
			} else {
				// year equal
				if(periodId/GLUtil.YEAR_PERIOD_L == preCashflow.getPeriodId()/GLUtil.YEAR_PERIOD_L)
					param.add(preCashflow.getYearAmount().add(logData.getAmount()));
				else
					param.add(logData.getAmount());
			}
		}
		
		return param;
	}

	/**
	 * Amounts for a new balance row. The period amount is the log amount. The year amount
	 * continues the previous balance's year total only when that balance lies in the same year:
	 * previous 200 plus 40 gives 240. A missing previous balance, or a new year, starts over at
	 * the log amount.
	 */
	@Override
	protected List<BigDecimal> getNewBalAmtParam(CashflowKey pk, long periodId, CashflowLog logData, CashflowData preBal) {
		List<BigDecimal> param = new ArrayList<>();
		param.add(logData.getAmount());
		// YearAmount
		if (preBal == null || periodId / GLUtil.YEAR_PERIOD_L != preBal.getPeriodId() / GLUtil.YEAR_PERIOD_L) {
			param.add(logData.getAmount());
		} else {
			// 同一年度，在上一余额的年度累计上累加
			param.add(preBal.getYearAmount().add(logData.getAmount()));
		}
		return param;
	}
	
	/**
	 * Propagates an incremental change forward. Each remaining balance in the same year as
	 * periodId gets the log amount added to its year amount through UPD_CURR_Y_BAL_SQL, with
	 * parameters in the order amount, modify time, id. Balances in later years are not touched
	 * here.
	 */
	@Override
	protected void dealNext(long periodId,CashflowLog logData,Iterator<CashflowData> balIt,Params params,long curBalId,long endPeriodId) {
		while (balIt.hasNext()) {
			CashflowData bal = balIt.next();
			long balId = bal.getId();
			List<Object> param = new ArrayList<>();
			if (periodId / GLUtil.YEAR_PERIOD_L == bal.getPeriodId() / GLUtil.YEAR_PERIOD_L) {
				param.add(logData.getAmount());
				param.add(DateUtils.now());
				param.add(balId);
				params.addUpdateCurrYBalParam(param.toArray());
			}
		}
	}

	/**
	 * Recalculation counterpart of dealNext. It propagates the difference between the recalculated
	 * amount and the stored amount: stored 100 recalculated to 130 adds 30 to the year amount of
	 * each later balance in the same year. preBal must not be null, because it is dereferenced
	 * first.
	 */
	@Override
	protected void recalDealNext(long periodId, CashflowLog logData, Iterator<CashflowData> balIt, Params params,
			CashflowData preBal, long curBalId, long preEndPeriodId) {
		
		BigDecimal diffBal = logData.getAmount().subtract(preBal.getAmount());
		while(balIt.hasNext()) {
			CashflowData bal = balIt.next();
			long balId = bal.getId();
			List<Object> param = new ArrayList<>();
			if(periodId/GLUtil.YEAR_PERIOD_L == bal.getPeriodId()/GLUtil.YEAR_PERIOD_L) {
				param.add(diffBal);
				param.add(DateUtils.now());
				param.add(balId);
				params.addUpdateCurrYBalParam(param.toArray());
			}		
		}
	}
	
	@Override
	protected String getTab() {
		return "T_GL_CASHFLOW";
	}
	
	@Override
	protected String getSumupTab() {
		return "";
	}

	@Override
	protected String getLogTab() {
		return "T_GL_CASHFLOW_LOG";
	}

	/**
	 * Fills both %1$s slots of LOG_SQL with the same assist column list.
	 */
	@Override
	protected String getLogSql() {
		return String.format(LOG_SQL, getComassistField());
	}
	
	/**
	 * With an assist column such as fcomassist1id, the string becomes "fcfitemid,fcomassist1id,
	 * fassgrpid" before splitting, so the last element keeps its leading space.
	 */
	@Override
	protected String[] getOrderBy() {
		String orderBy = String.format("fcfitemid,%1$s fassgrpid", getComassistField());
		return orderBy.split(",");
	}

	/**
	 * Balance key columns are item, currency and assist group, then the assist columns. The assist
	 * list carries a trailing separator, so its last character is dropped before appending. For
	 * example, "fcomassist1id,fcomassist2id," becomes the final two key fields.
	 */
	@Override
	protected String[] getKeyFields() {
		StringBuilder sb = new StringBuilder("fcfitemid,fcurrencyid,fassgrpid");
		String comFiled = getComassistField();
		if (!comFiled.isEmpty()) {
			sb.append(",").append(comFiled.substring(0, comFiled.length() - 1));
		}
		return sb.toString().split(",");
	}

	/**
	 * Same as getKeyFields without fassgrpid, which matches getSumupPK fixing the assist group at
	 * 0.
	 */
	@Override
	protected String[] getSumupKeyFields() {
		StringBuilder sb = new StringBuilder("fcfitemid,fcurrencyid");
		String comFiled = getComassistField();
		if (!comFiled.isEmpty()) {
			sb.append(",").append(comFiled.substring(0, comFiled.length() - 1));
		}
		return sb.toString().split(",");
	}

	/**
	 * The same columns are read whether or not this is a recalculation.
	 */
	@Override
	protected String getAmountSelectFields(boolean reCal) {
		return "fyearamount,famount";
	}

	@Override
	protected String getUpdBalSql(boolean reCal) {
		return reCal ? RE_UPD_BAL_AMT_SQL : UPD_BAL_AMT_SQL;
	}
	
	@Override
	protected String getInsertBalSql() {
		return String.format(INSERT_BAL_SQL, getComassistField(),getDynparam(comassist.size()));
	}
	
	@Override
	protected String getUpdCurrYBalSql() {
		return UPD_CURR_Y_BAL_SQL;
	}
	
	@Override
	protected String getUpdLaterYBalSql() {
		return null;
	}
	
	/**
	 * Main cash flow rows: one per voucher entry with a main item in the given org, book type and
	 * period, for bill statuses B and C. The item is reported by its master id, and each row
	 * counts as 1. Columns must line up with getSuppcfSql, getProfitSql and the extension
	 * datasets, because getBillDataSet unions them.
	 */
	private String getMainSql() {
		StringBuilder sql = new StringBuilder();
		sql.append(
				" SELECT ve.fid, v.fperiodid, cfi.fmasterid fcfitemid,ve.fmaincfassgrpid fassgrpid,bk.fbasecurrencyid fcurrencyid,ve.fmaincfamount famount ,")
				.append(getComassistField()).append("1 fcount");
		sql.append(fromVoucher);
		sql.append(" INNER JOIN t_gl_cashflowitem cfi ON cfi.fid=ve.fmaincfitemid ");
		sql.append(
				" WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C') AND ve.fmaincfitemid<>0 ");
		return sql.toString();
	}

	/**
	 * Supplementary cash flow rows with the same columns as getMainSql. The assist group is fixed
	 * at 0, since no supplementary group is read.
	 */
	private String getSuppcfSql() {
		StringBuilder sql = new StringBuilder();
		sql.append(
				" SELECT ve.fid, v.fperiodid, cfi.fmasterid fcfitemid, 0 fassgrpid, bk.fbasecurrencyid fcurrencyid, ve.fsuppcfamount famount ,")
				.append(getComassistField()).append("1 fcount");
		sql.append(fromVoucher);
		sql.append(" INNER JOIN t_gl_cashflowitem cfi ON cfi.fid=ve.fsuppcfitemid ");
		sql.append(
				" WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C') AND ve.fsuppcfitemid<>0");
		return sql.toString();
	}

	/**
	 * Rows booking the profit item. It takes every entry on an account whose type is '4', from
	 * vouchers whose source type is not '1'. The amount is local credit minus local debit, so
	 * credit 500 and debit 200 give 300. Returns an empty string when cashProfitId is 0, so it
	 * must only be queried with a nonzero id.
	 */
	private String getProfitSql(long cashProfitId) {
		StringBuilder sql = new StringBuilder();
		if (cashProfitId != 0L) {
			sql.append(" SELECT ve.fid, v.fperiodid, ").append(cashProfitId)
					.append(
							" fcfitemid, 0 fassgrpid, bk.fbasecurrencyid fcurrencyid, flocalcredit-ve.flocaldebit famount ,")
					.append(getComassistField()).append("1 fcount");
			sql.append(fromVoucher);
			sql.append(" INNER JOIN t_bd_account ba ON ba.fid=ve.faccountid ");
			sql.append(" INNER JOIN t_bd_accounttype bat ON bat.fid=ba.faccounttypeid ");
			sql.append(" WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C')");
			sql.append(" AND v.fsourcetype <> '1' AND bat.faccounttype = '4'");
		}
		return sql.toString();
	}

	/**
	 * Builds the recalculation source by unioning main and supplementary rows, the profit rows
	 * when the org has a profit item, and any datasets from ISuppAssgrpExt plugins. All three SQL
	 * queries take the same three parameters from getBillParams, in the order org, book type,
	 * period.
	 */
	@Override
	protected DataSet getBillDataSet(long orgId, long bookTypeId, long periodId) {
		Object[] billParams = getBillParams(orgId, bookTypeId, periodId);

		DBRoute route = DBRoute.of("gl");
		DataSet main = DB.queryDataSet("getMainCf", route, getMainSql(), billParams);
		DataSet supp = DB.queryDataSet("getSuppCf", route, getSuppcfSql(), billParams);

		main = main.union(supp);

		long cashProfitId = getCashProfit(orgId);
		if (cashProfitId > 0) {
			DataSet cashProfit = DB.queryDataSet("getCashProfitCf", route, getProfitSql(cashProfitId), billParams);
			main = main.union(cashProfit);
		}

		// Extensions are given comassist.size(), the number of assist columns in the other
		// queries. A null or empty result adds nothing to the union.
		PluginProxy<ISuppAssgrpExt> pluginProxy = PluginProxy.create(null, ISuppAssgrpExt.class,
				"kd.sdk.fi.gl.extpoint.bal.ISuppAssgrpExt", null);
		List<DataSet> dataSetList = pluginProxy
				.callReplace(ext -> ext.querySuppExtDs(orgId, bookTypeId, periodId, comassist.size()));
		if (dataSetList != null && !dataSetList.isEmpty()) {
			for (DataSet ds : dataSetList) {
				main = main.union(ds);
			}
		}
		return main;
	}

	@Override
	protected Object[] getBillParams(long orgId, long bookTypeId, long periodId) {
		return new Object[] { orgId, bookTypeId, periodId };
	}

	/**
	 * Loads from cache the cash flow item that is visible to the org through the base data filter
	 * and flagged isprefit = '1'. Returns its master id, or 0 when there is none. getBillDataSet
	 * only adds profit rows for positive ids.
	 */
	protected Long getCashProfit(long orgId) {
		QFilter fid = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
		QFilter cashProfitQf = new QFilter("isprefit", "=", "1");
		DynamicObject cashProfitDb = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem",
				new QFilter[] { fid, cashProfitQf });
		if (cashProfitDb != null)
			return cashProfitDb.getLong("masterid");
		return 0L;
	}
	
	/**
	 * Key for sum-up rows. The assist group is fixed at 0, and assist values are read from
	 * fcomassist1id up to fcomassistNid, where N is comassist.size().
	 */
	@Override
	protected CashflowKey getSumupPK(Row rs) {
		List<Long> list = new ArrayList<>(2);
		for (int i = 1; i <= comassist.size(); i++) {
			list.add(rs.getLong("fcomassist" + i + "id"));
		}
		return new CashflowKey(rs.getLong("fcfitemid"), rs.getLong("fcurrencyid"), 0, list);
	}
	
	/**
	 * Full balance key from a JDBC row. It must build the same key as the Row overload for equal
	 * data, so that lookups match.
	 */
	@Override
	protected CashflowKey getPK(ResultSet rs) throws SQLException {
		List<Long> list = new ArrayList<>(2);
		for (int i = 1; i <= comassist.size(); i++) {
			list.add(rs.getLong("fcomassist" + i + "id"));
		}
		return new CashflowKey(rs.getLong("fcfitemid"), rs.getLong("fcurrencyid"), rs.getLong("fassgrpid"), list);
	}

	@Override
	protected CashflowKey getPK(Row rs) {
		List<Long> list = new ArrayList<>(2);
		for (int i = 1; i <= comassist.size(); i++) {
			list.add(rs.getLong("fcomassist" + i + "id"));
		}
		return new CashflowKey(rs.getLong("fcfitemid"), rs.getLong("fcurrencyid"), rs.getLong("fassgrpid"), list);
	}
	
	/**
	 * In recalculation the voucher queries select no account, type or direction, so those parts
	 * are fixed to 0 and empty strings. Incremental log rows carry them, which splits one balance
	 * key into per-account parts for the summary tables.
	 */
	private CashflowSumLogKey getSumLogPk(Row rs, boolean reCal) {
		List<Long> list = new ArrayList<>(2);
		for (int i = 1; i <= comassist.size(); i++) {
			list.add(rs.getLong("fcomassist" + i + "id"));
		}
		if (reCal) {
			return new CashflowSumLogKey(rs.getLong("fcfitemid"), rs.getLong("fcurrencyid"), rs.getLong("fassgrpid"), 0,
					"", "", list);
		} else {
			return new CashflowSumLogKey(rs.getLong("fcfitemid"), rs.getLong("fcurrencyid"), rs.getLong("fassgrpid"),
					rs.getLong("faccountid"), rs.getString("ftype"), rs.getString("fdc"), list);
		}
	}

	/**
	 * Key for a stored summary row. It has the same shape as the keys from sumDetailLogList
	 * (currency 0, no assist values), so lookups in buildDetailParams can match.
	 */
	private CashflowSumLogKey getCFSumLogPk(Row rs) {
		return new CashflowSumLogKey(rs.getLong("fcfitemid"), 0, rs.getLong("fassgrpid"), rs.getLong("faccountid"), rs
				.getString("ftype"), rs.getString("fdc"), Collections.emptyList());
	}

	/**
	 * In incremental runs, a positive count records the voucher entry, booked date and amount for
	 * insertion into the summary entries. A negative count marks the entry for deletion, and a
	 * zero count records neither. Recalculation keeps only the amount and count.
	 */
	private CashflowSumLog getSumLogData(Row rs, boolean reCal) {
		CashflowSumLog log = new CashflowSumLog();
		log.setAmount(rs.getBigDecimal("famount"));
		Integer count = rs.getInteger("fcount");
		log.setCount(count);
		if (!reCal) {
			if (count > 0) {
				log.addVoucherInfo(rs.getLong("fvoucherid"), rs.getLong("fvchentryid"), rs.getDate("fbookeddate"), rs.getBigDecimal("famount"));
			} else if (count < 0) {
				log.delVoucherId(rs.getLong("fvoucherid"), rs.getLong("fvchentryid"));
			}
		}
		return log;
	}
	
	@Override
	protected CashflowLog getLogData(Row rs) {
		CashflowLog log = new CashflowLog();
		log.setAmount(rs.getBigDecimal("famount"));
		log.setCount(rs.getInteger("fcount"));
		return log;
	}
	
	/**
	 * reCal is not used; the same columns are read either way.
	 */
	@Override
	protected CashflowData getBalanceData(Row rs, boolean reCal) {
		CashflowData data = new CashflowData(rs.getLong("fid"));
		data.setPeriodId(rs.getLong("fperiodid"));
		data.setEndPeriodId(rs.getLong("fendperiodid"));
		data.setAmount(rs.getBigDecimal("famount"));
		data.setYearAmount(rs.getBigDecimal("fyearamount"));
		data.setCount(rs.getInteger("fcount"));
		return data;
	}

	/**
	 * Summary rows carry no year amount or end period. fcount comes from the constant 1 in
	 * getSumlogSqlBuilder.
	 */
	protected CashflowData getSumData(Row rs) {
		CashflowData data = new CashflowData(rs.getLong("fid"));
		data.setPeriodId(rs.getLong("fperiodid"));
		data.setAmount(rs.getBigDecimal("famount"));
		data.setCount(rs.getInteger("fcount"));
		data.setAcctId(rs.getLong("faccountid"));
		return data;
	}
	
	/**
	 * amount[0] is compared with the period amount and amount[1] with the year amount, using
	 * BigDecimal.equals.
	 */
	@Override
	protected boolean equals(CashflowData bal, BigDecimal[] amount) {
		return bal.getAmount().equals(amount[0]) && bal.getYearAmount().equals(amount[1]);
	}

	/**
	 * Batch driver. For recalculation it first reads the account book's cash initial period and
	 * returns 0 without any work when periodId precedes that period or it is unset. Otherwise
	 * recalculation starts from that period. Rows are then grouped and flushed to the per-batch
	 * updateBalance. Returns the number of rows read.
	 */
	@Override
	protected Integer updateBalance(long orgId, long bookTypeId, DataSet ds, boolean reCal, long periodId) {
		long startPeriodId = 0;
		// 重算需传入重算期间
		if (reCal) {
			QFilter forg = new QFilter("org", "=", orgId);
			QFilter fbt = new QFilter("bookstype", "=", bookTypeId);
			DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "startperiod, cashinitperiod",
					new QFilter[] { forg, fbt });
			long cashInitPid = book.getLong("cashinitperiod");
			// 未启用现金流量期间，核对时没有重算功能
			if (periodId < cashInitPid || cashInitPid == 0)
				return 0;

			startPeriodId = cashInitPid;
		}

		List<Long> logIds = new ArrayList<>();
		LogList<CashflowKey> logSumList = new LogList<>();
		// 重算凭证id集合
		Set<Long> voucherIds = new HashSet<>(16);
		List<Long> balPids = null;
		List<Long> sumBalPids = null;

		CashflowKey pk = null;
		long period = 0, pdId = 0;
		int index = 0;

		for (Row rs : ds) {
			long pd = rs.getLong("fperiodid");
			CashflowKey lpk = getPK(rs);
			CashflowSumLogKey slpk = getSumLogPk(rs, reCal);					
			// Flushes before adding the row when the period changes, or when the key changes and
			// the batch holds at least 200 entries. A batch can therefore exceed 200 entries, but
			// a run of one key within a period is never split. The first row never flushes,
			// because the batch is still empty.
			if (!logSumList.isEmpty() && (period != pd || (!lpk.equals(pk) && logSumList.size() >= 200))) {
				// End period ids are fetched once per period. pdId remembers which period they
				// were fetched for, and sumBalPids is reset along with them.
				if (period != pdId) {
					pdId = period;
					balPids = PeriodUtil.getCashflowAvailableEndPeriodIds(">=", period, new Long[] {orgId});
					sumBalPids = new ArrayList<>();
				}
				updateBalance(orgId, bookTypeId, period, logSumList, logIds,
						new Tuple<List<Long>, List<Long>>(balPids, sumBalPids), reCal, startPeriodId, voucherIds);
				// The batch and the voucher ids are reset for the next batch; logIds is emptied
				// inside storeDB.
				logSumList.clear();
				voucherIds.clear();
			}
			logSumList.add(slpk, getSumLogData(rs, reCal));
			// 重算的时候，所有的余额表更新完成后，统一更新日志表
			if (!reCal) {
				logIds.add(rs.getLong("fid"));
			}

			period = pd;
			pk = lpk;
			index++;
		}
		// Flushes the final batch, using the same period check as the loop.
		if (!logSumList.isEmpty()) {
			if (period != pdId) {
				balPids = PeriodUtil.getCashflowAvailableEndPeriodIds(">=", period, new Long[] { orgId });
				sumBalPids = new ArrayList<>();
			}
			updateBalance(orgId, bookTypeId, period, logSumList, logIds,
					new Tuple<List<Long>, List<Long>>(balPids, sumBalPids), reCal, startPeriodId, voucherIds);
		}

		updateVerBalance();
		return index;
	}
	
	/**
	 * Processes one batch. It records the change source and builds balance parameters from the log
	 * folded to balance keys. For incremental runs it also builds summary parameters. Both are
	 * then written in one transaction by storeDB. periodList.item1 holds the end period ids from
	 * PeriodUtil; item2 is not read here.
	 */
	@Override
	protected void updateBalance(long orgId, long bookTypeId, long periodId, LogList<CashflowKey> logList,
			List<Long> logIds, Tuple<List<Long>, List<Long>> periodList, boolean reCal, long startPeriodId,
			Set<Long> voucherIds) {
		getBalChangeLogger().recordDataChangeSource(getTab(), logIds);
		//汇总科目 params
		Params balparams = new Params();
		LogList<CashflowKey> sumLogList = sumLogList(logList);
		Map<String, DataChangeLog> dataId2Log = new HashMap<>(8);
		if (!sumLogList.isEmpty()) {
			Map<CashflowKey, List<CashflowData>> sumBalData = getBalanceData(orgId, bookTypeId, sumLogList,
					periodList.item1, reCal, getTab());
			// Change logs are looked up for the balances loaded here, before storeDB changes them,
			// and are passed on to storeDB.
			dataId2Log = getBalChangeLogger().getDataId2Log(getTab(), sumBalData);
			buildBalParams(orgId, bookTypeId, periodId, sumLogList, reCal, startPeriodId, sumBalData, balparams, true);
		}
		//明细科目 params
		Params detailarams = new Params();
		if (!reCal) {
			LogList<CashflowKey> sumDetailLogList = sumDetailLogList(logList, orgId, bookTypeId, periodId);
			if (!sumDetailLogList.isEmpty()) {
				Map<CashflowSumLogKey, CashflowData> data = getCashSumData(orgId, bookTypeId, periodId, sumDetailLogList);
				buildDetailParams(orgId, bookTypeId, periodId, sumDetailLogList, detailarams, data);
			}
		}
		Tuple<Params, Params> tuple = new Tuple<>(balparams, detailarams);
		storeDB(tuple, logIds, reCal, voucherIds, dataId2Log);
	}

	/**
	 * Keeps only entries with a nonzero account and rekeys them with currency 0 and no assist
	 * values, which is the shape stored in the summary table. Each value keeps its voucher entry
	 * lists.
	 */
	private LogList<CashflowKey> sumDetailLogList(LogList<CashflowKey> logList, long orgId, long bookTypeId, long periodId) {
		LogList<CashflowKey> logList1 = new LogList<>();
		// 排除没有科目的
		for (Map.Entry<CashflowKey, Log> entry : logList.getData().entrySet()) {
			CashflowSumLogKey key = (CashflowSumLogKey) entry.getKey();
			Long accountId = key.getAccountId();
			if (accountId != null && accountId != 0) {
				// key 去掉币别和核算维度，创建新key, 保持关联凭证分录不丢失
				CashflowSumLogKey newKey = new CashflowSumLogKey(key.getCfItemId(), 0, key.getAssgrpId(), accountId,
						key.getType(), key.getDc(), Collections.emptyList());
				logList1.add(newKey, entry.getValue());
			}
		}
		return logList1;
	}

	/**
	 * Drops entries with no cash flow item (id 0). The rest are rekeyed as a plain CashflowKey
	 * without account, type and direction, so the per-account parts of one balance get equal key
	 * fields. Only the amount and count are copied; voucher lists are not.
	 */
	@Override
	protected LogList<CashflowKey> sumLogList(LogList<CashflowKey> logList) {
		LogList<CashflowKey> logList1 = new LogList<>();
		// 排除没有现金流量项目的
		for (Map.Entry<CashflowKey, Log> entry : logList.getData().entrySet()) {
			CashflowKey key = entry.getKey();
			CashflowKey newKey = new CashflowKey(key.getCfItemId(), key.getCurrencyId(), key.getAssgrpId(), key.comassist);
			if (key.getCfItemId() == 0)
				continue;
			CashflowLog log = new CashflowLog();
			log.setAmount(((CashflowSumLog) entry.getValue()).getAmount());
			log.setCount(entry.getValue().getCount());
			logList1.add(newKey, log);
		}
		return logList1;
	}
	
	/**
	 * A key with no stored summary row gets a fresh id and an insert. An existing key gets an
	 * amount delta and, when the log lists removed entries, a delete of those entries. Added
	 * entries are then linked to whichever id was chosen, so a new summary row gets its entries in
	 * the same batch.
	 */
	private void buildDetailParams(long orgId, long bookTypeId, long periodId, LogList<CashflowKey> logList,
			Params params, Map<CashflowSumLogKey, CashflowData> data) {
		for (Map.Entry<CashflowKey, Log> logEntry : logList.getData().entrySet()) {
			CashflowSumLogKey key = (CashflowSumLogKey) logEntry.getKey();
			CashflowSumLog value = (CashflowSumLog) logEntry.getValue();

			CashflowData cashflowData = data.get(key);
			long fid = 0;
			if (cashflowData == null) {
				fid = DB.genLongId("t_gl_cashflowsum");
				params.getNewBalParams().add(new Object[] { fid, orgId, bookTypeId, periodId, key.getAccountId(),
						key.getCfItemId(), key.getAssgrpId(), key.getType(), key.getDc(), value.getAmount() });
			} else {
				fid = cashflowData.getId();
				params.getUpdateBalParams().add(new Object[] { value.getAmount(), fid });
				if (!value.getDelvoucherIds().isEmpty()) {
					params.addDelVchParams(new Object[] { fid, value.getDelvoucherIds().keySet() });
				}
			}
			// 新增分录
			Map<Long, List<Object[]>> addVouchers = value.getAddVoucherInfos();
			if (!addVouchers.isEmpty()) {
				for (Map.Entry<Long, List<Object[]>> entry : addVouchers.entrySet()) {
					Long vid = entry.getKey();
					List<Object[]> eInfos = entry.getValue();
					// One global id is generated per entry; if none are returned, the loop index
					// is used instead.
					long[] entryIds = DB.genGlobalLongIds(eInfos.size());
					int i =0;
					for (Object[] e : eInfos) {
						// e holds the entry id, booked date and amount in that order, matching
						// INSERT_SUM_ENTRY_BAL_SQL's columns after fvoucherid.
						params.getAddVchParams().add(new Object[] { fid, 0, vid, e[0], e[1], e[2], entryIds == null ? i : entryIds[i] });
						i++;
					}
				}
			}
		}
	}
	
	/**
	 * Writes one batch in a new transaction, in this order: balances, summaries, the calculated
	 * flag on the logs, then deletion of temporary vouchers and their cash flow data for the given
	 * ids. Any exception marks the transaction for rollback and is rethrown. logIds is cleared in
	 * every case, because the caller reuses the list for the next batch.
	 */
	@Override
	protected void storeDB(Tuple<Params, Params> params, List<Long> logIds, boolean reCal, Set<Long> voucherIds,
			Map<String, DataChangeLog> dataId2Log) {
		try (TXHandle h = TX.requiresNew(this.getClass().getName() + "update");) {
			try {
				// 更新余额并记录变更
				storeBalData(reCal, params.item1, dataId2Log);
				//更新明细科目
				storeDetailBal(params.item2);
				// 设置日志表为已处理
				setCalculateStatus(logIds);
				// 删除暂估凭证
				if (!voucherIds.isEmpty()) {
					TempVoucherService.deleteByIds(voucherIds.toArray(new Long[0]));
					TempVoucherCFService.deleteByIds(voucherIds.toArray(new Long[0]));
				}
			} catch (Exception e) {
				h.markRollback();
				throw e;
			} finally {
				// 处理完毕，清除日志表id数据
				logIds.clear();
			}
		}
	}
	
	/**
	 * Order matters. Summary rows are inserted before the entries that point at them. Rows that
	 * lost entries are checked for emptiness only after the new entries are inserted, so a row
	 * that both lost and gained entries stays.
	 */
	private void storeDetailBal(Params param) {
		// 保存新余额
		if (!param.getNewBalParams().isEmpty())
			DB.executeBatch(gl, INSERT_SUM_BAL_SQL, param.getNewBalParams());
		// 更新余额
		if (!param.getUpdateBalParams().isEmpty())
			DB.executeBatch(gl, UPD_SUM_BAL_AMT_SQL, param.getUpdateBalParams());
		// 删除分录
		List<Object[]> delVchParams = param.getDelVchParams();
		List<Object> delSumIds = new ArrayList<>(delVchParams.size());
		if (!delVchParams.isEmpty()) {
			// Each delete removes the listed voucher entries of one summary row, matched against
			// fvchentryid. That row's id then becomes a candidate for removal if it is left empty.
			for (Object[] params : delVchParams) {
				SqlBuilder builder = new SqlBuilder();
				builder.appendIn(DEL_SUM_ENTRY_BAL_SQL, new ArrayList<>((Set<?>) params[1]));
				builder.append(" and fid = ? ", new Object[] { params[0] });
				DB.execute(gl, builder);
				delSumIds.add(params[0]);
			}
		}
		// 新增分录
		if (!param.getAddVchParams().isEmpty())
			DB.executeBatch(gl, INSERT_SUM_ENTRY_BAL_SQL, param.getAddVchParams());
		// 删除无分录余额
		if (delSumIds.size() > 0) {
			SqlBuilder delSumBuilder = new SqlBuilder();
			delSumBuilder.appendIn(DEL_SUM_BAL_SQL, delSumIds);
			DB.execute(gl, delSumBuilder);
		}
	}

	/**
	 * Loads the stored summary rows for the period and the keys in logList. Because each key
	 * column is filtered by its own IN list, rows for combinations not in logList can come back
	 * too. They are put in the map, but buildDetailParams only looks up logList keys.
	 */
	protected Map<CashflowSumLogKey, CashflowData> getCashSumData(long orgId, long bookTypeId, long periodId,
			LogList<CashflowKey> logList) {
		SqlBuilder builder = getSumlogSqlBuilder(orgId, bookTypeId, periodId, logList);
		try (DataSet ds = DB.queryDataSet("CashflowCalculator.getCashSumData", gl, builder)) {
			Map<CashflowSumLogKey, CashflowData> data = new HashMap<>(16);
			for (Row rs : ds) {
				CashflowSumLogKey key = getCFSumLogPk(rs);
				data.put(key, getSumData(rs));
			}
			return data;
		}
	}

	/**
	 * Builds one IN list per column of SUM_LOG_KEY, filled by position from each key's
	 * getKeyValue. For example, keys (account 11, item 5) and (account 12, item 5) give faccountid
	 * IN (11, 12) and fcfitemid IN (5). fmaincfassgrpid is aliased as fassgrpid for getCFSumLogPk.
	 */
	private SqlBuilder getSumlogSqlBuilder(long orgId, long bookTypeId, long periodId, LogList<CashflowKey> logList) {
		SqlBuilder builder = new SqlBuilder();
		builder.append(
				"select fid,forgid,fbooktypeid,fperiodid,faccountid,fcfitemid,fmaincfassgrpid fassgrpid,ftype,fdc,famount,1 fcount from t_gl_cashflowsum where ",
				new Object[0]);
		builder.append(" forgid = ?", new Object[] { orgId });
		builder.append(" and fbooktypeid = ?", new Object[] { bookTypeId });
		builder.append(" and fperiodid =?", new Object[] { periodId });
		String[] keys = getSumLogkeyField();
		// faccountid, fcfitemid, fmaincfassgrpid, ftype, fdc
		Object[] param = new Object[5];
		for (int i = 0; i < keys.length; i++) {
			param[i] = new HashSet<>();
		}
		for (CashflowKey logKey : logList.getData().keySet()) {
			int i =0;
			// accountId, cfItemId, assgrpId, type, dc
			for (Object val : ((CashflowSumLogKey) logKey).getKeyValue()) {
				((Set<Object>) param[i]).add(val);
				i++;
			}
		}
		for (int j = 0; j < keys.length; j++) {
			builder.append(" and ", new Object[0]);
			builder.appendIn(keys[j], ((Set<Object>) param[j]).toArray());
		}
		return builder;
	}
	
	private String[] getSumLogkeyField() {
		return SUM_LOG_KEY;
	}

	/**
	 * True when the year amount equals the period amount. The comparison uses compareTo, so scale
	 * is ignored: year 80 and period 80.00 count as equal. logData is not used.
	 */
	@Override
	protected boolean isBalZero(CashflowData bal, CashflowLog logData) {
		return bal.getYearAmount().subtract(bal.getAmount()).compareTo(BigDecimal.ZERO) == 0;
	}

	/**
	 * CashflowItemKey takes its arguments as item, assist group, currency, unlike CashflowKey's
	 * item, currency, assist group.
	 */
	@Override
	protected BalKey buildExtBalKey(CashflowKey key, long periodId, long endPeriodId, long curBalId) {
		return new CashflowItemKey(key.getCfItemId(), key.getAssgrpId(), key.getCurrencyId(), periodId, endPeriodId,
				curBalId, key.comassist);
	}
	
	//-----------------------------无缓存

	@Override
	protected void updateVerBalance() {
		
	}

	@Override
	protected void putCache(CashflowData bal) {
		
	}

	@Override
	protected void putCache(CashflowLog bal, CashflowKey key, long orgId, long bookTypeId, long periodId) {
		
	}

	/**
	 * Returns null; the bill parameters used in this class come from the three-argument overload.
	 */
	@Override
	protected Object[] getBillParams(long orgId, long bookTypeId, long periodId, Set<Long> accountMasterIds,
			boolean enhanceEntryFilter) {return null;
	}

	@Override
	protected String getBillSqlAccount(long orgId, int size, boolean enhanceEntryFilter) {
		return null;
	}
}
