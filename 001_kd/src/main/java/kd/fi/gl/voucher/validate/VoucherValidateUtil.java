/*
 * Folds each voucher entry's amounts and account kinds into the VoucherEntriesSummary held by the
 * voucher wrapper, then turns the finished summary into the voucher's main and supplementary cash
 * flow table statuses and header totals. The two sumEntry overloads do the same accumulation for
 * two entry shapes: a VchEntryWrapper, or a VoucherRowWrapper read by column position. Either
 * overload must be called once per entry before setSummary, because setSummary reads the flags and
 * running totals they leave in the shared summary. setSuppStatus is the shared rule that compares
 * the designated supplementary amount with activity amount minus net profit.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.voucher.util.AmountAggregator;
import kd.fi.gl.wrap.DynWrapper;

public class VoucherValidateUtil {
	private VoucherValidateUtil(){}

	/**
	 * Updates the shared summary for one entry; calling it twice for the same entry would double
	 * every total and cash flow amount.
	 */
	public static void sumEntry(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper) {
		VoucherEntriesSummary summary = vchExtDataEntityWrapper.getVoucherEntriesSummary();
		AccountWrapper account = vchEntryWrapper.getAccount();
		boolean localSet = vchExtDataEntityWrapper.isLocalSet();
		BigDecimal debitLoc = vchEntryWrapper.getDebitLocAmt();
		BigDecimal creditLoc = vchEntryWrapper.getCreditLocAmt();

		// Each key calculator runs against this entry in list order, and the same key array goes
		// to every accumulator below, so debit, credit and extra aggregators group the entry under
		// identical keys.
		Object[] keys = vchExtDataEntityWrapper.getSumKeyCalcs().stream().map(c -> c.calc(vchEntryWrapper, vchExtDataEntityWrapper)).toArray();
		summary.getDebitLocTotal().accumulate(debitLoc, keys);
		summary.getCreditLocTotal().accumulate(creditLoc, keys);

		summary.getDebitOriTotal().accumulate(vchEntryWrapper.getDebitOriAmt(), keys);
		summary.getCreditOriTotal().accumulate(vchEntryWrapper.getCreditOriAmt(), keys);

		for (AmountAggregator amountAggregator : vchExtDataEntityWrapper.getLocalAmtAggregators()) {
			amountAggregator.sum(vchEntryWrapper, keys);
		}

		// Only the entry with sequence 1 sets the voucher description; if no entry has sequence 1,
		// the summary keeps whatever description it already held.
		if (1 == vchEntryWrapper.getSeq()) {
			summary.setVchDesc(vchEntryWrapper.getString("edescription"));
		}

		// 预算科目，不需要后续的校验处理。
		if (account.isBudget()) {
			return;
		}

		if (account.isJournal()) {
			summary.setExistJournalAccount(true);
		}

		// 是否存在现金科目。
		if (account.isCash()) {
			if (!summary.isExistsCashAccount()) {
				summary.setExistsCashAccount(true);
			}
			// Keeps the net cash movement as debit minus credit: a 100 debit and then a 30 credit
			// on cash accounts leaves 70, which setSummary compares with the designated main table
			// amount.
			summary.setCashAccountDebitTotal(summary.getCashAccountDebitTotal().add(debitLoc).subtract(creditLoc));
			// 本币为空时将现金流量主表和补充表设为不显示，if不需要继续执行下面逻辑。
			if (!localSet) {
				return;
			}
		}

		boolean isPlAccount = account.isPl();

		// 是否存在非现金非损益科目。
		if (!summary.isExistsNotCachNotPlAccount() && GLUtil.isNCashNPLAcct(account.getDyn())) {
			summary.setExistsNotCachNotPlAccount(true);
		}

		// 是否存在损益科目。
		if (!summary.isExistsPlAccount() && isPlAccount) {
			summary.setExistsPlAccount(true);
		}

		DynWrapper mainItem = vchEntryWrapper.getMainCfItem();
		BigDecimal mainCfAmt = vchEntryWrapper.getMainCfAmt();
		DynWrapper suppItem = vchEntryWrapper.getSuppCfItem();
		BigDecimal suppCfAmt = vchEntryWrapper.getSuppCfAmt();

		if (mainItem != null) {
			if (!summary.isMainCfDesignated()) {
				summary.setMainCfDesignated(true);
			}

			boolean in = true;
			// Items whose direction is "o" reduce the designated main amount and all others add to
			// it: an inflow item of 100 and an outflow item of 30 give 70, matching the cash net
			// of 70 above.
			if ("o".equals(mainItem.getString("direction"))) {
				summary.setDesiginatedMainAmt(summary.getDesiginatedMainAmt().subtract(mainCfAmt));
				in = false;
			} else {
				summary.setDesiginatedMainAmt(summary.getDesiginatedMainAmt().add(mainCfAmt));
			}
			boolean isDealActivity = mainItem.getBoolean("isdealactivity");

			// 是否存在指定损益类科目的现金流量项目。
			if (!summary.isMainCfDesignatedOnPlAcct() && isPlAccount) {
				summary.setMainCfDesignatedOnPlAcct(true);
			}

			// Only items flagged isdealactivity feed the activities amount, using the same inflow
			// or outflow sign as the main amount.
			if (isDealActivity) {
				BigDecimal amtOnActivities = summary.getAmtOnActivities();
				amtOnActivities = in ? amtOnActivities.add(mainCfAmt) : amtOnActivities.subtract(mainCfAmt);
				summary.setAmtOnActivities(amtOnActivities);
			}
		}

		// 本位币损益类科目的总额。
		if (isPlAccount) {
			// Profit is credit minus debit on profit and loss accounts, so a 200 revenue credit
			// adds 200 and a 50 expense debit subtracts 50.
			summary.setNetProfit(summary.getNetProfit().add(creditLoc).subtract(debitLoc));
		}

		if (suppItem != null) {
			// Supplementary amounts are added as they stand, with no direction sign.
			summary.setDesiginatedSuppAmt(summary.getDesiginatedSuppAmt().add(suppCfAmt));
			if (!summary.isSuppCfDesignated()) {
				summary.setSuppCfDesignated(true);
			}
		}
	}

	/**
	 * 汇总影响现金流量的分录字段。
	 * @param vchExtDataEntityWrapper 凭证扩展数据包装
	 * @param vchRowWrapper 当前行包装
	 * @param voucherContext 凭证信息
	 */
	public static void sumEntry(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext){
		// Mirrors the first overload step for step, except that the entry is a row whose sequence
		// and description are read by column position and whose cash flow items are plain
		// DynamicObjects.
		AccountWrapper account = vchRowWrapper.getAccount();
		boolean localSet = vchExtDataEntityWrapper.isLocalSet();

		BigDecimal debitLoc = vchRowWrapper.getDebitLocAmt();
		BigDecimal creditLoc = vchRowWrapper.getCreditLocAmt();

		VoucherEntriesSummary summary = vchExtDataEntityWrapper.getVoucherEntriesSummary();
		Object[] keys = vchExtDataEntityWrapper.getSumKeyCalcs().stream().map(c -> c.calc(vchRowWrapper, vchExtDataEntityWrapper)).toArray();
		summary.getDebitLocTotal().accumulate(debitLoc, keys);
		summary.getCreditLocTotal().accumulate(creditLoc, keys);

		summary.getDebitOriTotal().accumulate(vchRowWrapper.getDebitOriAmt(), keys);
		summary.getCreditOriTotal().accumulate(vchRowWrapper.getCreditOriAmt(), keys);

		for (AmountAggregator amountAggregator : vchExtDataEntityWrapper.getLocalAmtAggregators()) {
			amountAggregator.sum(vchRowWrapper, keys);
		}
		// 第一行摘要作为最终摘要
		if ("1".equals(vchRowWrapper.getString(9))){
			summary.setVchDesc(vchRowWrapper.getString(27));
		}

		// 预算科目，不需要后续的校验处理。
		if (account.isBudget()) {
			return;
		}

		if (account.isJournal()) {
			summary.setExistJournalAccount(true);
		}

		// 是否存在现金科目。
		if (account.isCash()) {
			if (!summary.isExistsCashAccount()){
				summary.setExistsCashAccount(true);
			}
			summary.setCashAccountDebitTotal(summary.getCashAccountDebitTotal().add(debitLoc).subtract(creditLoc));
			// 本币为空时将现金流量主表和补充表设为不显示，if不需要继续执行下面逻辑。
			if (!localSet){
				return;
			}
		}
		boolean isPlAccount = account.isPl();

		// 是否存在非现金非损益科目。
		if (!summary.isExistsNotCachNotPlAccount() && GLUtil.isNCashNPLAcct(account.getDyn())) {
			summary.setExistsNotCachNotPlAccount(true);
		}
		// 是否存在损益科目。
		if (!summary.isExistsPlAccount() && isPlAccount) {
			summary.setExistsPlAccount(true);
		}

		DynamicObject mainItem = vchRowWrapper.getMainCfItem();
		BigDecimal mainCfAmt = vchRowWrapper.getMainCfAmt();
		DynamicObject suppItem = vchRowWrapper.getSuppCfItem();
		BigDecimal suppCfAmt = vchRowWrapper.getSuppCfAmt();

		if (mainItem != null) {
			if (!summary.isMainCfDesignated()) {
				summary.setMainCfDesignated(true);
			}

			boolean in = true;
			if ("o".equals(mainItem.getString("direction"))) {
				summary.setDesiginatedMainAmt(summary.getDesiginatedMainAmt().subtract(mainCfAmt));
				in = false;
			} else {
				summary.setDesiginatedMainAmt(summary.getDesiginatedMainAmt().add(mainCfAmt));
			}
			boolean isDealActivity = mainItem.getBoolean("isdealactivity");

			// 是否存在指定损益类科目的现金流量项目。
			if (!summary.isMainCfDesignatedOnPlAcct() && isPlAccount) {
				summary.setMainCfDesignatedOnPlAcct(true);
			}

			if (isDealActivity) {
				BigDecimal amtOnActivities = summary.getAmtOnActivities();
				amtOnActivities = in ? amtOnActivities.add(mainCfAmt) : amtOnActivities.subtract(mainCfAmt);
				summary.setAmtOnActivities(amtOnActivities);
			}
		}
		// 本位币损益类科目的总额。
		if (isPlAccount) {
			summary.setNetProfit(summary.getNetProfit().add(creditLoc).subtract(debitLoc));
		}
		if (suppItem != null) {
			summary.setDesiginatedSuppAmt(summary.getDesiginatedSuppAmt().add(suppCfAmt));
			if (!summary.isSuppCfDesignated()) {
				summary.setSuppCfDesignated(true);
			}
		}
	}

	/**
	 * Must run after every entry has been summed. It picks the main and supplementary statuses
	 * from the summary flags, then always writes the description and the local debit and credit
	 * totals to the voucher.
	 */
	public static void setSummary(VchExtDataEntityWrapper vchExtDataEntityWrapper) {
		VoucherEntriesSummary summary = vchExtDataEntityWrapper.getVoucherEntriesSummary();
		VchDynWrapper vchDynWrapper = vchExtDataEntityWrapper.getVchDynWrapper();
		boolean localSet = vchExtDataEntityWrapper.isLocalSet();

		// 损益凭证或结转凭证，不需要设置凭证的主表、补充表。
		if (vchExtDataEntityWrapper.isProfitVch() || vchExtDataEntityWrapper.isCarryOverVch()) {
			vchDynWrapper.set("mainstatus", "0");
			vchDynWrapper.set("suppstatus", "0");
		} else {
			if (summary.isExistsCashAccount()) {
				if (summary.isExistsPlAccount()) {// 若存在现金科目和损益科目。
					if (summary.isMainCfDesignated()) {
						// compareTo ignores scale, so a designated 70.00 matches a cash net of 70
						// and gives status 3.
						if (summary.getDesiginatedMainAmt().compareTo(summary.getCashAccountDebitTotal()) == 0) {
							vchDynWrapper.set("mainstatus", "3");// 已填写，且与分录上现金科目的金额相等。
						} else {
							vchDynWrapper.set("mainstatus", "2");// 已填写，但与分录上现金科目的金额不相等。
						}
						setSuppStatus(vchDynWrapper, summary);
					} else {
						vchDynWrapper.set("mainstatus", "1");// 未填写主表。
						// With no local currency the supplementary table cannot be filled, so it
						// is hidden instead of being checked.
						if (localSet) {
							setSuppStatus(vchDynWrapper, summary);
						} else {
							vchDynWrapper.set("suppstatus", "0");// 不显示，本币为空时补充表无法填写，故设为不显示。
						}
					}
				} else if (summary.isExistsNotCachNotPlAccount()) {// 若存在现金科目和非现金非损益科目
					if (summary.isMainCfDesignated()) {
						if (summary.getDesiginatedMainAmt().compareTo(summary.getCashAccountDebitTotal()) == 0) {
							vchDynWrapper.set("mainstatus", "3");// 已填写，且与分录上现金科目的金额相等。
						} else {
							vchDynWrapper.set("mainstatus", "2");// 已填写，但与分录上现金科目的金额不相等。
						}
					} else {
						vchDynWrapper.set("mainstatus", "1");// 未填写主表。
					}
					// Here the supplementary status is checked whether or not the main table was
					// filled; setSuppStatus itself hides it when a cash account exists without a
					// main table.
					setSuppStatus(vchDynWrapper, summary);
				} else {
					vchDynWrapper.set("mainstatus", "0");// 仅有现金科目，设凭证主表和补充表均为不显示。
					vchDynWrapper.set("suppstatus", "0");
				}
			} else if (summary.isExistsPlAccount()) {// 若存在损益科目。
				vchDynWrapper.set("mainstatus", "0");// 不显示。
				if (summary.isExistsNotCachNotPlAccount()) {// 且存在非现金非损益科目。
					setSuppStatus(vchDynWrapper, summary);
				} else {
					vchDynWrapper.set("suppstatus", "0");// 不存在非现金非损益科目，补充表不显示。
				}
			} else if (summary.isExistsNotCachNotPlAccount()) {// 若存在非现金非损益科目。
				// With neither cash nor profit accounts, the supplementary status uses the letter
				// codes a, b and c, and a filled table is expected to sum to zero.
				vchDynWrapper.set("mainstatus", "0");// 不显示。
				if (summary.isSuppCfDesignated()) {
					if (summary.getDesiginatedSuppAmt().compareTo(BigDecimal.ZERO) == 0) {
						vchDynWrapper.set("suppstatus", "c");// 已填写，且补充表金额合计为0。
					} else {
						vchDynWrapper.set("suppstatus", "b");// 已填写，但补充表金额合计不为0。
					}
				} else {
					vchDynWrapper.set("suppstatus", "a");// 未填写补充表。
				}
			} else {
				vchDynWrapper.set("mainstatus", "0");// 无现金科目、损益科目、非现金非损益科目，设凭证主表和补充表均为不显示。
				vchDynWrapper.set("suppstatus", "0");
			}
		}

		vchDynWrapper.set("vdescription", summary.getVchDesc());
		// Both totals are rounded to the local currency amount precision taken from the voucher.
		vchDynWrapper.set("debitlocamount", summary.getDebitLocTotal().getSum(vchDynWrapper.getLocCurAmtPrecision()));
		vchDynWrapper.set("creditlocamount", summary.getCreditLocTotal().getSum(vchDynWrapper.getLocCurAmtPrecision()));
	}

	/**
	 * 凭证补充信息校验结果设置:凭证是否需要补充表
	 * @param vchDynWrapper 凭证状态实体
	 * @param result 凭证统计实体
	 */
	private static void setSuppStatus(VchDynWrapper vchDynWrapper, VoucherEntriesSummary result) {
		// The expected supplementary amount is activity amount minus net profit: activities of 70
		// and net profit of 200 give -130, so a designated supplementary total of -130 counts as a
		// match.
		BigDecimal suppAmt = result.getAmtOnActivities().subtract(result.getNetProfit());
		// 需要填写且未填写补充表。
		if (suppAmt.compareTo(result.getDesiginatedSuppAmt()) != 0) {
			// 存在现金科目且未填写主表。
			if(result.isExistsCashAccount() && !result.isMainCfDesignated()){
				vchDynWrapper.set("suppstatus", "0");// 不显示，现金科目未填写主表时无法填写补充表。
			}else if(result.isSuppCfDesignated()) {
				vchDynWrapper.set("suppstatus", "2");// 已填写，但与影响损益的金额不相等。
			}else {
				vchDynWrapper.set("suppstatus", "1");// 未填写补充表。
			}
		}else{
			if (suppAmt.compareTo(result.getDesiginatedSuppAmt()) == 0) {
				// When the amounts match, status 3 needs a filled supplementary table; with
				// nothing filled, for example when both sides are zero, the table is hidden.
				if (result.isSuppCfDesignated()) {
					vchDynWrapper.set("suppstatus", "3");// 已填写，且与影响损益的金额相等。
				} else {
					vchDynWrapper.set("suppstatus", "0");// 不显示，不需要填写补充表
				}
			}else{
				vchDynWrapper.set("suppstatus", "1");// 未填写补充表。
			}
		}
	}
}
