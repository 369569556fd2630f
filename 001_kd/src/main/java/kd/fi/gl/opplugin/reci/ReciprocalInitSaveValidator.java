/*
 * Checks reciprocal initialization records before they are saved. Each failed check adds a message
 * for the record and skips to the next record. One batch load first fetches the check-item entries
 * of every referenced account. The loop then checks, in order, the account type, the book, the
 * common assists, the currency, the end-of-initialization state, the dates, the amounts, the
 * write-off status and the assist group. Book info is reused while consecutive records share the
 * same org and book type, and end-initialization data is queried once per book. Some checks write
 * back to the record: they fill in equal base-currency amounts and rebuild the assist group
 * without disabled items.
 */
package kd.fi.gl.opplugin.reci;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.AssGrpMustInputValidator;

public class ReciprocalInitSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		// 切换账簿时 重新获取
		AccountBookInfo bookInfo = null;
		// These only remember the previous record's org and book type, so records that alternate
		// between books cause the book to be fetched again each time.
		Long lastOrgId = null;
		Long lastBookTypeId = null;

		// A key's presence means the end-initialization query already ran for that book id, so
		// later records of the same book reuse its set.
		Map<Long, Set<Long>> acctIdsByBook = new HashMap<>();
		// Keyed by bookId + "_" + accountId, for example "10_25"; the value is the period whose
		// begin date bounds the business date.
		Map<String, Long> periodByAccount = new HashMap<>();
		Map<Long, DynamicObject> periodMap = new HashMap<>();
		Map<String, Object> valueMap = null;

		// Account ids are collected first so that a single load covers every record, instead of
		// one query per record.
		Set<Long> accountIds = new HashSet<Long>(dataEntities.length);
		Arrays.stream(this.dataEntities).forEach(data->{
			DynamicObject reciprocalInit = data.getDataEntity();
			DynamicObject account = reciprocalInit.getDynamicObject("account");
			if(account != null){
				accountIds.add(account.getLong("id"));
			}
		});

		QFilter idFilter = new QFilter("id", "in", accountIds);
		// Only the check-item entry fields are loaded; these accounts later replace the record's
		// own account object for the assist-group checks.
		DynamicObject[] accounts  = BusinessDataServiceHelper.load("bd_accountview",
				"checkitementry.asstactitem,checkitementry.isrequire,checkitementry.enaccheck", idFilter.toArray());

		Map<Long,DynamicObject> accountIdDynMap = new HashMap<Long,DynamicObject>(accountIds.size());
		Arrays.stream(accounts).forEach(e->{
			DynamicObject prev = accountIdDynMap.put(e.getLong("id"), e);
		});

		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject reciprocalInit = dataEntity.getDataEntity();
			DynamicObject account = reciprocalInit.getDynamicObject("account");
			if (account == null) {
				continue;
			}
			
			boolean isAccheck = account.getBoolean("accheck");
			//非往来科目不可
			if(!isAccheck){
				addErrorMessage(dataEntity, ResManager.loadKDString("非往来科目，不可新增往来初始化数据。",
						"ReciprocalInitSaveValidator_0", "fi-gl-opplugin"));
				continue;
			}
			
			boolean isLeaf = account.getBoolean("isleaf");
			if(!isLeaf){
				addErrorMessage(dataEntity, ResManager.loadKDString("非明细科目不可新增往来初始化数据。",
						"ReciprocalInitSaveValidator_1", "fi-gl-opplugin"));
				continue;
			}
			
			// 账套信息
			Long orgId = reciprocalInit.getLong(GLField.id_("org"));
			Long bookTypeId = reciprocalInit.getLong(GLField.id_("booktype"));

			// Both last ids start as null, so the first record always fetches its book.
			if (!orgId.equals(lastOrgId) || !bookTypeId.equals(lastBookTypeId)) {
				lastOrgId = orgId;
				lastBookTypeId = bookTypeId;

				bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
			}

			if (bookInfo == null) {
				addErrorMessage(dataEntity, ResManager.loadKDString(
						"无法获得对应账簿。", "ReciprocalInitSaveValidator_2", "fi-gl-opplugin"));
				continue;
			}
			
			// 公共辅助项必录内容
			long acctTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, bookInfo.getStartPeriodId());
			ComAssistTable comAssistTable = ComAssistTable.get(acctTableId);
			// Every accheck-flagged common assist left empty on the record adds a message; the
			// names are collected only so their count can stop the later checks.
			Object[] mustInputAssistNames = comAssistTable.getCommonAssists().stream().filter(c->c.accheck)
					.filter(c->reciprocalInit.getDynamicObject(c.key) == null).map(c->c.getLocaleName().getLocaleValue()
							).peek(c->this.addMessage(dataEntity, String.format(ResManager.loadKDString("公共维度“%s”为必录项。",
									"InitBalanceSaveValidator_20", GLApp.instance.oppluginModule()), c)))
					.toArray();// 有必录项未填时，终止后续处理的“科目和公共维度数据不一致”等错误
			
			if(mustInputAssistNames.length > 0){
				continue;
			}

			// 币种和科目一致性校验
			String acctCurrency = account.getString("acctcurrency");
			DynamicObject currency = reciprocalInit.getDynamicObject("currency");
			if(currency == null){
				addErrorMessage(dataEntity, ResManager.loadKDString("无法获得对应币种。",
						"ReciprocalInitSaveValidator_3", "fi-gl-opplugin"));
				continue;
			}
			
			Long currencyId = reciprocalInit.getLong(GLField.id_("currency"));
			//判断科目设置的核算币种
			List<Long> desCurrencyList = new ArrayList<>();
			// Any other accheck currency mode falls to the empty default and skips the currency
			// checks.
			switch(acctCurrency){
			case "descurrency": // 自定义币种
				DynamicObjectCollection coll = account.getDynamicObjectCollection("currencyentry");
				for(DynamicObject dyn : coll){
					Long acctCur = dyn.getLong("currency_id");
					desCurrencyList.add(acctCur);
				}

				if(!desCurrencyList.contains(currencyId)){
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("该科目只能核算其指定币种。", "ReciprocalInitSaveValidator_4", "fi-gl-opplugin"));
					continue;
				}
				break;
			case "nocurrency": // 本位币币种
				if (bookInfo.getBaseCurrencyId() != currencyId.longValue()) {
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("该科目只能核算本位币。", "ReciprocalInitSaveValidator_5", "fi-gl-opplugin"));
					continue;
				}
				break;

			default:
			}

			Set<Long> hadEndInitAcctIdSet = null;
			DynamicObject period = null;

			Long bookId = bookInfo.getId();
			Long curPeriodId = bookInfo.getCurPeriodId();

			if (acctIdsByBook.containsKey(bookId)) {
				hadEndInitAcctIdSet = acctIdsByBook.get(bookId);
			} else {
				hadEndInitAcctIdSet = new HashSet<>();

				// An account table id of 0 means the record carries none, so the book's own table
				// is used.
				Long accountTableId = reciprocalInit.getLong(GLField.id_("accounttable")) == 0 ? bookInfo.getAccountTableId() : reciprocalInit.getLong(GLField.id_("accounttable"));

				// 科目已结束初始化，不可新增往来初始化数据
				try (DataSet ds = ReciprocalInitUtils.queryAllEndInitReciprocalInit(bookInfo.getOrgId(),
						bookInfo.getBookTypeId(), accountTableId);) {
					if (ds != null) {
						// 科目id,是否结束初始化,结束初始化期间
						for (Row row : ds) {
							Long acctId = row.getLong("id");
							Boolean isendinit = row.getBoolean("isendinit");
							if (isendinit != null && isendinit) {
								hadEndInitAcctIdSet.add(acctId);
							}

							// 科目结束初始化期间，为空时取当前期间
							Long endInitPeriodId = row.getLong("endinitperiod");
							// An empty end-initialization period falls back to the book's current
							// period; the key is stored only if that value is also non-null.
							endInitPeriodId = endInitPeriodId == null ? curPeriodId : endInitPeriodId;
							if (endInitPeriodId != null) {
								String key = bookId + "_" + acctId;
								periodByAccount.put(key, endInitPeriodId);
							}
						}
					}
				}
				
				// 查询各期间的开始日期
				QFilter qf = new QFilter("id", "in", periodByAccount.values());
				DynamicObjectCollection periodColl = QueryServiceHelper.query("bd_period", "id,begindate", qf.toArray());
				for (DynamicObject periodDobj : periodColl) {
					periodMap.put(periodDobj.getLong("id"), periodDobj);
				}
				
				acctIdsByBook.put(bookId, hadEndInitAcctIdSet);
			}
			
			if (hadEndInitAcctIdSet.contains(account.get("id"))) {
				addErrorMessage(dataEntity, ResManager.loadKDString("该科目已结束初始化，不可新增往来初始化数据。",
						"ReciprocalInitSaveValidator_6", "fi-gl-opplugin"));
				continue;
			}
			
			// 科目已结束初始化期间
			String key = bookId + "_" + account.get("id");

			// Finds the begin date of the account's end-initialization period through the
			// composite key built above.
			period = periodMap.get(periodByAccount.get(key));

			// 期间开始日期
			Date startDate = period.getDate("begindate");
			// 业务日期
			Date bizDate = reciprocalInit.getDate("bizdate");
			// 未填写业务日期则不校验业务日期和截止日期
			if (bizDate != null) {
				// 业务日期不得晚于初始化期间的第一天
				if (startDate != null && !startDate.after(bizDate)) {

					addErrorMessage(dataEntity, ResManager.loadKDString("业务日期不得晚于初始化期间的第一天。",
							"ReciprocalInitSaveValidator_7", "fi-gl-opplugin"));
					continue;
				}

				/**
				 * 允许凭证中到期日小于业务日期，该参数控制到期日在业务日期前的往来初始化单保存时是否提示 true: 不提示. false: 提示.
				 */
				boolean exDateBeforeBizdate = BillParamUtil.getBooleanValue("83bfebc8000017ac",
						"fi.gl.voucher.expiredatebeforebizdate", false);

				// 到期日应晚于或等于业务日期
				Date deadLineDate = reciprocalInit.getDate("deadlinedate");
				if(!exDateBeforeBizdate){
					if (deadLineDate != null && deadLineDate.before(bizDate)) {
						addErrorMessage(dataEntity, ResManager.loadKDString("到期日需要大于或等于业务日期。",
								"ReciprocalInitSaveValidator_8", "fi-gl-opplugin"));
						continue;
					}
				}
			}
			
			// 本位币时，外币=本位币
			// 原币金额为 0, 则编辑本位币金额, 原币金额等于本位币金额
			// 本位币金额为 0, 则编辑原币金额, 本位币金额等于原币金额
			if(bookInfo.getBaseCurrencyId() == currencyId.longValue()){
				BigDecimal amountFor = reciprocalInit.getBigDecimal("amountfor");
				BigDecimal amountLocal = reciprocalInit.getBigDecimal("amountlocal");

				amountFor = amountFor == null ? BigDecimal.ZERO : amountFor;
				amountLocal = amountLocal == null ? BigDecimal.ZERO : amountLocal;

				if (amountFor.signum() == 0) {
					reciprocalInit.set("amountfor", amountLocal);
				} else if (amountLocal.signum() == 0) {
					reciprocalInit.set("amountlocal", amountFor);
				} else if (amountFor.compareTo(amountLocal) != 0) {

					addErrorMessage(dataEntity, ResManager.loadKDString("该币种与账簿本位币一致，原币金额和本位币金额必须相等。",
							"ReciprocalInitSaveValidator_9", "fi-gl-opplugin"));
					continue;
				}
			}

			BigDecimal amountfor = reciprocalInit.getBigDecimal("amountfor");
			BigDecimal amountlocal = reciprocalInit.getBigDecimal("amountlocal");

			// 原币或本位币的金额都可以是负数，但是不可以都为0
			if ((BigDecimal.ZERO.compareTo(amountfor) == 0) && (BigDecimal.ZERO.compareTo(amountlocal) == 0)) {

				addErrorMessage(dataEntity, ResManager.loadKDString("原币金额、本位币金额不允许同时为零，请检查。",
						"ReciprocalInitSaveValidator_13", "fi-gl-opplugin"));
				continue;
			}
			
			// 往来记录已发生核销时不可修改
			DynamicObject record = reciprocalInit.getDynamicObject("reciprocalrecord");
			if (record != null) {
				String status = record.getString("status");

				// Status "1" or "2" blocks the save; any other status, or no linked record at all,
				// lets it continue.
				if ("1".equals(status) || "2".equals(status)) {

					addErrorMessage(dataEntity, ResManager.loadKDString("往来账记录已生成且已发生核销，不可修改。",
							"ReciprocalInitSaveValidator_10", "fi-gl-opplugin"));
					continue;
				}
			}
			
			// 未填写往来核算维度，返回提示“请填写核算维度。”
			DynamicObject assgrp = reciprocalInit.getDynamicObject("assgrp");
			if (assgrp == null) {
				addErrorMessage(dataEntity, ResManager.loadKDString("请填写核算维度。", "ReciprocalInitSaveValidator_11", "fi-gl-opplugin"));
				continue;
			}

			//【更新科目分组中停用的核算项】
			account = accountIdDynMap.get(account.getLong("id"));

			String validateMsg = AssGrpMustInputValidator.validateReciprocalInit(reciprocalInit,account);
			if(validateMsg != null){
				addErrorMessage(dataEntity,validateMsg);
				continue;
			}
			
			String value = assgrp.getString("value");
			// The assist group value is JSON, parsed into a map keyed by each item's flex field.
			valueMap = (Map<String, Object>) com.alibaba.fastjson.JSONObject.parseObject(value);
			DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
			boolean markAccheck = false;
			// Each entry whose enaccheck is false has its flex field removed from the map;
			// markAccheck records whether anything was removed.
			for(DynamicObject assistRow : assistEntry){
				Boolean enaccheck = assistRow.getBoolean("enaccheck");
				String flexField = assistRow.getString("asstactitem.flexfield");
				if(!enaccheck){
					valueMap.remove(flexField);
					markAccheck = true;
				}
			}

			if (markAccheck) {
				// A null or 0 id means no group could be built from what remains. Since this is
				// the record's last check, no continue is needed after the error.
				Long assgrpId = ReciprocalUtils.rebuildAssgrpId(valueMap);
				if (assgrpId == null || assgrpId == 0L) {
					addErrorMessage(dataEntity, ResManager.loadKDString("填写往来核算维度。",
							"ReciprocalInitSaveValidator_12", "fi-gl-opplugin"));
				} else {
					// 重置核算维度
					reciprocalInit.set("assgrp", null);
					// The loaded assist group object is cleared first, then the id is set, so the
					// record points at the rebuilt group.
					reciprocalInit.set(GLField.id_("assgrp"), assgrpId);
				}

			}
			
		}
	}

}
