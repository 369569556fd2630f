/*
 * Computes the same Result as the in-memory calculator, but reads the voucher's entries from
 * storage by id under a sharding hint on t_gl_voucher keyed by that id. Cash-flow items and
 * accounts for the voucher's org are preloaded into maps. Ids missing from those maps are loaded
 * singly and added, so each is fetched at most once per call. The passed entity supplies only its
 * id, its org and the account table of its first entry that has an account; amounts come from the
 * stored rows. P&L is judged by pltype here.
 */
package kd.fi.gl.formplugin.voucher.cashflow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.util.GLUtil;

/**
 * 基于DataSet行查询计算凭证的现金流量信息
 */
public class DataSetRowCalculator implements ICashflowInfo {
	/**
	 * Account columns used both for the preload and for single lookups; the cash, budget-type and
	 * pltype checks read them.
	 */
	private static final String[] fields = { "id", "isbank", "iscash", "iscashequivalent", "accounttype",
			"pltype" };

	@Override
	public Result calCfInfo(DynamicObject voucher, boolean localSet) {
		BigDecimal cashtotalamt = BigDecimal.ZERO;
		BigDecimal pltotalamt = BigDecimal.ZERO;
		BigDecimal cashtotalused = BigDecimal.ZERO;
		BigDecimal pltotalused = BigDecimal.ZERO;

		int cashCount = 0;
		int plCount = 0;

		int nnCount = 0;
		boolean hasSupp = false;

		Map<Long, Boolean> plAcctMap = new HashMap<>();

		Map<Object, DynamicObject> cfMap = loadCashflow(voucher.getLong("org_id"));
		// Taken from the first entry that has an account; stays 0 when no entry has one.
		long accttableid = 0;
		for (DynamicObject obj : voucher.getDynamicObjectCollection("entries")) {
			if (obj.getDynamicObject("account") != null) {
				accttableid = obj.getDynamicObject("account").getLong("accounttable_id");
				break;
			}
		}
		Map<Long, DynamicObject> acctMap = loadAccount(voucher.getLong("org_id"), accttableid);

		long id = voucher.getLong("id");
		HintCondition hintId = new HintCondition("fid", "=", id);
		// try-with-resources closes the hint context after the loop, and the query and its
		// iteration both run inside the hint's scope.
		try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition[] { hintId })
				.prepareShardingIndex()) {
			// This local string shadows the static account field array within the block.
			String fields = String.join(",", "entries.account", "entries.maincfitem", "entries.maincfamount",
					"entries.suppcfitem", "entries.suppcfamount", "entries.debitlocal",
					"entries.creditlocal");
			DataSet dataSet = VoucherQueryUtils.queryDataSet(fields, new QFilter[] { new QFilter("id", "=", id) },
					null, -1);
			for (Row row : dataSet) {

				long acctId = row.getLong("entries.account");
				// An account id of 0 means the row has no account, so it adds only its main flow,
				// signed by the cached item's direction.
				if (acctId == 0) {
					// 无科目时，仅统计主流量
					long mainCFId = row.getLong("entries.maincfitem");
					if (mainCFId == 0) {
						continue;
					}
					DynamicObject mainCF = getCashflow(cfMap, mainCFId);
					BigDecimal mainCfamt = row.getBigDecimal("entries.maincfamount");
					if ("o".equals(mainCF.getString("direction"))) {
						// 主流量流出
						cashtotalused = cashtotalused.subtract(mainCfamt);
					} else {
						// 主流流入
						cashtotalused = cashtotalused.add(mainCfamt);
					}
					continue;
				}
				// Falls back to a single query when the preload missed the account. accounttype is
				// read here as a plain column value.
				DynamicObject acct = getAccount(acctMap, acctId);
				if (AccountType.isBudgetType(acct.getLong("accounttype"))) {
					continue;
				}

				if (GLUtil.isCashAcct(acct)) {
					// 现金类科目
					cashCount++;
					BigDecimal drLoc = row.getBigDecimal("entries.debitlocal");
					BigDecimal crLoc = row.getBigDecimal("entries.creditlocal");
					cashtotalamt = cashtotalamt.add(drLoc).subtract(crLoc);
					// localSet 为 false 时，现金类科目不参与后续流量统计
					if (!localSet) {
						continue;
					}
				}

				long maincfId = row.getLong("entries.maincfitem");
				if (maincfId != 0) {
					// 主流流量分析
					DynamicObject mainCF = getCashflow(cfMap, row.getLong("entries.maincfitem"));
					BigDecimal mainCfamt = row.getBigDecimal("entries.maincfamount");
					if ("o".equals(mainCF.getString("direction"))) {
						// 主流量流出
						cashtotalused = cashtotalused.subtract(mainCfamt);
					} else {
						// 主流流入
						cashtotalused = cashtotalused.add(mainCfamt);
					}
				}
				// 获取已使用补充流量
				BigDecimal suppCfamt = row.getBigDecimal("entries.suppcfamount");
				pltotalused = pltotalused.add(suppCfamt);

				boolean isPLAcct;
				if (plAcctMap.get(acctId) == null) {
					isPLAcct = DataSetRowCalculator.isPLAcct(acct);
					plAcctMap.put(acctId, isPLAcct);
				} else {
					isPLAcct = plAcctMap.get(acctId);
				}

				// A supplementary item counts as present when its id is above 0.
				if (!hasSupp) {
					hasSupp = row.getLong("entries.suppcfitem") > 0;
				}

				if (isPLAcct) {
					// 损益类科目
					plCount++;
					BigDecimal drLoc = row.getBigDecimal("entries.debitlocal");
					BigDecimal crLoc = row.getBigDecimal("entries.creditlocal");
					pltotalamt = pltotalamt.add(drLoc).subtract(crLoc);
				}

				if (!GLUtil.isCashAcct(acct) && !isPLAcct) {
					nnCount++;
				}

			}
		}

		Result result = new Result();
		result.setCashCount(cashCount);
		result.setPlCount(plCount);
		result.setNnCount(nnCount);
		result.setCashtotalamt(cashtotalamt);
		result.setPltotalamt(pltotalamt);
		result.setCashtotalused(cashtotalused);
		result.setPltotalused(pltotalused);
		result.setHasSupp(hasSupp);
		return result;
	}

	/**
	 * Checks the preloaded map first, then loads the item from cache with only its direction and
	 * stores it for later rows.
	 */
	private DynamicObject getCashflow(Map<Object, DynamicObject> cfMap, long cfId) {
		DynamicObject mainCF = cfMap.get(cfId);
		if (mainCF == null) {
			mainCF = BusinessDataServiceHelper.loadSingleFromCache(cfId, "gl_cashflowitem", "direction");
			cfMap.put(cfId, mainCF);
		}
		return mainCF;
	}

	/**
	 * Any pltype other than "0", including an absent one, counts as P&L. For example, "0" gives
	 * false, "1" gives true, and a null account gives false.
	 */
	public static boolean isPLAcct(DynamicObject acct) {
		if (acct == null) {
			return false;
		}

		return !"0".equals(acct.getString("pltype"));
	}

	/**
	 * Loads every cash-flow item visible to the org through the base-data filter, with only its
	 * direction, keyed by item id.
	 */
	private Map<Object, DynamicObject> loadCashflow(long orgId) {
		QFilter filter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
		return BusinessDataServiceHelper.loadFromCache("gl_cashflowitem", "direction", new QFilter[] { filter });
	}

	/**
	 * Same lookup-then-store pattern as getCashflow, querying bd_accountview by id with the static
	 * field list.
	 */
	private DynamicObject getAccount(Map<Long, DynamicObject> acctMap, long acctId) {
		DynamicObject mainCF = acctMap.get(acctId);
		if (mainCF == null) {
			QFilter fid = new QFilter("id", "=", acctId);
			mainCF = QueryServiceHelper.queryOne("bd_accountview", String.join(",", fields), new QFilter[] { fid });
			acctMap.put(acctId, mainCF);
		}
		return mainCF;
	}

	/**
	 * Preloads the accounts of the org and account table, keyed by account id; accttableId is 0
	 * when no entry had an account.
	 */
	private Map<Long, DynamicObject> loadAccount(long orgId, long accttableId) {
		return AccountUtils.loadAccounts(orgId, accttableId, true, new ArrayList<>(2), fields);
	}
}
