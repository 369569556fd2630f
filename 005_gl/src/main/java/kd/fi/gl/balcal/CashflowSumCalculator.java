/*
 * Rebuilds the cash flow summary ledger in t_gl_cashflowsum, with its detail rows in
 * t_gl_cashflowsumentry, for one org, book type and period, using that period's vouchers.
 * reCalculate first zeroes the period's summary amounts and deletes their detail rows. It then
 * streams voucher entries ordered by voucher id. addCashflowLog buffers each voucher's logs in
 * per-voucher fields, and handleLogList gives them a direction and merges them into a batch list
 * when the voucher id changes. Batches are written at voucher boundaries once they reach 500 keys,
 * and again at the end: existing summary rows are looked up, keys are split into insert, overwrite
 * and increment parameters, and each batch runs in its own new transaction. Because the
 * per-voucher state lives on the instance, rows must arrive grouped by voucher id.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.CashStatusType;
import kd.fi.gl.util.GLUtil;

/**
 * 现金流量明细账计算器
 */
public class CashflowSumCalculator {

	// region SQL
	private static final String UPD_SUM_BAL_AMT_SQL = "UPDATE t_gl_cashflowsum set famount = famount + ? where fid = ?";
	/**
	 * Overwrites the amount; used the first time a stored summary row is touched in a pass.
	 */
	private static final String COVER_SUM_BAL_AMT_SQL = "UPDATE t_gl_cashflowsum set famount = ? where fid = ?";
	private static final String INSERT_SUM_BAL_SQL = "INSERT INTO t_gl_cashflowsum(fid,forgid,fbooktypeid,fperiodid,faccountid,fcfitemid,fmaincfassgrpid,ftype,fdc,famount) VALUES (?,?,?,?,?,?,?,?,?,?)";
	private static final String INSERT_SUM_ENTRY_BAL_SQL = "INSERT INTO t_gl_cashflowsumentry(fid,fseq,fvoucherid,fvchentryid,fbookeddate,feamount,fentryid) values (?,?,?,?,?,?,?)";
	/**
	 * Completed by SqlBuilder.appendIn with an IN list of the summary ids whose detail rows are
	 * rebuilt.
	 */
	private static final String DEL_SUM_ENTRY_BAL_SQL = "DELETE FROM t_gl_cashflowsumentry WHERE fid ";
	/**
	 * getSumlogSqlBuilder pairs these columns with CashflowSumLogKey.getKeyValue results by
	 * position, so both orders must match.
	 */
	private static final String[] SUM_LOG_KEY = new String[] { "faccountid", "fcfitemid", "fmaincfassgrpid", "ftype",
			"fdc" };
	/**
	 * The short aliases (account, dc, debitlocal, maincfitem, mcfmasterid and so on) are the names
	 * the Row getters below read.
	 */
	private static final String VOUCHER_SELECT = "id,org,booktype,bookeddate,period,localcur,mainstatus,suppstatus,"
			+ "entries.account account,entries.account.iscash,entries.account.isbank,entries.account.iscashequivalent,entries.account.accounttype,entries.account.accounttype.accounttype,entries.account.masterid masterid,entries.account.accounttable accounttable,"
			+ "entries.assgrp assgrp,entries.measureunit measureunit,entries.currency currency,entries.id,"
			+ "entries.entrydc dc,entries.quantity quantity,entries.debitori debitori,entries.debitlocal debitlocal,entries.creditori creditori, "
			+ "entries.creditlocal creditlocal,entries.maincfitem maincfitem,entries.maincfitem.masterid mcfmasterid,"
			+ "entries.maincfassgrp maincfassgrp,entries.maincfamount maincfamount,entries.suppcfitem suppcfitem,"
			+ "entries.suppcfitem.masterid scfmasterid,entries.suppcfamount suppcfamount, sourcetype";
	/**
	 * ThreadCache key of the per-thread map from org id to its profit cash flow item.
	 */
	private static final String VCH_CASH_PROFITITEM ="vch_cash_profititem";

	// endregion

	private boolean hasCashOrPLAcct = false;
	/**
	 * Cash-account entries of the current voucher with a nonzero debit, in row order, each paired
	 * with its key; calCashAcctLog offsets them against the credits.
	 */
	private List<Tuple<CashflowSumLogKey, CashflowSumLog>> cashDebitInfo = new ArrayList<>();
	/**
	 * Cash-account entries of the current voucher that had no debit, recorded with their credit
	 * amount.
	 */
	private List<Tuple<CashflowSumLogKey, CashflowSumLog>> cashCreditInfo = new ArrayList<>();
	/**
	 * Running debit and credit totals of the current voucher's cash entries; their signs choose
	 * the direction in handleLogList.
	 */
	private BigDecimal cashDebitTotalAmt = BigDecimal.ZERO;
	private BigDecimal cashCreditTotalAmt = BigDecimal.ZERO;
	/**
	 * Logs of the current voucher, held until handleLogList sets their direction and merges them.
	 */
	LogList<CashflowKey> tempLogList = new LogList<>();
	/**
	 * Every cash flow item by id, loaded once per instance by batchLoadCfItem.
	 */
	private Map<Long, DynamicObject> cfItemMapCache;
	/**
	 * Id of the voucher being buffered, -1 before the first row; a different id on the next row
	 * triggers the merge of the buffered logs.
	 */
	private long voucherId = -1;

	protected static final DBRoute gl = DBRoute.of("gl");
	/**
	 * 每次更新现金流量账最大数量
	 */
	private static final int MAX_RECORD_NUM = 500;

	/**
	 * Returns the number of voucher rows read, including rows that produced no log.
	 */
	public int reCalculate(long orgId, long bookTypeId, long periodId) {

		// Zeroing first means stored rows that no voucher touches this period end at 0 instead of
		// keeping old amounts.
		this.clearPeriodSum(orgId, bookTypeId, periodId);
		DataSet dataSet = getVouSet(orgId, bookTypeId, periodId);

		return this.updateBalance(orgId, bookTypeId, dataSet, periodId);
	}

	/**
	 * Resets the period's summary rows and removes their detail entries before a recalculation.
	 */
	private void clearPeriodSum(long orgId, long bookTypeId, long periodId) {
		// requiresNew commits this clearing on its own, apart from any caller transaction and from
		// the later write batches.
		try (TXHandle h = TX.requiresNew(getClass().getName() + "clear")) {
			try {
				SqlBuilder delBuilder = new SqlBuilder();
				// Summary rows are only zeroed, not deleted, so getCashSumData still finds their
				// ids and the first write in the pass overwrites them.
				delBuilder.append(
						"DELETE FROM t_gl_cashflowsumentry WHERE fid IN (SELECT fid FROM t_gl_cashflowsum WHERE forgid = ?",
						orgId);
				delBuilder.append(" and fbooktypeid = ?", bookTypeId);
				delBuilder.append(" and fperiodid = ?)", periodId);
				DB.execute(gl, delBuilder);
				SqlBuilder updBuilder = new SqlBuilder();
				updBuilder.append("UPDATE t_gl_cashflowsum set famount = 0 where forgid = ?", orgId);
				updBuilder.append(" and fbooktypeid = ?", bookTypeId);
				updBuilder.append(" and fperiodid = ?", periodId);
				DB.execute(gl, updBuilder);
			} catch (Exception e) {
				// Rolls back the clearing and rethrows, so reCalculate stops before any vouchers
				// are read.
				h.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 更新本期发生额
	 */
	protected Integer updateBalance(long orgId, long bookTypeId, DataSet ds, long periodId) {
		// Merged logs of completed vouchers that are waiting to be written.
		LogList<CashflowKey> logSumList = new LogList<>();

		long period = 0L;
		int index = 0;
		long vId = -1;
		// Ids of summary rows already written in this pass, shared by every batch, so that only
		// the first write to a row overwrites it.
		Set<Long> removeBalIds = new HashSet<>(16);
		for (Row rs : ds) {
			long pd = rs.getLong("period");
			// The row is buffered before the flush check, but its voucher's logs are still in
			// tempLogList, so a flush writes only completed vouchers.
			this.addCashflowLog(logSumList, rs);
			// voucherId is the current row's voucher and vId is the previous row's. For example,
			// with 500 merged keys the first row of voucher 12 after voucher 11 flushes, while
			// rows inside one voucher never flush on size. logSumList is empty on the first row,
			// so the initial period of 0 causes no flush.
			if (!logSumList.isEmpty() && (period != pd || (voucherId != vId && logSumList.size() >= MAX_RECORD_NUM))) {

				// Flushes with period, the previous row's period, which matches the logs being
				// written.
				updateBalance(orgId, bookTypeId, period, logSumList, removeBalIds);
			}
			period = pd;
			vId = rs.getLong("id");
			index++;
		}

		// The last voucher's logs are merged here, because no later id change reaches
		// addCashflowLog; a voucher with no cash or P&L entry adds nothing.
		handleLogList(logSumList, this);
		if (!logSumList.isEmpty()) {
			this.updateBalance(orgId, bookTypeId, period, logSumList, removeBalIds);
		}
		return index;
	}

	protected void updateBalance(long orgId, long bookTypeId, long periodId, LogList<CashflowKey> logList,
			Set<Long> removeBalIds) {

		// Existing summary rows matching the batch keys; keys absent from the map become inserts.
		Map<CashflowSumLogKey, CashflowData> data = this.getCashSumData(orgId, bookTypeId, periodId, logList);
		Params detailarams = new Params();
		this.buildDetailParams(orgId, bookTypeId, periodId, logList, detailarams, data, removeBalIds);
		this.storeDB(detailarams, logList);
	}

	private void buildDetailParams(long orgId, long bookTypeId, long periodId, LogList<CashflowKey> logList,
			Params params, Map<CashflowSumLogKey, CashflowData> data, Set<Long> removeBalIds) {
		// Each merged key yields one summary write and one detail row per recorded voucher entry.
		for (Entry<CashflowKey, Log> logEntry : logList.getData().entrySet()) {
			CashflowSumLogKey key = (CashflowSumLogKey) logEntry.getKey();
			CashflowSumLog value = (CashflowSumLog) logEntry.getValue();

			CashflowData cashflowData = data.get(key);
			long fid = 0L;
			if (cashflowData != null) {
				fid = cashflowData.getId();
				// Set.add is true only the first time an id is seen in this pass. That write
				// overwrites the zeroed amount and schedules deletion of the row's detail rows,
				// and later batches add to it. Example: 300 in batch 1 and 50 in batch 2 give an
				// overwrite to 300, then +50 = 350.
				if (removeBalIds.add(fid)) {
					params.addCoverBalParams(new Object[] { value.getAmount(), fid });
					params.addRemoveBalId(fid);
				} else {
					params.addUpdateBalParam(new Object[] { value.getAmount(), fid });
				}
			} else {
				// The new id joins removeBalIds, so a later batch that finds this row increments
				// it instead of overwriting it.
				fid = DB.genLongId("t_gl_cashflowsum");
				params.getNewBalParams().add(new Object[] { fid, orgId, bookTypeId, periodId, key.getAccountId(),
						key.getCfItemId(), key.getAssgrpId(), key.getType(), key.getDc(), value.getAmount() });
				removeBalIds.add(fid);
			}

			Map<Long, List<Object[]>> addVouchers = value.getAddVoucherInfos();
			if (!addVouchers.isEmpty()) {
				for (Entry<Long, List<Object[]>> entry : addVouchers.entrySet()) {
					Long vid = entry.getKey();
					List<Object[]> eInfos = entry.getValue();
					// One global id per detail row, used for fentryid.
					long[] entryIds = DB.genGlobalLongIds(eInfos.size());
					int i = 0;
					for (Object[] e : eInfos) {
						// Positional values for fid, fseq (always 0), fvoucherid, then the entry's
						// three stored values for fvchentryid, fbookeddate and feamount, then
						// fentryid.
						params.getAddVchParams().add(new Object[] { fid, 0, vid, e[0], e[1], e[2], entryIds[i] });
						++i;
					}
				}
			}

		}

	}

	protected void storeDB(Params param, LogList<CashflowKey> logList) {

		// Each batch commits in its own transaction, so batches already written stay committed if
		// a later one fails.
		try (TXHandle h = TX.requiresNew(getClass().getName() + "update")) {
			try {

				storeDetailBal(param);

			} catch (Exception e) {
				h.markRollback();
				throw e;
			} finally {
				// The batch list is cleared in finally, even on failure, because the caller reuses
				// the same list for the next batch.
				logList.clear();
			}
		}

	}

	private void storeDetailBal(Params param) {

		// The order is inserts, increments, overwrites, detail deletion, then detail inserts. The
		// deletion must come before the detail inserts, or it would remove the rows just built for
		// overwritten summaries.
		if (!param.getNewBalParams().isEmpty()) {
			DB.executeBatch(gl, INSERT_SUM_BAL_SQL, param.getNewBalParams());
		}

		if (!param.getUpdateBalParams().isEmpty()) {
			DB.executeBatch(gl, UPD_SUM_BAL_AMT_SQL, param.getUpdateBalParams());
		}

		if (!param.getCoverBalParams().isEmpty()) {
			DB.executeBatch(gl, COVER_SUM_BAL_AMT_SQL, param.getCoverBalParams());
		}

		if (!param.getRemoveBalIds().isEmpty()) {
			SqlBuilder builder = new SqlBuilder();
			// This holds only the ids of overwritten rows; new and incremented rows keep their
			// detail rows.
			builder.appendIn(DEL_SUM_ENTRY_BAL_SQL, new ArrayList<>(param.getRemoveBalIds()));
			DB.execute(gl, builder);
		}

		if (!param.getAddVchParams().isEmpty()) {
			DB.executeBatch(gl, INSERT_SUM_ENTRY_BAL_SQL, param.getAddVchParams());
		}

	}

	/**
	 * 获取明细账
	 */
	private Map<CashflowSumLogKey, CashflowData> getCashSumData(long orgId, long bookTypeId, long periodId,
			LogList<CashflowKey> logList) {
		// Restricts the lookup to the batch's key values within the org, book type and period.
		SqlBuilder builder = getSumlogSqlBuilder(orgId, bookTypeId, periodId, logList);

		return DB.query(gl, builder, rs -> {
			// The key includes the stored fdc, so stored rows match in-memory keys only after
			// their direction is set to "1" or "-1".
			Map<CashflowSumLogKey, CashflowData> data = new HashMap<>(16);
			while (rs.next()) {
				CashflowSumLogKey key = getSumLogPk(rs);
				data.put(key, getSumData(rs));
			}

			return data;
		});
	}

	private SqlBuilder getSumlogSqlBuilder(long orgId, long bookTypeId, long periodId,
			LogList<CashflowKey> logList) {
		SqlBuilder builder = new SqlBuilder();

		// fassgrpid is the alias getSumLogPk(ResultSet) reads; fcount is the constant 1 read by
		// getSumData.
		builder.append(
				"select fid,forgid,fbooktypeid,fperiodid,faccountid,fcfitemid,fmaincfassgrpid fassgrpid,ftype,fdc,famount, 1 fcount from t_gl_cashflowsum where ");

		builder.append(" forgid = ?", orgId);
		builder.append(" and fbooktypeid = ?", bookTypeId);
		builder.append(" and fperiodid =?", periodId);

		String[] keys = getSumLogkeyField();
		// One set of distinct values per key column.
		Object[] param = new Object[5];

		for (int i = 0; i < keys.length; i++) {
			param[i] = new HashSet<>();
		}

		for (CashflowKey logKey : logList.getData().keySet()) {
			int i = 0;
			// The i-th key value goes to the i-th set, matching SUM_LOG_KEY.
			for (Object val : ((CashflowSumLogKey) logKey).getKeyValue()) {
				((Set<Object>) param[i]).add(val);
				++i;
			}
		}

		// Each column gets its own IN list, so the query also matches mixed combinations. Keys
		// (A1,C1) and (A2,C2) can fetch a stored (A1,C2); buildDetailParams ignores it because it
		// looks up only batch keys.
		for (int j = 0; j < keys.length; ++j) {
			builder.append(" and ");
			builder.appendIn(keys[j], ((Set<Object>) param[j]).toArray());
		}

		return builder;
	}

	/**
	 * SQL 对应键的值
	 */
	private String[] getSumLogkeyField() {

		return SUM_LOG_KEY;
	}

	public void addCashflowLog(LogList<CashflowKey> cashFlowLogList, Row row) {
		// Budget-account rows are dropped before voucher tracking, so they neither trigger a merge
		// nor change voucherId.
		if (isBudgetAcct(row)) {
			return;
		}
		// A new voucher id merges the previous voucher's logs and resets the per-voucher state;
		// this relies on rows being sorted by id.
		if (voucherId != -1 && voucherId != row.getLong("id")) {
			handleLogList(cashFlowLogList, this);
			resetVarData();
		}
		voucherId = row.getLong("id");
		Long entryid = row.getLong("entries.id");
		// Rows with no entry id carry only voucher header data.
		if (entryid == null || entryid == 0) {
			return;
		}
		String mainstatus = row.getString("mainstatus");
		String suppstatus = row.getString("suppstatus");
		boolean iscash = GLUtil.isCashAcct(row);
		// Cash entries are only recorded here for offsetting; handleLogList turns them into logs.
		if (iscash) {
			addCashInfo(row);
		}
		boolean isPl = GLUtil.isPLAcct(row.getLong("entries.account.accounttype"));
		// Statuses "3", "2" and "1" behave the same when a main item is set; without one, only "2"
		// and "1" fall back to an entry amount.
		if ("3".equals(mainstatus)) {
			Long mainCFId = row.getLong("maincfitem");
			if (mainCFId > 0) {
				BigDecimal mainAmt = row.getBigDecimal("maincfamount");
				addMaincfLog(row, mainAmt);
				dealSuppCashLog(row, mainCFId, mainAmt, iscash, isPl);
			}
		} else if ("2".equals(mainstatus) || "1".equals(mainstatus)) {
			Long mainCFId = row.getLong("maincfitem");
			if (mainCFId > 0) {
				BigDecimal mainAmt = row.getBigDecimal("maincfamount");
				addMaincfLog(row, mainAmt);
				dealSuppCashLog(row, mainCFId, mainAmt, iscash, isPl);
			} else if (!iscash) {
				// Fallback amount is credit minus debit; debit 0 and credit 80 gives 80.
				addMaincfLog(row, row.getBigDecimal("creditlocal").subtract(row.getBigDecimal("debitlocal")));
			}
		} else if (!iscash && "3".equals(suppstatus)) {
			Long suppCFId = row.getLong("suppcfitem");
			if (suppCFId > 0) {
				addSuppLog(row, row.getBigDecimal("suppcfamount"));
			}
		} else if (!iscash && !"0".equals(suppstatus) && !isPl) {
			addSuppLog(row, row.getBigDecimal("creditlocal").subtract(row.getBigDecimal("debitlocal")));
		}

		// getVouSet excludes sourcetype "1", so during reCalculate every P&L entry gets a profit
		// log.
		boolean isProfitVch = "1".equals(row.getString("sourcetype"));

		if (!isProfitVch && isPl) {
			BigDecimal profitAmt = row.getBigDecimal("creditlocal").subtract(row.getBigDecimal("debitlocal"));
			addProfitCashflowLog(row, profitAmt);
		}

		if (iscash || isPl) {
			hasCashOrPLAcct = true;
		}

	}

	public void handleLogList(LogList<CashflowKey> cashFlowLogList, CashflowSumCalculator logCal) {
		// A voucher with no cash or P&L entry contributes nothing; its buffered logs are dropped
		// at the next reset.
		if (!hasCashOrPLAcct) {
			return;
		}
		// 现金类科目借方、贷方均有发生额
		if (logCal.cashDebitTotalAmt.compareTo(BigDecimal.ZERO) != 0
				&& logCal.cashCreditTotalAmt.compareTo(BigDecimal.ZERO) != 0) {
			// Mixed cash directions are netted entry by entry in calCashAcctLog.
			calCashAcctLog(logCal);
		} else if (logCal.cashCreditTotalAmt.compareTo(BigDecimal.ZERO) != 0) {
			// Cash credits only means outflow, so every buffered key gets direction "-1"; debits
			// only, or no cash totals at all, leads to "1" below.
			tempLogList.getData().forEach((k, v) -> {
				((CashflowSumLogKey) k).setDc("-1");
			});
		} else {
			tempLogList.getData().forEach((k, v) -> {
				((CashflowSumLogKey) k).setDc("1");
			});
		}

		// The voucher's logs are merged into the batch list through LogList.add.
		cashFlowLogList.add(tempLogList);
	}

	private void calCashAcctLog(CashflowSumCalculator logCal) {
		// Net cash movement of the voucher, debit total minus credit total.
		BigDecimal amt = logCal.cashDebitTotalAmt.subtract(logCal.cashCreditTotalAmt);
		// Net inflow. Example: debits [100, 50] and credit [120] give net 30. Debit 100 is logged
		// at 100 with "-1", leaving 20; debit 50 is logged at 20 with "-1" and the loop stops;
		// credit 120 is logged with "1".
		if (amt.compareTo(BigDecimal.ZERO) > 0) {
			tempLogList.getData().forEach((k, v) -> {
				((CashflowSumLogKey) k).setDc("1");
			});
			BigDecimal difAmt = logCal.cashCreditTotalAmt;
			for (Tuple<CashflowSumLogKey, CashflowSumLog> tuple : logCal.cashDebitInfo) {
				CashflowSumLog item2 = tuple.item2;
				// Once the remaining credit fits within an entry, that entry takes only the
				// remainder, and later debit entries are not logged.
				if (difAmt.compareTo(item2.getAmount()) <= 0) {
					addCashAcctLog(tuple.item1, item2, difAmt, "-1");
					break;
				}
				addCashAcctLog(tuple.item1, item2, item2.getAmount(), "-1");
				difAmt = difAmt.subtract(item2.getAmount());
			}
			for (Tuple<CashflowSumLogKey, CashflowSumLog> tuple : logCal.cashCreditInfo) {
				addCashAcctLog(tuple.item1, tuple.item2, tuple.item2.getAmount(), "1");
			}
		} else {
			// Net zero or outflow mirrors the branch above: credits absorb the debit total and the
			// debits are logged in full with "-1".
			tempLogList.getData().forEach((k, v) -> {
				((CashflowSumLogKey) k).setDc("-1");
			});
			BigDecimal difAmt = logCal.cashDebitTotalAmt;
			for (Tuple<CashflowSumLogKey, CashflowSumLog> tuple : logCal.cashCreditInfo) {
				CashflowSumLog item2 = tuple.item2;
				if (difAmt.compareTo(item2.getAmount()) <= 0) {
					addCashAcctLog(tuple.item1, item2, difAmt, "1");
					break;
				}
				addCashAcctLog(tuple.item1, item2, item2.getAmount(), "1");
				difAmt = difAmt.subtract(item2.getAmount());
			}
			for (Tuple<CashflowSumLogKey, CashflowSumLog> tuple : logCal.cashDebitInfo) {
				addCashAcctLog(tuple.item1, tuple.item2, tuple.item2.getAmount(), "-1");
			}

		}
		
	}

	/**
	 * Overwrites the log's amount and the key's direction before buffering, so the amount logged
	 * is the offset share, not the entry total.
	 */
	private void addCashAcctLog(CashflowSumLogKey logKey, CashflowSumLog cashflowLog, BigDecimal amt, String dc) {
		cashflowLog.setAmount(amt);
		logKey.setDc(dc);
		tempLogList.add(logKey, cashflowLog);
	}

	private void addCashInfo(Row row) {
		BigDecimal debit = row.getBigDecimal("debitlocal");
		// An entry with a nonzero debit counts only as a debit; otherwise its credit, even zero,
		// goes to the credit list.
		if (debit.compareTo(BigDecimal.ZERO) != 0) {
			cashDebitTotalAmt = cashDebitTotalAmt.add(debit);
			// Cash keys carry cash flow item 0, assistant group 0 and the CASHITEM type.
			cashDebitInfo.add(new Tuple<>(getSumLogPk(row, 0L, 0l, CashStatusType.CASHITEM.getValue()),
					getSumLogData(row, row.getBigDecimal("debitlocal"))));
		} else {
			BigDecimal credit = row.getBigDecimal("creditlocal");
			cashCreditTotalAmt = cashCreditTotalAmt.add(credit);
			cashCreditInfo.add(new Tuple<>(getSumLogPk(row, 0L, 0l, CashStatusType.CASHITEM.getValue()),
					getSumLogData(row, credit)));
		}

	}

	private void dealSuppCashLog(Row row, long mainCFId, BigDecimal mainAmt, boolean iscash, boolean isPl) {
		long suppCfId = row.getLong("suppcfitem");
		// An explicit supplementary item takes precedence over amounts derived from the main item.
		if (suppCfId > 0) {
			addSuppLog(row, row.getBigDecimal("suppcfamount"));
		} else {
			// Looked up by maincfitem id, not master id; a missing item skips both derived cases.
			DynamicObject mainItem = this.batchLoadCfItem().get(mainCFId);
			if (!iscash && !isPl && mainItem != null && mainItem.getBoolean("isdealactivity")) {
				// Direction "o" negates the amount: 200 becomes -200.
				if ("o".equals(mainItem.getString("direction"))) {
					mainAmt = mainAmt.negate();
				}
				addSuppLog(row, mainAmt);
			} else if (isPl && mainItem != null && !mainItem.getBoolean("isdealactivity")) {
				// A P&L entry whose main item is not a deal activity logs debit minus credit.
				addSuppLog(row, row.getBigDecimal("debitlocal").subtract(row.getBigDecimal("creditlocal")));
			}
		}

	}

	private void addMaincfLog(Row row, BigDecimal amount) {

		CashflowSumLogKey maincfKey = createMainCfKey(row);
		CashflowSumLog mainFlowLog = getSumLogData(row, amount);
		tempLogList.add(maincfKey, mainFlowLog);
	}

	private void addSuppLog(Row row, BigDecimal amount) {

		CashflowSumLogKey suppFlowKey = createSuppCfKey(row);
		CashflowSumLog suppFlowLog = getSumLogData(row, amount);
		tempLogList.add(suppFlowKey, suppFlowLog);
	}

	private void addProfitCashflowLog(Row row, BigDecimal profitAmt) {
		Long orgId =row.getLong("org");
		// Profit item of the voucher's org, cached per thread.
		DynamicObject	profitItem = getProfitItem(orgId);
		if (profitItem == null) {
			return;
		}
		// The master id is used as the item id, as the main and supplementary keys are built from
		// master ids.
		long profitItemId = profitItem.getLong("masterid");
		CashflowSumLogKey cashFlowKey = getSumLogPk(row, profitItemId, 0L, CashStatusType.PROFIT.getValue());
		CashflowSumLog cashFlowLog = getSumLogData(row, profitAmt);
		tempLogList.add(cashFlowKey, cashFlowLog);
	}

	// 获取直接结转损益的现金流量项目
	private DynamicObject getProfitItem(long orgId){
		Map<Long,DynamicObject> profitMap = (Map<Long,DynamicObject>)ThreadCache.get(VCH_CASH_PROFITITEM);
		if(null==profitMap){
			profitMap = new HashMap<Long,DynamicObject>();
			DynamicObject profitItem = this.loadProfitItem(orgId);
			// Null results are cached too, since the check below uses containsKey, so an org
			// without a profit item is queried once per thread.
			profitMap.put(orgId, profitItem);
			ThreadCache.put(VCH_CASH_PROFITITEM, profitMap);
			return profitItem;
		} else if(!profitMap.containsKey(orgId)){
			DynamicObject profitItem = this.loadProfitItem(orgId);
			profitMap.put(orgId, profitItem);
			ThreadCache.put(VCH_CASH_PROFITITEM, profitMap);
			return profitItem;
		} else{
			return profitMap.get(orgId);
		}

	}

	private	DynamicObject loadProfitItem(long orgId){

        // Limits the lookup to cash flow items visible to the org as base data.
        QFilter fid = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);

        // Selects the item flagged isprefit = "1"; loadSingleFromCache returns a single object.
        DynamicObject profitItem = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem",
                new QFilter[]{new QFilter("isprefit", "=", "1"), fid});
		return profitItem;
	}

	private CashflowSumLog getSumLogData(Row rs, BigDecimal amount) {
		CashflowSumLog log = new CashflowSumLog();
		log.setAmount(amount);
		// Each entry counts once.
		log.setCount(1);
		// Voucher id, entry id, booked date and amount are stored here and later become detail
		// rows in buildDetailParams.
		log.addVoucherInfo(rs.getLong("id"), rs.getLong("entries.id"), rs.getDate("bookeddate"), amount);

		return log;
	}

	private CashflowSumLogKey createMainCfKey(Row row) {
		// Main keys use the main item's master id and the entry's main assistant group.
		return getSumLogPk(row, row.getLong("mcfmasterid"), row.getLong("maincfassgrp"),
				CashStatusType.MAINITEM.getValue());
	}

	private CashflowSumLogKey createSuppCfKey(Row row) {
		// Supplementary keys never carry an assistant group.
		return getSumLogPk(row, row.getLong("scfmasterid"), 0L, CashStatusType.SUPPITEM.getValue());
	}

	private CashflowSumLogKey getSumLogPk(Row rs, long cfitemid, long assgrpid, String type) {

		// The direction starts as "0" and is set to "1" or "-1" before the logs leave tempLogList.
		return new CashflowSumLogKey(cfitemid, 0L, assgrpid, rs.getLong("account"), type, "0",
				Collections.emptyList());
	}

	private CashflowSumLogKey getSumLogPk(ResultSet rs) throws SQLException {

		// Built from the stored direction, so these keys equal in-memory keys with the same
		// values.
		return new CashflowSumLogKey(rs.getLong("fcfitemid"), 0L, rs.getLong("fassgrpid"), rs.getLong("faccountid"),
				rs.getString("ftype"), rs.getString("fdc"), Collections.emptyList());
	}

	protected CashflowData getSumData(ResultSet rs) throws SQLException {
		CashflowData data = new CashflowData(rs.getLong("fid"));
		data.setPeriodId(rs.getLong("fperiodid"));
		data.setAmount(rs.getBigDecimal("famount"));
		data.setCount(rs.getInt("fcount"));
		data.setAcctId(rs.getLong("faccountid"));

		return data;
	}

	/**
	 * 获取当期需要更新的凭证
	 */
	private DataSet getVouSet(long orgId, long bookTypeId, long periodId) {

		// Each filter below narrows the voucher query.
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
		QFilter periodFilter = new QFilter("period", "=", periodId);
		QFilter statusFilter = new QFilter("billstatus", "in", new String[] { "B", "C" });
		QFilter sourceTypeFilter = new QFilter("sourcetype", "!=", "1");
		// Supplementary statuses outside "0" to "3" are never read.
		QFilter suppsFilter = new QFilter("suppstatus", "in", new String[] { "0", "1", "2", "3" });
		// Sorting by id keeps each voucher's entries contiguous, which addCashflowLog's
		// per-voucher grouping requires.
		DataSet vouSet = QueryServiceHelper.queryDataSet(CashflowSumCalculator.class.getName(), "gl_voucher",
				VOUCHER_SELECT, new QFilter[] { orgFilter, bookTypeFilter, periodFilter, statusFilter,
						suppsFilter, sourceTypeFilter },
				"id");

		return vouSet;
	}

	private boolean isBudgetAcct(Row row) {
		// Budget status comes from the account type's own accounttype field.
		return AccountType.isBudgetProp(row.getString("entries.account.accounttype.accounttype"));
	}

	private Map<Long, DynamicObject> batchLoadCfItem() {
		// Loaded once per instance; the null filter loads every cash flow item with direction,
		// isdealactivity and type.
		if (cfItemMapCache == null) {
			Map<Long, DynamicObject> cfItemMap = new HashMap<>(8);
			Map<Object, DynamicObject> resMap = BusinessDataServiceHelper.loadFromCache("gl_cashflowitem",
					"direction,isdealactivity,type", null);
			for (Entry<Object, DynamicObject> entry : resMap.entrySet()) {
				// Map keys are cast to Long, which assumes numeric ids.
				long id = (Long) entry.getKey();
				cfItemMap.put(id, entry.getValue());
			}
			cfItemMapCache = cfItemMap;
		}
		return cfItemMapCache;
	}

	private void resetVarData() {

		// voucherId is left as is because addCashflowLog sets it right after resetting.
		cashDebitInfo.clear();
		cashCreditInfo.clear();
		tempLogList.clear();
		cashDebitTotalAmt = BigDecimal.ZERO;
		cashCreditTotalAmt = BigDecimal.ZERO;
		hasCashOrPLAcct = false;
	}
}
