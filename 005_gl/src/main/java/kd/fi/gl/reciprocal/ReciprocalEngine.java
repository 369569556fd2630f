/*
 * Runs automatic write-off for a list of schemes under the caller's request context. Schemes are
 * sorted first and then handled one at a time. For each one the code takes a distributed lock
 * keyed by org and book type, and flags the affected account groups while the work runs. It then
 * either hands the scheme to the balance write-off path or splits matching current-account records
 * into batched tasks, which SingleReciprocalEngine runs one after another. Failures are written to
 * a distributed cache under keys prefixed by org plus book type, and they make call return false.
 */
package kd.fi.gl.reciprocal;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.dao.recip.AcccurrentDAO;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.business.vo.reciprocal.AccountGroup;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.reciprocal.simulate.WriteOff;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Implemented as a Callable so that a caller can submit it to an executor and read the overall
 * success flag from the result.
 */
public class ReciprocalEngine implements Callable<Boolean> {

	private static final String ORG = "org";
	private static final String BOOKTYPE = "booktype";
	private static final String ACCOUNT = "account";
	private static final String CURRENCY = "currency";
	private static final String ASSGRP = "assgrp";
	private static final String SOURCETYPE = "sourcetype";
	private static final String BIZNUM = "biznum";

	/**
	 * A task is closed only at a key boundary, once its id count reaches this value. A single
	 * large key group can therefore push one task well past 1000 ids.
	 */
	private static final int BATCH_COUNT = 1000;
	private static final String MASTERID = "masterid";

	/**
	 * amountbal is read as an absolute value, so ordering by it sorts records by magnitude
	 * whatever their sign.
	 */
	private static final String ACCCUQUERYFIELD = "id, org, booktype, account, assgrp, currency, abs(amountbal) amountbal, "
			+ "amountfor, amount, sourcetype, voucherid, voucherentry, bizdate, biznum, createtime";

	private RequestContext requestCtx;

	private List<ReciprocalScheme> schemes;

	private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.writeoff);

	/**
	 * Starts true; only addErrMsg sets it to false, and call returns it.
	 */
	private Boolean isSuccess = Boolean.TRUE;

	private static final Log logger = LogFactory.getLog(ReciprocalEngine.class);

	public ReciprocalEngine(List<ReciprocalScheme> lstSchemes, RequestContext requestCtx) {
		this.requestCtx = requestCtx;
		this.schemes = lstSchemes;
	}

	@Override
	public Boolean call() throws Exception {
		// The wrapper receives requestCtx and is run through run(), so doWriteOff executes on the
		// calling thread before call returns.
		new RequestContextRunnable(new Runnable() {
			@Override
			public void run() {
				doWriteOff();
			}
		}, this.requestCtx).run();
		return this.isSuccess;
	}

	private void doWriteOff() {
		// Sorts the caller's list in place by ReciprocalScheme's natural ordering, which fixes the
		// order in which schemes take their locks.
		Collections.sort(this.schemes);
		for (ReciprocalScheme scheme : this.schemes) {
			// Prefix for every cache key of this scheme. For example, org 100 and book type 7 give
			// "1007".
			String taskId = scheme.getOrg() + "" + scheme.getBookType();
			try {
				boolean lock = Lock.tryLock(scheme.getOrg(),
						scheme.getBookType(),
						LockKey.Reciprocal,
						() -> {
							//锁定账户组,计算内部核算未处理的暂存，并将当前账户状态修改为不可新增更新暂存
							Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap = getAccountGroupByScheme(scheme);
							// Account groups are flagged before any write-off. The finally block
							// below hands them to asyncCalAndDeleteStatus even when the write-off
							// throws.
							UnAcccurrentUpdateUtil.ongoingCalculateAccount(acctGroupMap);
							try {
								if (scheme.getWriteOffMode() == WriteOffMode.BALANCE) {
									WriteOff.getWriteOffInstance().schemeAutoWriteOff(scheme);
								}else {
									// Non-balance modes split the records into tasks. Each task
									// runs synchronously, in list order.
									List<RcpTask> tasks = splitLoadRecordIds(scheme);
									for (RcpTask task : tasks) {
										SingleReciprocalEngine engine = new SingleReciprocalEngine(scheme, task);
										engine.run();
									}
								}
							} finally {
								//异步计算内部核算暂存，并删除状态。
								UnAcccurrentUpdateUtil.asyncCalAndDeleteStatus(acctGroupMap);
							}
						});
				// A failed lock is recorded as an error for this scheme, and the loop continues
				// with the next scheme.
				if (!lock) {
					String errMsg = ResManager.loadKDString("当前组织，上一次执行的自动核销尚未完成，请稍后再试。", "ReciprocalEngine_0", "fi-gl-common");
					String logMsg = String.format(ResManager.loadKDString("分布式锁%s未释放，请联系管理员。", "ReciprocalEngine_1", "fi-gl-common"),taskId);
					addErrMsg(taskId, errMsg, logMsg);
				}
			} catch (Exception e) {
				// Marks the scheme finished in the cache before recording the error. The rethrow
				// then stops any remaining schemes.
				cache.put(taskId + "isFinish", String.valueOf(true));
				String errMsg = GLUtil.printError(e);
				addErrMsg(taskId, errMsg, errMsg);
				logger.error(e.getMessage(), e);
				throw new KDBizException(e, BosErrorCode.systemError);
			}

		}

	}

	/***
	 *标注Org，BookType，Accounttable，account对应所有AccountGroup 和辅助项信息
	 */
	private static Map<AccountGroup, Pair<Set<Long>, Set<Long>>> getAccountGroupByScheme(ReciprocalScheme scheme) {
		Map<AccountGroup, Pair<Set<Long>, Set<Long>>> accountGroups = new HashMap<>(scheme.getAccountList().size());

		if (DebugTrace.enable()) {
			logger.info("ReciprocalEngine#getAccountGroupByScheme scheme:{}", scheme);
		}
		// With explicit record ids, one group is built per distinct account and currency. Its left
		// set collects assgrp ids and its right set stays empty. For example, two records with
		// account 5, currency 1 and assgrp 10 and 11 give one group whose left set is {10, 11}.
		if (Objects.nonNull(scheme.getReciprocalIdList()) && scheme.getReciprocalIdList().size() > 0) {
			QFilter filter = new QFilter("id", "in", scheme.getReciprocalIdList());
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(AcccurrentDAO.class.getName(), "gl_acccurrent",
					"account,assgrp,currency", filter.toArray(), null)) {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					Long acctMasterId = row.getLong(ACCOUNT);
					Long currencyId = row.getLong(CURRENCY);
					AccountGroup acctGroup = AccountGroup.of(scheme.getOrg(), scheme.getBookType(), scheme.getAccountTableId(), acctMasterId, currencyId);
					Pair<Set<Long>, Set<Long>> pair = accountGroups.get(acctGroup);

					if (Objects.isNull(pair)) {
						accountGroups.put(acctGroup, Pair.of(Sets.newHashSet(row.getLong(ASSGRP)), Sets.newHashSet()));
					} else {
						pair.getLeft().add(row.getLong(ASSGRP));
					}
				}
			}
		} else if (Objects.nonNull(scheme.getAccountListFromPage())) {
			scheme.getAccountListFromPage().forEach(accountId -> {
				AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(scheme.getOrg(), scheme.getBookType());
				// Overwrites the scheme's account table id with the book's. Later calls that use
				// getAccountTableId see this value.
				scheme.setAccountTableId(bookInfo.getAccountTableId());
				if (scheme.getCurrencyList().size() > 0) {
					scheme.getCurrencyList().forEach(currencyId -> {
						AccountGroup acctGroup = AccountGroup.of(scheme.getOrg(), scheme.getBookType(), scheme.getAccountTableId(), accountId, currencyId);
						Pair<Set<Long>, Set<Long>> pair = accountGroups.get(acctGroup);
						if (Objects.isNull(pair)) {
							accountGroups.put(acctGroup, Pair.of(Sets.newHashSet(), Sets.newHashSet()));
						}
					});
				}else {
					// With no currency list, currency 0L stands for the whole account.
					AccountGroup acctGroup = AccountGroup.of(scheme.getOrg(), scheme.getBookType(), scheme.getAccountTableId(), accountId, 0L);
					accountGroups.put(acctGroup, Pair.of(Sets.newHashSet(), Sets.newHashSet()));
				}
			});
		}

		return accountGroups;
	}


	/**
	 * Stores a false isSuccess flag and the message under taskId-prefixed keys. logMsg is only
	 * logged at info level.
	 */
	private void addErrMsg(String taskId, String errMsg, String lgoMsg) {
		this.cache.put(taskId + "isSuccess", String.valueOf(false));
		this.cache.put(taskId + "errMsg", errMsg);
		logger.info(lgoMsg);
		this.isSuccess = Boolean.FALSE;
	}

	/***
	 * 分割任务
	 */
	private List<RcpTask> splitLoadRecordIds(ReciprocalScheme scheme) {
		List<RcpTask> tasks = new ArrayList<RcpTask>();
		Tuple<List<QFilter>, List<QFilter>> qfs = getFilters(scheme);
		List<QFilter> lstFilters = qfs.item1;
		List<QFilter> voucherfield = qfs.item2;
		String orderFields = getOrderString(scheme);

		Set<Long> postSet = new HashSet<>(8);

		// Collects the ids of vouchers that match the voucher filters, which always include ispost
		// = true. Rows tied to any other voucher are skipped below.
		if (scheme.isExculdeUnPostVoucher()) {
			DataSet vouSt = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher", "id",
					voucherfield.toArray(new QFilter[0]), null);
			for (Row row : vouSt) {
				postSet.add(row.getLong("id"));
			}
			vouSt.close();
		}

		// When the scheme supplies a voucher entry dataset, records are joined to it on voucher id
		// and entry id. Only the current-account fields are kept.
		DataSet filterVoucherDt = ReciprocalUtils.getFilterVoucherDt(scheme);

		DataSet dt = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_acccurrent", CommonAssistUtil.appendComAssistField(false, scheme.getAccountTableId(),
				ACCCUQUERYFIELD), lstFilters.toArray(new QFilter[0]), orderFields);
		if (filterVoucherDt != null) {
			dt = dt.join(filterVoucherDt).on("voucherid", "fvoucherid").on("voucherentry", "vchentryid")
					.select(CommonAssistUtil.appendComAssistField(false, scheme.getAccountTableId(), ACCCUQUERYFIELD).split(","), new String[0])
					.finish();
		}

		// Sorted here so that rows sharing a key arrive consecutively, whether or not the join
		// ran. The grouping below depends on that adjacency.
		dt = dt.orderBy(orderFields.split(","));
		String currentKey = "";
		RcpTask task = new RcpTask();
		int iCount = 0;
		Map<String, Set<Long>> srcTypeAndEntryIdMap = new HashMap<>();
		boolean iExistSrcRecords = false;
		boolean iExistTgtRecords = false;
		for (Row row : dt) {
			Long voucherid = row.getLong("voucherid");
			// Rows with voucherid 0 are kept even when unposted vouchers are excluded.
			if (scheme.isExculdeUnPostVoucher() && voucherid != 0) {
				if (!postSet.contains(voucherid)) {
					continue;
				}
			}
			Long id = row.getLong("id");
			String srcType = row.getString(SOURCETYPE);
			StringBuilder strBuilder = new StringBuilder();
			// Group key: account, assgrp, currency, then each reciprocal common-assist value, for
			// example "5-10-1-300".
			strBuilder.append(row.get(ACCOUNT)).append("-").append(row.get(ASSGRP)).append("-").append(row.get(CURRENCY));

			ComAssistTable comAssistTable = ComAssistTable.get(scheme.getAccountTableId());
			for (CommonAssist rcpCommonAssist : comAssistTable.getRcpCommonAssists()) {
				strBuilder.append("-").append(row.getLong(rcpCommonAssist.getKey()));
			}
			String key = strBuilder.toString();
			if (StringUtils.isEmpty(currentKey)) {
				currentKey = key;
			}
			// On a key change, the finished group is added only if it had at least one source-side
			// row and one target-side row. Otherwise its ids are dropped.
			if (!currentKey.equals(key)) {
				if (iExistSrcRecords && iExistTgtRecords) {
					int curCount = addIdsToTask(task, srcTypeAndEntryIdMap);
					iCount += curCount;
					task.addKey(currentKey);
					logger.info(String.format("%1$s添加到task：%2$s，数量为%3$s", currentKey, task.getTaskId(), curCount));
				}
				currentKey = key;
				srcTypeAndEntryIdMap.clear();
				iExistSrcRecords = false;
				iExistTgtRecords = false;

				// 大于一定数量才新增批次
				if (iCount >= BATCH_COUNT) {
					tasks.add(task);
					task = new RcpTask();
					iCount = 0;
				}
			}

			// Ids are grouped by source type. LinkedHashSet keeps query order and drops duplicate
			// ids.
			Set<Long> ids = srcTypeAndEntryIdMap.computeIfAbsent(srcType, (k) -> {
				return new LinkedHashSet<>();
			});
			ids.add(id);

			// Each amount sets one flag. A row with amountfor 100 and amount 0 sets both flags, so
			// a group made of that single row qualifies.
			if (row.getBigDecimal("amountfor").compareTo(BigDecimal.ZERO) > 0) {
				iExistSrcRecords = true;
			} else {
				iExistTgtRecords = true;
			}
			if (row.getBigDecimal("amount").compareTo(BigDecimal.ZERO) > 0) {
				iExistSrcRecords = true;
			} else {
				iExistTgtRecords = true;
			}
		}
		// Flushes the last group, which no key change closed.
		if (iExistSrcRecords && iExistTgtRecords) {
			int curCount = addIdsToTask(task, srcTypeAndEntryIdMap);
			iCount += curCount;
			task.addKey(currentKey);
			logger.info(String.format("%1$s添加到task：%2$s，数量为%3$s", currentKey, task.getTaskId(), curCount));
		}
		// The open task is kept only if it holds ids. An input with no qualifying group returns an
		// empty list.
		if (iCount > 0) {
			tasks.add(task);
		}

		return tasks;
	}

	/**
	 * Copies every id into the task under its source type and returns how many were added.
	 */
	private int addIdsToTask(RcpTask task, Map<String, Set<Long>> srcTypeAndEntryIdMap) {
		int iCount = 0;
		for (Map.Entry<String, Set<Long>> entry : srcTypeAndEntryIdMap.entrySet()) {
			String type = entry.getKey();
			Set<Long> idSet = entry.getValue();
			for (Long tmpId : idSet) {
				task.addEntryId(type, tmpId);
				iCount++;
			}
		}
		return iCount;
	}

	/**
	 * item1 filters gl_acccurrent records and item2 filters gl_voucher.
	 */
	private Tuple<List<QFilter>, List<QFilter>> getFilters(ReciprocalScheme scheme) {
		List<QFilter> lstFilters = new ArrayList<>();
		List<QFilter> voucherFilters = new ArrayList<>();
		lstFilters.add(new QFilter(ORG, "=", scheme.getOrg()));
		voucherFilters.add(new QFilter(ORG, "=", scheme.getOrg()));
		lstFilters.add(new QFilter(BOOKTYPE, "=", scheme.getBookType()));
		voucherFilters.add(new QFilter(BOOKTYPE, "=", scheme.getBookType()));
		// Records are filtered on account master ids. Vouchers are filtered on entries.account
		// using every account id resolved from those master ids.
		if (scheme.getAccountList().size() > 0) {
			lstFilters.add(new QFilter(ACCOUNT, "in", scheme.getAccountList()));
			List<Long> accountMasterIdList = scheme.getAccountList();
			List<Long> accountIds = getAccountIds(accountMasterIdList);
			voucherFilters.add(new QFilter("entries.account", "in", accountIds));
		}
		// Only for write-off type 1 is the page account list added as well. If both lists are
		// present, both filters apply.
		if (scheme.getWriteOffType() == 1 && scheme.getAccountListFromPage() != null && !scheme.getAccountListFromPage().isEmpty()) {
			lstFilters.add(new QFilter(ACCOUNT, "in", scheme.getAccountListFromPage()));
			List<Long> accountMasterIdListFromPage = scheme.getAccountListFromPage();
			List<Long> accountIds = getAccountIds(accountMasterIdListFromPage);
			voucherFilters.add(new QFilter("entries.account", "in", accountIds));
		}
		if (scheme.getCurrencyList().size() > 0) {
			lstFilters.add(new QFilter(CURRENCY, "in", scheme.getCurrencyList()));
		}
		// Only records with status "0" or "1" are loaded.
		List<String> lstStatus = new ArrayList<String>();
		lstStatus.add("0");
		lstStatus.add("1");
		lstFilters.add(new QFilter("status", "in", lstStatus));
		if (scheme.isNoVerifiBusiNoEmpty()) {
			// Excludes records whose biznum equals a single space.
			lstFilters.add(new QFilter(BIZNUM, "!=", " "));
		}
		// Only records whose uneffectivedate equals BalanceTransferUtils.getEndDate() are loaded.
		lstFilters.add(new QFilter("uneffectivedate", "=", BalanceTransferUtils.getEndDate()));
		if (scheme.getAssgrpIdList() != null && scheme.getAssgrpIdList().size() > 0) {
			lstFilters.add(new QFilter(ASSGRP, "in", scheme.getAssgrpIdList()));
		}
		if (scheme.getVchQFilterFromPage() != null) {
			voucherFilters.add(scheme.getVchQFilterFromPage());
		}
		if (scheme.getReciprocalIdList() != null && scheme.getReciprocalIdList().size() > 0) {
			lstFilters.add(new QFilter("id", "in", scheme.getReciprocalIdList()));
		}
		// A start period bounds both period and bookeddate from the first date of that period, on
		// records and vouchers alike.
		if ((scheme.getStartPeriod() != null) && (scheme.getStartPeriod() > 0)) {
			Tuple<Date, Date> dates = PeriodService.getPeriodDate(scheme.getStartPeriod());
			Date startDate = dates.item1;
			lstFilters.add(new QFilter("period", ">=", scheme.getStartPeriod()));
			lstFilters.add(new QFilter("bookeddate", ">=", startDate));
			voucherFilters.add(new QFilter("period", ">=", scheme.getStartPeriod()));
			voucherFilters.add(new QFilter("bookeddate", ">=", startDate));
		}
		if ((scheme.getEndPeriod() != null) && (scheme.getEndPeriod() > 0)) {
			Date endDate = PeriodService.getEndDate(scheme.getEndPeriod());
			lstFilters.add(new QFilter("period", "<=", scheme.getEndPeriod()));
			lstFilters.add(new QFilter("bookeddate", "<=", endDate));
			voucherFilters.add(new QFilter("period", "<=", scheme.getEndPeriod()));
			voucherFilters.add(new QFilter("bookeddate", "<=", endDate));
		}
		// Non-empty common-assist filters are applied to both lists under the same field key.
		for (Map.Entry<String, Set<Long>> entry : scheme.getComAssistFilterMap().entrySet()) {
			if (Objects.nonNull(entry.getValue()) && entry.getValue().size() > 0) {
				lstFilters.add(new QFilter(entry.getKey(), "in", entry.getValue()));
				voucherFilters.add(new QFilter(entry.getKey(), "in", entry.getValue()));
			}
		}
		voucherFilters.add(new QFilter("ispost", "=", true));
		return new Tuple<List<QFilter>, List<QFilter>>(lstFilters, voucherFilters);
	}


	/**
	 * Resolves each master id to every bd_accountview id that carries it.
	 */
	private List<Long> getAccountIds(List<Long> accountMasterIdList) {
		QFilter masterIdFilter = new QFilter(MASTERID, "in", accountMasterIdList);
		DataSet accountDateSet = QueryServiceHelper.queryDataSet("ReciprocalEngine.getFilters.queryacct",
				"bd_accountview", "id", new QFilter[]{masterIdFilter}, null);
		List<Long> accountIds = new ArrayList<Long>();
		for (Row row : accountDateSet) {
			accountIds.add(row.getLong("id"));
		}
		return accountIds;
	}

	/**
	 * For example, one reciprocal common assist "f1" with verifiOrder "0" gives "org, booktype,
	 * account, assgrp, currency ,f1, amountbal,bizdate, biznum,createtime".
	 */
	private String getOrderString(ReciprocalScheme scheme) {
		StringBuilder orderFields = new StringBuilder();
		orderFields.append("org, booktype, account, assgrp, currency");
		List<CommonAssist> rcpCommonAssists = ComAssistTable.get(scheme.getAccountTableId()).getRcpCommonAssists();
		for (CommonAssist rcpCommonAssist : rcpCommonAssists) {
			orderFields.append(" ,").append(rcpCommonAssist.getKey());
		}
		orderFields.append(", amountbal");
		// Any value other than "0" orders by biznum first.
		if ("0".equals(scheme.getVerifiOrder())) {
			// 业务日期优先
			orderFields.append(",bizdate, biznum");
		} else {
			// 业务编号优先
			orderFields.append(",biznum, bizdate");
		}
		orderFields.append(",createtime");
		return orderFields.toString();
	}
}
