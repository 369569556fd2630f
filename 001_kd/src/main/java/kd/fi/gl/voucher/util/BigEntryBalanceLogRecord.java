/*
 * Builds balance and cash-flow log items for the entries of the loaded vouchers, and accepts data
 * rows only when their entry id was captured from the vouchers' primary-key snapshots. The
 * constructor reads those ids from snapshots of table T_GL_VOUCHERENTRY, and process checks each
 * row's entries.id against them. addLog first gathers common-assist ids per account table into a
 * ComassistContext. It then adds, with sign 1, a balance log and cash-flow logs for every entry,
 * plus a profit cash-flow log for flagged accounts. The balance list is stored and cleared once it
 * passes 20000 items while adding; the cash-flow list is stored and cleared only when a
 * supplementary item is added past that size.
 */
package kd.fi.gl.voucher.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.business.vo.MetaField;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.balcal.BalanceLog;
import kd.fi.gl.balcal.BalanceLogKey;
import kd.fi.gl.balcal.CashflowLog;
import kd.fi.gl.balcal.CashflowLogKey;
import kd.fi.gl.balcal.LogList;
import kd.fi.gl.comassist.ComassistContext;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.CashFlowItemHelper;

public class BigEntryBalanceLogRecord extends BalanceLogRecord {
	/**
	 * Entry ids taken from the snapshots; process matches rows against this set, so it must be
	 * filled before any row is checked.
	 */
	private Set<Object> entryIds = new HashSet<>(100);

	public BigEntryBalanceLogRecord(Map<Long, DynamicObject> dataEntity) {
		super(dataEntity);
		// Filled in the constructor so the id set is complete before process can be called.
		this.initSnapshotIds();
	}

	public final void initSnapshotIds() {
		vchs.values().stream().forEach(x -> {
			// Keeps only snapshots of the entry table that carry ids; each one yields an array of
			// entry primary keys.
			List<Object[]> objects = x.getDataEntityState().getPkSnapshotSet().Snapshots.stream()
					.filter(y -> y.TableName.equalsIgnoreCase("T_GL_VOUCHERENTRY") && y.Oids != null).map(t -> t.Oids)
					.collect(Collectors.toList());
			objects.forEach(obj -> entryIds.addAll(Arrays.asList(obj)));
		});
	}

	@Override
	protected boolean process(Row row) {
		// The row id is boxed as a Long, so it matches only snapshot ids held as equal Long
		// values.
		return entryIds.contains(row.getLong("entries.id"));
	}

	@Override
	public void addLog(String voucherAction) {
		Map<Long, Tuple2<Long, Boolean>> accMap = getAccMap();
		boolean isSubmit = "submit".equals(voucherAction);
		// With no common-assist keys, collection is skipped and the context is initialised with an
		// empty map.
		int size = ComAssistTable.getMaxCommonAssistKeys().size();
		Map<Long, Map<Integer, Set<Long>>> map = size > 0 ? collectComAssistData(size) : new HashMap<>();
		ComassistContext context = new ComassistContext();
		context.init(map);
		for (DynamicObject obj : vchs.values()) {
			if (isSubmit) {
				// On submit, each voucher id handled here is removed from submitIds.
				submitIds.remove(obj.getLong("id"));
			}
			DynamicObjectCollection collection = obj.getDynamicObjectCollection("entries");
			for (DynamicObject entry : collection) {
				// t1 of the account info serves as the account-table id for every log; t2 decides
				// whether a profit cash-flow log is added.
				Tuple2<Long, Boolean> accInfo = getAcctInfo(accMap, entry.getLong("account.masterid"));
				addBalLog(1, balLogList, obj, entry, accInfo.t1, voucherAction, context);
				addCashflowLog(1, cashFlowLogList, obj, entry, accInfo.t1, voucherAction, context);
				boolean isProfitVch = "1".equals(obj.getString("sourcetype"));
				// The profit log is added only when sourcetype is not "1", t2 is TRUE and the book
				// and period permit it; for example creditlocal 100 and debitlocal 30 give
				// profitAmt 70.
				if (!isProfitVch && Boolean.TRUE.equals(accInfo.t2)
						&& CashFlowItemHelper.permitDesignCashflow(obj.getLong(GLField.id_("book")),
								obj.getLong(GLField.id_("period")))) {
					BigDecimal profitAmt = entry.getBigDecimal("creditlocal")
							.subtract(entry.getBigDecimal("debitlocal"));
					addProfitCashflowLog(obj, entry, cashFlowLogList, 1, profitAmt, accInfo.t1, context);
				}
			}
		}
		// Runs once, after every entry of every voucher has been logged.
		this.putToThreadCache();
	}

	protected Map<Long, Map<Integer, Set<Long>>> collectComAssistData(int size) {
		Map<Long, Map<Integer, Set<Long>>> map = new HashMap<>();
		for (DynamicObject obj : vchs.values()) {
			// The account table is read from the first entry's account, and all of this voucher's
			// entries are gathered under it.
			long accttable = obj.getDynamicObjectCollection("entries").get(0).getDynamicObject("account")
					.getLong(GLField.id_("accounttable"));
			Map<Integer, Set<Long>> setMap = map.computeIfAbsent(accttable, x -> new HashMap<>());
			// Slot i holds the ids from field comassisti; for example size 2 fills slots 1 and 2,
			// each a deduplicated set of the entries' ids.
			for (int i = 1; i <= size; i++) {
				for (DynamicObject entry : obj.getDynamicObjectCollection("entries")) {
					Set<Long> ids = setMap.computeIfAbsent(i, x -> new HashSet<>());
					ids.add(entry.getLong(GLField.id_("comassist" + i)));
				}
			}
		}
		return map;
	}

	/**
	 * negate -1 flips the sign of each log, and any other value keeps it; the main item is keyed
	 * with its assist group, the supplementary item with 0.
	 */
	protected static void addCashflowLog(int negate, LogList cashFlowLogList, DynamicObject vch, DynamicObject entry,
			long acctTableId, String voucherAction, ComassistContext context) {
		// 主现金流量项目
		Long mainCFId = entry.getLong(GLField.id_("maincfitem"));
		// An id of 0 or less means the entry has no main item, so no log is added.
		if (mainCFId > 0L) {
			CashflowLogKey cashFlowKey = new CashflowLogKey(vch, entry, entry.getLong("maincfitem.masterid"),
					entry.getLong(GLField.id_("maincfassgrp")), context.getComassistTable(acctTableId));
			CashflowLog cashFlowLog = new CashflowLog();
			cashFlowLog.setAmount(entry.getBigDecimal("maincfamount"));// 主现金流量金额
			cashFlowLog.setCount(1);
			if (negate == -1) {
				cashFlowLog.negate();
			}
			cashFlowLogList.add(cashFlowKey, cashFlowLog);
		}

		// 辅助现金流量项目
		Long suppCFId = entry.getLong(GLField.id_("suppcfitem"));
		if (suppCFId > 0L) {
			CashflowLog cashFlowLog = new CashflowLog();
			cashFlowLog.setAmount(entry.getBigDecimal("suppcfamount"));// 辅助现金流量金额
			cashFlowLog.setCount(1);
			if (negate == -1) {
				cashFlowLog.negate();
			}
			cashFlowLogList.add(new CashflowLogKey(vch, entry, entry.getLong("suppcfitem.masterid"), 0L,
					context.getComassistTable(acctTableId)), cashFlowLog);

			// Stores and clears the list once it holds more than 20000 items; this check runs only
			// when a supplementary item was added.
			if (cashFlowLogList.size() > 20000) {
				storeCashflowLog(cashFlowLogList, voucherAction);
				cashFlowLogList.clear();
			}
		}
	}

	protected static void addProfitCashflowLog(DynamicObject vch, DynamicObject entry, LogList cashFlowLogList,
			int negate, BigDecimal profitAmt, Long acctTableId, ComassistContext context) {
		Long orgId = vch.getLong(GLField.id_("org"));
		// 查找企业级本年利润发生额现金流量项目
		DynamicObject profitItem = getProfitItem(orgId);
		// Without an org-level profit item for the voucher's org, nothing is logged.
		if (profitItem == null) {
			return;
		}
		long profitItemId = profitItem.getLong("masterid");
		CashflowLogKey cashFlowKey = new CashflowLogKey(vch, entry, profitItemId, 0L,
				context.getComassistTable(acctTableId));
		CashflowLog cashFlowLog = new CashflowLog();
		cashFlowLog.setAmount(profitAmt);
		cashFlowLog.setCount(1);
		if (negate == -1) {
			cashFlowLog.negate();
		}
		cashFlowLogList.add(cashFlowKey, cashFlowLog);

	}

	protected void addBalLog(int negate, LogList balLogList, DynamicObject v, DynamicObject ve, long acctTableId,
			String voucherAction, ComassistContext context) {
		BalanceLogKey balKey = new BalanceLogKey(v, ve, context.getComassistTable(acctTableId));
		BalanceLog balLog = new BalanceLog();
		balLog.setCount(1);
		balLog.setDebitFor(ve.getBigDecimal("debitori"));
		balLog.setCreditFor(ve.getBigDecimal("creditori"));
		balLog.setDebitLocal(ve.getBigDecimal("debitlocal"));
		balLog.setCreditLocal(ve.getBigDecimal("creditlocal"));
		// 设置数量
		if ("1".equals(ve.getString("entrydc"))) {
			balLog.setDebitQty(ve.getBigDecimal("quantity"));
		} else {
			balLog.setCreditQty(ve.getBigDecimal("quantity"));
		}
		if (negate == -1) {
			balLog.negate();
		}
		// 设置多币别本位币
		for (LocalCurrencyConfigVO localCur : localCurList) {
			Collection<MetaField> voucherFields = localCur.getVoucherFields(MCT.DEBIT, MCT.CREDIT);
			for (MetaField field : voucherFields) {
				balLog.putMulLocalAmt(field, ve.getBigDecimal(field.getMetaId()));
			}
		}

		balLogList.add(balKey, balLog);

		// Same 20000-item limit as the cash-flow list; the list is stored together with the local
		// currency configs, then cleared.
		if (balLogList.size() > 20000) {
			this.storeBalanceLog(balLogList, voucherAction, localCurList);
			balLogList.clear();
		}
	}
}
