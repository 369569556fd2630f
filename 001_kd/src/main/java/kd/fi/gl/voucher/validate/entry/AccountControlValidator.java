/*
 * Checks one voucher entry, given either as a loaded entry object or as a raw row, against its
 * account's control settings. First it checks the allowed debit/credit direction on local amounts,
 * then the entry currency against the account's currency mode. isEnable skips vouchers that are
 * period-end or carry-over vouchers, or whose synced source type comes from ending process. Both
 * validate overloads run the same ordered steps and return the first failure. The row overload
 * hands off to the entry overload whenever an entry wrapper is supplied, and the direction helper
 * writes its error into the result passed in and returns that same object.
 */
package kd.fi.gl.voucher.validate.entry;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.common.VoucherSourceType;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.relation.SyncVoucherSource;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

/**
 * 科目核算属性：控制核算属性时需要录入的约束
 *
 */
public class AccountControlValidator implements IVchEntryValidator {

	/**
	 * 验证结果为错误(已经无需再往后检查，return true)
	 */
	@Override
	public boolean cancelValidate(ValidateResult result) {
		return !result.isSuccess();
	}

	/**
	 * 期末处理、结转生成的凭证不检查科目核算属性
	 */
	@Override
	public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper, VoucherContext voucherContext) {
		// 如果是结转、汇兑生成，不检查
		SyncVoucherSource synSourceVoucher = voucherContext.getSyncVch().get(vchExtDataEntityWrapper.getId());
		// True only when a synced source record exists for this voucher id and its source type
		// counts as ending process. With no source record, the voucher is not excluded on this
		// ground.
		boolean srcVchIsNotEndingProcess = synSourceVoucher == null ? false //
				: VoucherSourceType.fromEndingProcess(synSourceVoucher.getSourceType());
		return  !vchExtDataEntityWrapper.isFinalProcessVch() //
				&& !vchExtDataEntityWrapper.isCarryOverVch() //
				&& !srcVchIsNotEndingProcess;
	}

	/**
	 * 期末处理、结转生成的凭证不检查科目核算属性
	 */
	@Override
	public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper, VoucherRowWrapper vchRowMapper, VoucherContext voucherContext) {
		// The row-level check ignores the row and applies the same voucher-level exclusion rules.
		return isEnable(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
	}

	/**
	 * 1、校验科目方向控制（套用）<p>
	 * 2、录入的币种必须在核算的币种中。
	 */
	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper, VoucherContext voucherContext) {
		ValidateResult result = ValidateResult.create();
		AccountWrapper account = vchEntryWrapper.getAccount();

		String directionControl = account.getString("accrualdirection");
		// Direction is checked before currency, so an entry that breaks both rules reports only
		// the direction error.
		ValidateResult dcResult = validateAccountDirectionControl(result, //
				vchEntryWrapper.getDebitLocAmt(), vchEntryWrapper.getCreditLocAmt(),
				directionControl);
		if(!dcResult.isSuccess()) {
			return dcResult;
		}

		String currencyCtrl = account.getAcctcurrency();
		long entryCurrencyId = vchEntryWrapper.getCurrencyId();
		// A currency id of 0 means no currency was chosen. It is rejected before the account's
		// currency mode is consulted, whatever that mode is.
		if( entryCurrencyId == 0) {
			//币种没有填写
			return result.setErrorMsg(
					ResManager.loadKDString("币种未填写", "AccountControlValidator_5", GLApp.instance.oppluginModule()));
		}
		// 指定核算的，核算币种要包含当前录入的币种
		if("descurrency".equals(currencyCtrl)){
			// In 'descurrency' mode the entry currency passes if it is in the account's list or
			// equals the voucher's local currency. For example, with list {2,3} and local currency
			// 1, currency 1 or 3 passes and currency 4 fails with its name in the message. An
			// empty list fails whatever the entry currency is.
			Set<Long> curIdList = account.getCurrencyPkList();
			if(curIdList.isEmpty()) {
				return result.setErrorMsg(ResManager.loadKDString("已指定币种核算，但未指定币种。", "AccountControlValidator_2", GLApp.instance.oppluginModule()));
			}else {
				if(!curIdList.contains(entryCurrencyId)) {
					// 是同一折本位币，也视为合法的值，无需录入
					if(entryCurrencyId != vchExtDataEntityWrapper.getVchDynWrapper().getLocCurId()) {
						return result.setErrorMsg(String.format(ResManager.loadKDString("核算的币种不包括%s", "AccountControlValidator_3", GLApp.instance.oppluginModule()), vchEntryWrapper.getCurrency().getString("name")));					
					}
				}
			}
		}else if("nocurrency".equals(currencyCtrl)) {// 不核算币种，则币种只能为本位币
			// In 'nocurrency' mode only the local currency is accepted. Any other mode value adds
			// no currency rule beyond the non-zero check.
			if(entryCurrencyId != vchExtDataEntityWrapper.getVchDynWrapper().getLocCurId()) {
				return result.setErrorMsg(
						ResManager.loadKDString("未指定币种核算，请使用本位币。", "VoucherSaveValidator_14", GLApp.instance.oppluginModule()));
			}
		}
		return result;
	}
	/**
	 * 1、校验科目方向控制（套用）<p>
	 * 2、录入的币种必须在核算的币种中。
	 */
	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper, VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
		// When an entry wrapper exists it takes priority and the row is not examined.
		if(vchEntryWrapper != null) {
			return validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
		}
		ValidateResult result = ValidateResult.create();
		AccountWrapper account = vchRowWrapper.getAccount();

		// Same steps as the entry overload, but reading from the row wrapper. Here the
		// currency-not-listed message does not name the currency.
		String directionControl = account.getAccrualdirection();
		ValidateResult dcResult = validateAccountDirectionControl(result, //
				vchRowWrapper.getDebitLocAmt(), vchRowWrapper.getCreditLocAmt(),
				directionControl);
		if(!dcResult.isSuccess()) {
			return dcResult;
		}

		String currencyCtrl = account.getAcctcurrency();
		long curId = vchRowWrapper.getCurrencyId();

		if( curId == 0) {
			return result.setErrorMsg(
					ResManager.loadKDString("币种未填写", "AccountControlValidator_5", GLApp.instance.oppluginModule()));
		}
		// 指定核算的，核算币种要包含当前录入的币种
		if("descurrency".equals(currencyCtrl)){
			Set<Long> curIdList = account.getCurrencyPkList();
			if(curIdList.isEmpty()){
				return result.setErrorMsg(ResManager.loadKDString("已指定币种核算，但未指定币种。", "AccountControlValidator_2", GLApp.instance.oppluginModule()));
			}
			if(!curIdList.contains(curId)) {
				if(curId != vchExtDataEntityWrapper.getVchDynWrapper().getLocCurId()){// 是同一折本位币，也视为合法的值，无需录入
					return result.setErrorMsg(
							ResManager.loadKDString("当前分录币种不包括在核算的币种中。", "AccountControlValidator_4", GLApp.instance.oppluginModule()));
				}
			}
		}else if("nocurrency".equals(currencyCtrl)) {// 不核算币种，则币种只能为本位币
			if(curId != vchExtDataEntityWrapper.getVchDynWrapper().getLocCurId()) {
				return result.setErrorMsg(
						ResManager.loadKDString("未指定币种核算，请使用本位币。", "VoucherSaveValidator_14", GLApp.instance.oppluginModule()));
			}
		}
		return result;
	}
	/**
	 * 校验科目的方向控制（套用）
	 */
	ValidateResult validateAccountDirectionControl(ValidateResult result, BigDecimal localDebit, BigDecimal localCredit, String directionControl) {
		// Null or zero amounts never trip the rule. With 'debit', a credit of 100 fails while a
		// credit of 0 or null passes, and a credit of -5 also fails since only a non-zero sign is
		// tested. Other direction values pass unchecked.
		if("debit".equals(directionControl) && localCredit != null && localCredit.signum() != 0) {
			return result.setErrorMsg(
					ResManager.loadKDString("方向控制为借方", "AccountControlValidator_0", GLApp.instance.oppluginModule()));
		}
		if("credit".equals(directionControl) && localDebit != null && localDebit.signum() != 0) {
			return result.setErrorMsg(
					ResManager.loadKDString("方向控制为贷方", "AccountControlValidator_1", GLApp.instance.oppluginModule()));
		}
		return result;
	}
}
