/*
 * Walks the entries of a voucher entity in memory and sums cash-flow figures into a Result. These
 * are the counts of cash, profit-and-loss and other account entries, and the net local amounts on
 * cash and P&L accounts. It also sums the signed main-flow amount used and the supplementary-flow
 * amount used, and notes whether any supplementary item is set. Entries on budget-type accounts
 * are skipped.
 */
package kd.fi.gl.formplugin.voucher.cashflow;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.util.GLUtil;

/**
 * 基于DataEntity计算凭证的现金流量信息
 */
public class DataEntityCalculator implements ICashflowInfo {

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

		// Template vouchers keep their entries under voucherentity, other vouchers under entries.
		String entryKey = voucher.getDataEntityType().getName().equals("gl_templatevoucher")
				? "voucherentity"
				: "entries";
		DynamicObjectCollection entries = voucher.getDynamicObjectCollection(entryKey);
		for (DynamicObject entry : entries) {
			DynamicObject acct = entry.getDynamicObject("account");
			// An entry without an account adds only its main flow: direction "o" subtracts,
			// anything else adds. For example, an outflow of 100 and an inflow of 30 leave
			// cashtotalused at -70.
			if (acct == null) {
				DynamicObject mainCF = entry.getDynamicObject("maincfitem");
				if (mainCF == null) {
					continue;
				}
				BigDecimal mainCfamt = entry.getBigDecimal("maincfamount");
				if ("o".equals(mainCF.getString("direction"))) {
					// 主流量流出
					cashtotalused = cashtotalused.subtract(mainCfamt);
				} else {
					// 主流流入
					cashtotalused = cashtotalused.add(mainCfamt);
				}
				continue;
			}
			if (AccountType.isBudgetType(acct.getLong("accounttype_id"))) {
				continue;
			}

			// Cash amounts are netted as debit minus credit: a debit of 500 and a credit of 200
			// give 300. When localSet is false, cash entries stop here and add nothing to used
			// flow, P&L totals or nnCount.
			if (GLUtil.isCashAcct(acct)) {
				// 现金类科目
				cashCount++;
				BigDecimal drLoc = entry.getBigDecimal("debitlocal");
				BigDecimal crLoc = entry.getBigDecimal("creditlocal");
				cashtotalamt = cashtotalamt.add(drLoc).subtract(crLoc);
				// localSet 为 false 时，现金类科目不参与后续流量统计
				if (!localSet) {
					continue;
				}
			}

			DynamicObject mainCF = entry.getDynamicObject("maincfitem");
			if (mainCF != null) {
				// 主流流量分析
				BigDecimal mainCfamt = entry.getBigDecimal("maincfamount");
				if ("o".equals(mainCF.getString("direction"))) {
					// 主流量流出
					cashtotalused = cashtotalused.subtract(mainCfamt);
				} else {
					// 主流流入
					cashtotalused = cashtotalused.add(mainCfamt);
				}
			}
			// 获取已使用补充流量
			BigDecimal suppCfamt = entry.getBigDecimal("suppcfamount");
			// suppcfamount is added for every entry that reaches here, whether or not it has a
			// supplementary item.
			pltotalused = pltotalused.add(suppCfamt);

			// The result is memoized per account id, so GLUtil.isPLAcct runs once per account. The
			// stored values are non-null, so a null lookup means the account has not been seen
			// yet.
			boolean isPLAcct;
			if (plAcctMap.get(acct.getLong("id")) == null) {
				isPLAcct = GLUtil.isPLAcct(acct);
				plAcctMap.put(acct.getLong("id"), isPLAcct);
			} else {
				isPLAcct = plAcctMap.get(acct.getLong("id"));
			}

			if (isPLAcct) {
				// 损益类科目
				plCount++;
				BigDecimal drLoc = entry.getBigDecimal("debitlocal");
				BigDecimal crLoc = entry.getBigDecimal("creditlocal");
				pltotalamt = pltotalamt.add(drLoc).subtract(crLoc);
			}
			// 存在补充流量
			if (!hasSupp) {
				hasSupp = entry.getDynamicObject("suppcfitem") != null;
			}

			// 既非现金类也非损益类科目
			if (!GLUtil.isCashAcct(acct) && !isPLAcct) {
				nnCount++;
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
}
