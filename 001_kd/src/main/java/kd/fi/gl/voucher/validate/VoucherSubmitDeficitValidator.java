/*
 * Checks, on voucher submit, whether cash accounts and accounts flagged accheck would fall below
 * zero for an account, assistant group and currency combination. validate gathers each voucher's
 * entries, either from the entries already held on the form objects (voucherFormPage) or from a
 * database query, and setAccountInfo folds them into one signed amount per key. check then nets
 * out the saved amounts of a resubmitted voucher, and checkCashDificit compares what is left with
 * the period-end balance. Vouchers that pass have their amounts added to allCurAccountBalanceMap,
 * so later vouchers in the same batch are measured against the balance plus the earlier ones. The
 * org parameters checkdeficit and currentdeficit decide which checks run and whether a shortfall
 * blocks, warns, or is handed back in the caller's list with a submitted-but message.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.vo.CurAccountBalance;

/**
 *
 * 提交时控制现金类科目和往来类科目是否超支。
 *
 * */

public class VoucherSubmitDeficitValidator extends VoucherSubmitValidator {

	/**
	 * Caller-owned list: in non-page runs, shortfalls under currentdeficit "1" are appended here
	 * instead of going through addMessage.
	 */
	private List<ValidationErrorInfo> errorInfoList;
	public VoucherSubmitDeficitValidator(List<ValidationErrorInfo> errorInfos) {
		this.errorInfoList = errorInfos;
	}
	/* 已通过校验的凭证分录金额汇总 */
	private Map<String, CurAccountBalance> allCurAccountBalanceMap = new HashMap<>(16);

	@Override
	public void validate() {
		// Indexes already failed by earlier validators are skipped in both paths.
		HashSet<Integer> errorDataIndexs = getValidateContext().getValidateResults().getErrorDataIndexs();
		/* 用来存储 待控制的 分录数据 */
		Map<Long, LinkedHashMap<String, CurAccountBalance>> loadedVch = new LinkedHashMap<>(16);
		/* 与 id 对应的 凭证对象 */
		Map<Long, ExtendedDataEntity> idAndIndex = new HashMap<>(dataEntities.length);
		/* 待控制的 凭证id列表 */
		List<Long> ids = new ArrayList<>(dataEntities.length);

		for (int i = 0; i < dataEntities.length; i++) {
			// Only vouchers loaded from the database and not yet failed are queued for the query
			// path; unsaved vouchers never reach ids.
			if (errorDataIndexs.contains(i) || !dataEntities[i].getDataEntity().getDataEntityState().getFromDatabase()) {
				continue;
			}
			DynamicObject v = dataEntities[i].getDataEntity();
			Long orgId = v.getLong("org_id");

			// Vouchers whose organisation enables neither check are left out entirely.
			if (!(doCashCheck(orgId) || doCurrentCheck(orgId))){
				continue;
			}
			ids.add(v.getLong("id"));
			idAndIndex.put(v.getLong("id"), dataEntities[i]);
		}

		// With no queued ids the form path still runs, over every non-failed entity, including
		// unsaved ones.
		if (ids.size() > 0) {
			// 由表单传入的分录数据不从数据库查，直接获取
			if (dataEntities[0].getDataEntity().getDynamicObjectType().getProperty("entries") != null) {
				// The entries property is tested on the first entity only and taken to hold for
				// the whole batch.
				voucherFormPage(errorDataIndexs);
			} else { // 没有分录属性时从数据库查询分录
				QFilter[] filters = {new QFilter("id", "in", ids)};
				// Rows come ordered by id and then entry seq, so each voucher's rows are
				// contiguous and index counts its entries from 1 in seq order.
				try (DataSet ds = VoucherSubmitQueryUtil.query(ids, "id,entries.seq")) {
					int index = 1;
					for (Row row : ds){
						Long id = row.getLong("id");
						ExtendedDataEntity entity = idAndIndex.get(id);
						long acctId = row.getLong("entries.account");

						AccountWrapper acct = getAccCache().get(acctId);
						boolean isCash = false;
						boolean isRec = false;
						if (acct.isCash()){
							isCash = true;
						}
						if (acct.isAccheck()){
							isRec = true;
						}
						//给 loadedVch 数据存入数据
						if (loadedVch.containsKey(id)) {
							setAccountInfo(row.getLong("entries.assgrp"), row.getBigDecimal("entries.debitori"),row.getBigDecimal("entries.creditori"),
									acct.getNumber(), acct.getDc(), row.getLong("entries.currency"), entity, isCash, isRec, loadedVch.get(id), index);
						} else {
							// The first row of a new voucher restarts the counter; e.g. voucher
							// A's rows get 1, 2, 3 and the next voucher's first row gets 1 again.
							index = 1;
							LinkedHashMap<String, CurAccountBalance> curAccountBalanceMap = new LinkedHashMap<>(16);
							setAccountInfo(row.getLong("entries.assgrp"), row.getBigDecimal("entries.debitori"),row.getBigDecimal("entries.creditori"),
									acct.getNumber(), acct.getDc(), row.getLong("entries.currency"), entity, isCash, isRec, curAccountBalanceMap, index);
							loadedVch.put(id, curAccountBalanceMap);
						}
						index++;
					}
				}
				// 对 loadedVch 数据进行现金类和往来类科目的超支校验
				for (Map.Entry<Long, LinkedHashMap<String, CurAccountBalance>> entry : loadedVch.entrySet()) {
					LinkedHashMap<String, CurAccountBalance> curAccountBalanceMap = entry.getValue();
					// Only vouchers that pass are merged, so a failing voucher's amounts never
					// count against later vouchers.
					if (check(curAccountBalanceMap, false)) {
						for (Map.Entry<String, CurAccountBalance> cabMap : curAccountBalanceMap.entrySet()) {
							// Keys already present are summed; e.g. two earlier vouchers taking
							// -30 and -20 from one key leave -50 to add to the next voucher's
							// balance for it.
							if (allCurAccountBalanceMap.containsKey(cabMap.getKey())) {
								CurAccountBalance cab = allCurAccountBalanceMap.get(cabMap.getKey());
								BigDecimal ampunt = cab.getAmount().add(cabMap.getValue().getAmount());
								cab.setAmount(ampunt);
							} else {
								// The voucher's own CurAccountBalance object is stored, so later
								// additions change that object's amount as well.
								allCurAccountBalanceMap.put(cabMap.getKey(), cabMap.getValue());
							}
						}
					}
				}
			}
		} else {
			voucherFormPage(errorDataIndexs);
		}
	}

	/**
	 * Builds the per-key amounts from each entity's in-memory entries, numbering entries by
	 * collection position plus one, then runs check with isFromPage true.
	 */
	private void voucherFormPage(HashSet<Integer> errorDataIndexs) {
		for (int i = 0; i < dataEntities.length; i++) {
			if (errorDataIndexs.contains(i)) {
				continue;
			}
			DynamicObject dynamicObject = dataEntities[i].getDataEntity();
			Long orgId = dynamicObject.getLong("org_id");

			if (!(doCashCheck(orgId) || doCurrentCheck(orgId))){
				continue;
			}
			DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("entries");
			LinkedHashMap<String, CurAccountBalance> curAccountBalanceMap = new LinkedHashMap<>(entries.size());

			for (int j = 0; j < entries.size(); j++) {
				DynamicObject dyn = entries.get(j);
				boolean isCash = false;
				boolean isRec = false;
				DynamicObject acct = (DynamicObject) dyn.get("account");
				// Cash status comes from GLUtil.isCashAcct on the account object and the
				// reconciliation flag from its accheck field; the query path reads both from the
				// account cache.
				if (GLUtil.isCashAcct(acct)){
					isCash = true;
				}
				if(acct.getBoolean("accheck")) {
					isRec = true;
				}

				setAccountInfo(dyn.getLong("assgrp.id"), (BigDecimal) dyn.get("debitori"),(BigDecimal) dyn.get("creditori"),
						acct.getString("number"), acct.getString("dc"), dyn.getLong("currency.id"), dataEntities[i], isCash, isRec, curAccountBalanceMap, j + 1);
			}
			// As in the database path, amounts under a key already seen are added onto the
			// stored total of earlier vouchers.
			if (check(curAccountBalanceMap, true)) {
				for (Map.Entry<String, CurAccountBalance> cabMap : curAccountBalanceMap.entrySet()) {
					CurAccountBalance cab = allCurAccountBalanceMap.get(cabMap.getKey());
					if (cab != null) {
						cab.setAmount(cab.getAmount().add(cabMap.getValue().getAmount()));
					} else {
						allCurAccountBalanceMap.put(cabMap.getKey(), cabMap.getValue());
					}
				}
			}
		}
	}

	/**
	 * @return boolean
	 * @Description 超支校验
	 */
	private boolean check(Map<String, CurAccountBalance> curAccountBalanceMap, boolean isFromPage) {
		// Stays true only when the caller passed true and the operation option bos_fromFormViewOp
		// reads "true"; a missing option gives false.
		isFromPage = isFromPage
				&& Boolean.parseBoolean(getOption().getVariableValue("bos_fromFormViewOp", Boolean.FALSE.toString()));
		boolean result = true;
		Set<String> accountNumbers = new HashSet<>();
		// The map must hold at least one entry: its first value supplies the voucher whose org,
		// book type and period are used for the whole map, since one map holds the entries of one
		// voucher.
		CurAccountBalance curAccountBalance = curAccountBalanceMap.values().iterator().next();
		DynamicObject dyn = curAccountBalance.getEntity().getDataEntity();
		long orgId = dyn.getLong("org_id");
		long bookTypeId = dyn.getLong("booktype.id");
		DynamicObject period = dyn.getDynamicObject("period");
		long periodId = period.getLong("id");
		long curAccountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
		/* 扣减数据库中原分录的金额 */
		checkDifcit(curAccountBalance.getEntity(),curAccountBalanceMap);

		// Only account numbers whose entries match an enabled check are queried; with none, the
		// voucher passes without a balance lookup.
		for (Map.Entry<String, CurAccountBalance> cabMap : curAccountBalanceMap.entrySet()) {
			CurAccountBalance cab = cabMap.getValue();
			if (doCashCheck(orgId) && cab.getType().contains("checkdeficit")) {
				accountNumbers.add(cab.getAccNumber());
			}
			if (doCurrentCheck(orgId) && cab.getType().contains("currentdeficit")) {
				accountNumbers.add(cab.getAccNumber());
			}
		}

		if (accountNumbers.size() > 0) {
			result = checkCashDificit(orgId, bookTypeId, periodId, curAccountTableId, accountNumbers, curAccountBalanceMap, isFromPage);
		}
		return result;
	}

	/**
	 * A debit is kept positive for dc "1" and negated otherwise, a credit kept positive for dc
	 * "-1" and negated otherwise; e.g. a credit of 100 adds -100 on a dc "1" account and +100 on a
	 * dc "-1" account. A repeated key sums the amount and appends the entry number, while the type
	 * flags stay those of the entry that created the key.
	 */
	private void setAccountInfo(Long assgrp, BigDecimal debitOri, BigDecimal creditOri, String acctNumber,
			String dc, Long currency, ExtendedDataEntity entity, boolean isCash, boolean isRec,
			Map<String, CurAccountBalance> curAccountBalanceMap, int index) {
		CurAccountBalance curAccountBalance = new CurAccountBalance();
		String key = acctNumber + "&" + assgrp + "&" + currency;
		BigDecimal amount;
		// The debit side is used whenever it is non-zero; the credit side only when debit is
		// exactly zero.
		if (debitOri.compareTo(BigDecimal.ZERO) != 0) {
			amount = "1".equals(dc) ? debitOri : debitOri.negate();
		} else {
			amount = "-1".equals(dc) ? creditOri : creditOri.negate();
		}

		CurAccountBalance old = curAccountBalanceMap.get(key);
		if (old == null) {
			curAccountBalance.setOrg(entity.getDataEntity().getLong("org_id"));
			curAccountBalance.setAccNumber(acctNumber);
			curAccountBalance.setAssgrp(assgrp);
			curAccountBalance.setCurrency(currency);
			curAccountBalance.setEntity(entity);
			curAccountBalance.setAmount(amount);

			List list = new ArrayList<>();
			list.add(index);
			curAccountBalance.setIndexs(list);

			Set<String> set = new HashSet<>(1);
			if (isCash) {
				set.add("checkdeficit");
			}
			if (isRec) {
				set.add("currentdeficit");
			}
			curAccountBalance.setType(set);

			curAccountBalanceMap.put(key, curAccountBalance);
		} else {
			CurAccountBalance oldAmount = curAccountBalanceMap.get(key);
			oldAmount.setAmount(oldAmount.getAmount().add(amount));
			oldAmount.getIndexs().add(index);
			curAccountBalanceMap.put(key, oldAmount);
		}
	}

	/* 已提交的凭证再次提交时，从本次金额中扣减数据库中原分录的金额 */
	private void checkDifcit(ExtendedDataEntity dataEntity,Map<String, CurAccountBalance> curAccountBalanceMap) {
		DynamicObject v = dataEntity.getDataEntity();
		String billstatus = v.getString("billstatus");
		// Only status B vouchers are adjusted; for any other status the full entry amounts are
		// checked.
		if (billstatus.equals("B")) {
			// The saved copy is read back so that amounts it already posted are not counted twice
			// against the balance.
			DynamicObject dbVoucher = BusinessDataServiceHelper.loadSingle("gl_voucher",
					"entries.account,entries.assgrp,entries.debitori,entries.creditori,entries.currency,"
							+ "vouchertype,book.accounttable,booktype,localcur,period.id",
					new QFilter[] { new QFilter("id", "=", v.getPkValue()) });
			DynamicObjectCollection dbEntry = dbVoucher.getDynamicObjectCollection("entries");

			long newPeriodId = dataEntity.getDataEntity().getLong("period.id");
			long oldPeriodId = dbVoucher.getLong("period.id");
			// Saved amounts are subtracted only when the new period id is not less than the saved
			// one; otherwise the full new amounts are checked.
			if (newPeriodId >= oldPeriodId) {
				for (DynamicObject dbEntryRow : dbEntry) {
					String dbAccount = dbEntryRow.getString("account.number");
					long dbAssgrop = dbEntryRow.getLong("assgrp.id");
					long dbCurrency = dbEntryRow.getLong("currency.id");
					String dc = dbEntryRow.getString("account.dc");
					String dbKey = dbAccount + "&" + dbAssgrop + "&" + dbCurrency;
					// Saved entries whose key has no entry in the new voucher are ignored.
					CurAccountBalance cab = curAccountBalanceMap.get(dbKey);
					if (cab != null) {
						BigDecimal newAmount = cab.getAmount();
						if (newAmount != null) {
							BigDecimal debitOri = dbEntryRow.getBigDecimal("debitori");
							BigDecimal creditOri = dbEntryRow.getBigDecimal("creditori");

							BigDecimal dbAmount;
							// Same signing rule as setAccountInfo; e.g. saved credit 100 and new
							// credit 150 on a dc "1" account give -150 - (-100) = -50, so only the
							// extra 50 is checked.
							if (dbEntryRow.getBigDecimal("debitori").compareTo(BigDecimal.ZERO) != 0) {
								dbAmount = "1".equals(dc) ? debitOri : debitOri.negate();
							} else {
								dbAmount = "-1".equals(dc) ? creditOri : creditOri.negate();
							}
							cab.setAmount(newAmount.subtract(dbAmount));
						}
					}
				}
			}
		}
	}


	// 现金类科目和往来类科目余额带方向小于0时，按控制参数处理相应的提示动作(控制/提醒)
	private boolean checkCashDificit(long orgId, long bookTypeId, long periodId, long curAccountTableId,
    		Set<String> acctNumbers, Map<String, CurAccountBalance> curAccountBalanceMap, boolean isFromPage) {

		// 只查询明细科目余额
		QueryParam param = new QueryParam();
		param.setOnlyLeafAcctBal(true);
		param.setAccountFilter(new QFilter("number", "in", acctNumbers));
		BalanceQueryExecutor bq = BalanceQueryExecutor.getInstance();
		Map<String, BigDecimal> dbBalanceMap = new HashMap<>();
		// One row per leaf account, assistant group and currency for this single period; endfor is
		// negated for dc "-1" accounts so it follows the same direction as the entry amounts.
		try (DataSet ds = bq.getBalance("account.number,account.dc,assgrp,endfor,currency", new Long[] { orgId }, bookTypeId,
                curAccountTableId, periodId, periodId, param)){
			for (Row r : ds){
				String key = r.getString("account.number") + "&" + r.getLong("assgrp") + "&" + r.getLong("currency");
				BigDecimal endfor = "-1".equals(r.getString("account.dc")) ? r.getBigDecimal("endfor").negate()
						: r.getBigDecimal("endfor");
				// A key already used by earlier passing vouchers in this run starts from endfor
				// plus their total; rows whose key is in neither map are dropped.
				if (allCurAccountBalanceMap.containsKey(key)) {
					dbBalanceMap.put(key, endfor.add(allCurAccountBalanceMap.get(key).getAmount()));
				} else if (curAccountBalanceMap.containsKey(key)) {
					dbBalanceMap.put(key, endfor);
				}
			}
		}
		List<ValidationErrorInfo> validationErrorInfos = new ArrayList<>(16);
		List<String> failEntries = new ArrayList<>(16);
		Boolean result = true;
		// A key fails when its amount is negative and balance plus amount is below zero; e.g.
		// balance 80 with amount -100 gives -20 and fails, balance 120 gives 20 and passes, and a
		// positive amount never fails.
		for (Map.Entry<String, CurAccountBalance> entry : curAccountBalanceMap.entrySet()) {
			CurAccountBalance cab = entry.getValue();

			// Null when no balance row matched, in which case any negative amount counts as a
			// shortfall.
			BigDecimal dbBalance = dbBalanceMap.get(entry.getKey());
			// 现金类科目控制，当余额带方向小于0，处理相应的提示动作(控制/提醒)。
			if (doCashCheck(orgId) && cab.getType().contains("checkdeficit") && cab.getAmount().compareTo(BigDecimal.ZERO) < 0
					&& (dbBalance == null || dbBalance.add(cab.getAmount()).compareTo(BigDecimal.ZERO) < 0)) {
				addMessage(cab.getEntity(),
						createEntryErrorMsg(cab.getIndexs(), cab.getAccNumber(),
								ResManager.loadKDString("现金类科目对应核算维度余额小于0。", // checkdeficit
										"VoucherSubmitDeficitValidator_0", "fi-gl-opplugin", new Object[0])),
						ErrorLevel.Error);
				// A cash shortfall always blocks, whatever currentdeficit says.
				result = false;
			}
			// 往来类科目控制，会根据控制参数currentdeficit处理相应的提示动作(控制/提醒)
			if (doCurrentCheck(orgId) && cab.getType().contains("currentdeficit")&& cab.getAmount().compareTo(BigDecimal.ZERO) < 0
							&& (dbBalance == null || dbBalance.add(cab.getAmount()).compareTo(BigDecimal.ZERO) < 0)) {
				String currentDeficit = (String) SystemParamHelper.getObjectParam("currentdeficit", orgId);
				// Values other than "1" and "2" fall through without any message.
				switch (currentDeficit) {
					case "1":
						// From the form, the key is only remembered here and becomes a warning
						// once the whole voucher has passed.
						if (isFromPage) {
							failEntries.add(entry.getKey());
						} else {
							// Once an entry of this voucher has blocked, later "1" shortfalls are
							// not recorded.
							if (result){
								ExtendedDataEntity entity = cab.getEntity();
								Object pkId = entity.getBillPkId();
								int dataIndex = entity.getDataEntityIndex();
								String tip = ResManager.loadKDString("往来类科目对应核算维度余额小于0。",
										"VoucherSubmitDeficitValidator_2", "fi-gl-opplugin", new Object[0]);
								String content = ResManager.loadKDString("%1$s: 提交成功，但%2$s。",
										"VoucherSubmitDeficitValidator_1", "fi-gl-opplugin",
										new Object[] {entity.getBillNo(), createEntryErrorMsg(cab.getIndexs(), cab.getAccNumber(), tip)});
								// Built directly rather than through addMessage, and handed to
								// errorInfoList only if the voucher passes.
								ValidationErrorInfo info = new ValidationErrorInfo("", pkId, dataIndex,
										entity.getRowIndex() ,"errorcode_001",
										ResManager.loadKDString("提交", "VoucherSubmitDeficitValidator_3", "fi-gl-opplugin", new Object[0]), content,
										ErrorLevel.Error);
								info.setEntityKey(this.getEntityKey());
								info.setSubRowIndex(entity.getSubRowIndex());
								validationErrorInfos.add(info);
							}
						}
						break;
					case "2":
						addMessage(cab.getEntity(),
								createEntryErrorMsg(cab.getIndexs(), cab.getAccNumber(),
										ResManager.loadKDString("往来类科目对应核算维度余额 < 0。", // currentdeficit
												"VoucherSubmitDeficitValidator_4", "fi-gl-opplugin", new Object[0])),
								ErrorLevel.Error);
						result = false;
						break;
				}
			}
		}
		// Warnings and collected infos are released only when nothing blocked, so a blocked
		// voucher reports just its errors.
		if (result) {
			if (isFromPage) {
				for (String failEntrieKey : failEntries) {
					CurAccountBalance cab = curAccountBalanceMap.get(failEntrieKey);
					addMessage(cab.getEntity(), "dificit",
							createEntryErrorMsg(cab.getIndexs(), cab.getAccNumber(),
									ResManager.loadKDString("往来类科目对应核算维度余额小于0。", // currentdeficit
											"VoucherSubmitDeficitValidator_5", "fi-gl-opplugin", new Object[0])),
							ErrorLevel.Warning);
				}
			} else {
				errorInfoList.addAll(validationErrorInfos);
			}

		}
		return result;
	}

	/**
	 * Cash checking is off unless the org parameter checkdeficit is true.
	 */
	private boolean doCashCheck(Long orgId) {
		return SystemParamHelper.getBooleanParam("checkdeficit", orgId, false);
	}

	private boolean doCurrentCheck(Long orgId) {
		Object currentControl = SystemParamHelper.getObjectParam("currentdeficit", orgId);
		// "0" 不控制,"1" 允许保存,"2" 不允许保存
		return !(currentControl == null || "0".equals(currentControl));
	}

	/**
	 * 用第一个分录序号生成分录错误信息
	 *
	 * @param entrySeq 分录序号，从1开始
	 *
	 * @param errorMsg
	 * @return
	 */
	protected String createEntryErrorMsg(List<Integer> entrySeq, String accountNumber, String errorMsg) {
		// Only the key's first entry number is reported, so an account repeated on entries 2 and 5
		// is reported against entry 2.
		return VoucherValidateMsgFormatter.get().createEntryErrorMsg(entrySeq.get(0), accountNumber, errorMsg);
	}

	@Override
	protected void addMessage(ExtendedDataEntity dataEntity, String content, ErrorLevel errorLevel) {
		super.addMessage(dataEntity, content, errorLevel);
	}

}
