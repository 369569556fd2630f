/*
 * Computes account-age formula results in batches keyed by organization, book type and booked
 * date, running one thread task per batch. addFormula fills the batches and the currency set, then
 * complie resolves currency ids and ACCTAGE permission data once and submits all tasks. Each task
 * finds the book, checks permission, derives the period end date from the default year and period,
 * and drops formulas whose account format fails. It then runs a simulated write-off over
 * reciprocal schemes and turns the returned records into per-formula results. Results and error
 * entries share one synchronized map keyed by formula key, which complie returns.
 */
package kd.fi.gl.acccurrentfloat.constant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acccurrentfloat.formater.AccountNumIDParam;
import kd.fi.gl.acccurrentfloat.matchdata.AgeFormulaBuildMap;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.simulate.WriteOff;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.InterfacePermissionService;
import kd.fi.gl.util.PermissionType;
import kd.fi.gl.util.ReClassUtils;

/**
 * 核算重分类取数
 */
public class BCMAcccurrentFloatContext {
	
	/**
	 * Key under which each result map holds the value; error results store null here.
	 */
	private static final String RESULT_VAL = "v";
	private static final int INIT_ORG_CAPACITY = 8;
	private static final int INIT_CAPACITY = 64;
	/**
	 * Formulas grouped by batch key; each entry becomes exactly one thread task in complie, and
	 * its list is trimmed in place when formulas fail account formatting.
	 */
	private Map<AcccurrentBatchKey, List<AcccurrentFormula>> orgAndFormulaMap = new HashMap<>(INIT_CAPACITY);
	/**
	 * Filled only by addFormula; complie converts it to ids once, so formulas added after complie
	 * get no currency id.
	 */
	private Set<String> currencyNumbers = new HashSet<>(INIT_ORG_CAPACITY);
	/**
	 * Null until complie runs; every batch task then reads it, without writing to it, when
	 * building its formula map.
	 */
	private Map<String, Long> currencyNumberToIdsMap;

	private static final Log log = LogFactory.getLog(BCMAcccurrentFloatContext.class);

	// 默认组织编码
	private String defaultOrgNumber;

	// 默认账簿类型
	private String defaultBookTypeNumber;

	// 默认币别
	private String defaultCurNumber;

	// 默认年
	private int defaultFy;
	// 默认期间
	private int defaultPeriod;

	/**
	 * Passed unchanged into each AccountNumIDParam for account-number formatting.
	 */
	private Map<String, Object> refParamMap;
	
	/**
	 * Synchronized because batch tasks write to it concurrently from different threads.
	 */
	private Map<String, Map<String, Object>> resultMap = Collections.synchronizedMap(new HashMap<>(INIT_CAPACITY));
	
	/**
	 * Loaded once in complie and read by every batch task during its permission check.
	 */
	private HasPermOrgResult permOrgResult;
	
	private String permName;
	
	/**
	 * In the code shown, only the getter and setter use this map; batch processing reads
	 * com-assist data from each formula instead.
	 */
	private Map<String,Set<String>> comAssistMap = new HashMap<>(INIT_ORG_CAPACITY);

	/**
	 * Formulas whose org number, book type number and booked date give an equal key join the same
	 * list and are computed together.
	 */
	public void addFormula(String orgNum, String bookTypeNum, Date bookedDate, AcccurrentFormula formula) {
		AcccurrentBatchKey batchKey = new AcccurrentBatchKey(orgNum, bookTypeNum, bookedDate);
		List<AcccurrentFormula> formulas = orgAndFormulaMap.computeIfAbsent(batchKey, p -> new ArrayList<>(INIT_CAPACITY));
		formulas.add(formula);
		currencyNumbers.add(formula.getCurrencyNumber());
	}

	/**
	 * The first task failure found, in submission order, is logged and rethrown, and the remaining
	 * futures are not waited on; on success the shared result map itself is returned.
	 */
	public Map<String, Map<String, Object>> complie() throws Exception {
		currencyNumberToIdsMap = ReClassUtils.numbersToIds("bd_currency", currencyNumbers, null);
		permOrgResult = InterfacePermissionService.getAllPermOrgs(PermissionType.ACCTAGE);
		permName = InterfacePermissionService.getPermName(PermissionType.ACCTAGE);
		List<Future<Boolean>> futures = new ArrayList<>(orgAndFormulaMap.size());
		for (Map.Entry<AcccurrentBatchKey, List<AcccurrentFormula>> entry : orgAndFormulaMap.entrySet()) {
			// Each task captures its own entry, so batches run independently and share only the
			// fields loaded above.
			futures.add(ThreadService.submit(() -> {
				try {
					singleOrgComplie(entry.getKey(), entry.getValue());
				} catch (Exception e) {
					log.error("重分类取数公式异常信息：" + e.getMessage(), e);
					throw e;
				}
				return true;
			}, TaskType.GL_FORMULA_GET_BALANCE, RequestContext.get()));
		}
		for (Future<Boolean> future : futures) {
			try {
				future.get();
			} catch (Exception e) {
				log.error("重分类取数公式异常信息：" + e.getMessage(), e);
				throw e;
			}
		}
		logInfoTest("resultMap Count:" + resultMap.size());
		return resultMap;
	}
	
	/**
	 * Each of the three early exits writes the same message for every formula in the batch and
	 * returns without querying balances.
	 */
	private void singleOrgComplie(AcccurrentBatchKey batchKey, List<AcccurrentFormula> formulas) throws ParseException {
		// 查询账簿
		AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(batchKey.getOrgNum(), batchKey.getBookTypeNum());
		if (bookInfo == null) {
			String msg = String.format(ResManager.loadKDString("组织%1$s账簿类型%2$s无法找到相应的账簿。", "BCMAcccurrentContext_0", "fi-gl-mservice", new Object[0]), batchKey.getOrgNum(),
					batchKey.getBookTypeNum());
			for (AcccurrentFormula formula : formulas) {
				addErrorRst(formula.getKey(), msg);
			}
			logInfo(msg);
			return;
		}
		// 权限校验
		Long orgId = bookInfo.getOrgId();
		String errorMsg = AcctUtil.checkPermByOrgId(batchKey.getOrgNum(), this.permName, orgId, this.permOrgResult);
		if (StringUtils.isNotBlank(errorMsg)) {
			for (AcccurrentFormula formula : formulas) {
				addErrorRst(formula.getKey(), errorMsg);
			}
			logInfo(errorMsg);
			return;
		}
		Long bookTypeId = bookInfo.getBookTypeId();
		// The end date comes from the context-wide default year and period, not from the batch
		// key, but the period type is this book's.
		Date periodEndDate = queryPeriodEndDate(defaultFy, defaultPeriod, bookInfo.getPeriodTypeId());
		// 期末日期去掉时分秒
		try {
			if (periodEndDate != null) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				// Formatting to a day string and parsing it back drops the time, so 18:40 on the
				// period's last day becomes 00:00 of that day.
				periodEndDate = simpleDateFormat.parse(simpleDateFormat.format(periodEndDate));
			}
		} catch (Exception e) {
			logInfoTest(periodEndDate + " periodEndDate parse error");
			throw e;
		}
		// Runs before the null check below, so formulas can receive a null default expire date.
		setFormulaDefaultExpireDate(formulas, periodEndDate);
		// An explicit booked date in the batch key wins; otherwise the period end date is used,
		// and if both are null the batch fails.
		Date bookedDate = batchKey.getBookedDate() == null ? periodEndDate : batchKey.getBookedDate();
		if (bookedDate == null) {
			String msg = String.format(ResManager.loadKDString("组织%1$s账簿类型%2$s无法找到相应期间的日期。", "BCMAcccurrentContext_1",
					"fi-gl-mservice", new Object[0]), batchKey.getOrgNum(), batchKey.getBookTypeNum());
			for (AcccurrentFormula formula : formulas) {
				addErrorRst(formula.getKey(), msg);
			}
			logInfo(msg);
			return;
		}
		// 查询版本
		List<Long> acctTableIds = ReportUtils.getVerAcctTable(orgId, bookInfo.getBookTypeId(),
				bookInfo.getPeriodTypeId(), bookedDate);
		// Only the first account table version returned for the booked date is used.
		Long accountTableId = acctTableIds.get(0);
		logInfo(String.format("org:%s, booktype:%s, accounttable:%s, bookdate:%s", orgId, bookTypeId, accountTableId, bookedDate));
		// 账号格式化
		AccountNumIDParam numIDParam = new AccountNumIDParam(orgId, bookTypeId, accountTableId, formulas, bookedDate, this.refParamMap);
		// 记录公式内账号格式错误结果
		addFormatError(numIDParam);
		// 格式化错误公式删除
		removeErrorFormula(formulas, numIDParam.getErrorInfoMap().keySet());
		// 构建公式映射
		long pTimeAgeMap = System.currentTimeMillis();
		AgeFormulaBuildMap ageFormulaMap = new AgeFormulaBuildMap(currencyNumberToIdsMap, formulas, numIDParam);
		long aTimeAgeMap = System.currentTimeMillis();
		logInfoTest("AgeFormulaBuildMap build Time" + (aTimeAgeMap - pTimeAgeMap));
		// 模拟回冲所需参数-核算维度
		Set<String> flexSet = new HashSet<>(INIT_ORG_CAPACITY);
		for (AcccurrentFormula formula : formulas) {
			flexSet.addAll(formula.getFloatFlexList());
			flexSet.addAll(formula.getNonFloatAssgrpMap().keySet());
		}
		// 模拟回冲所需参数-末级账户
		Set<Long> allLeafMasterIds = numIDParam.getAllLeafMasterIds();
		Set<String> comAssistFieldSet = getComAssistField(formulas);
		Map<String, Set<Long>> comAssistFilterMap = buildComAssistFilterMap(formulas,comAssistFieldSet);
		// 进行模拟回冲
		long pTime = System.currentTimeMillis();
		DataSet records = queryAcccurrentBal(bookInfo, accountTableId, bookedDate, allLeafMasterIds, flexSet, comAssistFilterMap,comAssistFieldSet);
		long aTime = System.currentTimeMillis();
		logInfoTest("queryAcccurrentBal Reciprocal Simulate Time" + (aTime - pTime));
		// A copy is printed so iterating for the log leaves the records intact for getResultMap.
		if (DebugTrace.enable()) {
			printLogRecord(records.copy(), flexSet);
		}
		long pTime1 = System.currentTimeMillis();
		Map<String, Map<String, Object>> formulaMap = ageFormulaMap.getResultMap(records);
		// putIfAbsent keeps any entry already stored under the same key, such as one written by
		// another batch.
		formulaMap.entrySet().stream().forEach( x -> resultMap.putIfAbsent(x.getKey(), x.getValue()));
		long aTime1 = System.currentTimeMillis();
		logInfoTest("AgeFormulaBuildMap Formula Map Time：" + (aTime1 - pTime1));
	}

	/**
	 * Union of the com-assist field names used by any formula in the batch; empty when no formula
	 * uses one.
	 */
	private Set<String> getComAssistField(List<AcccurrentFormula> formulas) {
		Set<String> allComAssistFieldSet = new HashSet<>(2);
		for (AcccurrentFormula formula : formulas) {
			allComAssistFieldSet.addAll(formula.getComAssistMap().keySet());
		}
		return allComAssistFieldSet;
	}

	private void setFormulaDefaultExpireDate(List<AcccurrentFormula> formulas, Date periodEndDate) {
		formulas.forEach(x -> {
			x.setDefaultExpireDate(periodEndDate);
		});
	}

	/**
	 * Writes one group per record with the foreign-currency balance and each flex value, then the
	 * total record count.
	 */
	private void printLogRecord(DataSet records, Set<String> flexSet) {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (Row record : records) {
			count++;
			sb.append("amountbal:");
			sb.append(record.getBigDecimal("amountbalfor"));
			sb.append(',');
			for (String flex : flexSet) {
				sb.append(flex);
				sb.append(":");
				sb.append(record.get(flex));
				sb.append(',');
			}
			sb.append("]");
		}
		sb.append(String.format("return record size: %s, ", count));
		logInfo(sb.toString());
	}

	/**
	 * Only empties the given map and always returns 0; the context's own state is untouched.
	 */
	public int clear(Map<Long, Set<AcccurrentFormula>> accountAndFormulaKeyMap) {
		if (null != accountAndFormulaKeyMap) {
			accountAndFormulaKeyMap.clear();
		}
		return 0;
	}

	/**
	 * 查询公式结束期间日期
	 */
	private Date queryPeriodEndDate(int defaultFy, int defaultPeriod, long periodTypeId) {
		List<QFilter> qFilters = new ArrayList<>(INIT_ORG_CAPACITY);
		QFilter fperiodTypeId = new QFilter("periodtype", "=", periodTypeId);
		QFilter ffy = new QFilter("periodyear", "=", defaultFy);
		QFilter fperiod = new QFilter("periodnumber", "=", defaultPeriod);
		qFilters.add(fperiod);
		qFilters.add(fperiodTypeId);
		qFilters.add(ffy);
		// Filters on period type, year and period number; with no row the method returns null, and
		// with several the last row read wins.
		DataSet periodSet = ReClassUtils.queryDataSet(getClass().getName(), "bd_period", "enddate", qFilters.toArray(new QFilter[0]),
				null);
		Date endDate = null;
		for (Row row : periodSet) {
			endDate = row.getDate("enddate");
		}
		return endDate;
	}

	/**
	 * 公式内账号格式错误结果输入
	 */
	private void addFormatError(AccountNumIDParam numIDParam) {
		Map<String, String> errMap = numIDParam.getErrorInfoMap();
		for (Map.Entry<String, String> entry : errMap.entrySet()) {
			addErrorRst(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * 格式化错误公式删除
	 */
	private void removeErrorFormula(List<AcccurrentFormula> formulas, Set<String> errorFormulaKeySet) {
		// Matching formulas are gathered first and removed in one call, so the list is not changed
		// while it is being iterated.
		Set<AcccurrentFormula> errorFormulaSet = new HashSet<>(formulas.size());
		for (AcccurrentFormula formula : formulas) {
			if (errorFormulaKeySet.contains(formula.getKey())) {
				errorFormulaSet.add(formula);
			}
		}
		formulas.removeAll(errorFormulaSet);
	}

	/**
	 * 模拟回冲核算维度余额表取数
	 */
	private DataSet queryAcccurrentBal(AccountBookInfo bookInfo, Long accountTableId, Date bookedDate, Set<Long> detailAcctMasterIds, Set<String> flexSet,
			Map<String, Set<Long>> comAssistFilterMap, Set<String> comAssistFieldSet) {
		// Scheme numbers, orgs and account lists are logged before the write-off runs.
		List<ReciprocalScheme> schemes = buildDefaultReciprocalScheme(bookInfo, accountTableId, bookedDate, detailAcctMasterIds, comAssistFilterMap);
		StringBuilder sb = new StringBuilder();
		for (ReciprocalScheme scheme : schemes) {
			sb.append("scheme:");
			sb.append(scheme.getNumber());
			sb.append(",org:");
			sb.append(scheme.getOrg());
			sb.append(",account:");
			sb.append(scheme.getAccountList());
			sb.append(',');
		}
		logInfo(sb.toString());
		return doSimulateWriteOff(schemes, flexSet,comAssistFieldSet);
	}

	/**
	 * 构建默认回冲方案
	 */
	private List<ReciprocalScheme> buildDefaultReciprocalScheme(AccountBookInfo bookInfo, Long accountTableId, Date bookedDate,
			Set<Long> detailAcctMasterIds, Map<String, Set<Long>> comAssistFilterMap) {
		Long orgId = bookInfo.getOrgId();
		// Loads saved reciprocal schemes for the org, account table and leaf accounts.
		List<ReciprocalScheme> schemes = ReciprocalUtils.loadRcpSchemes(orgId, accountTableId, detailAcctMasterIds, Collections.singletonList(0L));
		Set<Long> existSchemeAcctIds = new HashSet<>(detailAcctMasterIds.size());
		// 将已经查出方案的科目去掉
		for (ReciprocalScheme scheme : schemes) {
			existSchemeAcctIds.addAll(scheme.getAccountList());
		}
		// Accounts left uncovered go into one extra scheme built here, so every leaf account is
		// simulated exactly once.
		detailAcctMasterIds.removeAll(existSchemeAcctIds);
		if (!detailAcctMasterIds.isEmpty()) {
			ReciprocalScheme scheme = new ReciprocalScheme();
			scheme.setOrg(orgId);
			scheme.setAccountList(new ArrayList<>(detailAcctMasterIds));
			schemes.add(scheme);
		}
		// 设置日期
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(bookedDate);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		bookedDate = calendar.getTime();

		for (ReciprocalScheme scheme : schemes) {
			scheme.setChildOrgs(Collections.singleton(orgId));
			scheme.setBookType(bookInfo.getBookTypeId());
			scheme.setBookedDate(bookedDate);
			scheme.setPeriodType(bookInfo.getPeriodTypeId());
			scheme.setAccountTableId(accountTableId);
			
			// A null currency list is replaced by an empty one; existing lists are kept as loaded.
			if (scheme.getCurrencyList() == null) {
				scheme.setCurrencyList(new ArrayList<>(INIT_ORG_CAPACITY));
			}
			scheme.setShowByamount(true);
			
			// All schemes share the same filter map instance.
			scheme.setComAssistFilterMap(comAssistFilterMap);
		}
		return schemes;
	}

	/**
	 * 模拟回冲逻辑
	 */
	private DataSet doSimulateWriteOff(List<ReciprocalScheme> schemes, Set<String> flexSelector, Set<String> comAssistFieldSet) {
		// Balances are summed in local and foreign currency and grouped by account, foreign
		// currency, expire date, business date and each com-assist field.
		List<WriteOffField> sumFields = new ArrayList<>(INIT_ORG_CAPACITY);
		sumFields.add(WriteOffField.AMOUNTBAL);
		sumFields.add(WriteOffField.AMOUNTBALFOR);
		List<WriteOffField> groupFields = new ArrayList<>(INIT_ORG_CAPACITY);
		groupFields.add(WriteOffField.ACCOUNT);
		groupFields.add(WriteOffField.CURRENCYFOR);
		groupFields.add(WriteOffField.EXPIREDATE);
		groupFields.add(WriteOffField.BIZDATE);
		for(String comAssistField : comAssistFieldSet) {
			// Each com-assist field name must match a WriteOffField name so it can become a
			// grouping column.
			groupFields.add(WriteOffField.getValueByName(comAssistField));
		}
		long pTime = System.currentTimeMillis();
		DataSet recordsDt = WriteOff.getWriteOffInstance().schemeSimulateWriteOff(schemes, groupFields, sumFields, new ArrayList<>(flexSelector));
		long aTime = System.currentTimeMillis();
		logInfoTest("engine.run() Reciprocal Simulate Time" + (aTime -pTime));
		return recordsDt;
	}

	
	/**
	 * Uses put, so it replaces any earlier entry for the same formula key; public so callers can
	 * record errors before complie.
	 */
	public void addErrorRst(String formulaKey, String msg) {
		Map<String, Object> result = new HashMap<>(INIT_ORG_CAPACITY);
		result.put(RESULT_VAL, null);
		result.put("success", false);
		result.put("failmsg", msg);
		resultMap.put(formulaKey, result);
	}
	
	/**
	 * Collects per-field value ids across formulas; if any formula has no ids for a field, that
	 * field ends mapped to an empty set. For example, ids {1,2} from one formula and none from
	 * another leave the field mapped to an empty set.
	 */
	private Map<String, Set<Long>> buildComAssistFilterMap(List<AcccurrentFormula> formulas, Set<String> comAssistFieldSet) {
		Map<String, Set<Long>> allComAssistToIdMap = new HashMap<>(2);
		Set<String> selectAllValComAssistKetSet = new HashSet<>(2);
		for(AcccurrentFormula formula : formulas) {
			Map<String, Set<Long>> comAssistToValIdMap = formula.getComAssistToValIdMap();
			for(String comAssistField : comAssistFieldSet) {
				if(CollectionUtils.isNotEmpty(comAssistToValIdMap.get(comAssistField))) {
					Set<Long> allComAssistIdSet = allComAssistToIdMap.computeIfAbsent(comAssistField, k -> new HashSet<>(INIT_ORG_CAPACITY));
					allComAssistIdSet.addAll(comAssistToValIdMap.get(comAssistField));
				} else {
					selectAllValComAssistKetSet.add(comAssistField);
				}
			}
		}
		// Runs after collection, so an empty set overwrites ids gathered from other formulas.
		for(String comAssistKey : selectAllValComAssistKetSet) {
			allComAssistToIdMap.put(comAssistKey, new HashSet<>(INIT_ORG_CAPACITY));
		}
		return allComAssistToIdMap;
	}
	/************** 输出日志 *******************/

	private void logInfo(String msg) {
		// Prefix marks general account-age messages.
		log.info("ACCTAGE:" + msg);
	}

	private void logInfoTest(String msg) {
		// Prefix marks timing and count messages.
		log.info("ACCTAGE Take Up Time:" + msg);
	}

	/************** Get/Set *******************/

	public String getDefaultOrgNumber() {
		return defaultOrgNumber;
	}

	public void setDefaultOrgNumber(String defaultOrgNumber) {
		this.defaultOrgNumber = defaultOrgNumber;
	}

	public String getDefaultBookTypeNumber() {
		return defaultBookTypeNumber;
	}

	public void setDefaultBookTypeNumber(String defaultBookTypeNumber) {
		this.defaultBookTypeNumber = defaultBookTypeNumber;
	}

	public String getDefaultCurNumber() {
		return defaultCurNumber;
	}

	public void setDefaultCurNumber(String defaultCurNumber) {
		this.defaultCurNumber = defaultCurNumber;
	}

	public int getDefaultFy() {
		return defaultFy;
	}

	public void setDefaultFy(int defaultFy) {
		this.defaultFy = defaultFy;
	}

	public int getDefaultPeriod() {
		return defaultPeriod;
	}

	public void setDefaultPeriod(int defaultPeriod) {
		this.defaultPeriod = defaultPeriod;
	}

	public Map<String, Object> getRefParamMap() {
		return refParamMap;
	}

	public void setRefParamMap(Map<String, Object> refParamMap) {
		this.refParamMap = refParamMap;
	}

	public Map<String,Set<String>> getComAssistMap() {
		return comAssistMap;
	}

	public void setComAssistMap(Map<String,Set<String>> comAssistMap) {
		this.comAssistMap = comAssistMap;
	}
	
}
