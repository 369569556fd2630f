/*
 * Recalculates general-ledger balances for a set of assist groups in one org and book type. It
 * first finds, in ascending order, each period in the given range that has a voucher in status B
 * or C touching those groups. For each of those periods it loads the voucher entries, runs them
 * through transferMid, and passes them to updateBalance, which it inherits from BalanceCalculator.
 * The standalone-transaction flag in the thread cache is set to false for the whole run and
 * removed afterwards.
 */
package kd.fi.gl.balcal.repair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.balcal.BalanceCalculator;

import org.apache.commons.lang3.StringUtils;

/**
 * 按核算维度重新计算余额
 */
public class BalanceRepairService extends BalanceCalculator implements IBalanceRepairable {
	private static final Log LOG = LogFactory.getLog(BalanceRepairService.class);
	/**
	 * Loads one period's entries for the chosen assist groups. %1$s receives the text from
	 * getComassistField, and {assistid} receives an IN list. Quantity is split by direction: an
	 * entry with fentrydc '-1' and quantity 5 gives fdebitqty 0 and fcreditqty 5. Each row carries
	 * fcount 1.
	 */
	private static final String BILL_SQL = "SELECT ve.fid,v.fperiodid,av.faccounttableid,av.fmasterid faccountid,ve.fassgrpid,ve.fmeasureunitid,ve.fcurrencyid,%1$s "
			+ "ve.FORIGINALDEBIT fdebitfor,ve.FORIGINALCREDIT fcreditfor,ve.FLOCALDEBIT fdebitlocal,ve.FLOCALCREDIT fcreditlocal, "
			+ "case when fentrydc = '1' then fquantity else 0 end fdebitqty,case when fentrydc = '-1' then fquantity else 0 end fcreditqty,1 fcount "
			+ "FROM t_gl_voucher v left outer join t_gl_voucherentry ve ON v.fid = ve.fid left outer join t_bd_account av ON av.fid = ve.faccountid "
			+ "WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid = ? AND ve.fassgrpid in {assistid} AND v.fbillstatus in ('B','C') order by v.fperiodid ASC";
	private static final String PERIODS_SQL = "SELECT distinct(v.fperiodid) fperiodid FROM t_gl_voucher v inner join t_gl_voucherentry ve ON v.fid = ve.fid "
			+ "WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid >= ? AND v.fperiodid <= ? AND ve.fassgrpid in {assistid} AND v.fbillstatus in ('B','C') order by v.fperiodid asc ";

	@Override
	public void reCalculateByAssist(long orgId, long bookTypeId, Set<Long> assistIds, long startPeriodId, long endPeriodId) {
		// An empty set would turn {assistid} into "()" in both statements, so it is rejected
		// before any query runs.
		if (CollectionUtils.isEmpty(assistIds)) {
			throw new KDBizException("param assistIds is empty. ");
		}
		LOG.info("reCalculateByAssist on balance: org: {}, booktypeid: {}, startperiod: {}, endperiod: {}, assistid: {}", orgId, bookTypeId, startPeriodId, endPeriodId,
				assistIds);
		// 关闭独立事务
		ThreadCache.put("balance_calculator_standalone_transaction", Boolean.FALSE.toString());
		try {
			initComassist(orgId, bookTypeId);
			List<Long> periods = queryDistinctPeriods(orgId, bookTypeId, assistIds, startPeriodId, endPeriodId);
			for (long curPeriod : periods) {
				// Assist ids {3, 7} are joined into "(3,7)". The same list is rebuilt for each
				// period.
				String sql = String.format(BILL_SQL, getComassistField()).replace("{assistid}", "(" + StringUtils.join(assistIds, ",") + ")");
				Object[] params = new Object[] { orgId, bookTypeId, curPeriod };
				DataSet dataSet = DB.queryDataSet("queryVoucherOnBalanceRepair", gl, sql, params);
				dataSet = transferMid(dataSet);
				updateBalance(orgId, bookTypeId, dataSet, true, curPeriod);
			}
		} finally {
			// Removed in finally so the flag does not stay on this thread after the call, even
			// when a period fails.
			ThreadCache.remove("balance_calculator_standalone_transaction");
		}
	}

	/**
	 * Both bounds are inclusive. A period with no matching voucher is absent from the result, so
	 * nothing is recalculated for it.
	 */
	private List<Long> queryDistinctPeriods(long orgId, long bookTypeId, Set<Long> assistIds, long startPeriodId, long endPeriodId) {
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
}
