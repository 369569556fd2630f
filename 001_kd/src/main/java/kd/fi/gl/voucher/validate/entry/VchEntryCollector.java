/*
 * Runs once per voucher entry and adds voucher-level statistics to the shared
 * VchExtDataEntityWrapper for the summary validators that run later. It fills the entry count, the
 * debit and credit account number sets, the amount sums, the single-or-multi currency tracking,
 * the reciprocal account master ids, the per-side entry counts, the balance-sheet flags and the
 * notice flag. VoucherTypeControlValidator reads the counts and number sets, and ReciValidator
 * reads the master ids. The four-argument overload delegates to the three-argument one when an
 * entry wrapper is given. Otherwise it repeats most steps from a VoucherRowWrapper. Both paths
 * return an empty result and never reject.
 */
package kd.fi.gl.voucher.validate.entry;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.voucher.validate.VoucherValidateUtil;
import kd.fi.gl.wrap.DynWrapper;

public class VchEntryCollector implements IVchEntryValidator {
	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper,
								   VchEntryWrapper vchEntryWrapper, VoucherContext voucherContext) {
		
		// 借贷分录数
		vchExtDataEntityWrapper.setEntryCount(vchExtDataEntityWrapper.getEntryCount() + 1);
		
		// 收集借贷方科目编码
		if (0 == vchEntryWrapper.getDebitLocAmt().compareTo(BigDecimal.ZERO)) {
			vchExtDataEntityWrapper.getCreditAccNumSet().add(vchEntryWrapper.getAccNum());
		} else {
			vchExtDataEntityWrapper.getDebitAccNumSet().add(vchEntryWrapper.getAccNum());
		}
		
		// 本位币时原币金额=本位币金额
		Long currencyId = vchEntryWrapper.getCurrencyId();
		long locCurId = vchExtDataEntityWrapper.getVchDynWrapper().getLocCurId();
		// currencyId is a Long compared with a long, so it is unboxed, and a null currency id
		// throws NullPointerException.
		if (currencyId == locCurId) {
			// This runs before sumEntry, so any original amounts summed there already equal the
			// local amounts for local-currency entries.
			vchEntryWrapper.setDebitOriAmt(vchEntryWrapper.getDebitLocAmt());
			vchEntryWrapper.setCreditOriAmt(vchEntryWrapper.getCreditLocAmt());
		}
		
		// 统计借贷金额
		VoucherValidateUtil.sumEntry(vchExtDataEntityWrapper, vchEntryWrapper);
		
		// 统计币别和原币精度信息
		boolean multiCurrency = vchExtDataEntityWrapper.isMultiCurrency();
		Long currencyIdForCheckOriAmount = vchExtDataEntityWrapper.getCurrencyIdForCheckOriAmount();
		// A currency id of 0 means no currency has been recorded yet. For example, with entries in
		// currencies 1, 1 and 2, the first records 1 and its precision, and the second matches.
		// The third sets multiCurrency, after which no more comparisons are made. The precision
		// therefore always comes from the first entry.
		if (!multiCurrency && 0 == currencyIdForCheckOriAmount) {
			// 没有多币别，且首次记录币别
			vchExtDataEntityWrapper.setCurrencyIdForCheckOriAmount(currencyId);
			vchExtDataEntityWrapper.setOriAmtPrecision(vchEntryWrapper.getCurrency().getInt("amtprecision"));
		} else {
			if (!multiCurrency && !currencyIdForCheckOriAmount.equals(currencyId)) {
				// 有多币别，更新标志
				vchExtDataEntityWrapper.setMultiCurrency(true);
			}
		}
		
		// 收集往来核算账号
		List<Long> acAccMasterIdList = vchExtDataEntityWrapper.getAcAccMasterIdList();
		AccountWrapper account = vchEntryWrapper.getAccount();
		// Only accounts flagged accheck are added. The list keeps duplicates when several entries
		// share an account.
		if (account.isAccheck()) {
			acAccMasterIdList.add(account.getMasterId());
		}

		// 增加借贷分录计数,并且将借贷给分录打上借贷标识<entrydc>,方便后续使用
		int[] bits = vchExtDataEntityWrapper.getEntryCountWithDc();
		String entryDc = VoucherUtils.getEntryDc(vchEntryWrapper.getEntryDyn());
		vchEntryWrapper.set("entrydc",entryDc);
		// Index 0 counts entries whose entrydc is "1", and index 1 counts all others. entrydc is
		// written onto the entry first so later steps can read it.
		bits["1".equals(entryDc) ? 0 : 1]++;

		boolean onSheetAcc = account.isBw();
		// isBw true sets the off-balance-sheet flag, and false sets the on-balance-sheet flag.
		if (onSheetAcc) {
			vchExtDataEntityWrapper.setExistsOffBalanceSheetAccount(true);
		} else {
			vchExtDataEntityWrapper.setExistsOnBalanceSheetAccount(true);
		}
		
		//是否发送通知
		DynWrapper mainCfItem = vchEntryWrapper.getMainCfItem();
		// The flag is only ever set to true. Once set, the check is skipped for the remaining
		// entries.
		if (!vchExtDataEntityWrapper.getVchDynWrapper().isSendNotice()
				&& (account.isAcnotice() || (mainCfItem != null && mainCfItem.getBoolean("notice")))) {
			vchExtDataEntityWrapper.getVchDynWrapper().setSendNotice(Boolean.TRUE);
		}
		
		return ValidateResult.create();
	}
	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
			VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
		// When there is no entry wrapper, the row wrapper supplies the same statistics. This path
		// does not copy local amounts into original amounts, set entrydc or touch the notice flag.
		if (vchEntryWrapper != null) {
			return validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
		} else {
			// 借贷分录数
			vchExtDataEntityWrapper.setEntryCount(vchExtDataEntityWrapper.getEntryCount() + 1);

			// 收集借贷方科目编码
			if (0 == vchRowWrapper.getDebitLocAmt().compareTo(BigDecimal.ZERO)) {
				vchExtDataEntityWrapper.getCreditAccNumSet().add(vchRowWrapper.getAccount().getNumber());
			} else {
				vchExtDataEntityWrapper.getDebitAccNumSet().add(vchRowWrapper.getAccount().getNumber());
			}
			
			//填充附表现金流量项
			vchRowWrapper.setSuppCfItem(VoucherUtils.getCFitem(vchExtDataEntityWrapper.getOrgId(), vchRowWrapper.getSuppCfItemId()));

			// 统计借贷金额
			VoucherValidateUtil.sumEntry(vchExtDataEntityWrapper, vchRowWrapper, voucherContext);

			// 统计币别和原币精度信息
			Long currencyId = vchRowWrapper.getCurrencyId();
			boolean multiCurrency = vchExtDataEntityWrapper.isMultiCurrency();
			Long currencyIdForCheckOriAmount = vchExtDataEntityWrapper.getCurrencyIdForCheckOriAmount();
			if (!multiCurrency && 0 == currencyIdForCheckOriAmount) {
				// 没有多币别，且首次记录币别
				vchExtDataEntityWrapper.setCurrencyIdForCheckOriAmount(currencyId);
				// Precision comes from the row's currency precision rather than from a currency
				// object.
				vchExtDataEntityWrapper.setOriAmtPrecision(vchRowWrapper.getCurAmtPrecision());
			} else {
				if (!multiCurrency && !currencyIdForCheckOriAmount.equals(currencyId)) {
					// 有多币别，更新标志
					vchExtDataEntityWrapper.setMultiCurrency(true);
				}
			}

			// 收集往来核算账号
			List<Long> acAccMasterIdList = vchExtDataEntityWrapper.getAcAccMasterIdList();
			AccountWrapper account = vchRowWrapper.getAccount();
			if (account.isAccheck()) {
				acAccMasterIdList.add(account.getMasterId());
			}

			// 增加借贷分录计数
			BigDecimal creditLoc = vchRowWrapper.getCreditLocAmt();
			int[] bits = vchExtDataEntityWrapper.getEntryCountWithDc();
			// Here the side is chosen by the credit local amount. Zero credit counts in index 0
			// and anything else in index 1.
			if (creditLoc.signum() == 0) {
				bits[0]++;
			} else {
				bits[1]++;
			}

			boolean onSheetAcc = account.isBw();
			if (onSheetAcc) {
				vchExtDataEntityWrapper.setExistsOffBalanceSheetAccount(true);
			} else {
				vchExtDataEntityWrapper.setExistsOnBalanceSheetAccount(true);
			}

			return ValidateResult.create();
		}
	}
}
