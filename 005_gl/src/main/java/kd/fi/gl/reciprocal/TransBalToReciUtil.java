/*
 * Turns an account's opening balances from gl_balance into reciprocal initialization records in
 * gl_initacccurrent, and checks that the two still agree later. transBalanceToReciprocalAndSave
 * builds one record per non-zero balance row and passes them to handleSaveReciprocal batch by
 * batch. handleSaveReciprocal trims each assist group to the flex fields enabled for reciprocal
 * checking, swaps in rebuilt group ids and merges the records, before a base-currency check and
 * the save. compareBalanceWithReciprocal compares per-account totals, then merges the two sorted
 * datasets row by row and lists each unmatched or differing key. collectNotAccheckFlexField must
 * fill the shared accheckFlexField list before either path trims or compares.
 */
package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.reciprocal.vo.ReciInitErrorMsgVo;
import kd.fi.gl.util.CommonAssistUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @description 将科目余额表中的期初余额转换成往来初始化数据
 */
public class TransBalToReciUtil {

	// 核算维度值序列化字符串到核算维度组id的映射
	private Map<String/* 核算维度值序列化字符串 */, Long/* 核算维度组id */> assgrpValues = new HashMap<>();
	// 余额表中的辅助组id到往来初始化辅助组id的映射
	private Map<Long/* 余额表的辅助核算组id */, Long/* 往来初始化的辅助核算组id */> assgrpReplace = new HashMap<>();
	private static Log logger = LogFactory.getLog(TransBalToReciUtil.class);

	/**
	 * Returns the assist group id cached for a raw assvals JSON string. handleSaveReciprocal fills
	 * this cache only for groups that needed no trimming, so the id is the balance table's own
	 * group id. Any other string gives null.
	 */
	protected Long getAssgrpValues(String key) {
		return assgrpValues.get(key);
	}

	/**
	 * @description 将科目余额表的期初余额转换为往来初始化数据并保存，返回校验信息
	 */
	public StringBuilder transBalanceToReciprocalAndSave(DynamicObject account, List<AssistFilterEntry> assistFilterEntries,
			Long periodId, Long[] currencyIds, AccountBookInfo accountBookInfo) {
		// 按币别、核算维度组、通用核算项合并后待保存的数据
		Map<String, DynamicObject> readyToSaveMap = new HashMap<>();
		// 尚未合并的往来初始化数据
		List<DynamicObject> notReadySaveList = new ArrayList<>();
		// 余额表核算维度组id，用于转换为往来核算维度组
		Map<Long, Map<String, Object>> assgrpMap = new HashMap<>();
		// 重新加载完整的科目
		account = BusinessDataServiceHelper.loadSingle(account.get("id"), "bd_accountview");
		// The account passed in is reloaded by id, so only its id is read from the argument.
		// accountShow is the number followed directly by the full name, and it labels every
		// message this call returns.
		long accountTableId = account.getLong("accounttable.id");
		String number = account.getString("number");
		String fullName = account.getString("fullname");
		String accountShow = number + fullName;
		// 收集启用往来核算的核算维度字段
		collectNotAccheckFlexField(account);
		// 科目余额方向
		BigDecimal dc = new BigDecimal(account.getString("dc"));
		// Loaded once before the loop, and only its begindate is read below.
		DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
		// The book's base currency id. validateReciprocalInit reconciles only the records in this
		// currency.
		long curLocal = accountBookInfo.getBaseCurrencyId();
		// Collects the messages of all batches and is returned whether the run stops early or
		// finishes.
		StringBuilder validateMsg = new StringBuilder();
		// The dataset is built from the given assist filter entries, period and currency ids. The
		// finally block closes it even when a batch returns early.
		DataSet ds = ReciprocalInitUtils.getBalanceNoAccheck(
				accountBookInfo, account, assistFilterEntries, periodId, currencyIds);
		try {
			if (ds != null) {
				// 余额表中参与往来核对的通用核算项字段
				String balanceComassistFieldStr = CommonAssistUtil.getAccheckKeys("gl_balance", accountTableId);
				// 跳过期初为零的余额，每5000行处理一次
				for (Row row : ds) {
					// Rows with both opening amounts at zero produce no record. Each kept amount
					// is multiplied by dc, the account direction parsed above, so with dc = -1 a
					// beginfor of 100 is stored as an amountfor of -100.
					if (row.getBigDecimal("beginfor").compareTo(BigDecimal.ZERO) == 0
							&& row.getBigDecimal("beginlocal").compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}
					// 构建新的往来初始化数据
					DynamicObject reciprocalInit = initReciprocalInit(accountBookInfo);
					// 使用期间的起始日期-1天作为初始化数据的日期
					Date date = period.getDate("begindate");
					// The subtraction works on epoch milliseconds (86,400,000 per day), so the
					// result keeps the begin date's time of day. The same date is recomputed for
					// every row.
					date = new Date(date.getTime() - 24 * 60 * 60 * 1000);
					// 币别
					Long currencyId = row.getLong("currency");
					// 科目
					reciprocalInit.set("account", account.get("id"));
					// 币别
					reciprocalInit.set("currency", currencyId);
					// 原币金额，考虑方向
					reciprocalInit.set("amountfor", row.getBigDecimal("beginfor").multiply(dc));
					// 本币金额，考虑方向
					reciprocalInit.set("amountlocal", row.getBigDecimal("beginlocal").multiply(dc));
					// 描述
					reciprocalInit
							.set("description",
									ResManager.loadKDString("初始化金额", "TransBalToReciUtil_0", "fi-gl-common", new Object[0]));
					// 业务日期
					reciprocalInit.set("bizdate", date);
					// 到期日
					reciprocalInit.set("deadlinedate", date);
					// 从余额表中的通用核算项
					if (StringUtils.isNotEmpty(balanceComassistFieldStr)) {
						// The comma-separated common assist keys name columns that exist both on
						// the balance row and on the record, and each value is copied across as a
						// long. The same list later forms part of the merge key in
						// handleSaveReciprocal.
						String[] comAssistFieldArray = balanceComassistFieldStr.split(",");
						for (String field : comAssistFieldArray) {
							reciprocalInit.set(field, row.getLong(field));
						}
					}
					// 核算维度赋值
					Long balAssgrpId = row.getLong("assgrp");
					// The balance table's group id is kept for now. handleSaveReciprocal later
					// replaces it with the unchanged or rebuilt group id, or skips the record when
					// no replacement exists.
					reciprocalInit.set("assgrp", balAssgrpId);
					// 先记录余额表核算维度组，批量处理时再转换
					assgrpMap.put(balAssgrpId, null);
					// Only the keys of assgrpMap matter here. handleSaveReciprocal clears the map
					// after querying those keys and reuses it for the groups it must rebuild.
					notReadySaveList.add(reciprocalInit);
					// 达到5000条时分批校验并保存
					if (notReadySaveList.size() >= 5000) {
						// The balance rows are handled in batches of 5000. Merging by key
						// therefore happens only within one batch, so one key can produce a
						// separate record in each batch.
						// A batch refused before saving returns at once: batches already passed to
						// SaveServiceHelper.save stay saved, and rows not yet read from the dataset
						// are never converted. Rows the base-currency check leaves out only add
						// their message, and the rest go on, as in the last batch.
						if (!validateAndSaveReciprocalInit(account, readyToSaveMap, notReadySaveList, assgrpMap,
								accountShow, curLocal, validateMsg)) {
							// A message from handleSaveReciprocal stops the whole conversion, and
							// validateMsg then ends with that message.
							return validateMsg;
						} else {
							// 清空本批数据
							notReadySaveList.clear();
							// All three collections must be cleared. handleSaveReciprocal queries
							// by the keys of assgrpMap and merges into readyToSaveMap, so
							// leftovers would reload old groups and pass already-saved records to
							// SaveServiceHelper.save again.
							readyToSaveMap.clear();
							assgrpMap.clear();
						}
					}
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		// 处理剩余数据
		validateAndSaveReciprocalInit(account, readyToSaveMap, notReadySaveList, assgrpMap, accountShow, curLocal,
				validateMsg);
		// The last partial batch, which may be empty, goes through the same steps just above. Its
		// boolean result is not checked because validateMsg already holds any message and nothing
		// else follows.
		return validateMsg;
	}

	/**
	 * Runs one batch in a fixed order: conversion and merge first, then the base-currency check
	 * and the save, but only when the first step returned no text.
	 */
	private boolean validateAndSaveReciprocalInit(DynamicObject account, Map<String, DynamicObject> readyToSaveMap,
			List<DynamicObject> notReadySaveList, Map<Long, Map<String, Object>> assgrpMap, String accountShow,
			long curLocal, StringBuilder validateMsg) {
		String saveMsg = handleSaveReciprocal(account, readyToSaveMap, notReadySaveList, assgrpMap);
		validateMsg.append(saveMsg);
		// handleSaveReciprocal returns an empty string on success. Any other text stops this batch
		// before anything is saved, and false is returned.
		if (!saveMsg.isEmpty()) {
			return false;
		}
		// 校验本位币金额后保存
		Collection<DynamicObject> reciprocalColl = readyToSaveMap.values();
		// reciprocalColl is the live values() view of readyToSaveMap. A record removed inside
		// validateReciprocalInit therefore also leaves the map and is missing from the array saved
		// next.
		validateMsg.append(validateReciprocalInit(accountShow, curLocal, reciprocalColl));
		SaveServiceHelper.save(reciprocalColl.toArray(new DynamicObject[0]));
		return true;
	}

	/**
	 * @description 校验本位币数据：原币或本位币金额为零时用另一方补齐，两者都非零且不相等时记录错误并剔除该行
	 */
	private StringBuilder validateReciprocalInit(String accountShow, long curLocal,
			Collection<DynamicObject> reciprocalColl) {
		// Ids of failed records are gathered so that names are fetched in one lookup after the
		// loop, not once per record.
		Set<Long> assgrpIdSet = new HashSet<>();
		Set<Long> currencyIdSet = new HashSet<>();
		// 校验不通过的数据
		List<List<Object>> msgCacheList = new ArrayList<>();
		StringBuilder validateMsg = new StringBuilder();
		// The loop iterates over an array copy because records are removed from the collection
		// inside it. Removing while iterating the view itself would break the iteration.
		DynamicObject[] reciprocalArray = reciprocalColl.toArray(new DynamicObject[0]);
		for (int i = 0; i < reciprocalArray.length; i++) {
			DynamicObject reciprocalInit = reciprocalArray[i];
			// 仅校验本位币数据
			if (curLocal == reciprocalInit.getLong("currency")) {
				BigDecimal amountFor = reciprocalInit.getBigDecimal("amountfor");
				BigDecimal amountLocal = reciprocalInit.getBigDecimal("amountlocal");
				// Null amounts count as zero, so a record with one null and one non-zero amount is
				// filled from the other.
				amountFor = amountFor == null ? BigDecimal.ZERO : amountFor;
				amountLocal = amountLocal == null ? BigDecimal.ZERO : amountLocal;
				if (amountFor.signum() == 0) {
					reciprocalInit.set("amountfor", amountLocal);
				} else if (amountLocal.signum() == 0) {
					reciprocalInit.set("amountlocal", amountFor);
				} else if (amountFor.compareTo(amountLocal) != 0) {
					Long assgrpId = reciprocalInit.getLong("assgrp");
					// curLocal is passed as the currency id, and it equals this record's currency
					// as checked above.
					List<Object> msgCache = addMsgCache(accountShow, assgrpIdSet, currencyIdSet, curLocal, assgrpId);
					msgCacheList.add(msgCache);
					// 过滤掉这一行
					reciprocalColl.remove(reciprocalInit);
				}
			}
		}
		// Names are resolved in bulk for the ids gathered in the loop. A missing name is formatted
		// as "null" in the message.
		Map<Long, String> assgrpNameMap = ReciprocalInitUtils.analyzeAssgrpNameById(assgrpIdSet);
		Map<Long, String> currencyNameMap = ReciprocalInitUtils.getCurrencyName(currencyIdSet);
		// Each message line ends with CRLF, so the texts of several batches join into one readable
		// block.
		for (int i = 0; i < msgCacheList.size(); i++) {
			List<Object> msgCache = msgCacheList.get(i);
			// 取币别名称和核算维度名称
			String currencyName = currencyNameMap.get((Long) msgCache.get(1/* currencyId */));
			String assgrpName = assgrpNameMap.get((Long) msgCache.get(2/* assgrpId */));
			validateMsg.append(String.format(ResManager.loadKDString(
					"本位币与原币币种一致，%1$s科目下%2$s币种的%3$s核算维度的原币金额与本位币金额不一致，不能导入余额。", "TransBalToReciUtil_1", "fi-gl-common", new Object[0])
					+ "\r\n", accountShow, currencyName, assgrpName));
		}
		return validateMsg;
	}

	/**
	 * Returns an empty string when balances and reciprocal records agree. A total mismatch or a
	 * balance row without a reciprocal flex value returns at once with one message. Row-level
	 * differences are all collected and reported together at the end. Balance amounts are
	 * multiplied by dc before every comparison, while reciprocal amounts are used as stored.
	 */
	public String compareBalanceWithReciprocal(DynamicObject account, Long periodId, AccountBookInfo accountBookInfo) {
		StringBuilder compareMsg = new StringBuilder();
		// 记录开始时间
		long tick = System.currentTimeMillis();
		String number = account.getString("number");
		String fullName = account.getString("fullname");
		String accountShow = number + fullName;
		BigDecimal dc = new BigDecimal(account.getString("dc"));
		ComAssistTable comAssistTable = null;
		List<String> comAssistFields = null;
		long accountTableId = account.getLong("accounttable.id");
		// comAssistFields stays null when the account table has no common assists. compareAssist
		// and handleWrong then ignore common assist values.
		if (CommonAssistUtil.existCommonAssist(accountTableId)) {
			comAssistTable = ComAssistTable.get(accountTableId);
			comAssistFields = comAssistTable.getCommonAssists()
					.stream()
					.filter(CommonAssist::isAccheck)
					.map(CommonAssist::getKey)
					.collect(Collectors.toList());
		}
		// This list decides which flex columns the two datasets are queried with and the order in
		// which compareAssist compares them.
		List<String> accheckFlexField = collectNotAccheckFlexField(account);
		List<ReciInitErrorMsgVo> msgCacheList = new ArrayList<>();
		Set<Long> assgrpIdSet = new HashSet<>();
		Set<Long> currencyIdSet = new HashSet<>();
		// 比对科目余额表与往来初始化数据是否一致
		DataSet initDs = ReciprocalInitUtils.getDynamicOrmDataSet(accountBookInfo, account, periodId, accheckFlexField,
				"gl_initacccurrent");
		try {
			// 余额表中期初非零的数据
			DataSet balDs = ReciprocalInitUtils.getDynamicOrmDataSet(accountBookInfo, account, periodId,
					accheckFlexField, "gl_balance").filter("beginfor != 0 or beginlocal != 0");
			try {
				// 逐行比对用的状态
				String wrongType = null;
				// wrongType keeps the side that sorted lower in the previous comparison. "bal"
				// means the balance row had no partner and only the balance side advances, "init"
				// means the same for the reciprocal side, and null advances both.
				Row balRow = null;
				Row initRow = null;
				// 先按科目汇总比较总额
				DataSet accountBalDs = balDs.copy().groupBy(new String[] { "account" }).sum("beginfor").sum("beginlocal")
						.finish();
				// The totals are grouped from copy() of each dataset, so that balDs and initDs
				// themselves are still read by the merge loop below.
				DataSet accountInitDs = initDs.copy().groupBy(new String[] { "account" }).sum("amountfor")
						.sum("amountlocal").finish();
				// Only the first grouped row of each side is read. With dc = 1, balance totals of
				// 500 foreign and 3500 local against reciprocal totals of 500 and 3400 fail the
				// local comparison and return a single message.
				if (accountBalDs.hasNext()) {
					Row accountBalRow = accountBalDs.next();
					BigDecimal accbeginFor = accountBalRow.getBigDecimal("beginfor").multiply(dc);
					BigDecimal accbeginLocal = accountBalRow.getBigDecimal("beginlocal").multiply(dc);
					// When there are no reciprocal rows at all, any non-zero balance total is an
					// error. A zero total lets the row-level merge run.
					if (accountInitDs.isEmpty()) {
						if (accbeginFor.compareTo(BigDecimal.ZERO) != 0 || accbeginLocal.compareTo(BigDecimal.ZERO) != 0) {
							// The message changes when preReClassVchIsAgainst finds a qualifying
							// earlier voucher. In either case the method returns at once, without
							// row-level details.
							if (preReClassVchIsAgainst(account, periodId, accountBookInfo.getOrgId(),
									accountBookInfo.getBookTypeId(), accountTableId)) {
								compareMsg.append(
										ResManager.loadKDString(
												"往来初始化余额不平，科目“%s”存在重分类凭证，正确的往来初始化余额应与科目余额扣减初始化期间前未冲销重分类凭证的金额相等。",
												"TransBalToReciUtil_6", "fi-gl-common", new Object[]{accountShow}));
							} else {
								compareMsg.append(ResManager.loadKDString("%s的科目余额与往来初始化科目余额不一致，不能结束初始化。",
										"TransBalToReciUtil_4", "fi-gl-common", new Object[]{accountShow}));
							}
							return compareMsg.toString();
						}
					} else {
						if (accountInitDs.hasNext()) {
							Row accountInitRow = accountInitDs.next();
							BigDecimal initAmountFor = accountInitRow.getBigDecimal("amountfor");
							BigDecimal initAmountLocal = accountInitRow.getBigDecimal("amountlocal");
							if (accbeginFor.compareTo(initAmountFor) != 0 || accbeginLocal.compareTo(initAmountLocal) != 0) {
								if (preReClassVchIsAgainst(account, periodId, accountBookInfo.getOrgId(),
										accountBookInfo.getBookTypeId(), accountTableId)) {
									compareMsg.append(ResManager.loadKDString(
											"往来初始化余额不平，科目“%s”存在重分类凭证，正确的往来初始化余额应与科目余额扣减初始化期间前未冲销重分类凭证的金额相等。",
											"TransBalToReciUtil_6", "fi-gl-common", new Object[]{accountShow}));
								} else {
									compareMsg.append(ResManager.loadKDString("%s的科目余额与往来初始化科目余额不一致，不能结束初始化。",
											"TransBalToReciUtil_4", "fi-gl-common", new Object[]{accountShow}));
								}
								return compareMsg.toString();
							}
						}
					}
				}
				// 按排序后的两个数据集逐行归并比对
				while (true) {
					// The merge needs both datasets sorted by common assist ids, then currency,
					// then each flex field, which is the order compareAssist uses. If they are not
					// sorted this way, matching rows would be reported as unmatched.
					if ("bal".equals(wrongType)) {
						if (balDs.hasNext()) {
							balRow = balDs.next();
						} else {
							// The balance side ran out, so the pending reciprocal row is recorded
							// first, then every remaining reciprocal row. handleWrong returns
							// false on every path, so these inner loops read to the end.
							handleWrong(accountShow, accheckFlexField, initRow, msgCacheList, assgrpIdSet,
									currencyIdSet, comAssistFields);
							// 剩余的初始化数据记录为不一致
							while (initDs.hasNext()) {
								initRow = initDs.next();
								if (handleWrong(accountShow, accheckFlexField, initRow, msgCacheList, assgrpIdSet,
										currencyIdSet, comAssistFields)) {
									break;
								}
							}
							break;
						}
					} else if ("init".equals(wrongType)) {
						if (initDs.hasNext()) {
							initRow = initDs.next();
						} else {
							// This is the mirror case: the reciprocal side ran out, so the pending
							// balance row and all remaining balance rows are recorded.
							handleWrong(accountShow, accheckFlexField, balRow, msgCacheList, assgrpIdSet,
									currencyIdSet, comAssistFields);
							while (balDs.hasNext()) {
								balRow = balDs.next();
								if (handleWrong(accountShow, accheckFlexField, balRow, msgCacheList, assgrpIdSet,
										currencyIdSet, comAssistFields)) {
									break;
								}
							}
							break;
						}
					} else {
						// With no side pending, whichever dataset is empty first leaves the rest
						// of the other to be recorded as unmatched. When both still have rows, one
						// row is taken from each.
						if (!balDs.hasNext()) {
							// 剩余的初始化数据记录为不一致
							while (initDs.hasNext()) {
								initRow = initDs.next();
								if (handleWrong(accountShow, accheckFlexField, initRow, msgCacheList, assgrpIdSet,
										currencyIdSet, comAssistFields)) {
									break;
								}
							}
							break;
						} else if (!initDs.hasNext()) {
							while (balDs.hasNext()) {
								balRow = balDs.next();
								if (handleWrong(accountShow, accheckFlexField, balRow, msgCacheList, assgrpIdSet,
										currencyIdSet, comAssistFields)) {
									break;
								}
							}
							break;
						} else {
							balRow = balDs.next();
							initRow = initDs.next();
						}
					}
					// t1 names the side whose key sorts lower, or is null on a full match. t2
					// flags a balance row with a null or zero flex value.
					Tuple2<String, Boolean> result = compareAssist(balRow, initRow, accheckFlexField, comAssistFields);
					// This return discards any row-level entries gathered so far, because those
					// are only turned into text after the loop.
					if (result.t2) {
						compareMsg.append(String.format(ResManager.loadKDString(
								"%s科目，存在没有往来维度的余额数据,不能结束初始化。", "TransBalToReciUtil_5", "fi-gl-common", new Object[0]), accountShow));
						return compareMsg.toString();
					}
					wrongType = result.t1;
					// The lower row has no partner in the other dataset, so it is recorded, and
					// the next pass advances only its side.
					if ("bal".equals(wrongType)) {
						if (handleWrong(accountShow, accheckFlexField, balRow, msgCacheList, assgrpIdSet, currencyIdSet, comAssistFields)) {
							break;
						}
					} else if ("init".equals(wrongType)) {
						if (handleWrong(accountShow, accheckFlexField, initRow, msgCacheList, assgrpIdSet, currencyIdSet, comAssistFields)) {
							break;
						}
					} else {
						if (balRow == null || initRow == null) {
							continue;
						}
						// The keys are equal, so the amounts are compared with the balance side
						// signed by dc; for dc = -1, a beginfor of 200 matches an amountfor of
						// -200. A difference is recorded from the reciprocal row.
						BigDecimal beginFor = balRow.getBigDecimal("beginfor").multiply(dc);
						BigDecimal beginLocal = balRow.getBigDecimal("beginlocal").multiply(dc);
						BigDecimal amountFor = initRow.getBigDecimal("amountfor");
						BigDecimal amountLocal = initRow.getBigDecimal("amountlocal");
						if (beginFor.compareTo(amountFor) == 0 && beginLocal.compareTo(amountLocal) == 0) {
							continue;
						}
						if (handleWrong(accountShow, accheckFlexField, initRow, msgCacheList, assgrpIdSet, currencyIdSet, comAssistFields)) {
							break;
						}
					}
				}
			} finally {
				if (balDs != null) {
					balDs.close();
				}
			}
		} finally {
			if (initDs != null) {
				initDs.close();
			}
		}
		// Labels are looked up in bulk only after both datasets are closed: common assist values,
		// groups and currencies.
		Map<Long, String> comAssistNameMap = getComAssistNameMap(comAssistTable, msgCacheList);
		Map<Long, String> assgrpNameMap = ReciprocalInitUtils.analyzeAssgrpNameById(assgrpIdSet);
		Map<Long, String> currencyNameMap = ReciprocalInitUtils.getCurrencyName(currencyIdSet);
		// 拼接校验不通过的核算维度的提示信息
		for (int i = 0; i < msgCacheList.size(); i++) {
			ReciInitErrorMsgVo msgVo = msgCacheList.get(i);
			// 取币别名称和核算维度名称
			String currencyName = currencyNameMap.get(msgVo.getCurrencyId());
			String assgrpName = assgrpNameMap.get(msgVo.getAssgrpId());
			// Common assists are filtered exactly as when comAssistFields was built, so index j
			// here matches index j in each entry's comAssistIds.
			if (comAssistTable != null) {
				List<CommonAssist> commonAssists = comAssistTable.getCommonAssists()
						.stream()
						.filter(CommonAssist::isAccheck)
						.collect(Collectors.toList());
				for (int j = 0; j < commonAssists.size(); j++) {
					CommonAssist commonAssist = commonAssists.get(j);
					String comAssitName = comAssistNameMap.get(msgVo.getComAssistIds()
							.get(j));
					compareMsg.append(commonAssist.getName()).append(':').append(comAssitName).append('，');
				}
			}
			compareMsg.append(String.format(ResManager.loadKDString(
					"%1$s科目下%2$s币种的%3$s核算维度的余额与辅助账不一致，不能结束初始化。", "TransBalToReciUtil_2", "fi-gl-common", new Object[0])
					+ "\r\n", accountShow, currencyName, assgrpName));
		}
		// Logs the elapsed milliseconds for the whole comparison, including the name lookups.
		logger.info("endreciprocalinit compareBalanceWithReciprocal totalcost:{}ms", (System.currentTimeMillis() - tick));
		return compareMsg.toString();
	}

	/**
	 * Builds one id-to-label map for all check-enabled common assists. For the assist at index i,
	 * it gathers the i-th id of every entry and queries that assist's value-source entity once,
	 * mapping each id to its number followed by its name. Ids from different entities share this
	 * one map.
	 */
	private Map<Long, String> getComAssistNameMap(ComAssistTable comAssistTable, List<ReciInitErrorMsgVo> msgVoList) {
		Map<Long, String> comAssitNameMap = new HashMap<>(16);
		if (msgVoList.size() > 0 && comAssistTable != null) {
			List<CommonAssist> commonAssists = comAssistTable.getCommonAssists()
					.stream()
					.filter(CommonAssist::isAccheck)
					.collect(Collectors.toList());
			for (int i = 0; i < commonAssists.size(); i++) {
				CommonAssist commonAssist = commonAssists.get(i);
				List<Object> comAssistIds = new ArrayList<>(8);
				for (ReciInitErrorMsgVo msgCache : msgVoList) {
					comAssistIds.add(msgCache.getComAssistIds().get(i));
				}
				String valueSource = commonAssist.getValueSource();
				// The value source must be a base data entity, because the cast is needed to read
				// its number and name property names.
				BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(valueSource);
				String numberProperty = dataEntityType.getNumberProperty();
				String nameProperty = dataEntityType.getNameProperty();
				DataSet comAssistDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), valueSource,
						"id," + numberProperty + "," + nameProperty,
						new QFilter[] { new QFilter("id", "in", comAssistIds) }, null);
				try {
					for (Row row : comAssistDt) {
						comAssitNameMap.put(row.getLong("id"), row.getString(numberProperty) + row.getString(nameProperty));
					}
				} finally {
					if (comAssistDt != null) {
						comAssistDt.close();
					}
				}
			}
		}
		return comAssitNameMap;
	}

	/**
	 * Returns the balance dataset that the conversion reads, still open. The caller owns it and
	 * must close it. Only the time taken by the lookup is logged.
	 */
	public DataSet queryValidateBalDataSet(DynamicObject account, List<AssistFilterEntry> assistFilterEntries, Long periodId,
			Long[] currencyIds, AccountBookInfo accountBookInfo) {
		long tick = System.currentTimeMillis();
		DataSet balDataSet = ReciprocalInitUtils.getBalanceNoAccheck(accountBookInfo, account, assistFilterEntries, periodId,
				currencyIds);
		logger.info("endreciprocalinit queryValidateBalDataSet cost:{}ms", (System.currentTimeMillis() - tick));
		return balDataSet;
	}

	/**
	 * Turns one unmatched or differing row into an entry for the final message, and returns false
	 * on every path. Rows whose values at column indexes 2 and 3 are both zero, and rows whose
	 * flex values rebuild to group id 0, are not recorded.
	 */
	private boolean handleWrong(String accountShow, List<String> accheckFlexField, Row row, List<ReciInitErrorMsgVo> msgCacheList,
			Set<Long> assgrpIdSet, Set<Long> currencyIdSet, List<String> comAssistFields) {
		if (row.getBigDecimal(2).signum() == 0 && row.getBigDecimal(3).signum() == 0) {
			return false;
		}
		// 核算维度字段对应的值
		Map<String, Object> assist = new HashMap<>(accheckFlexField.size());
		for (int i = 0; i < accheckFlexField.size(); i++) {
			String valColumn = accheckFlexField.get(i);
			Long balVal = row.getLong(valColumn);
			assist.put(valColumn, balVal);
		}
		Long assgrpId = ReciprocalUtils.rebuildAssgrpId(assist);
		if (assgrpId == 0L) {
			return false;
		}
		Long currencyId = row.getLong("currency");
		assgrpIdSet.add(assgrpId);
		currencyIdSet.add(currencyId);
		ReciInitErrorMsgVo reciInitMsgVo = new ReciInitErrorMsgVo();
		reciInitMsgVo.setAccountShow(accountShow);
		reciInitMsgVo.setCurrencyId(currencyId);
		reciInitMsgVo.setAssgrpId(assgrpId);
		// Common assist ids are stored in comAssistFields order, which getComAssistNameMap and the
		// message loop rely on.
		if (comAssistFields != null) {
			List<Long> comAssistIds = new ArrayList<>(comAssistFields.size());
			for (String comAssistField : comAssistFields) {
				Long comAssistId = row.getLong(comAssistField);
				comAssistIds.add(comAssistId);
			}
			reciInitMsgVo.setComAssistIds(comAssistIds);
		}
		msgCacheList.add(reciInitMsgVo);
		return false;
	}

	/**
	 * Orders two rows by common assist ids, then currency, then each flex field in list order, and
	 * returns the side whose key is lower ("bal" or "init"), or null when all match. For example,
	 * balance currency 1 against reciprocal currency 2 returns "bal". Null currencies and null
	 * reciprocal flex values count as 0.
	 */
	private Tuple2<String, Boolean> compareAssist(Row balRow, Row initRow,
			List<String> accheckFlexField, List<String> comAssistFields) {
		// 若是对比dataset，需要两个集合都已经经过了排序
		if (comAssistFields != null) {
			for (String comAssistField : comAssistFields) {
				// compareTo is called on the balance value with the reciprocal value as argument,
				// so both rows need non-null common assist ids here.
				Long balComassistId = balRow.getLong(comAssistField);
				Long initComassistId = initRow.getLong(comAssistField);
				if (balComassistId.compareTo(initComassistId) < 0) {
					return new Tuple2<>("bal", false);
				} else if (balComassistId.compareTo(initComassistId) > 0) {
					return new Tuple2<>("init", false);
				}
			}
		}
		Long balCur = balRow.getLong("currency");
		balCur = balCur == null ? NumberUtils.LONG_ZERO : balCur;
		Long initCur = initRow.getLong("currency");
		initCur = initCur == null ? NumberUtils.LONG_ZERO : initCur;
		if (balCur.compareTo(initCur) < 0) {
			return new Tuple2<>("bal", false);
		} else if (balCur.compareTo(initCur) > 0) {
			return new Tuple2<>("init", false);
		}
		for (int i = 0; i < accheckFlexField.size(); i++) {
			// 余额表缺少往来维度值时直接返回
			String valColumn = accheckFlexField.get(i);
			Long balVal = balRow.getLong(valColumn);
			// A null or zero balance flex value returns true as t2 before the reciprocal value is
			// read, and the caller then ends the whole comparison.
			if (balVal == null || balVal == 0L) {
				return new Tuple2<>("bal", true);
			}
			Long initVal = initRow.getLong(valColumn);
			initVal = initVal == null ? NumberUtils.LONG_ZERO : initVal;
			if (balVal.compareTo(initVal) < 0) {
				return new Tuple2<>("bal", false);
			} else if (balVal.compareTo(initVal) > 0) {
				return new Tuple2<>("init", false);
			}
		}
		return new Tuple2<>(null, false);
	}

	/**
	 * Returns an empty string on success, or else the first problem found. It loads the stored
	 * values of every balance group keyed in assgrpMap, then reuses assgrpMap for the trimmed
	 * values of the groups that must be rebuilt.
	 */
	private String handleSaveReciprocal(DynamicObject account, Map<String, DynamicObject> readyToSaveMap,
			List<DynamicObject> notReadySaveList, Map<Long, Map<String, Object>> assgrpMap) {
		// 查询余额表核算维度组对应的核算维度值
		QFilter balAssgrpIdFilter = new QFilter("id", "in", assgrpMap.keySet());
		DynamicObjectCollection assistColl = QueryServiceHelper.query("gl_assist", "id,assvals",
				balAssgrpIdFilter.toArray());
		// The map is cleared only after its keys have been used in the query. From here on it
		// holds only the groups to rebuild, keyed by their old id.
		assgrpMap.clear();
		// 核算维度数据未全部录入的核算维度
		Set<Long> assgrpIdNotAllData = new HashSet<>(16);
		// 余额表中参与往来核对的通用核算项字段
		long accountTableId = account.getLong("accounttable.id");
		String balanceComassistFieldStr = CommonAssistUtil.getAccheckKeys("gl_balance", accountTableId);
		for (DynamicObject assist : assistColl) {
			String assval = assist.getString("assvals");
			// For example, with enabled fields [f1] and assvals {f1:1,f2:2}, f2 is removed and the
			// group is rebuilt as {f1:1}. With {f1:1} alone, the original group id is kept.
			Map<String, Object> value = SerializationUtils.fromJsonString(assval, Map.class);
			// 移除不参与往来核算的维度，有移除时需要重建核算维度组
			boolean needRebuild = false;
			Iterator<Map.Entry<String, Object>> iterator = value.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> next = iterator.next();
				if (!accheckFlexField.contains(next.getKey())) {
					needRebuild = true;
					iterator.remove();
				}
			}
			// 往来核算维度必须都有值，有空值时提示调整
			for (String flexField : accheckFlexField) {
				Object flexVal = value.get(flexField);
				// The first enabled field without a value stops the whole batch with a message
				// naming the account and that field, so no record of the batch is saved.
				if (flexVal == null) {
					assgrpIdNotAllData.add(assist.getLong("id"));
					FlexProperty fp = FlexEntityMetaUtils.getFlexProperty(flexField);
					if (fp == null) {
						// An unknown flex field returns its key followed by " not exist" instead
						// of a localized text.
						return flexField + " not exist";
					}
					return String.format(ResManager.loadKDString("%1$s科目往来核算维度%2$s存在未录入维度值的余额，请进行调整后再进行往来余额初始化。",
							"TransBalToReciUtil_3", "fi-gl-common", new Object[0]), account.getString("name"),
							fp.getName()
									.getLocaleValue());
				}
			}
			Long assistId = assist.getLong("id");
			// Untouched groups map to themselves and have their raw JSON cached for
			// getAssgrpValues. Trimmed groups get their new id from genFlexEntireData.
			if (needRebuild) {
				assgrpMap.put(assistId, value);
			} else {
				assgrpValues.put(assval, assistId);
				assgrpReplace.put(assistId, assistId);
			}
		}
		// 为需要重建的核算维度组生成新的核算维度组
		genFlexEntireData(assgrpMap);
		// 替换为新的核算维度组，并按币别、核算维度组、通用核算项合并
		for (DynamicObject reciprocalInit : notReadySaveList) {
			Long oldAssgrpId = reciprocalInit.getLong("assgrp");
			Long assgrpIdRebuilt = assgrpReplace.get(oldAssgrpId);
			// The lookup uses the instance map, which also keeps entries from earlier batches.
			// Records whose group was not found in gl_assist or got no rebuilt id are skipped and
			// never saved.
			if (assgrpIdRebuilt == null || assgrpIdRebuilt == 0L) {
				continue;
			}
			reciprocalInit.set("assgrp", assgrpIdRebuilt);
			Long currencyId = reciprocalInit.getLong("currency");
			// The merge key is the currency id, the group id and each common assist id,
			// concatenated as decimal strings. For example, currency 7, group 1001 and assist 55
			// give "7100155".
			StringBuilder key = new StringBuilder(String.valueOf(currencyId));
			key.append(assgrpIdRebuilt);
			if (StringUtils.isNotEmpty(balanceComassistFieldStr)) {
				String[] comAssistFieldArray = balanceComassistFieldStr.split(",");
				for (String field : comAssistFieldArray) {
					Long comAssgrpId = reciprocalInit.getLong(field);
					key.append(comAssgrpId);
				}
			}
			handleSaveMap(readyToSaveMap, reciprocalInit, key.toString());
		}
		return "";
	}

	/**
	 * Holds the enabled flex field keys in account entry order. collectNotAccheckFlexField fills
	 * it, and handleSaveReciprocal, handleWrong and compareAssist read it.
	 */
	private List<String> accheckFlexField = new ArrayList<>();

	/**
	 * @description 收集科目启用往来核算的核算维度字段
	 */
	public List<String> collectNotAccheckFlexField(DynamicObject account) {
		// Appends the flex field of each check item row whose enaccheck is true to the instance
		// list, and returns that same list. The list is not cleared first, so entries accumulate
		// across calls on one instance.
		DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
		for (DynamicObject assistRow : assistEntry) {
			Boolean enaccheck = assistRow.getBoolean("enaccheck");
			String flexField = assistRow.getString("asstactitem.flexfield");
			if (enaccheck) {
				accheckFlexField.add(flexField);
			}
		}
		return accheckFlexField;
	}

	/**
	 * The first record for a key gets a new global id and becomes the stored record. If both its
	 * amounts are zero, it is dropped instead, and a later record for that key becomes the first.
	 * Later records only add their amounts to the stored one, so 100/700 followed by -30/-210
	 * leaves 70/490. The merged-in records are not saved themselves.
	 */
	private void handleSaveMap(Map<String, DynamicObject> readyToSaveMap, DynamicObject reciprocalInit, String key) {
		if (!readyToSaveMap.containsKey(key)) {
			BigDecimal amountFor = reciprocalInit.getBigDecimal("amountfor");
			BigDecimal amountLocal = reciprocalInit.getBigDecimal("amountlocal");
			if (amountFor.signum() == 0 && amountLocal.signum() == 0) {
				return;
			} else {
				reciprocalInit.set("id", DB.genGlobalLongId());
				readyToSaveMap.put(key, reciprocalInit);
			}
		} else {
			// 已经存在的话，相同辅助项相同币别的数据进行原币和本币数额的累加
			readyToSaveMap.compute(key, (k, v) -> {
				BigDecimal amountFor = v.getBigDecimal("amountfor")
						.add(reciprocalInit.getBigDecimal("amountfor"));
				v.set("amountfor", amountFor);
				BigDecimal amountLocal = v.getBigDecimal("amountlocal")
						.add(reciprocalInit.getBigDecimal("amountlocal"));
				v.set("amountlocal", amountLocal);
				return v;
			});
		}
	}

	// 去掉不核算维度后的核算维度组需要重新生成，并记录原组id到新组id的映射
	private void genFlexEntireData(Map<Long, Map<String, Object>> assgrpMap) {
		// Both loops join through flexFieldValueMap.toString(). The first loop maps it to the
		// concatenated flex text, saveNewAssgrpVal maps that text to a group id, and the second
		// loop records old id to new id in assgrpReplace. Old groups whose trimmed values print
		// alike get the same new id.
		List<FlexEntireData> flexEntireDatas = new ArrayList<>(assgrpMap.size());
		// 核算维度值到拼接字符串的映射
		Map<String, String> mapToConcatData = new HashMap<>(16);
		for (Map.Entry<Long, Map<String, Object>> entry : assgrpMap.entrySet()) {
			Map<String, Object> flexFieldValueMap = entry.getValue();
			FlexEntireData flexEntireData = ReciprocalUtils.buildFlexEntireData(flexFieldValueMap);
			// 以便于得到最终保存完的唯一值后的map
			mapToConcatData.put(flexFieldValueMap.toString(), flexEntireData.concatFlexData());
			flexEntireDatas.add(flexEntireData);
		}
		// 保存新的核算维度组，返回拼接字符串到核算维度组id的映射
		Map<String, Long> newVal = ReciprocalUtils.saveNewAssgrpVal(flexEntireDatas);
		for (Map.Entry<Long, Map<String, Object>> entry : assgrpMap.entrySet()) {
			Map<String, Object> flexFieldValueMap = entry.getValue();
			Long assgrpIdRebuilt = newVal.get(mapToConcatData.get(flexFieldValueMap.toString()));
			assgrpReplace.put(entry.getKey(), assgrpIdRebuilt);
		}
	}

	/**
	 * Every record starts with the org, book type, account table and base currency taken from the
	 * book. The caller fills in all remaining fields.
	 */
	private DynamicObject initReciprocalInit(AccountBookInfo accountBookInfo) {
		DynamicObject reciprocalInit = BusinessDataServiceHelper.newDynamicObject("gl_initacccurrent");
		reciprocalInit.set("org", accountBookInfo.getOrgId());
		reciprocalInit.set("booktype", accountBookInfo.getBookTypeId());
		reciprocalInit.set("accounttable", accountBookInfo.getAccountTableId());
		reciprocalInit.set("curlocal", accountBookInfo.getBaseCurrencyId());
		return reciprocalInit;
	}

	/**
	 * validateReciprocalInit reads this list back by index: 0 is the account label, 1 the currency
	 * id and 2 the group id. The ids are also added to the sets used for the bulk name lookup.
	 */
	private List<Object> addMsgCache(String accountShow, Set<Long> assgrpIdSet, Set<Long> currencyIdSet,
			Long currencyId, Long assgrpId) {
		assgrpIdSet.add(assgrpId);
		currencyIdSet.add(currencyId);
		List<Object> msgCache = new ArrayList<>();
		msgCache.add(accountShow);
		msgCache.add(currencyId);
		msgCache.add(assgrpId);
		return msgCache;
	}

	@Deprecated
	public DataSet queryReciprocalInitDataSet(DynamicObject account, AccountBookInfo accountBookInfo) {
		// Sums the stored reciprocal records of this org and book type for every account version
		// sharing the account's masterid. They are grouped by masterid (aliased as account),
		// currency and group. The caller must close the returned dataset.
		QFilter orgFilter = new QFilter("org", "=", accountBookInfo.getOrgId());
		QFilter bookTypeFilter = new QFilter("booktype", "=", accountBookInfo.getBookTypeId());
		QFilter acctFilter = new QFilter("account.masterid", "=", account.getLong("masterid"));
		String selectFields = "account.masterid account, currency, assgrp, amountfor, amountlocal";
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + "queryReciprocalInitDataSet",
				"gl_initacccurrent", selectFields, new QFilter[] { orgFilter, bookTypeFilter, acctFilter }, null);
		GroupbyDataSet groupByDs = ds.groupBy(new String[] { "account", "currency", "assgrp" });
		ds = groupByDs.sum("amountfor").sum("amountlocal").finish();
		return ds;
	}

	/**
	 * 初始化期间之前是否存在该科目（含历史版本）未冲销的重分类凭证
	 */
	private boolean preReClassVchIsAgainst(DynamicObject account, long periodId, long orgId, long bookTypeId, long accountTableId) {
		// Returns true when a voucher exists in an earlier period for this org and book type that
		// has sourcetype "e", has neither isreverse nor hasreverse set, and has an entry on any
		// version of the account valid up to the period's end date. The version ids are collected
		// first, so entries booked on older account ids still count.
		DynamicObject period = PeriodUtil.getPeriod(periodId, "enddate");
		Date date = period.getDate("enddate");
		Set<Long> accountIdSet = new HashSet<>(8);
		IAccountQueryService accountQueryService = BDGLServiceFactory.getService(IAccountQueryService.class);
		// The history query runs from new Date(0) to the period's end date, and try-with-resources
		// closes it.
		try (DataSet dataSet = accountQueryService.queryHistoryAccount("id", Collections.singleton(orgId),
				accountTableId, new Date(0), date, Collections
						.singletonList(new QFilter("masterid", "=", account.getLong("masterid"))))) {
			while (dataSet.hasNext()) {
				accountIdSet.add(dataSet.next().getLong("id"));
			}
		}
		List<QFilter> filterList = new ArrayList<>(8);
		filterList.add(new QFilter("org", "=", orgId));
		filterList.add(new QFilter("booktype", "=", bookTypeId));
		filterList.add(new QFilter("period", "<", periodId));
		filterList.add(new QFilter("sourcetype", "=", "e"));
		filterList.add(new QFilter("isreverse", "=", false));
		filterList.add(new QFilter("hasreverse", "=", false));
		filterList.add(new QFilter("entries.account", "in", accountIdSet));
		filterList.add(new QFilter("entries.eorg", "=", orgId));
		filterList.add(new QFilter("entries.eperiod", "<", periodId));
		return QueryServiceHelper.exists("gl_voucher", filterList.toArray(new QFilter[0]));
	}
}
