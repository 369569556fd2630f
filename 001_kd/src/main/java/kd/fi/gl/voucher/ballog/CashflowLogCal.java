/*
 * Turns voucher entry rows into cash-flow log records and batch-inserts them into
 * t_gl_cashflow_log. addCashflowLog receives rows grouped by voucher id. It buffers each voucher's
 * main, supplementary, profit and cash-account entries in tempLogList, keyed by CashflowLogKey.
 * When a new voucher id arrives, handleLogList sets account ids and debit/credit directions on
 * that buffer and moves it into the caller's list, and once the list passes the size limit
 * storeCashflowLog builds SQL parameters and writes it. The last voucher stays buffered until
 * handleLogList is called directly.
 */
package kd.fi.gl.voucher.ballog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.balcal.CashflowLog;
import kd.fi.gl.balcal.CashflowLogKey;
import kd.fi.gl.balcal.Key;
import kd.fi.gl.balcal.Log;
import kd.fi.gl.balcal.LogList;
import kd.fi.gl.comassist.ComassistContext;
import kd.fi.gl.comassist.ComassistMidTransterModel;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.CashStatusType;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.util.BookKey;

public class CashflowLogCal {

	/**
	 * ThreadCache key under which getProfitItem keeps its per-org map of profit cash-flow items,
	 * shared by every instance running on the same thread.
	 */
	private static final String VCH_CASH_PROFITITEM = "vch_cash_profititem";
	// "#" 替换为分析维度字段, "@" 替换为对应的占位符
	private static final String insertCashLogSql =
			"INSERT INTO t_gl_cashflow_log(FID,FCREATETIME,FVOUCHERID,FORGID,FBOOKTYPEID,FPERIODID,FVCHENTRYID,FCFITEMID,FCURRENCYID,FASSGRPID,FACCOUNTID,FTYPE,FDC,FBOOKEDDATE,"
					+ "#FAMOUNT,FCOUNT,FOPERATION,FCALCULATED) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?@)";

	/**
	 * Flush threshold for the caller's list: handleLogList writes and clears the list once its
	 * size goes above this value, so a write happens at 2001 entries, not at 2000.
	 */
	private static final int MAX_LOG_ITEM_SIZE = 2000;

	/**
	 * Id of the voucher whose rows are buffered; -1 means no row has been seen yet, so the first
	 * row does not trigger a handover.
	 */
	private long voucherId = -1;

	/**
	 * Holds the current voucher's logs only; resetVarData empties it after each handover.
	 */
	LogList tempLogList = new LogList();

	/**
	 * Set when any row of the current voucher is a cash or profit-and-loss account; if it stays
	 * false, handleLogList zeroes the account id on every buffered key.
	 */
	private boolean hasCashOrPLAcct = false;

	/**
	 * Cash-account keys with their debit amounts for the current voucher, in row order;
	 * calCashAcctLog walks them in that order when offsetting.
	 */
	private List<Tuple<CashflowLogKey, BigDecimal>> cashDebitInfo = new ArrayList<>();

	private List<Tuple<CashflowLogKey, BigDecimal>> cashCreditInfo = new ArrayList<>();

	/**
	 * Running sums of the cash debit and credit amounts; which of them is non-zero decides the
	 * branch handleLogList takes.
	 */
	private BigDecimal cashDebitTotalAmt = BigDecimal.ZERO;

	private BigDecimal cashCreditTotalAmt = BigDecimal.ZERO;

	/**
	 * Cash-flow items by id, loaded by batchLoadCfItem on first use and then kept for the life of
	 * the instance.
	 */
	private Map<Long, DynamicObject> cfItemMapCache;

	/**
	 * The log a row yields is picked from mainstatus and suppstatus. "3" uses the stored main
	 * item, or the supplementary item when there is no main one. "2" and "1" use the main item, or
	 * for a non-cash row without one, a main log of credit minus debit. Without those statuses,
	 * non-cash rows may add a supplementary log. Rows must arrive grouped by voucher id, or one
	 * voucher's logs are split over several handovers.
	 */
	public void addCashflowLog(int negate, LogList cashFlowLogList, Row row, long acctTableId, String voucherAction, ComassistContext context,Map<Long,BigDecimal> deductInfos) {
		// 预算科目不进行现金流量hash存储
        if (isBudgetAcct(row)) {
            return;
        }
		// Reaching a new voucher id hands the previous voucher's buffer to handleLogList, then
		// clears the buffer and totals before this row is processed.
		if (voucherId != -1 && voucherId != row.getLong("id")) {
			handleLogList(cashFlowLogList, this, negate, voucherAction);
			resetVarData();
		}

        voucherId = row.getLong("id");
        Long entryId = row.getLong("entries.id");
		String mainstatus = row.getString("mainstatus");
		String suppstatus = row.getString("suppstatus");
		boolean iscash = GLUtil.isCashAcct(row);
		if (iscash) {
			addCashInfo(row, acctTableId, context);
		}
		boolean isPl = GLUtil.isPLAcct(row.getLong("entries.account.accounttype").longValue());
		if ("3".equals(mainstatus)) {
			Long mainCFId = row.getLong("maincfitem");
			Long suppCFId = row.getLong("suppcfitem");
			if (mainCFId > 0L) {
			    BigDecimal mainAmt=row.getBigDecimal("maincfamount");
			    addMaincfLog(negate, row, context.getComassistTable(acctTableId), mainAmt);
			    dealSuppCashLog(negate, row, context.getComassistTable(acctTableId), mainCFId, mainAmt, iscash, isPl);
			}else if (suppCFId>0){
				addSuppLog(negate, row, context.getComassistTable(acctTableId), row.getBigDecimal("suppcfamount"));
			}
		} else if ("2".equals(mainstatus) || "1".equals(mainstatus)) {
			Long mainCFId = row.getLong("maincfitem");
			// 处理权责1态
			if (mainCFId > 0L) {
			    BigDecimal mainAmt=row.getBigDecimal("maincfamount");;
				addMaincfLog(negate, row, context.getComassistTable(acctTableId), mainAmt);
				dealSuppCashLog(negate, row, context.getComassistTable(acctTableId), mainCFId, mainAmt, iscash, isPl);
				// 对方现金流量项目参与现金流量分析
			} else if (!iscash) {
			    // Example: credit 0 and debit 500 give a main amount of -500.
			    BigDecimal mainAmt=row.getBigDecimal("creditlocal").subtract(row.getBigDecimal("debitlocal"));
                // On a reversal (negate -1) with a deduction map, the entry's deducted amount
                // replaces credit minus debit, and a missing or zero deduction adds no main log at
                // all; with no map the plain amount is used.
                if (negate == -1 && deductInfos != null) {
                    BigDecimal deductAmt = deductInfos.get(entryId);
                    if (deductAmt != null && deductAmt.compareTo(BigDecimal.ZERO) !=0){
                        mainAmt = deductAmt;
                        addMaincfLog(negate, row, context.getComassistTable(acctTableId), mainAmt);
                    }
                }else {
                    addMaincfLog(negate, row, context.getComassistTable(acctTableId), mainAmt);
                }
			}
		} else if (!iscash && "3".equals(suppstatus)) {
			Long suppCFId = row.getLong("suppcfitem");
			if (suppCFId > 0L) {
				addSuppLog(negate, row, context.getComassistTable(acctTableId), row.getBigDecimal("suppcfamount"));
			}
			// 收付实现制对方现金流量参与现金流量分析
		} else if (!iscash && !"0".equals(suppstatus) && !isPl) {
			addSuppLog(negate, row, context.getComassistTable(acctTableId),
					row.getBigDecimal("creditlocal").subtract(row.getBigDecimal("debitlocal")));
		}

		// Every P&L row, except in vouchers whose sourcetype is "1", also yields a profit log of
		// credit minus debit under the org's profit item.
		boolean isProfitVch = "1".equals(row.getString("sourcetype"));
		// 损益结转凭证不需要处理
		if (!isProfitVch && isPl) {
			BigDecimal profitAmt = row.getBigDecimal("creditlocal").subtract(row.getBigDecimal("debitlocal"));
			addProfitCashflowLog(row, negate, profitAmt, acctTableId, context);
		}
		// 记录凭证分录是否存在现金类科目/损益科目
		if (iscash || isPl)
			hasCashOrPLAcct = true;
	}

	/**
	 * 是否是预算科目
	 */
    private boolean isBudgetAcct(Row row) {
        return AccountType.isBudgetProp(row.getString("entries.account.accounttype.accounttype"));
    }

    /**
     * A row with its own supplementary item logs that item's stored amount. Otherwise the main
     * item's isdealactivity flag decides: non-cash, non-P&L rows derive the amount from the main
     * amount, and P&L rows use debit minus credit.
     */
    private void dealSuppCashLog(int negate, Row row, ComassistMidTransterModel table, long mainCFId,
            BigDecimal mainAmt, boolean iscash, boolean isPl) {
        long suppCfId = row.getLong("suppcfitem");
        if (suppCfId > 0) {
            addSuppLog(negate, row, table, row.getBigDecimal("suppcfamount"));
        }else {
            DynamicObject mainItem = batchLoadCfItem().get(mainCFId);
            if (!iscash && !isPl && mainItem.getBoolean("isdealactivity")) {
                // 处理对处项目方向
                if ("o".equals(mainItem.getString("direction"))) {
                    mainAmt = mainAmt.negate();
                }
                addSuppLog(negate, row, table, mainAmt);
                // 收付实现制对处无现流项目的损益科目 也要参与现金流分析
            } else if (isPl && !mainItem.getBoolean("isdealactivity")) {
                addSuppLog(negate, row, table, row.getBigDecimal("debitlocal").subtract(row.getBigDecimal("creditlocal")));
            }

        }
    }

    private void addMaincfLog(int negate, Row row, ComassistMidTransterModel table, BigDecimal amount) {
        CashflowLogKey maincfKey = createMainCfKey(negate, row, table);
        CashflowLog mainFlowLog = createCashLog(negate, amount);
        tempLogList.add(maincfKey, mainFlowLog);
    }

    private void addSuppLog(int negate, Row row, ComassistMidTransterModel table, BigDecimal amount) {
        CashflowLogKey suppFlowKey = createSuppCfKey(negate, row, table);
        CashflowLog suppFlowLog = createCashLog(negate, amount);
        tempLogList.add(suppFlowKey, suppFlowLog);
    }

    /**
     * Cash rows get no log here; their keys carry no item ids and are only collected with amounts
     * for calCashAcctLog. A row with zero debit goes to the credit side even when its credit is
     * also zero, which leaves the credit total unchanged.
     */
    private void addCashInfo(Row row, long acctTableId, ComassistContext context) {
		CashflowLogKey cashflowLogKey =
				new CashflowLogKey(row, 0, 0, context.getComassistTable(acctTableId), CashStatusType.CASHITEM.getValue());
		BigDecimal debit = row.getBigDecimal("debitlocal");
		if (debit.compareTo(BigDecimal.ZERO) != 0) {
			cashDebitTotalAmt = cashDebitTotalAmt.add(debit);
			cashDebitInfo.add(new Tuple(cashflowLogKey, row.getBigDecimal("debitlocal")));
		} else {
			BigDecimal credit = row.getBigDecimal("creditlocal");
			cashCreditTotalAmt = cashCreditTotalAmt.add(credit);
			cashCreditInfo.add(new Tuple(cashflowLogKey, credit));
		}
	}

	/**
	 * Clears all per-voucher state so the next voucher starts with empty lists, zero totals and
	 * the flag off.
	 */
	private void resetVarData() {
		cashDebitInfo.clear();
		cashCreditInfo.clear();
		tempLogList.clear();
		cashDebitTotalAmt = BigDecimal.ZERO;
		cashCreditTotalAmt = BigDecimal.ZERO;
		hasCashOrPLAcct = false;
	}

	/**
	 * Only the cash totals and lists are read from logCal, while the buffer and flag come from
	 * this instance; the internal call passes this object as logCal.
	 */
	public void handleLogList(LogList cashFlowLogList, CashflowLogCal logCal, int negate, String voucherAction) {
		if (!hasCashOrPLAcct) {
			// 如果凭证分录不存在现金类科目和损益科目, 即重置科目id
			tempLogList.getData().forEach((k, v) -> ((CashflowLogKey) k).setAccountId(0L));
		}
		// 如果借贷方现金分录都不为空,需要配平
		if (logCal.cashDebitTotalAmt.compareTo(BigDecimal.ZERO) != 0
				&& logCal.cashCreditTotalAmt.compareTo(BigDecimal.ZERO) != 0) {
			// When both cash sides are present, directions are set and cash entries are offset
			// against each other. With one side only, every buffered key takes that side's
			// direction: credit gives "-1", and anything else gives "1".
			calCashAcctLog(logCal, negate);
		} else if (logCal.cashCreditTotalAmt.compareTo(BigDecimal.ZERO) != 0) {
			// 贷方现金科目,方向是-1
			tempLogList.getData().forEach((k, v) -> ((CashflowLogKey) k).setDc("-1"));
		} else {
			// 借方现金科目
			tempLogList.getData().forEach((k, v) -> ((CashflowLogKey) k).setDc("1"));
		}
		cashFlowLogList.add(tempLogList);
		if (cashFlowLogList.size() > MAX_LOG_ITEM_SIZE) {
			storeCashflowLog(cashFlowLogList, voucherAction);
			cashFlowLogList.clear();
		}
	}

	/**
	 * The larger cash side sets the direction of the other logs, and the smaller side's total is
	 * spread over the larger side's entries in order. Example: debits 100 and 50 with credit 120
	 * give a difference of 30 > 0, so buffered keys get "1". The debits are logged as 100 and 20
	 * with "-1", and the credit as 120 with "1". Equal totals take the credit branch.
	 */
	private void calCashAcctLog(CashflowLogCal logCal, int negate) {
		BigDecimal amt = logCal.cashDebitTotalAmt.subtract(logCal.cashCreditTotalAmt);
		if (amt.compareTo(BigDecimal.ZERO) > 0) {
			// 借方大,对方信息方向为借方,自身信息方向为贷方
			tempLogList.getData().forEach((k, v) -> ((CashflowLogKey) k).setDc("1"));
			BigDecimal difAmt = logCal.cashCreditTotalAmt;
			for (Tuple<CashflowLogKey, BigDecimal> tuple : logCal.cashDebitInfo) {
				if (difAmt.compareTo(tuple.item2) <= 0) {
					addCashAcctLog(negate, tuple.item1, difAmt, "-1");
					break;
				} else {
					addCashAcctLog(negate, tuple.item1, tuple.item2, "-1");
					difAmt = difAmt.subtract(tuple.item2);
				}
			}
			for (Tuple<CashflowLogKey, BigDecimal> tuple : logCal.cashCreditInfo) {
				addCashAcctLog(negate, tuple.item1, tuple.item2, "1");
			}
		} else {
			// 贷方大,对方信息方向为贷方,自身信息方向为借方
			tempLogList.getData().forEach((k, v) -> ((CashflowLogKey) k).setDc("-1"));
			BigDecimal difAmt = logCal.cashDebitTotalAmt;
			for (Tuple<CashflowLogKey, BigDecimal> tuple : logCal.cashCreditInfo) {
				if (difAmt.compareTo(tuple.item2) <= 0) {
					addCashAcctLog(negate, tuple.item1, difAmt, "1");
					break;
				} else {
					addCashAcctLog(negate, tuple.item1, tuple.item2, "1");
					difAmt = difAmt.subtract(tuple.item2);
				}
			}
			for (Tuple<CashflowLogKey, BigDecimal> tuple : logCal.cashDebitInfo) {
				addCashAcctLog(negate, tuple.item1, tuple.item2, "-1");
			}
		}
	}

	private void addCashAcctLog(int negate, CashflowLogKey logKey, BigDecimal amt, String dc) {
		CashflowLog cashflowLog = createCashLog(negate, amt);
		logKey.setDc(dc);
		tempLogList.add(logKey, cashflowLog);
	}

	/**
	 * Loads gl_cashflowitem with no filter, keeping only direction, isdealactivity and type, and
	 * re-keys the result by Long id.
	 */
	private Map<Long, DynamicObject> batchLoadCfItem() {
        if (cfItemMapCache==null) {
            Map<Long, DynamicObject> cfItemMap=new HashMap<>(8);
            Map<Object, DynamicObject> resMap = BusinessDataServiceHelper.loadFromCache("gl_cashflowitem", "direction,isdealactivity,type",null);
            for (Map.Entry<Object, DynamicObject> entry : resMap.entrySet()) {
                long id = (Long) entry.getKey();
                cfItemMap.put(id, entry.getValue());
            }
            cfItemMapCache=cfItemMap;
        }
        return cfItemMapCache;
	}

	/**
	 * The main key carries the main item's master id and assist group, and its count is set to the
	 * negate value.
	 */
	private CashflowLogKey createMainCfKey(int negate, Row row, ComassistMidTransterModel table) {
		CashflowLogKey cashflowLogKey = new CashflowLogKey(row, row.getLong("mcfmasterid"), row.getLong("maincfassgrp"),
				table, CashStatusType.MAINITEM.getValue());
		cashflowLogKey.setCount(negate);
		return cashflowLogKey;
	}

	private CashflowLogKey createSuppCfKey(int negate, Row row, ComassistMidTransterModel table) {
		CashflowLogKey cashflowLogKey =
				new CashflowLogKey(row, row.getLong("scfmasterid"), 0, table, CashStatusType.SUPPITEM.getValue());
		cashflowLogKey.setCount(negate);
		return cashflowLogKey;
	}

	/**
	 * Each log starts with count 1 and the given amount; a negate of -1 calls the log's own
	 * negate().
	 */
	private CashflowLog createCashLog(int negate, BigDecimal amount) {
		CashflowLog cashFlowLog = new CashflowLog();
		cashFlowLog.setAmount(amount);
		cashFlowLog.setCount(1);
		if (negate==-1){
			cashFlowLog.negate();
		}
		return cashFlowLog;
	}

	/**
	 * Rows of an org without a profit item add nothing.
	 */
	private void addProfitCashflowLog(Row row, int negate, BigDecimal profitAmt, Long acctTableId,
			ComassistContext context) {
		Long orgId = row.getLong("org");
		DynamicObject profitItem = getProfitItem(orgId);
		if (profitItem == null){
			return;
		}
		long profitItemId = profitItem.getLong("masterid");
		CashflowLogKey cashFlowKey = new CashflowLogKey(row, profitItemId, 0, context.getComassistTable(acctTableId),
				CashStatusType.PROFIT.getValue());
		CashflowLog cashFlowLog = new CashflowLog();
		cashFlowLog.setAmount(profitAmt);
		cashFlowLog.setCount(1);
		if (negate==-1){
			cashFlowLog.negate();
		}
		tempLogList.add(cashFlowKey, cashFlowLog);
	}
	private DynamicObject getProfitItem(long orgId) {
		Map<Long, DynamicObject> profitMap =
				(Map<Long, DynamicObject>) ThreadCache.get(CashflowLogCal.VCH_CASH_PROFITITEM);
		if (null == profitMap) {
			profitMap = new HashMap<>();
			DynamicObject profitItem = loadProfitItem(orgId);
			profitMap.put(orgId, profitItem);
			ThreadCache.put(CashflowLogCal.VCH_CASH_PROFITITEM, profitMap);
			return profitItem;
		} else {
			// containsKey rather than a null check, so an org whose lookup returned null stays
			// cached as null and is not queried again on this thread.
			if (profitMap.containsKey(orgId))
				return profitMap.get(orgId);
			else {
				DynamicObject profitItem = loadProfitItem(orgId);
				profitMap.put(orgId, profitItem);
				ThreadCache.put(CashflowLogCal.VCH_CASH_PROFITITEM, profitMap);
				return profitItem;
			}
		}
	}

	/**
	 * Picks the single cash-flow item with isprefit = "1" among the base data available to the
	 * org.
	 */
	private DynamicObject loadProfitItem(long orgId) {
		QFilter fid = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
		DynamicObject profitItem = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem",
				new QFilter[] {new QFilter("isprefit", "=", "1"), fid});
		return profitItem;
	}

	/**
	 * Example with two common assist keys: "#" becomes "fcomassist1id,fcomassist2id," before
	 * FAMOUNT, and "@" adds ",?,?", so the column count and placeholder count grow together.
	 */
	private String getInsertCashLogSql() {
		int size = ComAssistTable.getMaxCommonAssistKeys().size();
		return insertCashLogSql.replace("#", dynComassistField(size)).replace("@", dynParam(size));
	}

	private String dynComassistField(int size) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= size; i++) {
			sb.append("fcomassist").append(i).append("id,");
		}
		return sb.toString();
	}

	private String dynParam(int size) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			sb.append(",?");
		}
		return sb.toString();
	}

	/**
	 * Each row binds id, creation time, every key value, amount, count, operation and false, in
	 * that order. The key values must therefore line up with the columns from FVOUCHERID through
	 * the last comassist column.
	 */
	private List<Object[]> getInsertCashflowParams(LogList logList, String operate) {
		Map<? extends Key, Log> balMap = logList.getData();
		// Book keys of all written logs build up in a thread-cached set, created on first use.
		Set<BookKey> bookSet = (Set<BookKey>) ThreadCache.get("vch_cash_log_book");
		if (bookSet == null) {
			bookSet = new HashSet<>(1);
			ThreadCache.put("vch_cash_log_book", bookSet);
		}
		List<Object[]> result = new ArrayList<>(balMap.size());
		// One id is generated per entry up front, but the index only advances for rows that are
		// written.
		long[] balLogIds = DB.genLongIds("t_gl_cashflow_log", balMap.size());
		int balLogIdIndex = 0;
		for (Map.Entry<? extends Key, Log> entry : balMap.entrySet()) {
			CashflowLog cashLog = (CashflowLog) entry.getValue();
			// Logs that CashflowLog.isZero reports as zero produce no row.
			if (cashLog.isZero()) {
				continue;
			}
			// 记录涉及的账簿ID
			bookSet.add(new BookKey((CashflowLogKey) entry.getKey()));

			Object[] groupKey = ((CashflowLogKey) entry.getKey()).getKeyValue();
			int size = 11 + groupKey.length;
			List<Object> params = new ArrayList<>(size);
			long id = balLogIds[balLogIdIndex++];
			params.add(id);
			params.add(new Date());
			for (int i = 0; i < groupKey.length; i++) {
				params.add(groupKey[i]);
			}
			params.add(cashLog.getAmount());
			params.add(cashLog.getCount());
			params.add(operate);
			params.add(false);
			result.add(params.toArray());
		}
		return result;
	}

	/**
	 * A null or empty list writes nothing, and no statement runs when every log in it is zero.
	 */
	public void storeCashflowLog(LogList cashFlowLogList, String voucherAction) {
		if (cashFlowLogList == null || cashFlowLogList.isEmpty()) {
			return;
		}
		List<Object[]> newCashParams = getInsertCashflowParams(cashFlowLogList, voucherAction);

		if (!newCashParams.isEmpty()) {
			DB.executeBatch(DBRoute.of("gl"), getInsertCashLogSql(), newCashParams);
		}
	}
}
