/*
 * Converts a JSON batch of cash flow formulas into amounts for reclassification. The call runs in
 * three steps. First, each formula is checked, resolved to an org, book type, year and period key,
 * and grouped under that key. Next, cash item ids, dimension member ids, group members and common
 * dimension ids are looked up in bulk. Last, cash flow data is queried once per key, and each
 * formula filters and sums it: yearamount for LJ, amount for FS. The result is a JSON map from
 * formula id to value or error. getAssistNumMap must run before getOrgAssistNumDtMap, and
 * setComAssistId before setCommonAssistFilter, because each pair shares instance fields.
 */
package kd.fi.gl.acctcf;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.collect.Table.Cell;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.handle.MakeBaseDateDetailHelper;
import kd.fi.gl.bcmbussiness.CashFlowFormulaInfo;
import kd.fi.gl.bcmbussiness.FormulaInfo;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.cashflow.CashFlowQueryExecutor;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLServiceUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.InterfacePermissionService;
import kd.fi.gl.util.PermissionType;
import kd.fi.gl.util.ReClassUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 总账编制现金流量公式转换，用于重分类取数
 *
 */
public class AcctCFParseAction {
	/**
	 * Logger used for the per-call trace of parameters, grouping keys, raw cash data, filters and
	 * the final JSON.
	 */
	private static final Log LOG = LogFactory.getLog(AcctCFParseAction.class);
	private static final String CFITEM = "cfitem";
	private static final String ASSGRP = "assgrp";

	/**
	 * Column names in the cash flow DataSet: amount is summed for FS formulas and yearamount for
	 * LJ formulas.
	 */
	public static final String AMOUNT = "amount";
	public static final String YEARAMOUNT = "yearamount";

	/**
	 * Calculation type codes accepted in formula index 3; any other value is reported as an error.
	 */
	private static final String LJ = "LJ";
	private static final String FS = "FS";
	/**
	 * Value type codes compared against bd_asstacttype.valuetype and bd_accounttable
	 * valuesourcetype: "1" means base data and "2" means assistant data.
	 */
	private static final String BASE_DATA_TYPE = "1";
	private static final String ASSISTANT_DATA_TYPE = "2";
	/**
	 * Maps a dimension type number to its assistant type id, only for types whose valuetype is
	 * "2". getAssistNumMap fills it and getOrgAssistNumDtMap reads it. It is never cleared, so
	 * entries remain across calls on the same instance.
	 */
	private Map<String, Long> numberGroupDetailMap = new HashMap<>();

	/**
	 * Org number × value source entity → single (non-range) common dimension member number → ids.
	 * setComAssistId replaces the whole table and setCommonAssistFilter reads it, so the setter
	 * must run first.
	 */
	Table<String, String, Map<String, Set<Long>>> comAssistDispersedValIdTable = HashBasedTable.create();
	/**
	 * Same layout as the single-value table, but for member numbers that
	 * AcctUtil.isRangeValueNumber treats as ranges.
	 */
	Table<String, String, Map<String, Set<Long>>> comAssistRangeValIdTable = HashBasedTable.create();

	/**
	 * @param param 取数参数，包含commParam与param两部分
	 *
			FormulaParam:[orgNumber,accountBookTypeNumber,cashItemNum|assistNum1|assistValNums1|assistNum2|assistValNums2...,calFormulaType,fyOffset,period]
	 * @return 各公式的取数结果
	 */
	public String parseParam(String param) {
		// Any exception is logged with its stack text and rethrown wrapped in BOSException, so
		// callers never get a partial JSON result.
		try {
			
			// Global id used only to tie together the log lines written during this one call.
			long onlyFlag = DB.genGlobalLongId();
			Map<String, Object> acctMap = JSONUtils.cast(param, Map.class);
			Map<String, Object> comParam = (Map<String, Object>) acctMap.get("commParam");

			// fy must be a JSON integer; the cast fails for any other type and ends in the catch
			// block.
			int fy = (int) comParam.get("fy");
			String orgNumber = (String) comParam.get("org");
			String adjustPeriod = "";
			int period = 0;
			// A string period is treated as an adjustment period and normalised by getPeriodParam,
			// with period left at 0. Otherwise period must be an integer.
			if(comParam.get("period") instanceof String){
				//期间为字符串时按调整期处理
				adjustPeriod =  AcctUtil.getPeriodParam((String) comParam.get("period"));
			}else{
				period = (int) comParam.get("period");
			}
			// Common dimension string from the BCM request; it is the default for every formula
			// whose index 7 is blank.
			String comDimensionStrFormBCM = AcctUtil.getComAssistFromBCM(acctMap);
			// When the request org has no main book, blank formula book types fall back to the
			// first book type whose accounttype is "1".
			AccountBookInfo defbook = getMainBook(orgNumber);
			String mainBookNumber;
			if (defbook == null) {
				mainBookNumber = getMainBookType();
			} else {
				mainBookNumber = defbook.getBookTypeNum();
			}
			// Each value is a list: 0 org number (blank means the request org), 1 book type
			// number, 2 "cashItem|assist|members|…", 3 LJ/FS, 4 year offset or absolute year, 5
			// period offset, and optionally 7 a common dimension string.
			Map<String, Object> acctFormulas = (Map<String, Object>) acctMap.get("param");
			//公式中的核算维度，key为维度编码
			Map<String, Map<String, Long>> assistNumValNumMap = new HashMap<>();
			// Grouping key → formulas sharing it. A single-period key is "org@book@year@period@".
			// A range key is "org@book@startYear@startPeriod@endYear@endPeriod". One cash flow
			// query is run per key.
			Map<String, Set<FormulaInfo>> keyFormulaInfosMap = new HashMap<>();
			// Org → formula cash item number → ids. Only numbers are added in the first pass;
			// getCashFlowIdToInfo later fills in the item and its descendants.
			Map<String, Map<String, Set<Long>>> orgCashNumIdsMap = new HashMap<>();
			// Org → dimension type number → member number → member ids. The ids start as a {0}
			// placeholder and are replaced in getOrgAssistNumDtMap.
			Map<String, Map<String, Map<String, Set<Long>>>> orgAssistMap = new HashMap<>();
			// Org → dimension → group standard number → group number → member numbers, filled in
			// setOrgAssistMapByGroup.
			Map<String, Map<String, Map<String, Map<String, Set<String>>>>> orgAssistGroupMap = new HashMap<>();
			// Union over formulas of common dimension members per org and book type, so their ids
			// can be queried once.
			Table<String, String, Map<String, Set<String>>> orgComAssistNumTable = HashBasedTable.create();
			// Passed empty into setComAssistId and from there to
			// AcctUtil.queryComAssistRangeValueId.
			Map<String, Long> comAssistStandardMap = new HashMap<>(8);
			Map<String, DataSet> comAssistGroupMap = new HashMap<>(8);
			LOG.info("唯一标识：" + onlyFlag + " 总账acctcf取数参数：组织" + orgNumber + "年" + fy + "月" + (StringUtils.isNotBlank(adjustPeriod) ? adjustPeriod : period) + "公式参数" + param);;
			Map<String, Map<String, Object>> errorInfoMap = new HashMap<>();
			Set<String> orgNumberSet = new HashSet<>(8);
			// First pass only collects org numbers, so that all org ids are resolved in one call.
			for (Entry<String, Object> formulaEntry : acctFormulas.entrySet()) {
				List<String> formula = (List<String>) formulaEntry.getValue();
				orgNumberSet.add(StringUtils.isEmpty(formula.get(0)) ? orgNumber : formula.get(0));
			}
			Map<String, Long> orgNumIdMap = AcctUtil.getOrgNumIdMap(orgNumberSet);

			// Book objects keyed by org and book type number. Seeding it with defbook avoids
			// rebuilding the main book; getPeriodTypeToYearNum adds more books that the main loop
			// reuses.
			Table<String, String, AccountBookInfo> accountBookCache = HashBasedTable.create();
			if (Objects.nonNull(defbook)) {
				accountBookCache.put(orgNumber, defbook.getBookTypeNum(), defbook);
			}
			// Years needed per period type, so that period numbers for all of them can be loaded
			// in a single query.
			Map<Long, Set<Integer>> periodTypeToYearNumMap = getPeriodTypeToYearNum(orgNumber, fy, defbook, accountBookCache, acctFormulas);
			Table<Long, String, List<String>> periodTypeToYearNumTable = AcctUtil.queryPeriodFromYear(periodTypeToYearNumMap);

			// Orgs the caller may use are fetched once and then checked per formula.
			HasPermOrgResult permOrgResult =  InterfacePermissionService.getAllPermOrgs(PermissionType.ACCTCF);
			String permName = InterfacePermissionService.getPermName(PermissionType.ACCTCF);
			// Second pass: each formula either records an error and moves on, or joins a key group
			// and registers its cash item and dimensions for the bulk lookups below.
			for (Entry<String, Object> entry : acctFormulas.entrySet()) {
				StringBuilder keySb = new StringBuilder();
				String formulaId = entry.getKey();
				List<String> formula = (List<String>) entry.getValue();
				String orgNum = StringUtils.isEmpty(formula.get(0)) ? orgNumber : formula.get(0);
				if(!orgNumIdMap.containsKey(orgNum)) {
					AcctUtil.setErrorMessage(errorInfoMap, formulaId, ResManager.loadKDString("核算组织不存在。", "CashflowServiceImpl_10", "fi-gl-mservice"), -1);
					continue;
				}
				String errorMsg = AcctUtil.checkPermByOrgId(orgNum, permName, orgNumIdMap.get(orgNum), permOrgResult);
				if (StringUtils.isNotBlank(errorMsg)) {
					AcctUtil.setErrorMessage(errorInfoMap, formulaId, errorMsg, -1);
					continue;
				}
				String booktypeNum;
				if (StringUtils.isEmpty(formula.get(1))) {
					booktypeNum = mainBookNumber;
				} else {
					booktypeNum = formula.get(1);
				}

				String acctStr = formula.get(2);
				String calType = formula.get(3);
				// Only LJ and FS formulas are processed; anything else gets the error in the else
				// branch at the end of this loop.
				if (!StringUtils.isEmpty(calType) && (LJ.equals(calType) || FS.equals(calType))) {
					String startPeriod = "0";
					String endPeriod = "0";
					int startYear = 0;
					String periodParam = AcctUtil.getPeriodParam(formula.get(5));
					List<String> scopePeriod = (List<String>) comParam.get("scopePeriod");
					// Precedence is (period not blank and not "0") || no scope range. A formula
					// with its own period offset, or a request without scopePeriod, takes the
					// single-period branch. Otherwise the request's period range is used.
					if (StringUtils.isNotBlank(periodParam) && !"0".equals(periodParam) || scopePeriod == null || scopePeriod.isEmpty()) {
						AccountBookInfo book;
						if (Objects.nonNull(accountBookCache.get(orgNum, booktypeNum))) {
							book = accountBookCache.get(orgNum, booktypeNum);
						} else {
							book = new AccountBookInfo(orgNum, booktypeNum);
							accountBookCache.put(orgNum, booktypeNum, book);
						}
						Map<String, List<String>> periodNumberFromYearMap = new HashMap<>();
						if (Objects.nonNull(book)) {
							// Row of period numbers for this book's period type. It lets
							// dealYearAndPeriod resolve offsets across year boundaries.
							periodNumberFromYearMap = periodTypeToYearNumTable.row(book.getPeriodTypeId());
						}
						if (!AcctUtil.checkPeriodFormat(periodParam)) {
							AcctUtil.setErrorMessage(errorInfoMap, formulaId, ResManager.loadKDString("公式期间设置错误。", "CashflowServiceImpl_9", "fi-gl-mservice"), -1);
							continue;
						}
						// An offset such as "-1" cannot be combined with a period range of more
						// than one element.
						if (scopePeriod != null && scopePeriod.size() > 1 && periodParam.startsWith("-")) {
							AcctUtil.setErrorMessage(errorInfoMap, formulaId, ResManager.loadKDString("期间范围取数时不支持设置偏移量，请更改公式配置或期间成员映射。", "ReClassNumberIDParam_3", "fi-gl-mservice"), -1);
							continue;
						}
						// Result is "year-period". If it does not split into exactly two parts,
						// startYear stays 0 and startPeriod stays "0".
						String yearAndPeriodKey = AcctUtil.dealYearAndPeriod(periodParam, period,adjustPeriod, formula.get(4), fy, periodNumberFromYearMap);
						String[] yearAndPeriod = yearAndPeriodKey.split("-");
						if(yearAndPeriod.length == 2){
							startYear = Integer.parseInt(yearAndPeriod[0]);
							startPeriod = yearAndPeriod[1];
						}

						if (!AcctUtil.checkPeriodFormat(startPeriod)) {
							AcctUtil.setErrorMessage(errorInfoMap, formulaId, ResManager.loadKDString("公式期间设置错误。", "CashflowServiceImpl_9", "fi-gl-mservice"), -1);
							continue;
						}
						// A single period makes start and end equal. The key then has a trailing
						// "@" and splits into four parts, so the end period id later equals the
						// start id.
						endPeriod = startPeriod;
						keySb.append(orgNum).append("@");
						keySb.append(booktypeNum).append("@");
						keySb.append(startYear).append("@").append(startPeriod).append("@");
					} else if (CollectionUtils.isNotEmpty(scopePeriod) && periodParam.startsWith("-")) {
						AcctUtil.setErrorMessage(errorInfoMap, formulaId, ResManager.loadKDString("期间范围取数时不支持设置偏移量，请更改公式配置或期间成员映射。", "ReClassNumberIDParam_3", "fi-gl-mservice"), -1);
					} else {
						// Range branch: scopePeriod holds [start, end]. A year above 1000 is
						// absolute; otherwise it is an offset from fy. With fy 2024, "-1" gives
						// 2023 and "2022" gives 2022.
						startPeriod = String.valueOf(scopePeriod.get(0));
						endPeriod = String.valueOf(scopePeriod.get(1));
						int endYear;
						int formulaYear = StringUtils.isNotBlank(formula.get(4)) && !"0".equals(formula.get(4)) ? Integer.parseInt(formula.get(4)) : 0;
						startYear = formulaYear > 1000 ? formulaYear : fy + formulaYear;
						endYear = startYear;
						// For LJ the start is moved to the end period, so scope [3,6] with fy 2024
						// gives "org@bt@2024@6@2024@6". FS gives "org@bt@2024@3@2024@6".
						if ("LJ".equals(formula.get(3))) { // 累计才以结束期间为期第，否则以开始期间
							startPeriod = endPeriod;
						}
						keySb.append(orgNum).append("@");
						keySb.append(booktypeNum).append("@");
						keySb.append(startYear).append("@").append(startPeriod).append("@");
						keySb.append(endYear).append("@").append(endPeriod);
					}
					// Periods ending in "T" are adjustment periods and skip this check. A plain
					// period of zero or less records an error, but the formula is still grouped.
					if (!startPeriod.endsWith("T") && !endPeriod.endsWith("T") && (Integer.parseInt(startPeriod) <= 0 || Integer.parseInt(endPeriod) <= 0)) {
						AcctUtil.setErrorMessage(errorInfoMap, formulaId, ResManager.loadKDString("期间负数不能跨度两年。", "CashflowServiceImpl_7", "fi-gl-mservice"), -1);
					}
					String comAssistStr = comDimensionStrFormBCM;
					// A non-blank common dimension string at index 7 overrides the BCM-level
					// default.
					if (formula.size() > 7 && StringUtils.isNotBlank(formula.get(7))) {
						comAssistStr = formula.get(7);
					}
					Map<String, Set<String>>  comAssistKeyToNumMap = new HashMap<>(8);
					if(StringUtils.isNotBlank(comAssistStr)){
						// A valid string is parsed into common key → member numbers and merged
						// into the org/book table. An invalid one only records an error, leaving
						// this formula with no common dimension filter.
						if (AcctUtil.checkComAssistFormat(comAssistStr, Boolean.FALSE)) {
							comAssistKeyToNumMap = AcctUtil.parseComAssistStr(comAssistStr);

							Map<String, Set<String>> allComAssistKeyToNumMap = orgComAssistNumTable.get(orgNum, booktypeNum);
							if (Objects.isNull(allComAssistKeyToNumMap)) {
								allComAssistKeyToNumMap = new HashMap<>();
								orgComAssistNumTable.put(orgNum, booktypeNum, allComAssistKeyToNumMap);
							}
							for (Map.Entry<String, Set<String>> comAssistKeyToNumEntry : comAssistKeyToNumMap.entrySet()) {
								Set<String> allComAssistNumSet = allComAssistKeyToNumMap.computeIfAbsent(comAssistKeyToNumEntry.getKey(), k -> new HashSet<>(8));
								allComAssistNumSet.addAll(comAssistKeyToNumEntry.getValue());
							}
						} else {
							AcctUtil.setErrorMessage(errorInfoMap, formulaId, ResManager.loadKDString("公共维度格式不正确。", "CashflowServiceImpl_8", "fi-gl-mservice"), -1);
						}
					}

					String key = keySb.toString();
					// FormulaInfo parses the raw list itself; calType, cash item number and the
					// dimension maps used later come from it.
					FormulaInfo info = new FormulaInfo(formula, key, formulaId, comAssistKeyToNumMap);
					Set<FormulaInfo> infos = keyFormulaInfosMap.computeIfAbsent(key, e1 -> new HashSet<>());
					infos.add(info);

					// Segment 0 is the cash item, odd segments are dimension type numbers, and
					// each following even segment holds that dimension's members. For example,
					// "1001|A|M1,M2" gives item 1001 and dimension A with members M1 and M2.
					String[] acctStrs = acctStr.split("\\|");
					Map<String, Map<String, Set<Long>>> assistNumAndValNumIdMap = orgAssistMap.computeIfAbsent(orgNum, e1 -> new HashMap<>());
					// Both maps track the most recent dimension segment, so a member segment
					// attaches to the dimension just before it. They stay null until a non-empty
					// dimension segment appears.
					Map<String, Set<Long>> valNumIdMap = null;

					//<assistNum,<valGroupStandardNum,<valGroupNum,<valNum>>>>
					Map<String, Map<String, Map<String, Set<String>>>> groupNumAndGroupIdMap = orgAssistGroupMap.computeIfAbsent(orgNum, e1 -> new HashMap<>());
					//<valGroupStandardNum,<valGroupNum,<valNum>>>
					Map<String, Map<String, Set<String>>> groupIdMap = null;

					for (int i = 0; i < acctStrs.length; i++) {
						if (i == 0) { // 现金流量项目
							String itemNum = acctStrs[0];
							if (!StringUtils.isEmpty(itemNum)) {
								// Only the number is registered here; its id set is still empty.
								Map<String, Set<Long>> cashNumIdsMap = orgCashNumIdsMap.computeIfAbsent(orgNum, e1 -> new HashMap<>());
								cashNumIdsMap.computeIfAbsent(itemNum, e1 -> new HashSet<>());
							}
						} else if (i % 2 != 0) {
							// i=1,3,5,7...是核算维度
							if (!StringUtils.isEmpty(acctStrs[i])) {
								// Empty placeholder whose key set lets getAssistNumMap query all
								// dimension types at once.
								assistNumValNumMap.put(acctStrs[i], new HashMap<>());//用来暂存核算维度编码，后续参数解析转换
								valNumIdMap = assistNumAndValNumIdMap.computeIfAbsent(acctStrs[i], e1 -> new HashMap<>());
								groupIdMap = groupNumAndGroupIdMap.computeIfAbsent(acctStrs[i], e1 -> new HashMap<>());
							}
						} else {
							// i%2=0,2,4,6...是核算维度成员
							if (!StringUtils.isEmpty(acctStrs[i])) {
								//判断字符串是维度成员还是维度成员分类
								boolean isNoCategory = ReClassUtils.isCollectionNumber(acctStrs[i]);
								// Plain members: every comma-separated number shares one
								// placeholder set {0} until real ids are loaded.
								if (!isNoCategory) {
									String[] assgrps = acctStrs[i].split(",");
									if (valNumIdMap != null) {
										HashSet<Long> valIds = new HashSet<>(8);
										valIds.add(0L);
										for (String assgrp : assgrps) {
											valNumIdMap.put(assgrp, valIds);
										}
									}
								} else {
									// Group form "standard#group1,group2". For example, "S#G1,G2"
									// registers groups G1 and G2 under standard S. A "#" must be
									// present, because index 1 is read directly.
									String[] valueStrings = acctStrs[i].split("#");
									String groupStandard = valueStrings[0];
									String groupString = valueStrings[1];
									if (groupIdMap != null) {
										Map<String, Set<String>> groupMap = groupIdMap.computeIfAbsent(groupStandard, e1 -> new HashMap<>());
										String[] groups = groupString.split(",");
										for (String group : groups) {
											// Empty member sets are filled with the group's member
											// numbers by setOrgAssistMapByGroup.
											groupMap.put(group, new HashSet<>());
										}
									}
								}
							}
						}
					}
				} else {
					AcctUtil.setErrorMessage(errorInfoMap, formulaId, ResManager.loadKDString("公式取数类型设置错误。请设置为'LJ'或者'FS'。", "CashflowServiceImpl_1", "fi-gl-mservice"), -1);
				}
			}
			printKeyToFormulaLog(keyFormulaInfosMap);
			//核算维维度属性标识
			Map<String, String[]> assistNumMap = getAssistNumMap(assistNumValNumMap);
			Table<String, String, String> cashFlowDirectionTable = HashBasedTable.create();
			// Fills orgCashNumIdsMap with ids and builds id → item info across all orgs. It must
			// run before any cash query or filter is built.
			Map<Long, CashFlowFormulaInfo> cashFlowIdToInfoMap = getCashFlowIdToInfo(orgNumIdMap, orgCashNumIdsMap, cashFlowDirectionTable);
			// Adds each group's member numbers to orgAssistMap, so the next call resolves their
			// ids too.
			setOrgAssistMapByGroup(orgAssistGroupMap, orgAssistMap, assistNumMap);
			// Org → dimension → gl_assist_bd DataSet (hg plus the value column). These DataSets
			// stay open and are copied for every join.
			Map<String, Map<String, DataSet>> orgAssistNumDtMap = getOrgAssistNumDtMap(orgAssistMap, orgNumIdMap, assistNumMap);

			// Only book types that carry common dimensions are looked up. Others resolve to id 0
			// below.
			Map<String, Long> bookTypeNumToIdMap = queryBookTypeNumToId(orgComAssistNumTable.columnKeySet());
			Table<String, String, Set<Long>> orgAndBookTypeToIdTable = getOrgAndBookTypeToAccountTableId(orgNumIdMap, bookTypeNumToIdMap, orgComAssistNumTable);
			Set<Long> allAccountTableIdSet = new HashSet<>(8);
			orgAndBookTypeToIdTable.values().forEach(allAccountTableIdSet::addAll);
			Table<Long, String, String> accountTableToValSourceTable = getAccountTableToValSourceTable(allAccountTableIdSet);
			// Fills the two instance tables that setCommonAssistFilter reads.
			setComAssistId(orgComAssistNumTable, orgNumIdMap, comAssistStandardMap, comAssistGroupMap, orgAndBookTypeToIdTable, accountTableToValSourceTable);
			// A missing flag means adjustment periods are queried; otherwise the flag is negated.
			// Only the range end period id depends on it.
			boolean isQueryAdjustPeriod = comParam.get("isAdjustPeriod") == null ? true : !(boolean) comParam.get("isAdjustPeriod");
			CashFlowQueryExecutor cashFlowQueryExecutor = CashFlowQueryExecutor.getInstance();
			StringBuilder selectedFiles = new StringBuilder();
			// Base columns for every query. The common dimension columns of the current account
			// table are appended per key.
			selectedFiles.append(CFITEM).append(',').append(ASSGRP).append(',').append(YEARAMOUNT).append(',').append(AMOUNT);
			Map<String, Map<String, Object>> resultMap = new HashMap<>(acctFormulas.size());
			for (Entry<String, Set<FormulaInfo>> entry : keyFormulaInfosMap.entrySet()) {
				String key = entry.getKey();
				String[] keysplits = key.split("@");
				String orgNum = keysplits[0];
				String booktypeNum = keysplits[1];
				AccountBookInfo book;
				// The prebuilt main book is reused only for the request org with its own book
				// type.
				if(orgNum.equals(orgNumber) && defbook != null && defbook.getBookTypeNum().equals(booktypeNum)) {
					book = defbook;
				}else {
					book = new AccountBookInfo(orgNum, booktypeNum);
				}
				if (book != null) {
					Map<String, Map<String, Set<Long>>> assistNumAndValNumIdMap = orgAssistMap.get(orgNum);
					// keysplits[2] and [3] are the start year and period. A six-part range key
					// also carries the end year and period in [4] and [5].
					long startPeriodId = getPeriodId(Integer.parseInt(keysplits[2]), keysplits[3], book.getPeriodTypeId());
					long endPeriodId = startPeriodId;
					if(keysplits.length > 4) {
						endPeriodId = getPeriodIdWithAdjustPeriod(Integer.parseInt(keysplits[4]), keysplits[5], book.getPeriodTypeId(), isQueryAdjustPeriod);
					}
					// A zero start or end id marks every formula of this key with a period error
					// and skips the query.
					if(!isExistPeriodId(startPeriodId, endPeriodId, errorInfoMap, entry.getValue())) {
						continue;
					}
					// Present for every key, because formulas with unknown orgs were skipped
					// before grouping.
					long orgId = orgNumIdMap.get(orgNum);
					long bookTypeId = bookTypeNumToIdMap.get(booktypeNum) == null ? 0L : bookTypeNumToIdMap.get(booktypeNum);
					// The account table in force at the end period decides which common dimension
					// columns exist and their value sources.
					long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, endPeriodId);
					Map<String, String> comAssistKeyToValSourceMap = accountTableToValSourceTable.row(accountTableId);
					Set<String> comAssistKeySet = comAssistKeyToValSourceMap.keySet();
					StringBuilder curSelectFields = new StringBuilder();
					curSelectFields.append(selectedFiles);
					for (String comAssistKey : comAssistKeySet) {
						curSelectFields.append(",").append(comAssistKey);
					}

					// Keeps only cash items whose valid date range contains the end date of the
					// end period.
					Map<Long, CashFlowFormulaInfo> periodCashFlowIdToInfoMap = filterCashInfoByPeriod(endPeriodId, cashFlowIdToInfoMap);

					DataSet cashSet = getCashJoinAssistSet(cashFlowQueryExecutor, curSelectFields.toString(),
							book, startPeriodId, endPeriodId, orgCashNumIdsMap, orgAssistNumDtMap, orgAssistMap, orgNum);
					// A copy is logged so the original DataSet can still be filtered for each
					// formula.
					dumpDataSet(onlyFlag, cashSet.copy(), key);
					List<String> filterListLog = new ArrayList<>();

					for (FormulaInfo info : entry.getValue()) {
						String calType = info.getCalType();
						String sumField = null;
						if (LJ.equals(calType)) {
							sumField = YEARAMOUNT;
						} else if (FS.equals(calType)) {
							sumField = AMOUNT;
						} else {
							continue;
						}
						// t1 is the error flag. t2 holds the filters, with the cfitem filter
						// always first.
						Tuple2<Boolean, List<String>> tuple = getFormulaListFilters(info, orgCashNumIdsMap.get(orgNum),
								assistNumMap, assistNumAndValNumIdMap, errorInfoMap, orgAssistGroupMap.get(orgNum),
								comAssistKeyToValSourceMap, periodCashFlowIdToInfoMap);
						if (tuple.t1 || tuple.t2.isEmpty()) {
							continue;
						}

						String itemFilterStr = tuple.t2.get(0);
						// Reads the summed item ids back out of the "cfitem in (…)" text.
						Set<Long> sumCFIdSet = getSumCFIdByFilter(itemFilterStr);
						// Sub-items of the summed items that lack the formula's dimensions. Their
						// total, under the same remaining filters, is subtracted from the main
						// sum.
						Set<Long> needReduceCashFlowItemIdSet = getNeedReduceCFItemId(sumCFIdSet,
								orgCashNumIdsMap.get(orgNum).get(info.getCashItemNum()), info.getAssistNumValsMap().keySet(), assistNumMap, periodCashFlowIdToInfoMap);
						String direction = cashFlowDirectionTable.get(orgNum, info.getCashItemNum());
						String filterStr = getDataSetFilterstr(tuple.t2);
						DataSet bcmBalSet = sumBalance(cashSet, sumField, filterStr, info.getFormulaId(), direction);
						DataSet reduceBalSet = null;
						filterListLog.add(filterStr);
						if (CollectionUtils.isNotEmpty(needReduceCashFlowItemIdSet)) {
							tuple.t2.remove(0);
							// Set text "[11, 12]" loses its brackets, giving "cfitem in (11, 12)".
							// This replaces the first filter and keeps the dimension and common
							// filters.
							String cfItemFilter = CFITEM + " in (" + needReduceCashFlowItemIdSet.toString().substring(1, needReduceCashFlowItemIdSet.toString().length() - 1) + ")";
							tuple.t2.add(cfItemFilter);
							filterStr = getDataSetFilterstr(tuple.t2);
							reduceBalSet = sumBalance(cashSet, sumField, filterStr, info.getFormulaId(), direction);
						}
						// Adds the main total to the formula's value and subtracts the reduction
						// total.
						getResultMap(bcmBalSet, resultMap, reduceBalSet);
					}
					dumpFilterLog(onlyFlag, key, filterListLog.toString());
				}
			}

			// 写入错误信息
			for (Entry<String, Map<String, Object>> errorEntry : errorInfoMap.entrySet()) {
				String acctKeyId = errorEntry.getKey();
				Map<String, Object> acctValMap = resultMap.computeIfAbsent(acctKeyId, e1 -> new HashMap<>());
				if (acctValMap.isEmpty()) {
					acctValMap.putAll(errorEntry.getValue());
				}
			}

			String resultStr = JSONUtils.toString(resultMap);
			LOG.info("总账acctcf取数结果：" + resultStr);
			return resultStr;
		} catch (Exception e) {
			LOG.info(ResManager.loadKDString("总账acctcf重分类取数异常，异常信息：", "AcctCFParseAction_0", "fi-gl-mservice") + GLUtil.printError(e));
			throw new BOSException(e);
		}
	}
	
	/**
	 * Returns an empty map when the end date cannot be found or the input is empty, so no cash
	 * item passes the later filters in that case.
	 */
	private Map<Long, CashFlowFormulaInfo> filterCashInfoByPeriod(long endPeriodId, Map<Long, CashFlowFormulaInfo> cashFlowFormulaInfoMap) {
		Date endDate = PeriodService.getEndDate(endPeriodId);
		if(MapUtils.isNotEmpty(cashFlowFormulaInfoMap) && endDate != null) {
			return cashFlowFormulaInfoMap.entrySet().stream().filter(x -> x.getValue().getDateRange().contains(endDate)).collect(Collectors.toMap(e-> e.getKey(),e-> e.getValue()));
		}else if(DebugTrace.enable() && endDate == null){
			LOG.info(String.format("acctcf查询，结束期间endPeriodId: %s 查不到日期。", endPeriodId));
		}
		return new HashMap<>(0);
	}

	/**
	 * Blank means "0". A value of zero or less is added to comPeriod, so "-2" with 5 gives 3 and
	 * "0" gives 5. Positive values are returned unchanged.
	 */
	public int dealPeriod(String periodStr, int comPeriod) {
		periodStr = StringUtils.isBlank(periodStr) ? "0" : periodStr;
		if (null == periodStr) {
			return 0;
		}
		int period = Integer.parseInt(periodStr);
		if (period <= 0) {
			period += comPeriod;
		}
		return period;
	}

	/**
	 * A year of 1000 or less is an offset from comFy: "-1" with 2024 gives 2023. A period in (-12,
	 * 0] also moves back one year, so dealYear("0", 2024, -2) gives 2023.
	 */
	public int dealYear(String yearStr, int comFy, int period) {
		yearStr = StringUtils.isBlank(yearStr) ? "0" : yearStr;
		int year = Integer.parseInt(yearStr);
		if (year <= 1000) {
			year += comFy;
		}
		// 期间为负数返回年度减1
		if (period > -12 && period <= 0) {
			year--;
		}
		return year;
	}

	/**
	 * Builds one log line: a header, the comma-separated column aliases, then each row's values
	 * followed by the literal "/t". The DataSet is consumed, so callers pass a copy.
	 */
	private void dumpDataSet(long onlyFlag, DataSet ds, String key) {
		int cols = ds.getRowMeta().getFieldCount();
		StringBuilder cashFlowLog = new StringBuilder();
		cashFlowLog.append(ResManager.loadKDString("唯一标识：%1$s，acctcf现金流量数据：key值%2$s；%3$s列；", "AcctCFParseAction_1", "fi-gl-mservice", new Object[]{onlyFlag, key, cols}));
		for (int i = 0; i < cols; i++) {
			cashFlowLog.append(ds.getRowMeta().getFieldAlias(i));
			cashFlowLog.append(",");
		}
		cashFlowLog.deleteCharAt(cashFlowLog.length() - 1);
		cashFlowLog.append(";");
		Iterator<Row> iter = ds.iterator();
		while (iter.hasNext()) {
			Row row = iter.next();
			for (int i = 0; i < cols; i++) {
				Object obj = row.get(i);
				cashFlowLog.append(obj);
				cashFlowLog.append(',');
			}
			cashFlowLog.deleteCharAt(cashFlowLog.length() - 1);
			cashFlowLog.append("/t");
		}
		LOG.info(cashFlowLog.toString());
	}


	/**
	 * Writes the filters only when debug tracing is on.
	 */
	private void dumpFilterLog(long onlyFlag, String key, String filterStr) {
		if(DebugTrace.enable()){
			LOG.info("唯一标识：" + onlyFlag + " acctcf现金流量数据：key值" + key + ";各个公式过滤条件：" + filterStr);
		}
	}

	/**
	 * Each input has one row per formula, because sumBalance groups without keys. The first value
	 * creates {"v", "type":1}; later values for the same id are added. Reduce rows are subtracted
	 * only when a value already exists for that id.
	 */
	private void getResultMap(DataSet dataSet, Map<String, Map<String, Object>> resultMap, DataSet reduceBalSet) {
		for (Row row : dataSet) {
			String acctKeyId = row.getString("formulaid");
			BigDecimal value = row.getBigDecimal("value");
			if (value != null) {
				Map<String, Object> acctValMap = resultMap.computeIfAbsent(acctKeyId, e -> new HashMap<>());
				if (acctValMap.isEmpty()) {
					acctValMap.put("v", value);
					acctValMap.put("type", 1);
				} else {
					Object cur = acctValMap.get("v");
					if (cur instanceof BigDecimal) {
						BigDecimal resultVal = value.add((BigDecimal) cur);
						acctValMap.put("v", resultVal);
					}
				}
			}
		}
		if (Objects.nonNull(reduceBalSet)) {
			for (Row row : reduceBalSet) {
				String acctKeyId = row.getString("formulaid");
				BigDecimal value = row.getBigDecimal("value");
				if (value != null) {
					Map<String, Object> acctValMap = resultMap.getOrDefault(acctKeyId, null);
					if (Objects.nonNull(acctValMap)) {
						Object cur = acctValMap.get("v");
						if (cur instanceof BigDecimal) {
							BigDecimal resultVal = ((BigDecimal) cur).subtract(value);
							acctValMap.put("v", resultVal);
						}
					}
				}
			}
		}
		// Only the main DataSet is closed here.
		dataSet.close();
	}

	/**
	 * Dimension type number → [flexfield, valuesource]. flexfield is used as the value column name
	 * in gl_assist_bd and in filters. Numbers not found are simply absent and are reported per
	 * formula later.
	 */
	private Map<String, String[]> getAssistNumMap(Map<String, Map<String, Long>> assistNumValNumMap) {
		Map<String, String[]> assistNumMap = new HashMap<>();
		try (DataSet dt = ReClassUtils.queryDataSet(getClass().getName(),
				"bd_asstacttype", "number,valuetype,assistanttype,valuesource,flexfield",
				new QFilter("number", QCP.in, assistNumValNumMap.keySet()).toArray(),
				null)) {
			Row row = null;
			while (dt.hasNext()) {
				row = dt.next();
				String number = row.getString("number");
				String valType = row.getString("valuetype");
				if (ASSISTANT_DATA_TYPE.equals(valType)) {
					numberGroupDetailMap.put(number, row.getLong("assistanttype"));
				}
				assistNumMap.put(number, new String[]{row.getString("flexfield"), row.getString("valuesource")});
			}
		}
		return assistNumMap;
	}

	/**
	 * For each org and dimension, replaces the {0} placeholders with real member ids and loads the
	 * matching gl_assist_bd rows. Unknown and self-defined dimensions are skipped here and
	 * reported in getFormulaListFilters.
	 */
	private Map<String, Map<String, DataSet>> getOrgAssistNumDtMap(Map<String, Map<String, Map<String, Set<Long>>>> orgAssistMap,
	                                                               Map<String, Long> orgNumIdMap,
	                                                               Map<String, String[]> assistNumMap){
		Map<String, Map<String, DataSet>> orgAssistNumDtMap = new HashMap<>();
		for (Entry<String, Map<String, Map<String, Set<Long>>>> entry : orgAssistMap.entrySet()) {
			String orgNum = entry.getKey();
			Map<String, DataSet> assistNumDtMap = orgAssistNumDtMap.computeIfAbsent(orgNum, e -> new HashMap<>());
			Map<String, Map<String, Set<Long>>> assistNumAndValNumIdMap = entry.getValue();

			long orgId = orgNumIdMap.get(orgNum);
			for (Entry<String, Map<String, Set<Long>>> assistNumAndValNumIdMapEntry : assistNumAndValNumIdMap.entrySet()) {
				String assistNum = assistNumAndValNumIdMapEntry.getKey();
				Map<String, Set<Long>> valNumIdMap = assistNumAndValNumIdMapEntry.getValue();

				String[] assistInfo = assistNumMap.get(assistNum);
				if (assistInfo == null) {
					continue;
				}
				// 自定义的核算维度，跳过
				if (isSelfDefineAssist(assistInfo)) {
					continue;
				}
				// Base data filter limits members to those visible to the org.
				String valuesource = assistInfo[1];
				QFilter qids = BaseDataServiceHelper.getBaseDataFilter(valuesource, orgId);
				List<QFilter> qFilters = new ArrayList<>(8);
				if (qids != null) {
					qFilters.add(qids);
				}
				// Assistant data dimensions also filter by the assistant data org filter and by
				// the group equal to the assistant type id.
				if (numberGroupDetailMap.get(assistNum) != null) {
					long assistantTypeId = numberGroupDetailMap.get(assistNum);
					QFilter assistantOrgFilter = AssistantDataServiceHelper.getAssistantDataFilter(assistantTypeId, orgId);
					if (assistantOrgFilter != null) {
						qFilters.add(assistantOrgFilter);
					}
					qFilters.add(new QFilter("group", "=", assistantTypeId));
				}
				ArrayList<QFilter> assistNumDtFilterList = new ArrayList<>(8);
				assistNumDtFilterList.add(new QFilter("asstype", "=", assistInfo[0]));
				Map<String, Set<Long>> valNumberDetailMap = queryDetailAssist(valuesource, valNumIdMap.keySet(), qFilters);
				// putAll overwrites the shared {0} placeholder of each number that has ids.
				// Numbers with no ids keep it.
				valNumIdMap.putAll(valNumberDetailMap);
				// When "None" is a member, no assval restriction is applied, so rows with every
				// value are joined and the formula filter can add "is null".
				if(!valNumIdMap.containsKey("None")) {
					Set<Long> valIds = new HashSet<>(8);
					valNumIdMap.values().forEach(valIds::addAll);
					assistNumDtFilterList.add(new QFilter("assval", QCP.in, valIds));
				}
				// Selects hg and assval aliased to the flexfield name, so after the join the cash
				// rows carry the value under the dimension's own column.
				assistNumDtMap.put(assistNum, ReClassUtils.queryDataSet(getClass().getName(),
						"gl_assist_bd", "hg,assval " + assistInfo[0],
						assistNumDtFilterList.toArray(new QFilter[0]),
						null));
			}
		}
		return orgAssistNumDtMap;
	}

	/**
	 * A dimension is self-defined when it has a flexfield but no value source.
	 */
	private boolean isSelfDefineAssist(String[] assistInfo) {
		return StringUtils.isNotBlank(assistInfo[0]) && StringUtils.isBlank(assistInfo[1]);
	}

	private Map<String, Set<Long>> queryDetailAssist(String entityId, Set<String> numbers, List<QFilter> filter) {
		MakeBaseDateDetailHelper helper = new MakeBaseDateDetailHelper();
		Map<String, Set<Long>> numberToIdsMap = helper.getDetailAssists(entityId, numbers, filter);
		return numberToIdsMap;
	}

	/**
	 * Queries cash flow for the union of all cash item ids of the org, not only this key's
	 * formulas. It then left-joins each dimension set on assgrp = hg, so rows without a match keep
	 * null dimension columns.
	 */
	private DataSet getCashJoinAssistSet(CashFlowQueryExecutor cashFlowQueryExecutor,String select,
	                                    AccountBookInfo book, long startPeriodId, long endPeriodId,
	                                    Map<String, Map<String, Set<Long>>> orgCashNumIdsMap,
	                                    Map<String, Map<String, DataSet>> orgAssistNumDtMap,
	                                    Map<String, Map<String, Map<String, Set<Long>>>> orgAssistMap,String orgNum) {
		Map<String, Set<Long>> cashNumIdsMap = orgCashNumIdsMap.computeIfAbsent(orgNum, e -> new HashMap<>());
		Set<Long> itemIds = new HashSet<>();
		for (Entry<String,Set<Long>> cashNumIdsMapentry : cashNumIdsMap.entrySet()){
			itemIds.addAll(cashNumIdsMapentry.getValue());
		}
		DataSet cashSet = cashFlowQueryExecutor.getCashFlow(this.getClass().getName(),
				select, new long[]{book.getOrgId()}, book.getBookTypeId(),
				startPeriodId, endPeriodId,
				new QFilter(CFITEM, QCP.in, itemIds).toArray());
		Map<String, DataSet> assistNumDtMap = orgAssistNumDtMap.get(orgNum);
		for (Entry<String, DataSet> dtEntry : assistNumDtMap.entrySet()) {
			DataSet dt = dtEntry.getValue();
			List<String> dtFields = GLServiceUtils.getFieldsByDs(dt);
			// Drops hg (the first field) so only the value column is added by the join.
			dtFields.remove(0);
			// dt.copy() is joined because the same dimension DataSet is reused for every key of
			// the org.
			cashSet = cashSet.leftJoin(dt.copy()).on(ASSGRP, "hg").select(GLServiceUtils.getFieldsByDs(cashSet).toArray(new String[0]),
					dtFields.toArray(new String[0])).finish();
		}

		return cashSet;
	}

	/**
	 *
	 *@param info 现金流量公式
	 * @param cashNumIdsMap 指定机构的现金流量科目
	 * @param assistNumMap 指定机构的核算维度
	 * @param assistNumAndValNumIdMap 指定机构的核算维度成员值
	 * @param errorInfoMap 错误公式信息
	 * @param assistGroupIdMap 指定机构下基于核算维度成员组和分组标准的核算维度成员
	 * @param comAssistKeyToValSourceMap 指定机构下公共维度编码和数据源的对应关系
	 * @param cashFlowIdToInfoMap 现金流量项目ID和对应的现金流量项目
	 * @return 第一个元素boolean 为他是否是错误公式, 第二个元素List为对应的filter list
	 */
	private Tuple2<Boolean, List<String>> getFormulaListFilters(FormulaInfo info,
	                                                            Map<String, Set<Long>> cashNumIdsMap,
																Map<String, String[]> assistNumMap,
	                                                            Map<String, Map<String, Set<Long>>> assistNumAndValNumIdMap,
	                                                            Map<String, Map<String, Object>> errorInfoMap,
																Map<String, Map<String, Map<String, Set<String>>>> assistGroupIdMap,
																Map<String, String> comAssistKeyToValSourceMap,
																Map<Long, CashFlowFormulaInfo> cashFlowIdToInfoMap) {
		// The cfitem filter is built from the formula item and its descendants. It keeps only
		// items carrying all of the formula's known dimensions, reduced to the topmost ones so
		// parent and child are not summed twice.
		List<String> filters = new ArrayList<>();
		StringBuilder filtersb = new StringBuilder();
		boolean continueFlag = false;
		Set<Long> curCashItemIds = cashNumIdsMap.get(info.getCashItemNum());
		if (null != curCashItemIds && !curCashItemIds.isEmpty()) {
			Set<Long> includeAssistCashFlowIdSet = getIncludeAssistCashFlowIds(curCashItemIds, cashFlowIdToInfoMap, info.getAssistNumValsMap().keySet(), assistNumMap);
			Set<Long> sumCFItemIdSet = new HashSet<>(8);
			if (CollectionUtils.isNotEmpty(includeAssistCashFlowIdSet)) {
				sumCFItemIdSet = getSumCFItemIds(includeAssistCashFlowIdSet, cashFlowIdToInfoMap);
			}
			// Adding 0 keeps the list non-empty: summed {10} gives "cfitem in (0, 10)" or "(10,
			// 0)", as HashSet order decides.
			sumCFItemIdSet.add(0L);
			filtersb.append(CFITEM).append(" in (").append(sumCFItemIdSet.toString(), 1, sumCFItemIdSet.toString().length() - 1).append(")");
		} else {
			// An unknown or empty cash item leaves an empty first filter, marks the formula as
			// failed and uses error code -2.
			continueFlag = true;
			AcctUtil.setErrorMessage(errorInfoMap, info.getFormulaId(), ResManager.loadKDString("公式的现金流量项目设置错误。", "CashflowServiceImpl_2", "fi-gl-mservice"), -2);
		}
		filters.add(filtersb.toString());

		Set<String> groupEmptyMemberToAssistSet = new HashSet<>();
		// Expands each requested group into member numbers. An empty group records an error and
		// marks its dimension so that id 0 is added below.
		for (Entry<String, Map<String, Set<String>>> groupValsMapEntry : info.getGroupValsMap().entrySet()) {
			String assistNum = groupValsMapEntry.getKey();
			Map<String, Set<String>> groupStandardToGroupMap = groupValsMapEntry.getValue();
			for (Entry<String, Set<String>> groupStandardToGroupMapEntry : groupStandardToGroupMap.entrySet()) {
				String groupStandardNum = groupStandardToGroupMapEntry.getKey();
				Set<String> groupNumMap = groupStandardToGroupMapEntry.getValue();
				for (String groupNum : groupNumMap) {
					Set<String> assistNumSet = assistGroupIdMap.get(assistNum).get(groupStandardNum).get(groupNum);
					if (assistNumSet.isEmpty()) { // 分类下无成员，记录错误信息
						groupEmptyMemberToAssistSet.add(assistNum);
						AcctUtil.setErrorMessage(errorInfoMap, info.getFormulaId(), ResManager.loadKDString("取数公式中核算维度分类“%s”无数据。", "CashflowServiceImpl_3", "fi-gl-mservice", groupNum), -1);
					} else {
						// Group members join the formula's own member numbers for that dimension,
						// so the filter below covers both.
						info.getAssistNumValsMap().get(assistNum).addAll(assistNumSet);
					}
				}
			}
		}
		//过滤条件，每个维度下维度成员ID取并集 key为维度编码名称，value为维度成员名称
		for (Entry<String, Set<String>> assistEntry : info.getAssistNumValsMap().entrySet()) {
			String assistNum = assistEntry.getKey();
			String[] assistInfo = assistNumMap.get(assistNum);
			// An unknown type or a self-defined dimension fails the formula and stops building
			// further dimension filters.
			if (Objects.isNull(assistInfo)) { // 维度类型不存在，记录错误信息
				continueFlag = true;
				AcctUtil.setErrorMessage(errorInfoMap, info.getFormulaId(), ResManager.loadKDString("核算维度编码“%s”的维度类型不存在，请检查编码设置。", "CashflowServiceImpl_5", "fi-gl-mservice", assistNum), -1);
				break;
			}
			// 不支持自定义的核算维度
			if (isSelfDefineAssist(assistInfo)) {
				continueFlag = true;
				AcctUtil.setErrorMessage(errorInfoMap, info.getFormulaId(), ResManager.loadKDString("公式不支持查其他类型核算维度。", "CashflowServiceImpl_12", "fi-gl-mservice", assistNum), -1);
				break;
			}
			Map<String, Set<Long>> valNumIdMap = assistNumAndValNumIdMap.get(assistNum);
			Set<String> valNums = assistEntry.getValue();
			int i = 0;
			StringBuilder filterStr = new StringBuilder();
			// Each member's ids are joined. D01 → {5} and D02 → {6, 7} give "F in (5,6, 7)". An
			// unknown member records an error but still lets the other members into the filter.
			for (String valNum : valNums) {
				Set<Long> valId = valNumIdMap.get(valNum);
				if (valId == null) {
					continueFlag = true;
					AcctUtil.setErrorMessage(errorInfoMap, info.getFormulaId(), ResManager.loadKDString("字段值“%2$s”在取数公式的维度类型“%1$s”中不存在。", "CashflowServiceImpl_4", "fi-gl-mservice", assistNum, valNum), -1);
					continue;
				}

				if (i++ != 0) {
					filterStr.append(',');
				}
				filterStr.append(valId.toString().substring(1, valId.toString().length() -1));
			}
			if (groupEmptyMemberToAssistSet.contains(assistNum)) {
				if (i != 0) {
					filterStr.append(',');
				}
				filterStr.append(0);
			}
			if (filterStr.length() != 0) {
				StringBuilder valueIdFilter = new StringBuilder(assistInfo[0]).append(" in (").append(filterStr).append(")");
				// The "None" member also matches rows whose dimension column is null after the
				// left join.
				if(valNums.contains("None")) {
					valueIdFilter.append(" or ").append(assistInfo[0]).append(" is null");
				}
				filters.add("(" + valueIdFilter + ")");
			} else {
				// No ids at all gives "F <> 0", which matches any non-zero value of the dimension.
				filters.add(assistInfo[0] + " <> 0");
			}
		}
		// Common dimension filters are appended last, so the cfitem filter stays at index 0.
		setCommonAssistFilter(info, filters, comAssistKeyToValSourceMap);
		return new Tuple2<>(continueFlag, filters);
	}

	/**
	 * Only dimension numbers known in assistNumMap count. With none, the input set itself is
	 * returned, not a copy. Items missing from the info map, such as those dropped by the date
	 * filter, are excluded.
	 */
	private Set<Long> getIncludeAssistCashFlowIds(Set<Long> curCashItemIds, Map<Long, CashFlowFormulaInfo> cashFlowIdToInfoMap, Set<String> assistTypeNumSet, Map<String, String[]> assistNumMap) {
		Set<String> existAssistTypeNumSet = new HashSet<>(8);
		for (String assistTypeNum : assistTypeNumSet) {
			if (Objects.nonNull(assistNumMap.get(assistTypeNum))) {
				existAssistTypeNumSet.add(assistTypeNum);
			}
		}
		Set<Long> cashFlowIdSet = new HashSet<>(8);
		if (CollectionUtils.isEmpty(existAssistTypeNumSet)) {
			return curCashItemIds;
		}
		for (Long cashFlowItemId : curCashItemIds) {
			CashFlowFormulaInfo cashFlowFormulaInfo = cashFlowIdToInfoMap.get(cashFlowItemId);
			if (Objects.nonNull(cashFlowFormulaInfo)) {
				Set<String> cashFlowItemAllAssistSet = cashFlowFormulaInfo.getAssistNumSet();
				// An item qualifies only if its dimension set holds every one of the formula's
				// known dimensions.
				if (CollectionUtils.isNotEmpty(cashFlowItemAllAssistSet) && cashFlowItemAllAssistSet.containsAll(existAssistTypeNumSet)) {
					cashFlowIdSet.add(cashFlowItemId);
				}
			}
		}
		return cashFlowIdSet;
	}

	/**
	 * For each common key present in the current account table with members, adds "K in (ids)".
	 * Ids come from the range or single-value table, keyed by org and value source.
	 */
	private void setCommonAssistFilter(FormulaInfo info, List<String> filters,
									   Map<String, String> comAssistKeyToValSourceMap) {
		Map<String, Set<String>> comAssistKeyToNumMap = info.getComAssistKeyToNumMap();
		String[] keySplits = info.getKey().split("@");
		// The org number is taken from the formula's grouping key, matching how setComAssistId
		// keyed the id tables.
		String orgNum = keySplits[0];
		for (Entry<String, Set<String>> comAssistKeyToNumEntry : comAssistKeyToNumMap.entrySet()) {
			String comAssistKey = comAssistKeyToNumEntry.getKey();
			String valueSource = comAssistKeyToValSourceMap.get(comAssistKey);
			if (StringUtils.isNotBlank(valueSource)) {
				Set<String> comAssistValNumSet = comAssistKeyToNumEntry.getValue();
				if (CollectionUtils.isNotEmpty(comAssistValNumSet)) {
					StringBuilder comAssistFilter = new StringBuilder();
					comAssistFilter.append(comAssistKey).append(" in (");
					for (String comAssistValNum : comAssistValNumSet) {
						if (AcctUtil.isRangeValueNumber(comAssistValNum)) {
							Map<String, Set<Long>> comAssistIdMap = comAssistRangeValIdTable.get(orgNum, valueSource);
							if (comAssistIdMap != null && !comAssistIdMap.isEmpty()) {
								Set<Long> comAssistIdSet = comAssistIdMap.get(comAssistValNum);
								if (CollectionUtils.isNotEmpty(comAssistIdSet)) {
									for (Long comAssistId : comAssistIdSet) {
										comAssistFilter.append(comAssistId).append(",");
									}
								} else {
									// A member with no ids contributes 0, so A → {3,4} plus an
									// unresolved B gives "K in (3,4,0)".
									comAssistFilter.append(0).append(",");
								}
							} else {
								comAssistFilter.append(0).append(",");
							}
						} else {
							Map<String, Set<Long>> comAssistIdMap = comAssistDispersedValIdTable.get(orgNum, valueSource);
							if (comAssistIdMap != null && !comAssistIdMap.isEmpty()) {
								Set<Long> comAssistIdSet = comAssistIdMap.get(comAssistValNum);
								if (CollectionUtils.isNotEmpty(comAssistIdSet)) {
									for (Long comAssistId : comAssistIdSet) {
										comAssistFilter.append(comAssistId).append(",");
									}
								} else {
									comAssistFilter.append(0).append(",");
								}
							} else {
								comAssistFilter.append(0).append(",");
							}
						}
					}
					// Removes the trailing comma left by the loop before closing the bracket.
					comAssistFilter.delete(comAssistFilter.length() - 1, comAssistFilter.length()).append(")");
					filters.add(comAssistFilter.toString());
				}
			}
		}
		if(DebugTrace.enable()){
			LOG.info("CashflowServiceImpl_getFormulaListFilters filters:" + filters);
		}
	}

	/**
	 * Joins filters with " and ", skipping the separator before the first one.
	 */
	private String getDataSetFilterstr(List<String> filters){
		StringBuilder sb = new StringBuilder();
		for(String filter : filters){
			if (sb.length() != 0) {
				sb.append(" and ");
			}
			sb.append(filter);
		}
		return sb.toString();
	}

	/**
	 * Loads the periods of one year and period type. It returns the id for periodNum, or 0 when
	 * none matches.
	 */
	private Long getPeriodId(int year, String periodNum, long periodTypeId) {

		List<QFilter> filters = new ArrayList<>(8);
		QFilter fperiodTypeId = new QFilter("periodtype", QCP.equals, periodTypeId);
		QFilter ffy = new QFilter("periodyear", QCP.equals, year);
		filters.add(fperiodTypeId);
		filters.add(ffy);
		if(StringUtils.isNotBlank(periodNum)) {
			if(periodNum.endsWith("T")){
				// "T" is stripped before querying the number, so "12T" queries period 12.
				QFilter fperiod = new QFilter("periodnumber", QCP.equals, Integer.parseInt(periodNum.substring(0,periodNum.length()-1)));
				filters.add(fperiod);
			}else {
				QFilter fperiod = new QFilter("periodnumber", QCP.equals, Integer.parseInt(periodNum));
				filters.add(fperiod);
			}
		}

		DataSet periodSet = ReClassUtils.queryDataSet(getClass().getName(),
				"bd_period", "periodyear, periodnumber, id, isadjustperiod", filters.toArray(new QFilter[0]), null);

		Map<String, Long> periodIdsMap = new HashMap<>(8);
		for (Row row : periodSet) {
			int periodNumber = row.getInteger("periodnumber");
			// Numbers 13 and above are stored under both "13" and "13T". Below 13, adjustment rows
			// go under "nT" and normal rows under "n". "12T" therefore finds only an adjustment
			// period 12.
			if (periodNumber >= 13) {
				periodIdsMap.put(year + "," + periodNumber, row.getLong("id"));
				periodIdsMap.put(year + "," + periodNumber + "T", row.getLong("id"));
			}else{
				if (row.getBoolean("isadjustperiod")) {
					periodIdsMap.put(year + "," + periodNumber + "T", row.getLong("id"));
				}else{
					periodIdsMap.put(year + "," + periodNumber, row.getLong("id"));
				}
			}
		}
		if(periodIdsMap.isEmpty()) return 0L;
		long periodId = periodIdsMap.get(year + "," + periodNum) == null ? 0L : periodIdsMap.get(year + "," + periodNum);
		return periodId;
	}

	/**
	 * Like getPeriodId, but it reads every period of the year and can redirect the last normal
	 * period to a later adjustment period, so a range end can include adjustments.
	 */
	private long getPeriodIdWithAdjustPeriod(int year, String periodNum, long periodTypeId, boolean isQueryAdjustPeriod) {
		List<QFilter> filters = new ArrayList<>(8);
		QFilter fperiodTypeId = new QFilter("periodtype", QCP.equals, periodTypeId);
		QFilter ffy = new QFilter("periodyear", QCP.equals, year);
		filters.add(fperiodTypeId);
		filters.add(ffy);

		DataSet periodSet = ReClassUtils.queryDataSet(getClass().getName(),
				"bd_period", "periodyear, periodnumber, id, isadjustperiod", filters.toArray(new QFilter[0]), null);
		//非调整期的最大期间
		String maxNoAdjustPeriodKey = "";
		//调整期的最大期间
		String maxAdjustPeriodKey = "";
		Long maxAdjustPeriodId = 0L;

		Map<String, Long> periodIdsMap = new HashMap<>(8);
		for (Row row : periodSet) {
			int periodNumber = row.getInteger("periodnumber");
			Boolean isAdjustPeriod = row.getBoolean("isadjustperiod");

			// The plain key keeps the first row per number. When adjustment periods are queried,
			// adjustment rows overwrite it. A null isadjustperiod counts as normal.
			if (!periodIdsMap.containsKey(year + "," + periodNumber) ||
					isQueryAdjustPeriod && isAdjustPeriod != null && isAdjustPeriod){
				periodIdsMap.put(year + "," + periodNumber, row.getLong("id"));
			}
			if (isAdjustPeriod != null && isAdjustPeriod) {
				periodIdsMap.put(year + "," + periodNumber + "T", row.getLong("id"));
				if(StringUtils.isBlank(maxAdjustPeriodKey) || Integer.parseInt(maxAdjustPeriodKey.split(",")[1]) < periodNumber ){
					maxAdjustPeriodKey = year + "," + periodNumber;
					maxAdjustPeriodId =  row.getLong("id");
				}
			}else{
				if(StringUtils.isBlank(maxNoAdjustPeriodKey) || Integer.parseInt(maxNoAdjustPeriodKey.split(",")[1]) < periodNumber ){
					maxNoAdjustPeriodKey = year + "," + periodNumber;
				}
			}
		}
		//最大调整期晚于最大非调整期时，最大非调整期取最大调整期
		if (StringUtils.isNotBlank(maxAdjustPeriodKey) && StringUtils.isNotBlank(maxNoAdjustPeriodKey)
                && Integer.parseInt(maxAdjustPeriodKey.split(",")[1]) > Integer.parseInt(maxNoAdjustPeriodKey.split(",")[1])) {
            periodIdsMap.put(maxNoAdjustPeriodKey, maxAdjustPeriodId);
        }
		return periodIdsMap.get(year + "," + periodNum) == null ? 0L : periodIdsMap.get(year + "," + periodNum);
	}

	/**
	 * Finds the org id by number (the last matching row wins), then takes the first gl_accountbook
	 * key whose book type accounttype is "1". Returns null for a blank number, an unknown org or
	 * no such book.
	 */
	private AccountBookInfo getMainBook(String comOrgNumber) {
		AccountBookInfo book = null;
		long orgId = 0l;
		if (!StringUtils.isBlank(comOrgNumber)) {
			QFilter filter = new QFilter("number", QCP.equals, comOrgNumber);
			List<QFilter> qFilters = new ArrayList<>();
			qFilters.add(filter);
			try (DataSet querySet = queryDataSet("bos_org", "number, id", qFilters);) {
				while (querySet.hasNext()) {
					orgId = querySet.next().getLong("id");
				}
			}
		}
		if (orgId != 0) {
			QFilter qorg = new QFilter("org", "=", orgId);
			QFilter qbooktype = new QFilter("bookstype.accounttype", "=", "1"); // 主账簿
			List<Object> ids = QueryServiceHelper.queryPrimaryKeys("gl_accountbook", new QFilter[] { qorg, qbooktype },
					null, -1);
			if (!ids.isEmpty()) {
				book = new AccountBookInfo((Long) ids.get(0));
			}
		}
		return book;
	}

	private DataSet queryDataSet(String entityName, String selFields, List<QFilter> filters) {
		DataSet dataSet = ReClassUtils.queryDataSet("BCMBalanceParamParseUtils.queryDataSet", entityName, selFields,
				filters.toArray(new QFilter[0]), null);
		return dataSet;
	}

	/**
	 * For each group standard in the formulas, resolves group ids, loads group detail members,
	 * registers each member number in orgAssistMap with a {0} placeholder, and fills each
	 * requested group's member set. Caches are keyed by "entity_standard" across orgs.
	 */
	private void setOrgAssistMapByGroup(Map<String, Map<String, Map<String, Map<String, Set<String>>>>> orgAssistGroupMap,
	                                    Map<String, Map<String, Map<String, Set<Long>>>> orgAssistMap,
	                                    Map<String, String[]> assistNumMap) {

		Map<String, Long> groupStandardIdMap = new HashMap<>();
		Map<String, Map<String, Long>> groupStandardToGroupIdMap = new HashMap<>();
		Map<String, Set<String>> groupToAssistMemberNumMap = new HashMap<>();
		for (Entry<String, Map<String, Map<String, Map<String, Set<String>>>>> orgAssistGroupMapEntry : orgAssistGroupMap.entrySet()) {
			String orgId = orgAssistGroupMapEntry.getKey();
			Map<String, Map<String, Map<String, Set<String>>>> assistGroupMap = orgAssistGroupMapEntry.getValue();
			//<valGroupStandardNum,<valGroupNum,<valNum>>>
			for (Entry<String, Map<String, Map<String, Set<String>>>> assistGroupMapEntry : assistGroupMap.entrySet()) {
				String assistNum = assistGroupMapEntry.getKey();
				String[] assistNumAndSource = assistNumMap.get(assistNum);
				if (assistNumAndSource == null) {
					continue;
				}
				// Value source entity id; the "groupstandard", "group" and "groupdetail" entity
				// names are formed by appending to it.
				String entityId = assistNumAndSource[1];
				Map<String, Map<String, Set<String>>> groupStandardToGroupMap = assistGroupMapEntry.getValue();
				for (Entry<String, Map<String, Set<String>>> groupStandardToGroupMapEntry : groupStandardToGroupMap.entrySet()) {
					String groupStandardNum = groupStandardToGroupMapEntry.getKey();

					if (groupStandardIdMap.get(entityId + "_" + groupStandardNum) == null) {
						DataSet groupStandardDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entityId + "groupstandard",
								"id", new QFilter[]{new QFilter("number", QCP.equals, groupStandardNum)},
								null);
						for (Row row : groupStandardDataSet) {
							groupStandardIdMap.put(entityId + "_" + groupStandardNum, row.getLong("id"));
						}
					}
					// Group ids are queried again when the cache lacks any group needed here; new
					// ones are merged into the cached map.
					if (groupStandardToGroupIdMap.get(entityId + "_" + groupStandardNum) == null
							|| !groupStandardToGroupIdMap.get(entityId + "_" + groupStandardNum).keySet().containsAll(groupStandardToGroupMapEntry.getValue().keySet())) {
						Long groupStandardId = groupStandardIdMap.get(entityId + "_" + groupStandardNum);
						QFilter groupStandardQF = new QFilter("standard", QCP.in, groupStandardId);
						QFilter groupNumsQF = new QFilter("number", QCP.in, groupStandardToGroupMapEntry.getValue().keySet());
						DataSet assistDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entityId + "group",
								"id,number", new QFilter[]{groupStandardQF, groupNumsQF}, null);
						Map<String, Long> groupIdMap = new HashMap<>();
						for (Row row : assistDataSet) {
							groupIdMap.put(row.getString("number"), row.getLong("id"));
						}
						groupStandardToGroupIdMap.computeIfAbsent(entityId + "_" + groupStandardNum, k -> new HashMap<>()).putAll(groupIdMap);
					}
					Set<Long> groupIdSet = new HashSet<>(groupStandardToGroupIdMap.get(entityId + "_" + groupStandardNum).values());
					// The member property is named after the entity id minus its first three
					// characters.
					String selectProperties = entityId.substring(3) + ".number,group.id";
					DynamicObject[] assistMembers = BusinessDataServiceHelper.load(entityId + "groupdetail", selectProperties, new QFilter[]{new QFilter("group.id", QCP.in, groupIdSet)});
					for (DynamicObject assistMember : assistMembers) {
						long groupId = assistMember.getLong("group.id");
						String assistMemberNum = assistMember.getString(entityId.substring(3) + ".number");
						HashSet<Long> valIds = new HashSet<>(8);
						valIds.add(0L);
						// The dimension map exists because the group map and the dimension map
						// were created together in parseParam.
						orgAssistMap.get(orgId).get(assistNum).put(assistMemberNum, valIds);
						Set<String> assistMemberNumSet = groupToAssistMemberNumMap.computeIfAbsent(entityIdAndGroupKey(entityId, groupId), e -> new HashSet<>());
						assistMemberNumSet.add(assistMemberNum);
					}
					for (Entry<String, Set<String>> groupNumMapEntry : groupStandardToGroupMapEntry.getValue().entrySet()) {
						String groupNum = groupNumMapEntry.getKey();
						Long groupId = groupStandardToGroupIdMap.get(entityId + "_" + groupStandardNum).get(groupNum);
						// A group that was not found, or has no members, gets nothing added.
						// getFormulaListFilters then reports its member set as empty.
						groupNumMapEntry.getValue().addAll(groupId == null || groupToAssistMemberNumMap.get(entityIdAndGroupKey(entityId, groupId)) == null ? new HashSet<>() : groupToAssistMemberNumMap.get(entityIdAndGroupKey(entityId, groupId)));
					}
				}
			}
		}
	}

	/**
	 * Builds the "entity_groupId" key of the member cache.
	 */
	private String entityIdAndGroupKey(String assistNum, long groupId) {
		return assistNum + "_" + groupId;
	}

	/**
	 * Logs each key followed by its formula ids in braces.
	 */
	private void printKeyToFormulaLog(Map<String, Set<FormulaInfo>> keyFormulaInfosMap) {
		StringBuilder logSb = new StringBuilder();
		logSb.append("keyFormulaInfosMap = ");
		for (Entry<String, Set<FormulaInfo>> keyFormulaInfosEntry : keyFormulaInfosMap.entrySet()) {
			logSb.append(keyFormulaInfosEntry.getKey()).append(":{");
			for (FormulaInfo formulaInfo : keyFormulaInfosEntry.getValue()) {
				logSb.append(formulaInfo.getFormulaId()).append(",");
			}
			logSb.delete(logSb.length() - 1, logSb.length()).append("};");
		}
		LOG.info(logSb.toString());
	}

	private Map<String, Long> queryBookTypeNumToId(Collection<String> bookTypeNums) {
		Map<String, Long> bookTypeNumToIdMap = new HashMap<>(8);
		DynamicObjectCollection bookTypeDyns = QueryServiceHelper.query("bd_accountbookstype", "id, number", new QFilter[]{new QFilter("number", QCP.in, bookTypeNums)});
		for (DynamicObject bookTypeDyn : bookTypeDyns) {
			bookTypeNumToIdMap.put(bookTypeDyn.getString("number"), bookTypeDyn.getLong("id"));
		}
		return bookTypeNumToIdMap;
	}

	/**
	 * Collects every account table id an org and book type pair may use, from the current account
	 * books and from their version records. A book whose table changed over time therefore has all
	 * of its tables covered.
	 */
	private Table<String, String, Set<Long>> getOrgAndBookTypeToAccountTableId(Map<String, Long> orgNumIdMap,
	                                                                           Map<String, Long> bookTypeNumToIdMap,
	                                                                           Table<String, String, Map<String, Set<String>>> orgComAssistNumTable) {
		Set<Long> orgIdSet = new HashSet<>(8);
		Map<Long, String> orgIdToNumMap = new HashMap<>(8);
		for (String orgNum : orgComAssistNumTable.rowKeySet() ) {
			// Orgs here passed the existence check, so the id lookup finds a value.
			long orgId = orgNumIdMap.get(orgNum);
			orgIdSet.add(orgId);
			orgIdToNumMap.put(orgId, orgNum);
		}
		Set<Long> bookTypeIdSet = new HashSet<>(bookTypeNumToIdMap.values());
		Map<Long, String> bookTypeIdToNumMap = new HashMap<>(8);
		for (Entry<String, Long> bookTypeNumToIdEntry : bookTypeNumToIdMap.entrySet()) {
			bookTypeIdToNumMap.put(bookTypeNumToIdEntry.getValue(), bookTypeNumToIdEntry.getKey());
		}

		Table<String, String, Set<Long>> orgAndBookTypeToIdTable = HashBasedTable.create();
		List<QFilter> accountBookFilterList = new ArrayList<>(8);
		accountBookFilterList.add( new QFilter("org", QCP.in, orgIdSet));
		accountBookFilterList.add(new QFilter("bookstype", QCP.in, bookTypeIdSet));
		DynamicObjectCollection accountBookDyns = QueryServiceHelper.query("gl_accountbook",
				"org, bookstype, accounttable", accountBookFilterList.toArray(new QFilter[]{}));
		for (DynamicObject accountBookDyn : accountBookDyns) {
			String orgNum = orgIdToNumMap.get(accountBookDyn.getLong("org"));
			String bookTypeNum = bookTypeIdToNumMap.get(accountBookDyn.getLong("bookstype"));
			Set<Long> accountTableIdSet = orgAndBookTypeToIdTable.get(orgNum, bookTypeNum);
			if (accountTableIdSet != null) {
				accountTableIdSet.add(accountBookDyn.getLong("accounttable"));
			} else {
				accountTableIdSet = new HashSet<>(8);
				accountTableIdSet.add(accountBookDyn.getLong("accounttable"));
				orgAndBookTypeToIdTable.put(orgNum, bookTypeNum, accountTableIdSet);
			}
		}

		List<QFilter> bookVersionFilterList = new ArrayList<>(8);
		bookVersionFilterList.add(new QFilter("org", QCP.in, orgIdSet));
		bookVersionFilterList.add(new QFilter("booktype", QCP.in, bookTypeIdSet));
		DynamicObjectCollection bookVersionDyns = QueryServiceHelper.query("gl_book_version",
				"org, booktype, accounttable", bookVersionFilterList.toArray(new QFilter[]{}));
		for (DynamicObject bookVersionDyn : bookVersionDyns) {
			String orgNum = orgIdToNumMap.get(bookVersionDyn.getLong("org"));
			String bookTypeNum = bookTypeIdToNumMap.get(bookVersionDyn.getLong("booktype"));
			Set<Long> accountTableIdSet = orgAndBookTypeToIdTable.get(orgNum, bookTypeNum);
			if (accountTableIdSet != null) {
				accountTableIdSet.add(bookVersionDyn.getLong("accounttable"));
			} else {
				accountTableIdSet = new HashSet<>(8);
				accountTableIdSet.add(bookVersionDyn.getLong("accounttable"));
				orgAndBookTypeToIdTable.put(orgNum, bookTypeNum, accountTableIdSet);
			}
		}
		return orgAndBookTypeToIdTable;
	}

	/**
	 * Builds account table id × common dimension field → value source entity id. Base data uses
	 * the entity itself; assistant data uses "bos_assistantdata_detail_" plus its source id. Other
	 * types are left out.
	 */
	private Table<Long, String, String> getAccountTableToValSourceTable(Collection<Long> accountTableIdSet) {
		DynamicObjectCollection accountTableDyns = QueryServiceHelper.query("bd_accounttable",
				"id, comassistentry.seq seq, comassistentry.valuesourcetype valuesourcetype, comassistentry.valuesource valuesource, comassistentry.assistantvaluesource.id assistantvaluesource.id",
				new QFilter[]{new QFilter("id", QCP.in, accountTableIdSet)});
		Table<Long, String, String> comAssistValSourceTable = HashBasedTable.create();
		for (DynamicObject accountTableDyn : accountTableDyns) {
			if (accountTableDyn != null) {
				// The column name of a common dimension is derived from its entry sequence.
				String comAssistKey = CommonAssistUtil.getComassistField(accountTableDyn.getInt("seq"));
				String valueSourceType = accountTableDyn.getString("valuesourcetype");
				long accountTableId = accountTableDyn.getLong("id");
				String entityId = "";
				if (BASE_DATA_TYPE.equals(valueSourceType)) {
					entityId = accountTableDyn.getString("valuesource");
				} else if (ASSISTANT_DATA_TYPE.equals(valueSourceType)) {
					entityId = "bos_assistantdata_detail_" + accountTableDyn.getLong("assistantvaluesource.id");
				}

				if (StringUtils.isNotBlank(entityId)) {
					comAssistValSourceTable.put(accountTableId, comAssistKey, entityId);
				}
			}
		}
		return comAssistValSourceTable;
	}

	/**
	 * Gathers, per org and value source, all common dimension member numbers over every account
	 * table the books use, split into range and single values. It then loads their ids into the
	 * two instance tables.
	 */
	private void setComAssistId(Table<String, String, Map<String, Set<String>>> orgComAssistNumTable,
	                                                                Map<String, Long> orgNumIdMap,
	                                                                Map<String, Long> standardMap,
	                                                                Map<String, DataSet> groupMap,
																	Table<String, String, Set<Long>> orgAndBookTypeToIdTable,
																	Table<Long, String, String> comAssistValSourceTable) {

		Table<String, String, Set<String>> allComAssistToValueNumTable = HashBasedTable.create();
		Table<String, String, Set<String>> allComAssistToRangeNumTable = HashBasedTable.create();
		for (Cell<String, String, Map<String, Set<String>>> orgComAssistNumCell : orgComAssistNumTable.cellSet()) {
			String orgNum = orgComAssistNumCell.getRowKey();
			String bookTypeNum = orgComAssistNumCell.getColumnKey();
			Set<Long> accountTableIdSet = orgAndBookTypeToIdTable.get(orgNum, bookTypeNum);
			if (CollectionUtils.isNotEmpty(accountTableIdSet)) {
				for (Long accountTableId : accountTableIdSet) {
					// A zero account table id is skipped.
					if (accountTableId != 0L) {
						Map<String, Set<String>> comAssistKeyToNumMap = orgComAssistNumCell.getValue();
						for (Entry<String, Set<String>> comAssistKeyToNumEntry : comAssistKeyToNumMap.entrySet()) {
							String comAssistKey = comAssistKeyToNumEntry.getKey();
							String valueSource = comAssistValSourceTable.get(accountTableId, comAssistKey);
							if (StringUtils.isNotBlank(valueSource)) {
								for (String comAssistValueNum : comAssistKeyToNumEntry.getValue()) {
									if (AcctUtil.isRangeValueNumber(comAssistValueNum)) {
										if (allComAssistToRangeNumTable.contains(orgNum, valueSource) && allComAssistToRangeNumTable.get(orgNum, valueSource) != null) {
											allComAssistToRangeNumTable.get(orgNum, valueSource).add(comAssistValueNum);
										} else {
											Set<String> allComAssistValueSet = new HashSet<>(8);
											allComAssistValueSet.add(comAssistValueNum);
											allComAssistToRangeNumTable.put(orgNum, valueSource, allComAssistValueSet);
										}
									} else {
										if (allComAssistToValueNumTable.contains(orgNum, valueSource) && allComAssistToValueNumTable.get(orgNum, valueSource) != null) {
											allComAssistToValueNumTable.get(orgNum, valueSource).add(comAssistValueNum);
										} else {
											Set<String> allComAssistValueSet = new HashSet<>(8);
											allComAssistValueSet.add(comAssistValueNum);
											allComAssistToValueNumTable.put(orgNum, valueSource, allComAssistValueSet);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		comAssistDispersedValIdTable = AcctUtil.queryComAssistDispersedValueId(allComAssistToValueNumTable, orgNumIdMap);
		comAssistRangeValIdTable = AcctUtil.queryComAssistRangeValueId(allComAssistToRangeNumTable, orgNumIdMap, standardMap, groupMap);
	}

	/**
	 * Returns the number of the first book type with accounttype "1", or null when none exists.
	 */
	private String getMainBookType() {
		QFilter ftype = new QFilter("accounttype", QCP.equals, "1");
		List<QFilter> filters = new ArrayList<>(8);
		filters.add(ftype);
		DataSet bookTypeSet = ReClassUtils.queryDataSet("bd_accountbookstype",
				"number", filters);
		String bookTypeNumber = null;
		if (bookTypeSet.hasNext()) {
			bookTypeNumber = bookTypeSet.next().getString("number");
		}
		return bookTypeNumber;
	}

	/***
	 * 获取核算组织的主账簿的会计期间类型对应多组织下的的年度集合
	 * @param comOrgNumber 通用参数组织编码
	 * @param comYear  通用参数年度 ，公式参数的偏移量加上这个年度
	 * @param defbook 通用参数组织编码对应的主账簿
	 * @param accountBookCache 组织编码和账簿类型编码对应的账簿缓存
	 * @param acctFormulas 公式参数
	 * @return 会计期间类型ID 对应多组织下的的年度集合
	 */
	private Map<Long, Set<Integer>> getPeriodTypeToYearNum(String comOrgNumber, int comYear, AccountBookInfo defbook, Table<String, String, AccountBookInfo> accountBookCache, Map<String, Object> acctFormulas) {
		Map<Long, Set<Integer>> periodTypeToYearNumMap = new HashMap<>(8);
		for (Entry<String, Object> acctFormulaEntry : acctFormulas.entrySet()) {
			List<String> formulaParamList = (List<String>) acctFormulaEntry.getValue();
			String orgNum = StringUtils.isEmpty(formulaParamList.get(0)) ? comOrgNumber : formulaParamList.get(0);
			String bookTypeNum = formulaParamList.get(1);
			if(Objects.nonNull(defbook) && StringUtils.isEmpty(bookTypeNum)){
				bookTypeNum = defbook.getBookTypeNum();
			}
			AccountBookInfo book = null;
			if (Objects.nonNull(accountBookCache.get(orgNum, bookTypeNum))) {
				book = accountBookCache.get(orgNum, bookTypeNum);
			} else {
				book = new AccountBookInfo(orgNum, bookTypeNum);
				accountBookCache.put(orgNum, bookTypeNum, book);
			}
			if (Objects.nonNull(book)) {
				Set<Integer> yearNumSet = periodTypeToYearNumMap.computeIfAbsent(book.getPeriodTypeId(), k -> new HashSet<>(8));
				// AcctUtil.getCurYear turns the formula year (offset or absolute) plus the request
				// year into the year number.
				yearNumSet.add(Integer.parseInt(AcctUtil.getCurYear(formulaParamList.get(4), String.valueOf(comYear))));
			}
		}
		return periodTypeToYearNumMap;
	}

	/**
	 * Both ids must be non-zero. Otherwise every formula sharing the key gets the period error.
	 */
	private boolean isExistPeriodId(long startPeriodId, long endPeriodId, Map<String, Map<String, Object>> errorInfoMap, Set<FormulaInfo> formulaInfoSet) {
		if (startPeriodId != 0L && endPeriodId != 0L) {
			return true;
		} else {
			String errorMsg = ResManager.loadKDString("公式期间设置错误。", "CashflowServiceImpl_9", "fi-gl-mservice");
			for (FormulaInfo formulaInfo : formulaInfoSet) {
				AcctUtil.setErrorMessage(errorInfoMap, formulaInfo.getFormulaId(), errorMsg, -1);
			}
			return false;
		}
	}

	/**
	 * For each org with formula cash items, loads number, long number, level and direction of
	 * those items. It then scans every cash item visible to the org to build id → info and to
	 * collect the ids of each formula item and its descendants.
	 */
	private Map<Long, CashFlowFormulaInfo> getCashFlowIdToInfo(Map<String, Long> orgNumIdMap, Map<String, Map<String, Set<Long>>> orgCashNumIdsMap, Table<String, String, String> cashFlowDirectionTable) {
		Map<Long, CashFlowFormulaInfo> cashFlowIdToInfoMap = new HashMap<>(8);
		for (Entry<String, Long> entry : orgNumIdMap.entrySet()) {
			String orgNumber = entry.getKey();
			long orgId = entry.getValue();
			Map<String, Set<Long>> cashNumIdsMap = orgCashNumIdsMap.get(orgNumber);
			if(cashNumIdsMap == null){
				continue;
			}
			QFilter qids = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
			QFilter[] qfs = new QFilter[]{qids, new QFilter("number", QCP.in, cashNumIdsMap.keySet())};
			Map<String, String> numToLongNumMap = new HashMap<>(8);
			Map<String, Integer> numToLevelMap = new HashMap<>(8);
			try (DataSet dt = ReClassUtils.queryDataSet(this.getClass().getName(), "gl_cashflowitem", "longnumber, number, level, direction", qfs, null);) {
				while (dt.hasNext()) {
					Row row = dt.next();
					numToLongNumMap.put(row.getString("number"), row.getString("longnumber"));
					numToLevelMap.put(row.getString("number"), row.getInteger("level"));
					// Direction per org and item number, used by sumBalance to decide whether
					// amounts are netted.
					cashFlowDirectionTable.put(orgNumber, row.getString("number"), row.getString("direction"));
				}
			}
			// One row per dimension entry of an item, so computeIfAbsent keeps one info per id and
			// accumulates its dimension numbers.
			try (DataSet dt = ReClassUtils.queryDataSet(this.getClass().getName(), "gl_cashflowitem",
					"longnumber, id, assistentry.asstypeid.number assistnumber, level, startdate, enddate", new QFilter[] {qids}, null)) {
				while (dt.hasNext()) {
					Row row = dt.next();
					long itemId = row.getLong("id");
					CashFlowFormulaInfo cashFlowFormulaInfo = cashFlowIdToInfoMap.computeIfAbsent(itemId, k -> new CashFlowFormulaInfo(row));
					cashFlowFormulaInfo.getAssistNumSet().add(row.getString("assistnumber"));
					String rowLongNumber = row.getString("longnumber");
					for (Entry<String, Set<Long>> cashNumIdsEntry : cashNumIdsMap.entrySet()) {
						String assistNum = cashNumIdsEntry.getKey();
						String longNumber = numToLongNumMap.get(assistNum);
						int level = numToLevelMap.getOrDefault(assistNum, 0);
						int rowLevel = row.getInteger("level");
						// A row is counted under a formula item when its long number equals the
						// item's, or starts with it at a deeper level. Item "01" at level 1
						// collects itself and "01.02" at level 2.
						if (longNumber != null &&
								(rowLongNumber.equals(longNumber) || (rowLongNumber.startsWith(longNumber) && rowLevel > level))
						) {
							Set<Long> valueIdSet = cashNumIdsMap.computeIfAbsent(assistNum, k -> new HashSet<>());
							valueIdSet.add(itemId);
						}
					}
				}
			}
		}
		return cashFlowIdToInfoMap;
	}

	/**
	 * Sorted by level, an item is kept only if no kept long number is a strict prefix of its own.
	 * From "01", "01.02" and "02", ids of "01" and "02" remain, so parents and children are not
	 * summed twice.
	 */
	private Set<Long> getSumCFItemIds(Set<Long> includeAssistCashFlowIdSet, Map<Long, CashFlowFormulaInfo> cashFlowIdToInfoMap) {
		Set<Long> sumCFItemIdSet = new HashSet<>(8);
		Set<String> sumCFItemLongNumSet = new HashSet<>(8);
		List<CashFlowFormulaInfo> cashFlowFormulaInfoList = new ArrayList<>(8);
		for (long cfItemId : includeAssistCashFlowIdSet) {
			CashFlowFormulaInfo cashFlowFormulaInfo = cashFlowIdToInfoMap.get(cfItemId);
			if (Objects.nonNull(cashFlowFormulaInfo)) {
				cashFlowFormulaInfoList.add(cashFlowFormulaInfo);
			}
		}
		cashFlowFormulaInfoList.sort(Comparator.comparingInt(CashFlowFormulaInfo::getLevel));
		for (CashFlowFormulaInfo cashFlowFormulaInfo : cashFlowFormulaInfoList) {
			String curLongNum = cashFlowFormulaInfo.getLongNumber();
			if (Objects.nonNull(curLongNum) && sumCFItemLongNumSet.stream().noneMatch(longNum -> !curLongNum.equals(longNum) && curLongNum.startsWith(longNum))) {
				sumCFItemIdSet.add(cashFlowFormulaInfo.getId());
				sumCFItemLongNumSet.add(curLongNum);
			}
		}
		return sumCFItemIdSet;
	}

	/**
	 * Filters the copy and sums with no grouping keys, giving one row with the total as value and
	 * the formula id as a constant column. For direction "b", rows with direction 'o' are negated:
	 * i 100 and o 30 give 70.
	 */
	private DataSet sumBalance(DataSet cashSet, String sumField, String filterStr, String formulaId, String direction) {
		if (direction.equals("b")) {
			String sumStr = "case when direction='o' then " + sumField + " * (-1) else " + sumField + " end";
			return cashSet.copy().filter(filterStr)
					.groupBy()
					.sum(sumStr, sumField).finish()
					.select(sumField + " value").addField("'" + formulaId + "'", "formulaid");
		} else {
			return cashSet.copy().filter(filterStr)
					.groupBy()
					.sum(sumField).finish()
					.select(sumField + " value").addField("'" + formulaId + "'", "formulaid");
		}
	}

	/**
	 * Parses the text between the first brackets of "cfitem in (0, 10)" into {0, 10}; trim removes
	 * the spaces left by Set.toString.
	 */
	private Set<Long> getSumCFIdByFilter(String filter){
		String  idStr = filter.substring(filter.indexOf('(')+1, filter.indexOf(')'));
		String[] ids = idStr.split(",");
		final Set<Long> sumCFIdSet = new HashSet<>(ids.length);
		for(int i = 0; i < ids.length; i++){
			sumCFIdSet.add(Long.parseLong(ids[i].trim()));
		}
		return sumCFIdSet;
	}

	/**
	 * Sub-items under the summed items that do not carry all the formula's dimensions. When the
	 * formula has no known dimensions, the helper returns the same set, so removeAll empties it
	 * and nothing is subtracted.
	 */
	private Set<Long> getNeedReduceCFItemId(Set<Long> sumCFIdSet, Set<Long> cashFlowItemIdSet, Set<String> assistTypeNumSet, Map<String, String[]> assistNumMap, Map<Long, CashFlowFormulaInfo> cashFlowIdToInfoMap) {
		Set<Long> allSubItemIdSet = getAllSubItemId(sumCFIdSet, cashFlowItemIdSet, cashFlowIdToInfoMap);
		Set<Long> includeAssistCashFlowIdSet = getIncludeAssistCashFlowIds(allSubItemIdSet, cashFlowIdToInfoMap, assistTypeNumSet, assistNumMap);
		allSubItemIdSet.removeAll(includeAssistCashFlowIdSet);
		return allSubItemIdSet;
	}

	/**
	 * Returns formula item ids (the item and its descendants) whose long number starts with any
	 * summed item's long number, the summed items included. Id 0 has no info and is ignored.
	 */
	private Set<Long> getAllSubItemId(Set<Long> sumCFIdSet, Set<Long> cashFlowItemIdSet, Map<Long, CashFlowFormulaInfo> cashFlowIdToInfoMap) {
		Set<String> longNumSet = new HashSet<>(8);
		for (Long curCashFlowId : sumCFIdSet) {
			CashFlowFormulaInfo curCashFlowItemInfo = cashFlowIdToInfoMap.get(curCashFlowId);
			if (Objects.nonNull(curCashFlowItemInfo)) {
				longNumSet.add(curCashFlowItemInfo.getLongNumber());
			}
		}
		Set<Long> subCFIdSet = new HashSet<>(8);
		for (Long cashFlowId : cashFlowItemIdSet) {
			CashFlowFormulaInfo cashFlowItemInfo = cashFlowIdToInfoMap.get(cashFlowId);
			if (Objects.nonNull(cashFlowItemInfo) && longNumSet.stream().anyMatch(curLongNum -> cashFlowItemInfo.getLongNumber().startsWith(curLongNum))) {
				subCFIdSet.add(cashFlowId);
			}
		}
		return subCFIdSet;
	}



}
