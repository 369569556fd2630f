/*
 * Ends and reverses the initial setup of reciprocal (current-account) balances, account by
 * account, for one or more account books. Both public entry points decode a JSON list of book
 * requests and re-serialize each entry as a single-book request to getAcctCurrentData. They parse
 * the JSON rows it returns and pass them to handleEndInit or handleAntiEndInit, collecting one
 * JSON result per book that had rows. Ending runs one pooled task per account: it checks the
 * account, writes new and updated reciprocal records, rebuilds balances and saves the
 * gl_reci_init_state row. Reversing runs in one transaction: it clears the state flag and removes
 * balance data only for accounts with no audited-status records after the earliest end-init
 * period.
 */
package kd.fi.gl.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.TransBalToReciUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 往来余额初始化-结束初始化、反结束初始化操作
 */
public class ReciprocalInitEndInitServiceImpl implements ReciprocalInitEndInitService {

	/**
	 * Field of gl_reci_init_state that holds the period the account was ended in.
	 */
	private static final String END_INIT_PERIOD = "endinitperiod";

	/**
	 * Keys of the JSON object returned per book; a caller reads isSuccess first, then one of the
	 * two message keys.
	 */
	private static final String ERROR_MESSAGE = "errorMessage";

	private static final String SUCCESS_MESSAGE = "successMessage";

	private static final String IS_SUCCESS = "isSuccess";

	private static final Log log = LogFactory.getLog(ReciprocalInitEndInitServiceImpl.class);

	@Override
	public String getAcctCurrentData(String jsonData) {
		List<JSONObject> resultList = new ArrayList<>(8);
		// Expects string values for bookId, accountTable and needEndInit; a missing or non-numeric
		// id makes parseLong throw before any query runs.
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(jsonData, Map.class);
		long bookId = Long.parseLong(map.get("bookId"));
		long accountTblId = Long.parseLong(map.get("accountTable"));
		boolean needEndInit = Boolean.parseBoolean(map.get("needEndInit"));

		AccountBookInfo accountBookInfo = new AccountBookInfo(bookId);
		DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"bd_accountview", "id acct,number acctNumber,name acctName, masterid",
				ReciprocalUtils
						.getAccAccountFilter(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(),
								accountTblId)
						.toArray(new QFilter[0]),
				null);

		// needEndInit is passed straight to the helper, so the same method lists accounts to end
		// (true) or to reverse (false).
		DataSet endInitSet = ReciprocalInitUtils.queryIsEndInitReciprocalInit(needEndInit, accountBookInfo.getOrgId(),
				accountBookInfo.getBookTypeId(), accountTblId);

		DataSet periodSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"bd_period", "id periodid,name periodname", null, null);

		// The inner join keeps only accounts that are both in the book's account filter and in the
		// helper's set, matching its id to the account id.
		try(DataSet ds = endInitSet.join(dSet, JoinType.INNER)
				.on("id", "acct")
				.select(new String[]{"id", "acctName", "acctNumber","masterid", "endinitperiod"})
				.finish()){
			// No matching accounts gives the serialized empty list "[]", which both callers treat
			// as nothing to do for the book.
			if(ds == null || ds.isEmpty()){
				return SerializationUtils.toJsonString(resultList);
			}
			// A left join, so an account whose end-init period has no bd_period row still appears,
			// with a null periodname.
			DataSet resultDs = ds.join(periodSet, JoinType.LEFT)
					.on("endinitperiod", "periodid")
					.select(new String[]{"id","acctNumber", "acctName", "periodname","masterid", "endinitperiod"})
					.finish();

			Map<String, String> currentAccountBook = getCurPeriodByBookId(bookId);
			for (Row row : resultDs) {
				JSONObject item = new JSONObject();
				// Display text is number, a dot, then name, e.g. "1122.Receivables";
				// validateAntiEndInit prints it in its messages.
				String acct = row.getString("acctNumber") + "." + row.getString("acctName");
				String endInitPeriod = row.getString("periodname");
				item.put("account", row.getLong("id"));
				item.put("accountName", acct);
				item.put("masterId", row.getLong("masterid"));
				// With no period name the row falls back to the book's current period, so later
				// checks compare that period with itself.
				if (endInitPeriod != null) {
					item.put("period", row.getLong("endinitperiod"));
					item.put("periodName", endInitPeriod);
				} else {
					item.put("period", Long.parseLong(currentAccountBook.get("curperiodId")));
					item.put("periodName", currentAccountBook.get("curperiod"));
				}
				item.put("orgName", currentAccountBook.get("orgName"));
				item.put("orgNumber", currentAccountBook.get("orgNumber"));
				item.put("orgId", String.valueOf(accountBookInfo.getOrgId()));
				resultList.add(item);
			}
		}catch (Exception ex){
			log.error(ex.getMessage());
		}
		return SerializationUtils.toJsonString(resultList);
	}

	/**
	 * Reads the book's current period id and name and its organisation's name and number as
	 * strings, keyed for getAcctCurrentData; an unknown book yields an empty map.
	 */
	private static Map<String, String> getCurPeriodByBookId(long bookId) {
		Map<String, String> result = new HashMap<>();
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(bookId, "gl_accountbook",
				"curperiod.id,curperiod.name,org");
		if (obj == null) {
			return result;
		}
		result.put("curperiodId", obj.getString("curperiod.id"));
		result.put("curperiod", obj.getString("curperiod.name"));
		result.put("orgName", obj.getString("org.name"));
		result.put("orgNumber", obj.getString("org.number"));
		return result;
	}

	/**
	 * Ends initialisation for each requested book; books for which getAcctCurrentData finds no
	 * rows add no entry, so the response array can be shorter than the input.
	 */
	@Override
	public String initCurrentBalance(String jsonData) {
		JSONArray response = new JSONArray();
		List<Map<String, String>> dataList = (List<Map<String, String>>) SerializationUtils.fromJsonString(jsonData,
				List.class);
		for (Map<String, String> map : dataList) {
			long bookId = Long.parseLong(map.get("bookId"));
			long accountTableId = Long.parseLong(map.get("accountTable"));

			// Writes into the caller's decoded map so the re-serialized request asks for accounts
			// still to be ended.
			map.put("needEndInit", "true");
			String acctCurrentData = this.getAcctCurrentData(SerializationUtils.toJsonString(map));

			List<Map<String, Object>> resultList = (List<Map<String, Object>>) SerializationUtils
					.fromJsonString(acctCurrentData, List.class);

			if (CollectionUtils.isEmpty(resultList)) {
				continue;
			}

			AccountBookInfo accountBookInfo = new AccountBookInfo(bookId);
			JSONObject result = handleEndInit(accountBookInfo, resultList, accountTableId);
			response.add(result);
		}
		return SerializationUtils.toJsonString(response);
	}

	/**
	 * Reverses end-initialisation per book; like initCurrentBalance, it skips books with no rows
	 * and adds one result object per remaining book.
	 */
	@Override
	public String unInitCurrentBalance(String jsonData) {
		JSONArray response = new JSONArray();
		List<Map<String, String>> dataList = (List<Map<String, String>>) SerializationUtils.fromJsonString(jsonData,
				List.class);
		for (Map<String, String> map : dataList) {
			long bookId = Long.parseLong(map.get("bookId"));
			
			// false asks getAcctCurrentData for accounts already ended.
			map.put("needEndInit", "false");
			String acctCurrentData = this.getAcctCurrentData(SerializationUtils.toJsonString(map));

			List<Map<String, Object>> resultList = (List<Map<String, Object>>) SerializationUtils
					.fromJsonString(acctCurrentData, List.class);
			// "account" (an account id), when given, reverses that ended account alone, as the
			// antiendinit operation asks for its own accounts one by one.
			String account = map.get("account");
			if (account != null) {
				resultList.removeIf(row -> !account.equals(String.valueOf(row.get("account"))));
			}

			if (CollectionUtils.isEmpty(resultList)) {
				continue;
			}

			AccountBookInfo accountBookInfo = new AccountBookInfo(bookId);
			JSONObject result = handleAntiEndInit(accountBookInfo, resultList);
			response.add(result);
		}

		return SerializationUtils.toJsonString(response);
	}

	/**
	 * Loads every selected account in one query, then submits one task per row and waits for all
	 * of them; rows passing validation are processed even when another row fails, so the response
	 * can report failure after some accounts were already ended.
	 */
	private JSONObject handleEndInit(AccountBookInfo accountBookInfo, List<Map<String, Object>> selectedRows,
			long acctTable) {
		int successCount = selectedRows.size();
		JSONObject response = new JSONObject();
		if (accountBookInfo == null) {
			return response;
		}
		long tick = System.currentTimeMillis();
		List<Map<String, Object>> rowEntityList = new ArrayList<>(successCount);
		List<Long> accountIds = new ArrayList<>(successCount);
		// Row values are read through String.valueOf because the JSON round trip may give Integer
		// or Long.
		selectedRows.forEach(rowEntity -> accountIds.add(Long.parseLong(String.valueOf(rowEntity.get("account")))));
		DynamicObject[] accounts = BusinessDataServiceHelper.load(accountIds.toArray(),
				EntityMetadataCache.getDataEntityType("bd_accountview"));
		Map<Long, DynamicObject> accountIdDynMap = new HashMap<>(successCount);
		Arrays.stream(accounts).forEach(account -> accountIdDynMap.put(account.getLong("id"), account));
		log.info("endreciprocalinit query accounts cost:{}ms", System.currentTimeMillis() - tick);
		List<Future<Tuple<Map<String, Object>, String>>> futures = new ArrayList<>(selectedRows.size());
		// The trace id is read on the calling thread and set inside each task, so worker log lines
		// carry the request's trace.
		String traceId = RequestContext.get().getTraceId();
		selectedRows.forEach(rowEntity -> {
			Future<Tuple<Map<String, Object>, String>> future = ThreadService.submit(() -> { 
				TraceIdUtil.setCurrentTraceId(traceId);
				String validateMsg = "";
				DynamicObject account = accountIdDynMap.get(Long.parseLong(String.valueOf(rowEntity.get("account"))));
				long periodId = Long.parseLong(String.valueOf(rowEntity.get("period")));
				// 设置校验：只有初始化才需要校验结束初始化
				if (accountBookInfo.isIsendinit()) {
					String number = account.getString("number");
					String fullName = account.getString("fullname");
					String accountShow = number + fullName;
					if (periodId == 0) {
						validateMsg = String.format(
								ResManager.loadKDString("%s科目没有设置初始化期间，不能结束初始化。\r\n",
										"ReciprocalInitEndInitPlugin_6", "fi-gl-formplugin"),
								accountShow);
						return new Tuple<>(rowEntity, validateMsg);
					}

					// The account's period must equal the book's current period, e.g. period 101
					// against current period 102 is refused.
					if (periodId != accountBookInfo.getCurPeriodId()) {
						validateMsg = String.format(
								ResManager.loadKDString("%s科目初始化期间不是账簿当前期间，不能结束初始化。\r\n",
										"ReciprocalInitEndInitPlugin_7", "fi-gl-formplugin"),
								accountShow);
						return new Tuple<>(rowEntity, validateMsg);
					}

					// 结束初始化平衡性检查
					TransBalToReciUtil transBalToReciUtil = new TransBalToReciUtil();
					// An empty string means the general-ledger balance agrees with the reciprocal
					// data; any text is returned as this row's message.
					validateMsg = transBalToReciUtil.compareBalanceWithReciprocal(account, periodId, accountBookInfo);
					if (validateMsg.length() > 0) {
						return new Tuple<>(rowEntity, validateMsg);
					}
				}

				Long org = accountBookInfo.getOrgId();
				Long bookType = accountBookInfo.getBookTypeId();
				Long localCurrency = accountBookInfo.getBaseCurrencyId();
				QFilter orgFilter = new QFilter("org", "=", org);
				QFilter bookTypeFilter = new QFilter("booktype", "=", bookType);
				Long accountId = account.getLong("id");
				// The state row is looked up by the account's master id, so it matches whichever
				// version of the account was selected.
				QFilter accountFilter = new QFilter("account.masterid", "=", account.get("masterid"));
				DynamicObject reciprocalInitState = BusinessDataServiceHelper.loadSingle("gl_reci_init_state",
						"id,endinitperiod, isendinit, modifier, modifydate", new QFilter[] { orgFilter, bookTypeFilter, accountFilter });
				// Taken before the steps run; the saved modify date then marks this run, and a
				// later re-run's update step picks initial records modified at or after it.
				Date modifyDate = TimeServiceHelper.now();
				// 如果是修改状态，不需要删往来流水账
				if (reciprocalInitState == null) {
					ReciprocalUtils.delAcccBeforePeroid(org, bookType, account.getLong("masterid"), periodId);
				}
				/*
				 * 1. 新往来增量
				 */
				DynamicObject period = PeriodUtil.getPeriod(periodId, "id,begindate");
				long stepStart = System.currentTimeMillis();
				handleRecordAddNewByInit(accountBookInfo, orgFilter, bookTypeFilter, account, acctTable, response,
						period);
				log.info("endreciprocalinit handleRecordAddNewByInit cost:{}ms", System.currentTimeMillis() - stepStart);

				stepStart = System.currentTimeMillis();
				/*
				 * 2. 更新往来增量
				 */
				handleRecordUpdateByInit(orgFilter, bookTypeFilter, account, reciprocalInitState, period,
						accountBookInfo.getAccountTableId());
				log.info("endreciprocalinit handleRecordUpdateByInit cost:{}ms",
						System.currentTimeMillis() - stepStart);
				stepStart = System.currentTimeMillis();
				/*
				 * 3. 删除期间及以前往来余额数据 4. 查询期初前最后一期无往来标识最新余额数据
				 */
				ReciprocalUtils.batchSaveReciprocalRecordsEndInit(org, bookType, periodId, localCurrency, acctTable,
						account.getLong("masterid"), reciprocalInitState);
				log.info("endreciprocalinit batchSaveReciprocalRecordsEndInit cost:{}ms",
						System.currentTimeMillis() - stepStart);
				stepStart = System.currentTimeMillis();
				// 5、计算含未审核数据统计到结束初始化期间后期数据
				UnAcccurrentUpdateUtil.asyncReCalUnAcccurrent(org, bookType, acctTable, account.getLong("masterid"));
				log.info("endreciprocalinit ReciprocalUtils.reCalUnAcccurrent cost:{}ms", System.currentTimeMillis() - stepStart);

				if (reciprocalInitState == null) {
					reciprocalInitState = BusinessDataServiceHelper.newDynamicObject("gl_reci_init_state");
					reciprocalInitState.set("org", org);
					reciprocalInitState.set("booktype", bookType);
					reciprocalInitState.set("accounttable", acctTable);
					reciprocalInitState.set("account", accountId);
				}
				// New or existing, the state row is stamped with the period, the ended flag, the
				// current user and the time captured above.
				reciprocalInitState.set(END_INIT_PERIOD, periodId);
				reciprocalInitState.set("isendinit", Boolean.TRUE);
				String userId = RequestContext.get().getUserId();
				reciprocalInitState.set("modifier_id", Long.valueOf(userId));
				reciprocalInitState.set("modifydate", modifyDate);
				SaveServiceHelper.save(new DynamicObject[] { reciprocalInitState });
				// validateMsg is still empty here, which marks the row as done in the loop that
				// reads the futures.
				return new Tuple<>(rowEntity, validateMsg);
			}, TaskType.GL_RECIPROCAL_INIT_END_INIT_SERVICE);
			futures.add(future);
		});
		StringBuilder tipMsg = new StringBuilder();
		// get blocks in submission order until each task finishes; a task that threw surfaces here
		// as an exception.
		futures.forEach(future -> {
			try {
				Tuple<Map<String, Object>, String> result = future.get();
				if (StringUtils.isEmpty(result.item2)) {
					rowEntityList.add(result.item1);
				} else {
					tipMsg.append(result.item2);
				}
			} catch (Exception e) {
				// The last failing task's message overwrites earlier ones in ERROR_MESSAGE.
				log.error("doEndInit failed.", e);
				response.put(IS_SUCCESS, Boolean.FALSE);
				response.put(ERROR_MESSAGE, e.getMessage());
			}
		});
		// Validation messages, or a failed task, decide this branch.
		if (tipMsg.length() > 0) {
			response.put(IS_SUCCESS, Boolean.FALSE);
			response.put(ERROR_MESSAGE, tipMsg.toString());
		} else if (!Boolean.FALSE.equals(response.get(IS_SUCCESS))) {
			response.put(IS_SUCCESS, Boolean.TRUE);
			response.put(SUCCESS_MESSAGE,
					ResManager.loadKDString("结束初始化成功。", "ReciprocalInitEndInitServiceImpl_0", "fi-gl-mservice"));
		}
		log.info("endreciprocalinit doEndInit totalcost:{}ms", System.currentTimeMillis() - tick);
		return response;
	}

	/**
	 * Writes isSuccess and errorMessage into the shared response before throwing, so the caller
	 * sees the message even though the task's own result is lost.
	 */
	private void handleRecordAddNewByInit(AccountBookInfo accountBookInfo, QFilter orgFilter, QFilter bookTypeFilter,
			DynamicObject account, Long acctTblId, JSONObject response, DynamicObject period) {
		List<DynamicObject> reciprocalRecordList;
		// Each pass builds and saves the next group of records from the initial data, each group
		// in its own new transaction. The loop ends when nothing is left to build, or on the first
		// error, which is reported in the response and thrown.
		while (true) {
			try (TXHandle tx = TX.requiresNew()) {
				try {
					reciprocalRecordList = ReciprocalInitUtils.buildReciprocalRecordFromInit(account, accountBookInfo, orgFilter,
							bookTypeFilter, acctTblId, period);
					// break leaves through the try-with-resources, so the empty last transaction
					// is closed without a rollback mark; the loop only ends this way or by
					// throwing.
					if (reciprocalRecordList.size() == 0) {
						break;
					}
					SaveServiceHelper.save(reciprocalRecordList.toArray(new DynamicObject[0]));
					reciprocalRecordList.clear();
				} catch (Exception e) {
					tx.markRollback();
					response.put(IS_SUCCESS, Boolean.FALSE);
					response.put(ERROR_MESSAGE,
							ResManager.loadKDString("往来初始化增量新增往来账出错，请联系开发排查。",
									"ReciprocalInitEndInitPlugin_5", "fi-gl-formplugin"));
					log.error("往来初始化增量新增往来账出错：", e);
					// The exception ends the worker task, and handleEndInit receives it from
					// future.get.
					throw new KDBizException(ResManager.loadKDString("往来初始化增量新增往来账出错，请联系开发排查。",
							"ReciprocalInitEndInitPlugin_5", "fi-gl-formplugin"));
				}
			}
		}
	}

	/**
	 * Re-applies initial records changed since the previous end-init to their linked reciprocal
	 * records, in batches of at most 1000 ids.
	 */
	private void handleRecordUpdateByInit(QFilter orgFilter, QFilter bookTypeFilter, DynamicObject account,
			DynamicObject reciprocalInitState, DynamicObject period, long accountTableId) {
		QFilter acctFilter = new QFilter("account.masterid", "=", account.getLong("masterid"));
		// Selects only initial records already linked to a reciprocal record whose status is "0".
		QFilter recordIsNullFilter = new QFilter("reciprocalrecord", "!=", 0L);
		QFilter recordStatusFilter = new QFilter("reciprocalrecord.status", "=", "0");
		QFilter[] filters = null;
		// A first end-init has no state row and no earlier link to refresh, so there is nothing to
		// update.
		if (reciprocalInitState == null) {
			return;
		}
		QFilter modifyDateFilter = new QFilter("modifydate", ">=", reciprocalInitState.getDate("modifydate"));
		filters = new QFilter[] { acctFilter, orgFilter, bookTypeFilter, recordIsNullFilter, recordStatusFilter,
				modifyDateFilter };
		List<Long> initPkIds = new ArrayList<>(10);
		try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName()+"handleRecordUpdateByInit","gl_initacccurrent", "id", filters, null);){
			if(ds != null){
				for (Row row : ds) {
					initPkIds.add(row.getLong("id"));
				}
			}
		}
		// 分批更新，每批最多1000条
		int size = initPkIds.size();
		Set<Long> updatingIds = new HashSet<>(size);
		// The set is flushed at 1000 and cleared by updateReciprocalRecordOnce; e.g. 2500 ids give
		// calls with 1000, 1000 and then 500 ids.
		for (int i = 0; i < size; i++) {
			updatingIds.add(initPkIds.get(i)); 
			if (updatingIds.size() >= 1000) {
				updateReciprocalRecordOnce(updatingIds, period, accountTableId);
			}
		}
		// Flushes the remainder; it also runs when no ids were found, with an empty set.
		updateReciprocalRecordOnce(updatingIds, period, accountTableId);
	}

	/**
	 * 按一批初始化记录ID更新往来账，处理后清空该批ID
	 */
	private void updateReciprocalRecordOnce(Set<Long> updatingIds, DynamicObject period, Long accountTableId) {
		// Each batch commits in its own new transaction, so a later failing batch leaves earlier
		// batches saved.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				QFilter idFilter = new QFilter("id", "in", updatingIds);
				DynamicObject[] reciprocalRecordArray = ReciprocalInitUtils.updateReciprocalRecordFromInit(idFilter,
						period, accountTableId);
				// A null result skips the save; the finally block still empties the set.
				if (reciprocalRecordArray == null) {
					return;
				}
				SaveServiceHelper.save(reciprocalRecordArray);
			} catch (Exception e) {
				tx.markRollback();
				log.error("往来初始化增量更新往来账出错：", e);
				throw new KDBizException(ResManager.loadKDString("往来初始化增量更新往来账出错，请联系开发排查。",
						"ReciprocalInitEndInitPlugin_4", "fi-gl-formplugin"));
			} finally {
				updatingIds.clear();
			}
		}
	}

	/**
	 * Validates the rows, then in one transaction marks each ended state as reversed and removes
	 * balance data only for master accounts with no audited-status records after the earliest
	 * end-init period.
	 */
	private JSONObject handleAntiEndInit(AccountBookInfo accountBookInfo, List<Map<String, Object>> resultList) {
		JSONObject response = new JSONObject();
		Set<Long> accountIdSet = validateAntiEndInit(accountBookInfo, resultList, response);
		// Every row refused: nothing to reverse, the refusals are the answer.
		if (accountIdSet.isEmpty()) {
			return response;
		}
		int i = 0;
		// A required transaction, closed in finally; any exception marks it for rollback and is
		// rethrown as a KDException with code reciAntiEndInit.
		TXHandle tx = TX.required();
		try {
			// 1.gl_reci_init_state数据改为已反初始化
			// 3.gl_initacccurrent的freciprocalrecordid值改为0
			Long org = accountBookInfo.getOrgId();
			Long bookType = accountBookInfo.getBookTypeId();
			QFilter orgFilter = new QFilter("org", "=", org);
			QFilter bookTypeFilter = new QFilter("booktype", "=", bookType);
			QFilter accountFilter = new QFilter("account.masterid", "in", accountIdSet);
			DynamicObject[] reciprocalInitStates = BusinessDataServiceHelper.load("gl_reci_init_state",
					"id, account, isendinit, modifier,modifydate,endinitperiod", new QFilter[] { orgFilter, bookTypeFilter, accountFilter });

			QFilter accountSingleFilter = null;
			QFilter stateFilter = new QFilter("status", "not in", "0");
			
			Set<Long> periodIds = new HashSet<>(reciprocalInitStates.length);
			Set<Long> allMasterIdSet = new HashSet<>(8);
			// i ends equal to the number of state rows loaded and is compared later with the
			// number of requested rows.
			for (; i < reciprocalInitStates.length; i++) {
				DynamicObject reciprocalInitState = reciprocalInitStates[i];
				reciprocalInitState.set("isendinit", Boolean.FALSE);
				long userId = RequestContext.get().getCurrUserId();
				reciprocalInitState.set("modifier", userId);
				reciprocalInitState.set("modifydate",TimeServiceHelper.now());
				DynamicObject acct = reciprocalInitState.getDynamicObject("account");
				allMasterIdSet.add(acct.getLong("masterid"));
				periodIds.add(reciprocalInitState.getLong("endinitperiod_id"));
			}
			// Built only after the loop because it needs every state's master id; the same set is
			// narrowed by the query below.
			accountSingleFilter = new QFilter("account", "in", allMasterIdSet);
			Map<Long, kd.fi.gl.common.Tuple<Date, Date>> periodDates = PeriodService
					.getPeriodDates(new ArrayList<>(periodIds));

			// Earliest first date (item1) over all end-init periods; it bounds the sharding hint
			// on the booked date.
			Optional<Date> minDate = periodDates.values().stream().min(Comparator.comparing(d->d.item1)).map(x->x.item1);
			// The hint limits the read of t_gl_acccurrent to this organisation and to records
			// booked after that date.
			try (ShardingHintContext ctx=ShardingHintContext.createAndSet("t_gl_acccurrent", 
					new HintCondition("forgid", "=", org),
					new HintCondition("fbookeddate", ">", minDate.get()))
					.prepareShardingIndex();
					DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName()+"queryaccurent", 
							"gl_acccurrent", "account", new QFilter[] {orgFilter, bookTypeFilter, accountSingleFilter, stateFilter}, null)) {
				for (Row row : ds) {
					// Any master with a record whose status is not "0" is dropped, so its balance
					// data is kept and only its state flag is cleared.
					allMasterIdSet.remove(row.getLong("account"));
				}
			}
			// Converts the remaining masters to all their account ids, which the raw update below
			// needs because t_gl_initacccurrent stores account ids.
			List<Object> idList = GLUtil.getIdsByMasterIds("bd_accountview", allMasterIdSet, null, -1);
			if (!idList.isEmpty()) {
				// 1.删除涉及accountid的所有结束初始化往来余额数据 
				// 2.删除gl_reci_init_state记录
				QFilter deleteAccountFilter = new QFilter("account.masterid", "in", allMasterIdSet);
				QFilter[] filterArray = { orgFilter, bookTypeFilter, deleteAccountFilter };
				try (ShardingHintContext ctx1=ShardingHintContext.createAndSet("t_gl_acccurrent", 
						new HintCondition("forgid", "=", org),
						new HintCondition("fbookeddate", ">", minDate.get()))
						.prepareShardingIndex();){
					// The delete runs under the same sharding hint as the read, so it uses the
					// same booked-date bound.
					DeleteServiceHelper.delete("gl_acccurrent", filterArray);
				}
				DeleteServiceHelper.delete("gl_reci_init_state", filterArray);
				// 3. 更新结束初始化对应的初始记录状态
				SqlBuilder sqlBuilder = new SqlBuilder();
				// Setting freciprocalrecordid to 0 unlinks the initial records, so a later
				// end-init no longer treats them as already linked.
				sqlBuilder.append("update t_gl_initacccurrent set freciprocalrecordid = 0 where ");
				sqlBuilder.append("forgid = ? ", new Object[] { org });
				sqlBuilder.append("and fbooktypeid = ? ", new Object[] { bookType });
				sqlBuilder.appendIn("and faccountid ", idList);
				DBRoute route = DBRoute.of("gl");
				DB.execute(route, sqlBuilder);
			}
			// Saves every loaded state with the reversed flag, including those for masters whose
			// balance data was kept.
			SaveServiceHelper.save(reciprocalInitStates);
		} catch (Exception e) {
			tx.markRollback();
			throw new KDException(e, new ErrorCode("reciAntiEndInit", e.getMessage()), "");
		} finally {
			tx.close();
		}

		// Success is set only when one state row was loaded per requested row; e.g. 3 rows with 1
		// refused load 2 states, so the response holds only the refusal.
		if (resultList.size() == i) {
			response.put(IS_SUCCESS, Boolean.TRUE);
			response.put(SUCCESS_MESSAGE,
					ResManager.loadKDString("反初始化成功。", "ReciprocalInitEndInitServiceImpl_1", "fi-gl-mservice"));
		}

		return response;
	}
	
	/**
	 * Unlike the end-init checks, these run whatever the book's own state; refused rows add a
	 * message line and are left out of the returned master-id set.
	 */
	private Set<Long> validateAntiEndInit(AccountBookInfo accountBookInfo, List<Map<String, Object>> resultList,
			JSONObject response) {
		Set<Long> accountIdSet = new HashSet<>(resultList.size());
		StringBuilder tipMsg = new StringBuilder();
		for (Map<String, Object> rowEntity : resultList) {
			long periodId = Long.parseLong(String.valueOf(rowEntity.get("period")));
			String accountShow = String.valueOf(rowEntity.get("accountName"));
			if (periodId == 0) {
				tipMsg.append(String.format(
						ResManager.loadKDString("%s科目没有设置初始化期间，不能反结束初始化。\r\n",
								"ReciprocalInitEndInitPlugin_1", "fi-gl-formplugin"),
						accountShow));
				continue;
			}

			if (periodId != accountBookInfo.getCurPeriodId()) {
				tipMsg.append(String.format(
						ResManager.loadKDString("%s科目初始化期间不是账簿当前期间，不能反结束初始化。\r\n",
								"ReciprocalInitEndInitPlugin_2", "fi-gl-formplugin"),
						accountShow));
				continue;
			}
			// The master id, not the account id, is collected because state rows and balance data
			// are matched on account.masterid.
			accountIdSet.add(Long.parseLong(String.valueOf(rowEntity.get("masterId"))));
		}
		if (tipMsg.length() > 0) {
			response.put(IS_SUCCESS, Boolean.FALSE);
			response.put(ERROR_MESSAGE, tipMsg.toString());
		}
		return accountIdSet;
	} 
}
