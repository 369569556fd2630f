/*
 * Validates and prepares the account on each voucher entry: presence, replacement with the version
 * in force, detail level, budget use, and manual-entry permission for API submissions. On success
 * it writes the resolved account and cash-flow main item back onto the entry or row and records
 * facts in shared state. The account's table and profit-and-loss flag go into a per-thread cache
 * for balance calculation, and master ids of accounts with the current-account check go into the
 * VoucherContext. The entry path first runs updateAccountVersion, which may swap the entry's
 * account and assistant group, and then re-reads the account from the context cache. The row path
 * skips version replacement and reads the account id straight from the row.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.ext.fi.accountref.AssGrpDefaultVal;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.option.VoucherOption;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.CfMainItemWrapper;
import kd.fi.gl.voucher.validate.VchDynWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.wrap.DynWrapper;

/**
 * 分录科目的初始化校验：必录、明细级、预算科目、手工录入及科目版本替换
 * 
 *
 */
public class AccountInitValidator implements IVchEntryValidator {

	@Override
	public boolean cancelValidate(ValidateResult vchValidateResult) {
		// Returning true once the result has failed tells the caller to stop running further
		// checks on this entry.
		return !vchValidateResult.isSuccess();
	}

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper,
			VchEntryWrapper vchEntryWrapper, VoucherContext voucherContext) {
		ValidateResult result = ValidateResult.create();
		AccountWrapper account = vchEntryWrapper.getAccount();
		if(account == null) {
			return result.setErrorMsg(ResManager.loadKDString("科目未填写", "AccountInitValidator_0", GLApp.instance.oppluginModule()));
		}

		// 更新科目版本
		Optional<String> error = updateAccountVersion(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
		// A failed version lookup is returned as the error, before any of the remaining account
		// checks run.
		if(error.isPresent()) {
			return result.setErrorMsg(error.get());
		}
		// Re-read from the context cache by the entry's account id, because updateAccountVersion
		// may have replaced the account on the entry. The cache must hold that id.
		account = voucherContext.getAccCache().get(vchEntryWrapper.getAccId());

		if(!account.isLeaf()) {
			return result.setErrorMsg(ResManager.loadKDString("非明细级科目，不允许提交。", "AccountInitValidator_2", GLApp.instance.oppluginModule()));
		}
		// 非预算凭证，则不允许使用预算科目
		if(!vchExtDataEntityWrapper.isBudget() && account.isBudget()) {
			return result.setErrorMsg(
					ResManager.loadKDString("此账簿未开启预算会计，无法录入预算科目。", "VoucherSaveValidator_21", GLApp.instance.oppluginModule()));
		}
		// 是否允许手工录入
		VoucherOption voucherOption = voucherContext.getVoucherOption();
		long entryId = vchEntryWrapper.getEntryId();
		// An entry counts as edited only when it has a positive id and was loaded from the
		// database, so a new entry with id 0 is never an edit.
		boolean isEdit = entryId > 0 && vchEntryWrapper.getDyn().getDataEntityState().getFromDatabase();
		boolean isFromApi = RequestContext.get().getClient().equals("api");
		// 当前不是编辑场景、是从api端提交，且未设置忽略手工录入控制
		boolean ignoreManual = voucherOption.isIgnoreManual();
		// The manual-entry flag is enforced only for API clients creating entries, and the voucher
		// option can switch it off.
		if(isFromApi && !isEdit && !ignoreManual) {
			// 科目如果没开启允许手工录入，则设置为不可提交
			if(!account.getBoolean("ismanual")) {
				return result.setErrorMsg(ResManager.loadKDString("不支持手工录入，请重新选择。", "AccountInitValidator_3", GLApp.instance.oppluginModule()));
			}
		}
		// 缓存科目的科目表及损益属性，供余额计算使用
		cacheForBalCalculate(account.getId(), account.getAccountTable(), account.isPl());
		// Store the re-read account on the entry so that later validators see the replaced
		// version.
		vchEntryWrapper.setAccount(account);
		// 针对现金流量项目
		CfMainItemWrapper cfMainItemWrapper =  voucherContext.getCfMainItemCache().get(vchEntryWrapper.getCfMainItemId());
		vchEntryWrapper.setCfMainItem(cfMainItemWrapper);
		if(account.isAccheck() == true) {
			// Besides the master id, the entry path also raises the context flag saying some
			// current-account entry exists. The row path below records only the master id.
			voucherContext.setExistsCurrentAccount(true);
			// 往来核算科目，缓存科目主ID
			voucherContext.addCurrentAccount(account.getMasterId());
		}
		return result;
	}

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper,
			VchEntryWrapper vchEntryWrapper, VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
		if(vchEntryWrapper != null) {
			return validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
		}
		ValidateResult result = ValidateResult.create();
		
		Row row = vchRowWrapper.getRow();
		// Column 7 of the row holds the account id, and 0 means none was entered. Unlike the entry
		// path, no version replacement happens here.
		long accId = row.getLong(7);
		if(accId == 0) {
			return result.setErrorMsg(ResManager.loadKDString("科目未填写", "AccountInitValidator_0", GLApp.instance.oppluginModule()));
		}
		AccountWrapper account = voucherContext.getAccCache().get(accId);
		if(!account.isLeaf()) {
			return result.setErrorMsg(ResManager.loadKDString("非明细级科目，不允许提交。", "AccountInitValidator_2", GLApp.instance.oppluginModule()));
		}
		// 非预算凭证，则不允许使用预算科目
		if(!vchExtDataEntityWrapper.isBudget() && account.isBudget()) {
			return result.setErrorMsg(
					ResManager.loadKDString("此账簿未开启预算会计，无法录入预算科目。", "VoucherSaveValidator_21", GLApp.instance.oppluginModule()));
		}
		
		// 缓存科目的科目表及损益属性，供余额计算使用
		cacheForBalCalculate(accId, account.getAccountTable(), account.isPl());
		vchRowWrapper.setAccount(account);
		// 针对现金流量项目
		CfMainItemWrapper cfMainItemWrapper =  voucherContext.getCfMainItemCache().get(row.getLong(14));
		// The cash-flow main item comes from the context cache, keyed by the row's column 14
		// value.
		vchRowWrapper.setCfMainItem(cfMainItemWrapper);
		if(account.isAccheck() == true) {
			// 往来核算科目，缓存科目主ID
			voucherContext.addCurrentAccount(account.getMasterId());
		}
		return result;
	}
	/**
	 * Decides whether the entry's account must be swapped for the version valid in the voucher's
	 * period and, if so, applies the swap and reconciles the assistant group. It returns an error
	 * message only when the current version cannot be found.
	 */
	private static Optional<String> updateAccountVersion(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper, VoucherContext voucherContext) {
		DynWrapper account = vchEntryWrapper.getAccount();
		long accountTableId = account.getLong("accounttable_id");
		long curAccountTableId = vchExtDataEntityWrapper.getAccountTable().getAcctTableID();
		// A different account table from the book's current one always forces replacement.
		boolean isTableVersion = accountTableId != curAccountTableId;			// 科目所在科目表与当前科目表是否不同
		VchDynWrapper vchDynWrapper = vchExtDataEntityWrapper.getVchDynWrapper();

		boolean reverse = vchDynWrapper.isReverse();							// 是否为冲销凭证
		DynWrapper periodDyn = vchDynWrapper.getPeriod();						// 当前凭证会计期间
		long orgId = vchDynWrapper.getOrgId();
		long periodId = vchDynWrapper.getPeriodId();
		AccountVersionReplaceParam param = new AccountVersionReplaceParam(orgId, account.getLong("masterid"), accountTableId,
				curAccountTableId, null, periodDyn.getDyn(), vchDynWrapper.getBookTypeId(), account.getDyn(), 0);
		// Replacement results are looked up in the context's cache by a key built from org, master
		// id and period. When that cache is absent, an empty map is created and stored on the
		// context so later entries share it.
		String accountKey = AccountRefUtils.getVersonKey(orgId,account.getLong("masterid"),periodId);
		
		Map<String,DynamicObject> accountReplaceMap = voucherContext.getAccountVersionUpdateCache();
		DynamicObject accountInfo = null;
		if(accountReplaceMap != null) {
			accountInfo = accountReplaceMap.get(accountKey);
		}else {
			accountReplaceMap = new HashMap<>(10);
			voucherContext.setAccountVersionUpdateCache(accountReplaceMap);
		}

		// Replacement happens when the table differs, or, for a voucher that is neither a reversal
		// nor a carry-over, when AccountRefUtils.checkDate holds for the account against the
		// period end date.
		if(isTableVersion || (!reverse && AccountRefUtils.checkDate(account.getDyn(), periodDyn.getDate("enddate")) && !vchExtDataEntityWrapper.isCarryOverVch())) {// 需要替换为当前版本科目
			AssGrpDefaultVal tableVersonDefaultAssgrp = null;
			if(Objects.isNull(accountInfo)) {
				// Assistant-group default values are taken from the parameter only for a table
				// change; otherwise null is passed on.
				if(isTableVersion) {
					tableVersonDefaultAssgrp = param.getAssgrpDefVal();
				}
				try {
					accountInfo = AccountRefUtils.getCurVersionAccount(param);
				} catch (KDBizException e) {
					// When the lookup throws, the message names the account number if one can be
					// resolved, otherwise the master id.
					Optional<String> accNumber = AccountRefUtils.getAccountNumber(param);
					Object accountNumber = accNumber.isPresent() ? accNumber.get() : account.getLong("masterid");
					return Optional.of(
							String.format(ResManager.loadKDString("该组织下找不到编码为：%s的科目数据。", "AccountInitValidator_1", GLApp.instance.oppluginModule()), accountNumber));
				}
			}
			DynamicObject assgrpReplace = null;
			// Assistant values are mapped only when both the old and the new account use
			// assistants. The entry's existing group is reused, or a new empty one is created, and
			// it is filled through the shared flex-value cache.
			if(account.getBoolean("isassist") && accountInfo.getBoolean("isassist")) {
				assgrpReplace = vchEntryWrapper.getFlexObj() == null ? null : vchEntryWrapper.getFlexObj().getDyn();
				if(assgrpReplace == null) {
					assgrpReplace = AccountRefUtils.createNewFlex();
				}
				Map<String,DynamicObject> assgrpReplaceMap =  voucherContext.getFlexValueUpdateCache();
				AccountRefUtils.getAssgrpReplace(assgrpReplace, accountInfo, orgId, account.getLong("masterid"),assgrpReplaceMap,tableVersonDefaultAssgrp,vchDynWrapper.getPeriodId());
			}
			vchEntryWrapper.setDynamicObject("account", accountInfo);
			// The new group is kept only if it ends up with a non-zero id. Otherwise, including
			// when no assistant mapping ran, the entry's group is cleared.
			if(assgrpReplace != null && assgrpReplace.getLong("id") != 0) {
				vchEntryWrapper.setDynamicObject("assgrp", assgrpReplace);
			}else {
				vchEntryWrapper.setDynamicObject("assgrp", null);// 清空分录的核算项目
			}
		}
		return Optional.empty();
	}
	private void cacheForBalCalculate(long accId, long accTabId, boolean isPl) {
		// The map lives in the thread cache under a fixed key, so entries validated on the same
		// thread share it. The first value stored for an account id is kept, and later calls do
		// not overwrite it.
		Map<Long, Tuple2<Long, Boolean>> accIdInfoCache =
				ThreadCache.get("BalanceUpdateUtil_acc_map", () -> new HashMap<>(128));
		if (!accIdInfoCache.containsKey(accId)) {
			// 记录科目的科目表及是否为损益类
			accIdInfoCache.put(accId, new Tuple2<>(accTabId, isPl));
		}
	}
}
