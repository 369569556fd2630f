/*
 * Moves account-current balance rows from their old accounts to the mapped new accounts, adding
 * one new row per old row. For each old row, collectAssvals decides whether its assist-group id
 * can be reused as is. If it can't, a new combination of assist values is built for it. All new
 * combinations are batch-saved into T_GL_ASSIST and their group ids are cached in the context's
 * assist cache. addInsertDatas then reads those cached ids, so saving must finish before any rows
 * are queued for insert.
 */
package kd.fi.gl.accountref.handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntireData.FlexData;
import kd.bos.entity.flex.FlexEntireData.FlexFieldDataType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.AssGrpDefaultVal;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.AcccurrentData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.reciprocal.FlexSaveService;

public class AcccurrentTransHandler extends AbstractBalDataHandler {

	@Override
	public void handle(SingleAccountRefContext context) {
		Collection<AbstractBalData> oldBalDatas = context.getOldBalDatas();
		AccountTableRef accountTableRef = context.getAcctTblRef();

		List<FlexEntireData> flexEntireDatas = new ArrayList<>(1024);
		List<AcccurrentData> newbalDatas = new ArrayList<>(1024);
		for (AbstractBalData oldData : oldBalDatas) {
			// The cast assumes every old balance row in this context is an AcccurrentData; any
			// other subtype fails here with a ClassCastException.
			AcccurrentData oldAcccurrentData = (AcccurrentData) oldData;
			Long oldAccountId = oldAcccurrentData.getAcctPKId();
			// collectAssvals sets the match flag and a rebuilt assval on the old row, and
			// buildAcccurrentData copies them from it, so the collect step must run first for each
			// row.
			Long newAccountId = accountTableRef.getNewAccountId(oldAccountId);

			// collect assist values
			collectAssvals(context, accountTableRef, oldAcccurrentData, flexEntireDatas);

			// build new data
			AcccurrentData newbalData = this.buildAcccurrentData(context, oldAcccurrentData, newAccountId);

			newbalDatas.add(newbalData);
		}
		// create and save new assgrp
		createAndCacheNewAssgrpIds(context, flexEntireDatas);

		// This runs only after createAndCacheNewAssgrpIds, because unmatched rows look up their
		// group id in the cache that step fills.
		addInsertDatas(context, newbalDatas);
	}

	/**
	 * Picks the group id for each new row. A matched row keeps its old id, an unmatched row with
	 * no assval gets 0, and any other row takes the cached id for its assval. A missing cache
	 * entry aborts the whole batch with an error naming the combination.
	 */
	private void addInsertDatas(SingleAccountRefContext context, Collection<AcccurrentData> newbalDatas) {
		for (AcccurrentData balData : newbalDatas) {
			String newAssval = balData.getAssval();
			Long assgrpId;
			if (balData.isAssgrpMatch()) {
				assgrpId = balData.getAssgrpId();
			} else {
				if (StringUtils.isEmpty(newAssval)) {
					assgrpId = 0L;
				} else {
					assgrpId = context.getAssistCache().getNewAssgrpId(newAssval);
					if (assgrpId == null) {
						throw new KDBizException(String.format(ResManager
								.loadKDString("核算维度组合%s找不到对应的assgrpid，余额生成失败。", "AcccurrentTransHandler_0",
										"fi-gl-common", new Object[0]),
								newAssval));
					}
				}
			}
			balData.setAssgrpId(assgrpId);
			context.addInsertBalData(balData);
		}
	}

	/**
	 * create new data and cache asssist values and assist grp
	 */
	private void createAndCacheNewAssgrpIds(SingleAccountRefContext context, List<FlexEntireData> flexEntireDatas) {
		// This entity type only carries the table alias and the "gl" DB route that
		// batchSaveFlexData is given. The returned map is keyed by the concatenated assist-value
		// string, with the group id as value.
		MainEntityType mainEntity = new MainEntityType();
		mainEntity.setAlias("T_GL_ASSIST");
		mainEntity.setDBRouteKey("gl");
		Map<String, Long> valAndAssgrpIdMap = FlexSaveService.batchSaveFlexData(mainEntity, flexEntireDatas);

		/*
		 * cache
		 */
		for (Map.Entry<String, Long> entry : valAndAssgrpIdMap.entrySet()) {
			// Once cached, a later row in the same context that has the same combination passes
			// the existsNewAssgrpCache check and is not queued again.
			context.getAssistCache().cacheAssvalAndAssgrp(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * build new data
	 */
	private AcccurrentData buildAcccurrentData(SingleAccountRefContext context, AcccurrentData oldAcccurrentData,
			Long newAccountId) {
		// Builds the new row mostly by copying fields from the old one. Only the account ids, the
		// group id and the validity dates differ.
		AcccurrentData acccurrentData = new AcccurrentData();
		acccurrentData.setMasterId(oldAcccurrentData.getMasterId());
		acccurrentData.setAcctPKId(newAccountId);
		acccurrentData
				.setAcctMasterId(context.getAccountCache().getNewAccountDetails(newAccountId).getMasterId());

		// An unmatched row gets a group id of 0 here; addInsertDatas replaces it with the id found
		// for its assval.
		if (oldAcccurrentData.isAssgrpMatch()) {
			acccurrentData.setAssgrpId(oldAcccurrentData.getAssgrpId());
			acccurrentData.setAssgrpMatch(true);
		} else {
			acccurrentData.setAssgrpId(0L);
		}
		// For unmatched rows this assval is the one rebuilt by buildAssvalWithNoZeorAssgrp and
		// written onto the old row, not the value originally loaded.
		acccurrentData.setAssval(oldAcccurrentData.getAssval());
		acccurrentData.setCurrencyId(oldAcccurrentData.getCurrencyId());
		acccurrentData.setLocalCurrency(oldAcccurrentData.getLocalCurrency());
		acccurrentData.setPeriodId(oldAcccurrentData.getPeriodId());
		acccurrentData.setAmount(oldAcccurrentData.getAmount());
		acccurrentData.setAmountFor(oldAcccurrentData.getAmountFor());
		acccurrentData.setAmountBal(oldAcccurrentData.getAmountBal());
		acccurrentData.setAmountBalFor(oldAcccurrentData.getAmountBalFor());

		acccurrentData.setBizDate(oldAcccurrentData.getBizDate());
		acccurrentData.setBizNum(oldAcccurrentData.getBizNum());
		acccurrentData.setDescription(oldAcccurrentData.getDescription());
		acccurrentData.setExpireDate(oldAcccurrentData.getExpireDate());
		acccurrentData.setSourceType(oldAcccurrentData.getSourceType());
		acccurrentData.setStatus(oldAcccurrentData.getStatus());
		acccurrentData.setVchEntryId(oldAcccurrentData.getVchEntryId());
		acccurrentData.setVoucherId(oldAcccurrentData.getVoucherId());
		
		/*
		 * 余额生效日期和现有余额一致
		 */
		oldAcccurrentData.setUneffectivedate(context.getDate());
		// The old row's end date and the new row's start date are both set to the context date, so
		// the two validity periods meet without a gap. The new row stays valid up to the end date
		// from BalanceTransferUtils.
		acccurrentData.setEffectivedate(context.getDate());
		acccurrentData.setUneffectivedate(BalanceTransferUtils.getEndDate());
		/*set all extension field */
		acccurrentData.setEntryDc(oldAcccurrentData.getEntryDc());
		acccurrentData.setCreator(oldAcccurrentData.getCreator());
		acccurrentData.setWriteOffPerson(oldAcccurrentData.getWriteOffPerson());
		acccurrentData.setBookedDate(oldAcccurrentData.getBookedDate());
		return acccurrentData;
	}

	/**
	 * collect assist values
	 * 
	 */
	private void collectAssvals(SingleAccountRefContext context, AccountTableRef accountTableRef,
			AcccurrentData oldBalData, List<FlexEntireData> flexEntireDatas) {
		FlexEntireData flexEntireData = new FlexEntireData();

		Long oldAccountId = oldBalData.getAcctPKId();

		AssGrpDefaultVal newAssgrpVals = accountTableRef.getNewDefaultAssgrp(oldAccountId);
		Long newAccountId = accountTableRef.getNewAccountId(oldAccountId);

		// Takes the dimension field names of the new account from the account cache. The old row's
		// values are matched against these names.
		Set<String> newFlexFields = context.getAccountCache().getNewAccountDetails(newAccountId).getFlexFields();

		// A new account without assist dimensions can't hold account-current balances. The error
		// shows the account number if it loads, otherwise the raw id.
		if (newFlexFields == null || newFlexFields.isEmpty()) {
			DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(newAccountId,
					"bd_accountview");
			throw new KDBizException(String.format(ResManager
					.loadKDString(
							"往来科目新科目%s的往来核算纬度类型为空，请检查新科目属性是否包含往来核算维度。", "AcccurrentTransHandler_1",
							"fi-gl-common", new Object[0]),
					acct != null ? acct.getString("number") : newAccountId));
		}
		Map<String, Object> oldAssgrpVals = context.getAssistCache().getOldAssvalFromCache(oldBalData.getAssgrpId());
		if (oldAssgrpVals != null) {
			boolean isAllMatch = true;
			// All fields match only when both sets have the same size and every new field exists
			// in the old group. For example, new {customer, supplier} against old {customer,
			// supplier} reuses the old group, while old {customer, supplier, dept} differs in size
			// and is rebuilt.
			if (newFlexFields.size() == oldAssgrpVals.size()) {
				for (String newFlexField : newFlexFields) {
					if (!oldAssgrpVals.containsKey(newFlexField)) {
						isAllMatch = false;
						break;
					}
				}
			} else {
				isAllMatch = false;
			}
			if (isAllMatch) {
				// 完全匹配，直接使用assgrpid
				oldBalData.setAssgrpMatch(true);
				// A matched row adds nothing to flexEntireDatas and keeps its original assval.
				return;
			}
		}
		buildAssvalWithNoZeorAssgrp(context, oldBalData, flexEntireDatas, flexEntireData, oldAccountId, newAssgrpVals,
				newAccountId, newFlexFields);
	}

	private void buildAssvalWithNoZeorAssgrp(SingleAccountRefContext context, AcccurrentData oldBalData,
			List<FlexEntireData> flexEntireDatas, FlexEntireData flexEntireData, Long oldAccountId,
			AssGrpDefaultVal newAssgrpVals, Long newAccountId, Set<String> newFlexFields) {
		List<FlexData> flexDatas = this.buildFlexData(context, newAccountId, flexEntireData, newAssgrpVals,
				newFlexFields, oldBalData);

		// The value list is joined by concatFlexData into the string key used for saving and for
		// the cache. An empty list aborts the transfer with both account numbers.
		if (!flexDatas.isEmpty()) {
			flexEntireData.setFlexDatas(flexDatas);

			String newAssval = flexEntireData.concatFlexData();
			oldBalData.setAssval(newAssval);

			// Only combinations not already in the cache are queued, which avoids saving them a
			// second time.
			if (!context.getAssistCache().existsNewAssgrpCache(newAssval)) {
				flexEntireDatas.add(flexEntireData);
			}
		} else {
			// some flex field mapping failed, record error
			logError(String.format(ResManager.loadKDString(
					"往来科目旧科目%1$s，维度值%2$s，对新科目%3$s的映射失败，未找到对应的组合。", "AcccurrentTransHandler_2",
					"fi-gl-common", new Object[0]), oldAccountId, oldBalData.getAssgrpId(),
					newAccountId));
			DynamicObject oldAcct = BusinessDataServiceHelper.loadSingleFromCache(oldAccountId,
					"bd_accountview");
			String oldNumber = (oldAcct != null) ? oldAcct.getString("number") : "";
			DynamicObject newAcct = BusinessDataServiceHelper.loadSingleFromCache(newAccountId,
					"bd_accountview");
			String newNumber = (newAcct != null) ? newAcct.getString("number") : "";
			throw new KDBizException(String.format(ResManager.loadKDString(
					"往来科目旧科目%1$s，对新科目%2$s的映射失败，未找到对应的组合。", "AcccurrentTransHandler_3", "fi-gl-common", new Object[0]),
					oldNumber, newNumber));
		}

	}

	/**
	 * Fills each dimension of the new account in priority order. The value from the voucher
	 * entry's group comes first, then the old balance group's value, then the new account's
	 * default. For example, if the voucher gives customer=7 and the old group gives customer=5,
	 * the result uses 7. When none of the three has a value, an error is logged and the transfer
	 * aborts.
	 */
	private List<FlexData> buildFlexData(SingleAccountRefContext context, Long newAccountId,
			FlexEntireData flexEntireData, AssGrpDefaultVal newAssgrpVals, Set<String> newFlexFields,
			AcccurrentData oldBalData) {
		List<FlexData> flexDatas = new ArrayList<>(32);
		Long oldAssgrpId = oldBalData.getAssgrpId();

		Map<String, Object> oldAssgrpVals = context.getAssistCache().getOldAssvalFromCache(oldAssgrpId);
		if (oldAssgrpVals == null) {
			oldAssgrpVals = new HashMap<>(32);
		}
		Map<String, Object> oldVchAssgrpVals = null;
		// A voucher entry id of 0 means no voucher is linked, so only the old group and the
		// defaults are consulted.
		if (!oldBalData.getVchEntryId().equals(0L)) {
			Long oldVchAssgrpId = context.getAssgrpByVchEntry(oldBalData.getVchEntryId());
			if (oldVchAssgrpId != null) {
				oldVchAssgrpVals = context.getAssistCache().getOldAssvalFromCache(oldVchAssgrpId);
			}
		}
		// Empty maps stand in for missing groups, so the lookups below return null and fall
		// through to the next source.
		if (oldVchAssgrpVals == null) {
			oldVchAssgrpVals = new HashMap<>(32);
		}

		for (String flexField : newFlexFields) {
			FlexData flexData = null;

			Object vchAssval = oldVchAssgrpVals.get(flexField);
			if (vchAssval != null) {
				flexData = buildFlexData(flexField, vchAssval, flexEntireData);
			} else {
				Object assval = oldAssgrpVals.get(flexField);
				if (assval != null) {
					flexData = buildFlexData(flexField, assval, flexEntireData);
				} else {
					Object defaultAssval = newAssgrpVals.getDefaultAssgrpId(flexField);
					if (defaultAssval == null) {
						logError(String.format(ResManager.loadKDString(
								"当前往来科目%1$s的核算维度%2$s找不到对应值，请检查原科目维度%3$s，或未设置维度默认值。",
								"AcccurrentTransHandler_4", "fi-gl-common", new Object[0]), newAccountId,
								flexField, oldAssgrpId));
						DynamicObject newAcct = BusinessDataServiceHelper.loadSingleFromCache(newAccountId,
								"bd_accountview");
						String newNumber = (newAcct != null) ? newAcct.getString("number") : "";
						throw new KDBizException(
								String.format(
										ResManager.loadKDString(
												"当前往来科目%s的核算维度找不到对应值，请检查原科目维度，或未设置维度默认值。",
												"AcccurrentTransHandler_5", "fi-gl-common", new Object[0]),
										newNumber));
					}
					flexData = buildFlexData(flexField, defaultAssval, flexEntireData);
				}
			}
			if (flexData != null) {
				flexDatas.add(flexData);
			}
		}
		return flexDatas;
	}

	private FlexData buildFlexData(String flexField, Object assval, FlexEntireData flexEntireData) {
		// The value's storage type comes from its runtime class: a String is stored as STRING, and
		// any other value, including numeric ids, as LONG.
		FlexData flexData = flexEntireData.new FlexData();
		if (assval instanceof String) {
			flexData.setDbType(FlexFieldDataType.STRING);
		} else {
			flexData.setDbType(FlexFieldDataType.LONG);
		}
		flexData.setPropId(flexField);
		flexData.setValue(assval);
		return flexData;
	}

}
