/*
 * Validates an exchange-rate adjustment setting before its voucher is generated, returning
 * readable error messages instead of throwing. check first reports status-A adjustment vouchers
 * through GenVchUtil, then tests whether the configured accounts are available and stops there if
 * any fail. Otherwise it adds an error when no account qualifies for adjustment and, for voucher
 * date type 2, when today falls before the period start. Every period lookup uses the
 * specifiedPeriodId inherited from FinalProcessingGenVchValidator.
 */
package kd.fi.gl.finalprocessing.validate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;
import kd.fi.gl.finalprocessing.util.GenVchUtil;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.ValidateUtils;

public class AdjustExchangeRateViewGenVchValidator extends FinalProcessingGenVchValidator {
	public AdjustExchangeRateViewGenVchValidator(String org, String bookstype) {
		super(org, bookstype);
	}

	@Override
	protected AbstractEndingProcessingService getEndingProcessService(DynamicObject dataEntity) {
		return null;
	}

	@Override
	public String[] check(DynamicObject db, AccountBookInfo accountBookInfo) {
		List<String> checkList = new ArrayList();
		// This message is kept even when the account check below returns early.
		String errMessage = GenVchUtil.checkHasTempVch(db, accountBookInfo, super.specifiedPeriodId);
		if (!StringUtils.isEmpty(errMessage)) {
			checkList.add(errMessage);
		}
		// 检查科目可用性
		List<String> acctAvailableInfo = checkIfAcctIsAvailable(db);
		// Unavailable accounts end the check, so the adjustable-account and date checks run only
		// on a usable setting.
		if(!acctAvailableInfo.isEmpty()) {
		    checkList.addAll(acctAvailableInfo);
		    return checkList.toArray(new String[0]);
		}
		
		if (!checkCanAdjRate(db, accountBookInfo)) {
			checkList.add(ResManager.loadKDString("无待调汇科目。", "AdjustExchangeRateViewGenVchValidator_0", "fi-gl-opplugin", new Object[0]));
		}
		// Only date type 2 depends on the current date, so only then can the date fall before the
		// period.
		if("2".equals(db.getString("voucherdatetype"))) {
			if(!checkDate(accountBookInfo)) {
				checkList.add(ResManager.loadKDString("系统日期小于当前期间开始日期，无法生成凭证。", "AdjustExchangeRateViewGenVchValidator_1", "fi-gl-opplugin", new Object[0]));
			}
		}
		return checkList.toArray(new String[0]);
	}
	
	
	private boolean checkDate(AccountBookInfo accountBookInfo) {
		DynamicObject curPeriod = BusinessDataServiceHelper.loadSingleFromCache(
		        accountBookInfo.getCurPeriodId(super.specifiedPeriodId),
		        "bd_period");
		// Fails only when now is strictly before the begin date; a period that starts today
		// passes.
		if(new Date().compareTo((Date) curPeriod.get("begindate")) < 0){
			return false;
		}
		return true;
	}

	protected boolean checkCanAdjRate(DynamicObject adjustexchangerate, AccountBookInfo accountBookInfo) {
		Set<Long> list = getAcctID(adjustexchangerate, accountBookInfo);
		if (list.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Account ids come either from all qualifying accounts of the period's account table or from
	 * the rows chosen in accountentry.
	 */
	private Set<Long> getAcctID(DynamicObject adjRateInfo, AccountBookInfo books) {
		Set<Long> accountIdSet = new HashSet<>();
		String setaccountgroup = adjRateInfo.getString("setaccountgroup");
		// Mode 1 takes every account flagged ischangecurrency=1 in the account table valid for the
		// period and ignores accountentry.
		if ("1".equals(setaccountgroup)) {

			long orgId = books.getOrgId();
			long bookTypeId = books.getBookTypeId();
			long curPeriodAccountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId,
					super.specifiedPeriodId);
			QFBuilder accountFilter = AccountUtils.getAccountFilter(orgId, curPeriodAccountTableId, super.specifiedPeriodId,
					Boolean.FALSE, new QFilter("ischangecurrency", "=", "1"));

			// try-with-resources closes the DataSet once iteration ends.
			try (DataSet res = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            		"bd_accountview", "id", accountFilter.toArray(), null)) {
				for (Row row : res) {
					accountIdSet.add(row.getLong("id"));
				}
			}
		} else {
			DynamicObjectCollection aeAccColl = (DynamicObjectCollection) adjRateInfo.get("accountentry");
			// A missing or empty entry list yields an empty set, which checkCanAdjRate reports as
			// having no account to adjust.
			if ((aeAccColl != null) && (!aeAccColl.isEmpty())) {
				int j = aeAccColl.size();
				for (int i = 0; i < j; i++) {
					DynamicObject info = aeAccColl.get(i);
					accountIdSet.add((Long) info.getDynamicObject("accountid").getPkValue());
				}
			}
		}

		return accountIdSet;
	}

	/**
	 * 检查汇兑损益的相关科目可用性
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
    protected List<String> checkIfAcctIsAvailable(DynamicObject adjustexchangerate) {
		// 设置的汇兑损益整体科目
		Tuple<DynamicObject,String> plAcctTuple = Tuple.create(adjustexchangerate.getDynamicObject("placcountid"),
		        ResManager.loadKDString("汇兑损益科目", "AdjustExchangeRateViewGenVchValidator_4",
		                "fi-gl-opplugin", new Object[0]));
		// 设置的汇兑损益收益科目
		Tuple<DynamicObject,String> pAcctTuple = Tuple.create(adjustexchangerate.getDynamicObject("placcountid"),
				ResManager.loadKDString("汇兑收益科目", "AdjustExchangeRateViewGenVchValidator_5",
						"fi-gl-opplugin", new Object[0]));
		// 设置的汇兑损益损失科目
		// An empty loss account books losses on the gain account, as voucher generation does.
		DynamicObject lossAcct = adjustexchangerate.getDynamicObject("lossaccount");
		Tuple<DynamicObject,String> lAcctTuple = Tuple.create(lossAcct == null ? adjustexchangerate.getDynamicObject("placcountid") : lossAcct,
				ResManager.loadKDString("汇兑损失科目", "AdjustExchangeRateViewGenVchValidator_6",
						"fi-gl-opplugin", new Object[0]));
		
		// 指定表单的“科目”行
		Stream<Tuple<DynamicObject,String>> entryAcctStream = adjustexchangerate.getDynamicObjectCollection("accountentry")
														.stream()
														.map(entry->Tuple.create(entry.getDynamicObject("accountid"), String.format(
														        ResManager.loadKDString("指定“科目”第%s行的“科目”",
														                "AdjustExchangeRateViewGenVchValidator_9", "fi-gl-opplugin",new Object[0]),
														        entry.getString("seq")))
														);
		
		// bypl decides which account tuples join the entry accounts; the tuples not chosen are
		// built but never validated.
		boolean bypl = adjustexchangerate.getBoolean("bypl");
		if (bypl) {
			// 按汇兑损益科目，需要检查汇兑损益科目下的收益科目和损失科目
			return ValidateUtils.validateAcctAvailable(Stream.concat(
																entryAcctStream,
																Stream.of(pAcctTuple, lAcctTuple))
					  											);
		} else {
			// 自定义汇兑损益科目，需要检查汇兑损益科目自己
			return ValidateUtils.validateAcctAvailable(Stream.concat(
																entryAcctStream, 
																Stream.of(plAcctTuple))
			);
		}
	}
}
