/*
 * Recalculates cashflow balances for a set of assist groups in one org and book type, period by
 * period in ascending order. For each period in the range that has a matching main cashflow line,
 * it unions three queries: main cashflow lines, supplementary lines, and cash-profit rows when the
 * org has a cash-profit item. The union is run through transferMid and passed to updateBalance,
 * which it inherits from CashflowCalculator. The thread-cache standalone-transaction flag is false
 * during the run and removed afterwards.
 */
package kd.fi.gl.balcal.repair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.balcal.CashflowCalculator;

import org.apache.commons.lang3.StringUtils;

/**
 * 按核算维度重新计算现金流量余额
 */
public class CashflowRepairService extends CashflowCalculator implements IBalanceRepairable {
	private static final Log LOG = LogFactory.getLog(CashflowRepairService.class);
	/**
	 * Filters on the main cashflow assist group column, as the main lines' detail query does.
	 */
	private static final String PERIODS_SQL = "SELECT distinct(v.fperiodid) fperiodid"
			+ " FROM t_gl_voucher v inner join t_gl_voucherentry ve ON v.fid = ve.fid "
			+ "WHERE v.forgid=? AND v.fbooktypeid = ?" + " AND v.fperiodid >= ? AND v.fperiodid <= ? "
			+ "AND ve.fmaincfassgrpid in {assistid} AND v.fbillstatus in ('B','C') order by v.fperiodid asc ";

	/**
	 * Shared FROM clause. The inner join to the account book supplies the base currency, so a
	 * voucher whose book row is missing yields no rows.
	 */
	private static final String fromVoucher = " FROM t_gl_voucher v"
			+ " INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN t_bd_accountbooks bk ON v.fbookid = bk.fid ";

	@Override
	public void reCalculateByAssist(long orgId, long bookTypeId, Set<Long> assistIds, long startPeriodId,
			long endPeriodId) {
		// An empty set would turn every {assistid} into "()", so it is rejected up front.
		if (CollectionUtils.isEmpty(assistIds)) {
			throw new KDBizException("param assistIds is empty. ");
		}
		LOG.info(
				"reCalculateByAssist on cashflow: org: {}, booktypeid: {}, startperiod: {}, endperiod: {}, assistid: {}",
				orgId, bookTypeId, startPeriodId, endPeriodId, assistIds);
		// 关闭独立事务
		ThreadCache.put("balance_calculator_standalone_transaction", Boolean.FALSE.toString());
		try {
			initComassist(orgId, bookTypeId);
			List<Long> periods = queryDistinctPeriods(orgId, bookTypeId, assistIds, startPeriodId, endPeriodId);
			for (long curPeriod : periods) {
				DataSet dataSet = getBillDataSet(orgId, bookTypeId, assistIds, curPeriod);
				dataSet = transferMid(dataSet);
				updateBalance(orgId, bookTypeId, dataSet, true, curPeriod);
			}
		} finally {
			// Removed in finally so the flag does not stay on this thread after a failure.
			ThreadCache.remove("balance_calculator_standalone_transaction");
		}
	}

	private List<Long> queryDistinctPeriods(long orgId, long bookTypeId, Set<Long> assistIds, long startPeriodId,
			long endPeriodId) {
		String sql = PERIODS_SQL.replace("{assistid}", "(" + StringUtils.join(assistIds, ",") + ")");
		Object[] params = new Object[] { orgId, bookTypeId, startPeriodId, endPeriodId };
		DataSet dataSet = DB.queryDataSet("queryVoucherOnBalanceRepair", gl, sql, params);
		List<Long> periodIds = new ArrayList<Long>(8);
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			periodIds.add(row.getLong("fperiodid"));
		}
		return periodIds;
	}

	/**
	 * All three selects share the parameters org, book type and period. They must keep one column
	 * order for union to line up: fid, fperiodid, fcfitemid, fassgrpid, fcurrencyid, famount, the
	 * common-assist columns, then fcount.
	 */
	private DataSet getBillDataSet(long orgId, long bookTypeId, Set<Long> assistIds, long period) {
		Object[] billParams = new Object[] { orgId, bookTypeId, period };
		DBRoute route = DBRoute.of("gl");
		DataSet main = DB.queryDataSet("getMainCf", route,
				getMainSql().replace("{assistid}", "(" + StringUtils.join(assistIds, ",") + ")"), billParams);
		DataSet supp = DB.queryDataSet("getSuppCf", route,
				getSuppcfSql().replace("{assistid}", "(" + StringUtils.join(assistIds, ",") + ")"), billParams);
		main = main.union(supp);
		long cashProfitId = getCashProfit(orgId);
		// getProfitSql returns an empty string for id 0, so the profit query runs only for a
		// positive id.
		if (cashProfitId > 0) {
			DataSet cashProfit = DB.queryDataSet("getCashProfitCf", route,
					getProfitSql(cashProfitId).replace("{assistid}", "(" + StringUtils.join(assistIds, ",") + ")"),
					billParams);
			main = main.union(cashProfit);
		}
		return main;
	}

	/**
	 * Main lines keep their own cashflow assist group and amount, expressed in the book's base
	 * currency. Entries whose main cashflow item is 0 are left out.
	 */
	protected String getMainSql() {
		StringBuilder sql = new StringBuilder();
		sql.append(
				" SELECT ve.fid, v.fperiodid, cfi.fmasterid fcfitemid,ve.fmaincfassgrpid fassgrpid,bk.fbasecurrencyid fcurrencyid,ve.fmaincfamount famount ,")
				.append(getComassistField()).append("1 fcount");
		sql.append(fromVoucher);
		sql.append(" INNER JOIN t_gl_cashflowitem cfi ON cfi.fid=ve.fmaincfitemid ");
		sql.append(
				" WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid = ? AND ve.fmaincfassgrpid in {assistid} AND v.fbillstatus in ('B','C') AND ve.fmaincfitemid<>0 ");
		return sql.toString();
	}

	/**
	 * Supplementary lines report assist group 0 and filter on the entry's fassgrpid rather than
	 * fmaincfassgrpid. Entries without a supplementary item are left out.
	 */
	protected String getSuppcfSql() {
		StringBuilder sql = new StringBuilder();
		sql.append(
				" SELECT ve.fid, v.fperiodid, cfi.fmasterid fcfitemid, 0 fassgrpid, bk.fbasecurrencyid fcurrencyid, ve.fsuppcfamount famount ,")
				.append(getComassistField()).append("1 fcount");
		sql.append(fromVoucher);
		sql.append(" INNER JOIN t_gl_cashflowitem cfi ON cfi.fid=ve.fsuppcfitemid ");
		sql.append(
				" WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid = ? AND ve.fassgrpid in {assistid} AND v.fbillstatus in ('B','C') ");
		sql.append("AND ve.fsuppcfitemid<>0");
		return sql.toString();
	}

	/**
	 * Each row uses cashProfitId as its cashflow item and local credit minus local debit as its
	 * amount; credit 100 and debit 30 give 70. Only accounts of type '4' on vouchers whose source
	 * type is not '1' are taken.
	 */
	protected String getProfitSql(long cashProfitId) {
		StringBuilder sql = new StringBuilder();
		if (cashProfitId != 0) {
			sql.append(" SELECT ve.fid, v.fperiodid, ").append(cashProfitId).append(
					" fcfitemid, 0 fassgrpid, bk.fbasecurrencyid fcurrencyid, flocalcredit-ve.flocaldebit famount ,")
					.append(getComassistField()).append("1 fcount");
			sql.append(fromVoucher);
			sql.append(" INNER JOIN t_bd_account ba ON ba.fid=ve.faccountid ");
			sql.append(" INNER JOIN t_bd_accounttype bat ON bat.fid=ba.faccounttypeid ");
			sql.append(
					" WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid = ? AND ve.fassgrpid in {assistid} AND v.fbillstatus in ('B','C')");
			sql.append(" AND v.fsourcetype <> '1' AND bat.faccounttype = '4'");
		}
		return sql.toString();
	}
}
