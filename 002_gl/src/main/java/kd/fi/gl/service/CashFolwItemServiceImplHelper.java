/*
 * Turns a JSON request of cash flow formulas into serialized parameters for opening the
 * gl_rpt_cashflow report, one per formula that passes its checks, plus a map of error messages
 * keyed by the rebuilt formula text. getLinkParam first walks the formulas to validate org,
 * permission, calculation type and period, groups them by org@booktype@year@period, and collects
 * the cash flow item, auxiliary and common auxiliary numbers they use. Helper methods then resolve
 * those numbers to ids in batches, writing the ids back into the same nested maps and into
 * instance fields, so they must run in the order getLinkParam calls them. Finally each key gets
 * its period and account table, a cash flow DataSet joined with auxiliary details is logged, and
 * each formula whose filters resolve becomes a report parameter with org, period, level, view,
 * currency and auxiliary filters.
 */
package kd.fi.gl.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.collect.Table.Cell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportShowParameter;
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
import kd.fi.gl.bcmbussiness.FormulaInfo;
import kd.fi.gl.cashflow.CashFlowQueryExecutor;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLServiceUtils;
import kd.fi.gl.util.InterfacePermissionService;
import kd.fi.gl.util.PermissionType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.ReClassUtils;

/**
 * Instance state carries results between steps of one getLinkParam run: numberGroupDetailMap is
 * filled while reading auxiliary types and read while resolving their values, and the two common
 * auxiliary tables are replaced by setComAssistId and read by getCommonAssistFilter. Nothing here
 * clears numberGroupDetailMap, so its entries remain for later calls on the same instance.
 */
public class CashFolwItemServiceImplHelper {

	private static final Log log = LogFactory.getLog(CashFolwItemServiceImplHelper.class);
	
	/**
	 * Column of the cash flow item id in the queried data and in the cfitem in (...) filter; also
	 * the custom parameter name that carries the item number to the report.
	 */
	private static final String cfitem = "cfitem";
	/**
	 * Column holding the auxiliary group id of a cash flow row; getCashJoinAssistSet left-joins it
	 * to the hg column of gl_assist_bd.
	 */
	private static final String assgrp = "assgrp";
	/**
	 * Amount columns requested from the cash flow query next to cfitem and assgrp, in the order
	 * cfitem, assgrp, yearamount, amount.
	 */
	public static final String amount = "amount";
	public static final String yearAmount = "yearamount";
	/**
	 * Filled by getAssistNumMap only for auxiliary types whose valuetype is ASSISTANT_DATA_TYPE;
	 * getOrgAssistNumDtMap reads it to add the assistant-data org filter and a group equals type
	 * id filter, so getAssistNumMap must run first.
	 */
	private Map<String, Long> numberGroupDetailMap = new HashMap<String, Long>();//key:assistnumber,value:assistanttype id
	/**
	 * LJ and FS are the only calculation types accepted; a formula with any other value at
	 * position 3 is rejected in the first pass.
	 */
	private static final String LJ = "LJ";
	private static final String FS = "FS";
	// Organization number To Id
	Map<String, Long> orgNumIdMap = new HashMap<>(8); 
	
	// Custom auxiliary number projects to auxiliary object properties and table identification
	Map<String, String[]> assistNumMap = new HashMap<>(8);
	
	//The details of the auxiliary items key:orgnum, value: map key: assnum value: dt
	Map<String, Map<String, DataSet>> orgAssistNumDtMap = new HashMap<>(8);
	
	// Currency number to id
	Map<String, Long> currencyNumToIdMap = new HashMap<>(8);
	
	// Required currency number
	Set<String> currencySet = new HashSet<>(8);
	
	// The required organization number
	Set<String> orgNumSet = new HashSet<>(8);
	
	// Common auxiliary item (single measurement, date, field number) values to ID mapping table (organization - [common auxiliary key - value number - value ID])
	Table<String, String, Map<String, Set<Long>>> comAssistDispersedValIdTable = HashBasedTable.create();
	/**
	 * Both tables are keyed by org number and value source entity and map a value number to ids;
	 * setComAssistId replaces them, and getCommonAssistFilter looks range-form numbers up in the
	 * range table and all others in the dispersed table.
	 */
	Table<String, String, Map<String, Set<Long>>> comAssistRangeValIdTable = HashBasedTable.create();// Range class values
	
	//field  type of  valuetype
	private static final String BASE_DATA_TYPE = "1";//base
	/**
	 * Valuetype code in bd_asstacttype marking an auxiliary type backed by assistant data rather
	 * than base data.
	 */
	private static final String ASSISTANT_DATA_TYPE = "2";
	/**
	 * Returns a JSON string {"pageParam": [...], "error": {...}} where pageParam holds one
	 * serialized ReportShowParameter per formula that passes its checks and error maps the rebuilt
	 * formula text to its message. The input needs commParam with fy, org, period (an int, or a
	 * string for an adjustment period) and optional scopePeriod, and param mapping each formula id
	 * to a list: org, book type, item and auxiliary string, calculation type, year, period,
	 * currency and an optional common auxiliary string.
	 */
	public String getLinkParam(String formula) {
		JSONObject resultJson = new JSONObject();
		Map<String, String> errorInfoMap = new HashMap<>();
		long beforeTime = System.currentTimeMillis();
        log.info("start query cashflow：" + beforeTime);
        log.info("cashflow param：" + formula);
		// Checked before any parsing; this path returns localized message text, not the JSON
		// result.
		if(StringUtils.isBlank(formula)) {
			log.info("This formula is empty : " + formula);
			return ResManager.loadKDString("取数参数为空","CashFolwItemServiceImplHelper_0",
					"fi-gl-mservice", new Object[0]);
		}
		List<String> errorFormula = new ArrayList<>();
		Map<String, String> errorMessageMap = new HashMap<>(8);
		List<String> params = new ArrayList<>(8);
		// One global id per call tags each cash flow dump written by dumpDataSet, so log lines of
		// one request can be grouped.
		long onlyFlag = DB.genGlobalLongId();
		// Every space is removed, including spaces inside numbers and values, before the text is
		// parsed.
		formula = formula.replace(" ", "");
		Map<String, Object> acctMap = null;
		try {
			// Only IOException is caught below; it returns the pages and errors gathered up to
			// that point.
			acctMap = JSONUtils.cast(formula, Map.class);
			
			// 公共参数
			Map<String, Object> comParam = (Map<String, Object>) acctMap.get("commParam");
			int fy = (int) comParam.get("fy");
			String orgNumber = (String) comParam.get("org");
			String adjustPeriod = "";
			int period = 0;

			// A string period is kept as adjustPeriod and leaves period at 0; an integer period
			// leaves adjustPeriod empty. Both go to AcctUtil.dealYearAndPeriod together with the
			// formula's own year.
			if (comParam.get("period") instanceof String) {
				adjustPeriod = (String) comParam.get("period");
			} else {
				period = (int) comParam.get("period");
			}
			
			// Common auxiliary string taken from the request; getComAssistNum uses it for any
			// formula without its own eighth parameter.
			String comDimensionStrFormBCM = AcctUtil.getComAssistFromBCM(acctMap);
			
			// 获取公式所有指标要素
			Map<String, Object> acctFormulas = (Map<String, Object>) acctMap.get("param");

			// Only the keys of this map are read later, as the set of auxiliary type numbers to
			// look up in getAssistNumMap.
			Map<String, Map<String, Long>> assistNumValNumMap = new HashMap<>();//处理后自定义辅助项key:辅助项number,value:值number，value不为ID
			// Formulas with the same org, book type, year and period share one entry, so one
			// period lookup and one cash flow query serve them together.
			Map<String, Set<FormulaInfo>> keyFormulaInfosMap = new HashMap<>();//key:orgnum@booktype@yearnum@periodnum
			//key:orgnum value:key:现金流量项目number,value:现金流量项目id
			Map<String, Map<String,Set<Long>>> orgCashNumIdsMap = new HashMap<>();
			// Value ids start as the placeholder {0}; getOrgAssistNumDtMap overwrites them with
			// ids resolved by queryDetailAssist, and numbers it cannot resolve keep the
			// placeholder.
			Map<String, Map<String, Map<String, Set<Long>>>> orgAssistMap = new HashMap<>();//key:orgnum,value:key:assistnum,value:key:valnum
			

			// Member number sets start empty here and are filled by setOrgAssistMapByGroup from
			// the group detail entity.
			Map<String, Map<String, Map<String, Map<String, Set<String>>>>> orgAssistGroupMap = new HashMap<>(); //key:orgNum, value:key:assistNum, value:key:group standard number, value:key:group number, value:member numbers
			
			// Common auxiliary mapping table (organization, account book type, common auxiliary)
			Table<String, String, Map<String, Set<String>>> orgComAssistNumTable = HashBasedTable.create();
			// 公共辅助项范围值查询用的分类标准、分类缓存
			Map<String, Long> comAssistStandardMap = new HashMap<String, Long>(8);
			Map<String,DataSet> comAssistGroupMap = new HashMap<String, DataSet>(8);
			// 预先设置账簿，防止重复获取
			AccountBookInfo defbook = getMainBook(orgNumber);
			// Without a main book for the common org, the book type falls back to getMainBookType,
			// a book type whose accounttype is 1.
			String mainBookNumber;
			if (defbook == null) {
				mainBookNumber = getMainBookType();
			}else {
				mainBookNumber = defbook.getBookTypeNum();
			}
			// Blank org positions fall back to the common org, so one query resolves ids for every
			// org the formulas name.
			Set<String> orgNumberSet = new HashSet<String>(8);
			for (Map.Entry<String, Object> formulaEntry : acctFormulas.entrySet()) {
				List<String> formulaParam = (List<String>) formulaEntry.getValue();
				orgNumberSet.add(StringUtils.isEmpty(formulaParam.get(0)) ? orgNumber : formulaParam.get(0));
			}
			// This map drives the existence and permission checks of the first pass; it is later
			// reassigned to the orgs that collected cash flow items.
			Map<String,Long> orgNumIdMap = AcctUtil.getOrgNumIdMap(orgNumberSet);
			// Books are cached by org and book type number so getPeriodTypeToYearNum and the loop
			// below build each AccountBookInfo once; the default book is seeded first.
			Table<String, String, AccountBookInfo> accountBookCache = HashBasedTable.create();
			if (Objects.nonNull(defbook)) {
				accountBookCache.put(orgNumber, defbook.getBookTypeNum(), defbook);
			}
			// Years are grouped by period type and their periods fetched in one batch, so the loop
			// reads periods from periodTypeToYearNumTable instead of querying per formula.
			Map<Long,Set<Integer>> periodTypeToYearNumMap = getPeriodTypeToYearNum(orgNumber, fy, defbook, accountBookCache, acctFormulas);
			Table<Long, String, List<String>> periodTypeToYearNumTable = AcctUtil.queryPeriodFromYear(periodTypeToYearNumMap);
			
			// 批量鉴权
			HasPermOrgResult permOrgResult = InterfacePermissionService.getAllPermOrgs(PermissionType.ACCTCF);
			String permName = InterfacePermissionService.getPermName(PermissionType.ACCTCF);
			
			
			// First pass: validate each formula, record its key and collect the numbers to
			// resolve; a failing formula records its error and the loop moves on with continue.
			for (Entry<String, Object> entry : acctFormulas.entrySet()) {
				StringBuilder keySb = new StringBuilder();
				String formulaId = entry.getKey();
				List<String> formulaList = (List<String>) entry.getValue();
				// A blank org falls back to the common org; an org missing from orgNumIdMap is
				// reported as not existing.
				String orgNum = StringUtils.isBlank(formulaList.get(0)) ? orgNumber : formulaList.get(0);
				if (StringUtils.isBlank(orgNum) || !orgNumIdMap.containsKey(orgNum)) {
					errorFormula.add(formulaId);
					log.info("this formula org is empty : " +formulaId);
					errorMessageMap.put(buildFormula(formulaList),
							ResManager.loadKDString("组织%s不存在。","CashFolwItemServiceImplHelper_18",
									"fi-gl-mservice", new Object[] {orgNum}));
					continue;
				}
				// 组织权限检验
				String errorMsg = AcctUtil.checkPermByOrgId(orgNum, permName, orgNumIdMap.get(orgNum), permOrgResult);
				if(StringUtils.isNotBlank(errorMsg)) {
					errorInfoMap.put(formulaId, errorMsg);
					errorFormula.add(formulaId);
					errorMessageMap.put(buildFormula(formulaList), errorMsg);
					continue;
				}
				orgNumSet.add(orgNum);
				String bookTypeNum;
				// An empty book type means the main book type chosen above.
				if (StringUtils.isEmpty(formulaList.get(1))) {
					 bookTypeNum = mainBookNumber;
				}else  {
					bookTypeNum = formulaList.get(1);
					log.info("This bookTypeNum book is: " + bookTypeNum);
				}
				
				String acctStr = formulaList.get(2);
				String calType = formulaList.get(3);
				if(StringUtils.isEmpty(calType) || (!LJ.equals(calType) && !FS.equals(calType))) {
					errorInfoMap.put(formulaId, ResManager.loadKDString("公式取数类型设置错误。请设置为'LJ'或者'FS'。","CashFolwItemServiceImplHelper_3",
							"fi-gl-mservice", new Object[0]));
					errorFormula.add(formulaId);
					errorMessageMap.put(buildFormula(formulaList), errorInfoMap.get(formulaId));
					continue;
				}
				String currencyNum = formulaList.get(6);
				currencySet.add(currencyNum);
				
				// periodNum is normalized by AcctUtil.getPeriodParam before the range check below.
				String periodNum = AcctUtil.getPeriodParam(formulaList.get(5));
				// 会计级不支持跨年期间
				String mess = "";
				int yearNum = 0;
				List<Integer> scopePeriod = (List<Integer>) comParam.get("scopePeriod");
				// A formula is processed when it names a nonzero period, or when the request has
				// no scopePeriod; a zero or blank period together with a scopePeriod range falls
				// to the else branch and is reported as unsupported.
				if ((StringUtils.isNotBlank(periodNum) && !"0".equals(periodNum)) || (scopePeriod == null || scopePeriod.isEmpty())){
					
					AccountBookInfo book = null;
					if (Objects.nonNull(accountBookCache.get(orgNum, bookTypeNum))) {
						book = accountBookCache.get(orgNum, bookTypeNum);
					}else {
						book = new AccountBookInfo(orgNum, bookTypeNum);
						accountBookCache.put(orgNum, bookTypeNum, book);
					}	
					
					Map<String, List<String>> periodNumberFromYearMap = new HashMap<String, List<String>>();
					if (Objects.nonNull(book)) {
						periodNumberFromYearMap = periodTypeToYearNumTable.row(book.getPeriodTypeId());
					}
					
					// Format is checked before dealYearAndPeriod resolves relative values against
					// the common year and period.
					if ( !AcctUtil.checkPeriodFormat(periodNum) ){
						mess = ResManager.loadKDString("公式期间设置错误。","CashFolwItemServiceImplHelper_19",
								"fi-gl-mservice", new Object[0]);
						errorInfoMap.put(formulaId, mess);
						errorFormula.add(formulaId);
						errorMessageMap.put(buildFormula(formulaList), mess);
						continue;
					}
					String yearAndPeriodKey = AcctUtil.dealYearAndPeriod(periodNum, period, adjustPeriod, formulaList.get(4), fy, periodNumberFromYearMap );
					// dealYearAndPeriod answers in the form year-period, for example 2023-5 sets
					// yearNum 2023 and periodNum 5; a result that does not split into two parts
					// leaves yearNum 0 and periodNum as it was.
					String[] yearAndPeriod = yearAndPeriodKey.split("-");
					if(yearAndPeriod.length == 2) {
						yearNum = Integer.parseInt(yearAndPeriod[0]);
						periodNum = yearAndPeriod[1];
					}
					// The key has the form org@booktype@year@period, for example 01@001@2023@5;
					// the second pass splits it on @ in that order.
					keySb.append(orgNum).append("@");
					keySb.append(bookTypeNum).append("@");
					keySb.append(yearNum).append("@").append(periodNum);
					// Adjustment periods ending in T skip the check; a resolved period of 0 or
					// below is rejected as spanning two years.
					if (!periodNum.endsWith("T") && Integer.parseInt(periodNum) <= 0 ) {
						mess = ResManager.loadKDString("期间负数不能跨度两年。","CashFolwItemServiceImplHelper_4",
								"fi-gl-mservice", new Object[0]);
						errorInfoMap.put(formulaId, mess);
						errorFormula.add(formulaId);
						errorMessageMap.put(buildFormula(formulaList), mess);
						continue;
					}
					
					// Besides returning this formula's common auxiliary numbers, getComAssistNum
					// merges them into orgComAssistNumTable for the batch id lookup.
					Map<String, Set<String>> comAssistKeyToNumMap = getComAssistNum(comDimensionStrFormBCM, formulaList, orgComAssistNumTable, orgNum, bookTypeNum, errorInfoMap, formulaId);
					
					String key = keySb.toString();
					FormulaInfo info = new FormulaInfo(formulaList, key, formulaId, comAssistKeyToNumMap);
					Set<FormulaInfo> infos = keyFormulaInfosMap.computeIfAbsent(key, e -> new HashSet<>());
					infos.add(info);
					
					//s|st00002|s|st00008|xxx
					String[] acctStrs = acctStr.split("\\|");
					
					//asstcode->{valcode->ids}
					Map<String, Map<String, Set<Long>>> assistNumAndValNumIdMap = orgAssistMap.computeIfAbsent(orgNum, e -> new HashMap<>());
					// valNumIdMap and groupIdMap point at the maps of the auxiliary type read at
					// the previous odd position; a value part attaches to whichever type they
					// point at, and before the first type they are null and the value is dropped.
					Map<String, Set<Long>> valNumIdMap = null;
					
					Map<String, Map<String, Map<String, Set<String>>>> groupNumAndGroupIdMap = orgAssistGroupMap.computeIfAbsent(orgNum, e -> new HashMap<>());
					Map<String, Map<String, Set<String>>> groupIdMap = null;
					
					for (int i = 0; i < acctStrs.length; i++) {
						
						if(i == 0) {
							//第一个为现金流量项目编码
							String itemNum = acctStrs[0];
							// An empty item part leaves no entry for this org, which
							// getFormulaListFilters later reports as an item error.
							if (StringUtils.isEmpty(itemNum)) {
								continue;
							}
							Map<String, Set<Long>> cashNumIdsMap = orgCashNumIdsMap.computeIfAbsent(orgNum, e -> new HashMap<>());
							// The empty id set is filled by setOrgCashNumIdsMapId.
							cashNumIdsMap.computeIfAbsent(itemNum, e -> new HashSet<>());
							
						}else if(i % 2 != 0) {
							//辅助维度
							if (StringUtils.isEmpty(acctStrs[i])) {
								continue;
							}
							// An empty map is stored because only the key is read later.
							assistNumValNumMap.put(acctStrs[i], new HashMap<>());
							valNumIdMap = assistNumAndValNumIdMap.computeIfAbsent(acctStrs[i], e -> new HashMap<>());
							groupIdMap = groupNumAndGroupIdMap.computeIfAbsent(acctStrs[i], e -> new HashMap<>());
						}else {
							//辅助维度值
							if (StringUtils.isEmpty(acctStrs[i])) {
								continue;
							}
							//校验assgrp
							boolean isNoCategory = ReClassUtils.isCollectionNumber(acctStrs[i]);
							if(!isNoCategory) {//维度值编码
								String[] assgrps = acctStrs[i].split(","); 
								if (valNumIdMap != null) {
									// The comma-separated numbers share this one placeholder set;
									// a number that getOrgAssistNumDtMap resolves gets its own set
									// from putAll, while an unresolved one keeps {0} and so passes
									// the existence check in getFormulaListFilters.
									HashSet<Long> valIds = new HashSet<>(8);
									valIds.add(0L);//占位值ID，后续按明细查询结果覆盖
									for(String assgrp : assgrps) {
										valNumIdMap.put(assgrp, valIds);
									}
								}
							}else { //分类
								//明细或者组码 例如 00024#grp0001  或者  00024#group
								String[] valueStrings = acctStrs[i].split("#");
								String groupStandard = valueStrings[0];
								String groupString = valueStrings[1];
								if (groupIdMap != null) {
									Map<String, Set<String>> groupMap = groupIdMap.computeIfAbsent(groupStandard, e -> new HashMap<>());
									String[] groups = groupString.split(",");
									for (String group : groups) {
										groupMap.put(group, new HashSet<>());
									}
								}
								
							}
							
						}
					} 
				} else {
					// Reached for a zero or blank period while scopePeriod is present; only
					// errorMessageMap and errorFormula record it.
					errorMessageMap.put(buildFormula(formulaList),ResManager.loadKDString("ACCTCF公式不支持期间段联查。","CashFolwItemServiceImplHelper_2",
							"fi-gl-mservice", new Object[0]));
					errorFormula.add(formulaId);
					continue;
				}	
				
			}
			
			// Reassigned to the orgs that kept an entry in orgCashNumIdsMap, that is orgs with at
			// least one formula whose item part was not empty.
			orgNumIdMap = getOrgNumIdMap(orgCashNumIdsMap);//key:组织number，value:组织id

			// Without such an org no report can be built, so the result holds no pages and the
			// errors found so far.
			if (orgNumIdMap.isEmpty()) {
				log.info("this formula org not find");
				resultJson.put("pageParam", params);
				resultJson.put("error", errorMessageMap);
				return resultJson.toJSONString();
			}
			
			// 获取辅助项number对应的弹性域字段、值来源
			Map<String, String[]> assistNumMap = getAssistNumMap(assistNumValNumMap);
			
			// Receives the deepest cash flow item level per org; it becomes the itemlevel filter
			// of each report.
			Map<String, Integer> itemLevelMap = new HashMap<>(8);
			
			// Order matters: item ids first, then auxiliary value ids and gl_assist_bd rows, then
			// classification members, which are added with the {0} placeholder after the value
			// lookup has run.
			setOrgCashNumIdsMapId(orgNumIdMap, orgCashNumIdsMap, itemLevelMap);
			Map<String, Map<String, DataSet>> orgAssistNumDtMap = getOrgAssistNumDtMap(orgAssistMap, orgNumIdMap, assistNumMap);
			setOrgAssistMapByGroup(orgAssistGroupMap, orgAssistMap, assistNumMap);
			// Only book types that carry common auxiliaries are resolved, so the later id lookup
			// for another book type falls back to 0.
			Map<String, Long> bookTypeNumToIdMap = queryBookTypeNumToId(orgComAssistNumTable.columnKeySet());
			// <org, bookType, accountTable>
			Table<String, String, Set<Long>> orgAndBookTypeToIdTable = getOrgAndBookTypeToAccountTableId(orgNumIdMap, bookTypeNumToIdMap, orgComAssistNumTable);
			Set<Long> allAccountTableIdSet = new HashSet<>(8);
			orgAndBookTypeToIdTable.values().forEach(allAccountTableIdSet::addAll);
			//<accountTableId, comAssistKey, valueSource>
			Table<Long, String, String> accountTableToValSourceTable = getAccountTableToValSourceTable(allAccountTableIdSet);
			// 获取公共辅助项id映射关系
			setComAssistId(orgComAssistNumTable, orgNumIdMap, comAssistStandardMap, comAssistGroupMap,
					orgAndBookTypeToIdTable, accountTableToValSourceTable);
			
			CashFlowQueryExecutor cashFlowQueryExecutor = CashFlowQueryExecutor.getInstance();
			// Base select list cfitem,assgrp,yearamount,amount; each key appends the common
			// auxiliary fields of its account table.
			StringBuilder selectedFiles = new StringBuilder();
			selectedFiles.append(cfitem).append(',').append(assgrp).append(',').append(yearAmount).append(',')
					.append(amount);
			// Second pass: one period lookup and one cash flow query per key, then one report
			// parameter per formula of that key.
			for (Entry<String, Set<FormulaInfo>> entry : keyFormulaInfosMap.entrySet()) {
			
				String key = entry.getKey();
				// Parts are org, book type, year and period, as built in the first pass.
				String[] keysplits = key.split("@");
				
				String orgNum = keysplits[0];
				String booktypeNum = keysplits[1];
				// A key whose org had no item part in any formula lands here, and each formula
				// under it gets the item error.
				if (!orgNumIdMap.containsKey(orgNum)) {
					entry.getValue().forEach(formulaInfo -> {
						errorMessageMap.put(buildFormula(formulaInfo.getFormulaStr()),
								ResManager.loadKDString("公式的现金流量项目设置错误。","CashFolwItemServiceImplHelper_5",
										"fi-gl-mservice", new Object[0]));
					});
					continue;
				}
				AccountBookInfo book = new AccountBookInfo(orgNum, booktypeNum);
				Map<String, Map<String, Set<Long>>> assistNumAndValNumIdMap = orgAssistMap.get(orgNum);
				
				// getPeriodId answers 0 when the year and period number match no period of the
				// book's period type.
				long periodId = getPeriodId(Integer.parseInt(keysplits[2]), keysplits[3],
						book.getPeriodTypeId());
				
				if (periodId == 0L) {
					entry.getValue().forEach(formulaInfo -> {
						errorMessageMap.put(buildFormula(formulaInfo.getFormulaStr()),
								ResManager.loadKDString("查询的期间不存在。","CashFolwItemServiceImplHelper_14",
										"fi-gl-mservice", new Object[0]));
					});
					continue;
				}
				
				// Periods before the book's start period are rejected for each formula of the key.
				if (periodId < book.getStartPeriodId()) {
					entry.getValue().forEach(formulaInfo -> {
						errorMessageMap.put(buildFormula(formulaInfo.getFormulaStr()),
								ResManager.loadKDString("查询的期间不得小于开始期间。","CashFolwItemServiceImplHelper_15",
										"fi-gl-mservice", new Object[0]));
					});
					continue;
				}
				
				long orgId = orgNumIdMap.get(orgNum);
				
				// 0 when the book type was not among those resolved by queryBookTypeNumToId.
				long bookTypeId = bookTypeNumToIdMap.get(booktypeNum) == null ? 0 : bookTypeNumToIdMap.get(booktypeNum);
				
				// 查询账表id
				long accountTableId;
				// The account table valid in this period decides which common auxiliary fields
				// exist; their names are appended to the select list.
				accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId,bookTypeId, periodId);
				Map<String,String> comAssistKeyToValSourceMap = accountTableToValSourceTable.row(accountTableId);
				Set<String> comAssistKeySet = comAssistKeyToValSourceMap.keySet();
				StringBuilder curSelectFields = new StringBuilder();
				curSelectFields.append(selectedFiles);
				for (String comAssistKey : comAssistKeySet) {
					curSelectFields.append(",").append(comAssistKey);
				}
				
				// The query covers every item id collected for the org, not just this key's
				// formulas; a copy is written to the log so the data can be inspected by key.
				DataSet cashSet = getCashJoinAssistSet(cashFlowQueryExecutor, curSelectFields.toString(), 
						book, periodId, orgCashNumIdsMap, orgAssistNumDtMap, orgAssistMap, orgNum);
				dumpDataSet(onlyFlag, cashSet.copy(), key);
				for (FormulaInfo info : entry.getValue()) {
					String	calType = info.getCalType();
					if (LJ.equals(calType) || FS.equals(calType)) {
						// t1 true means an error was already recorded for this formula, so no page
						// is built.
						Tuple2<Boolean, List<String>> tuple = getFormulaListFilters(info, orgCashNumIdsMap.get(orgNum),
								assistNumMap,assistNumAndValNumIdMap, errorInfoMap, orgAssistGroupMap.get(orgNum),  errorMessageMap);
						if (tuple.t1) {
							continue;
						}	
						
						// The first view returned for the org is used as orgview, or 0 when there
						// is none.
						Set<Long> mainViewIds = AccSysUtil.getViewByOrg(orgNumIdMap.get(orgNum));
						Long defaultViewId = 0L;
						if (mainViewIds.size() > 0) {
							defaultViewId = mainViewIds.iterator().next();
						}
						//查询科目注册支持多少层账表级
						QFilter accLevelFilter = new QFilter("accounttable_id", QCP.equals, book.getAccountTableId());
						DynamicObjectCollection levelCollection = QueryServiceHelper.query("bd_accountview",
								"level", new QFilter[]{accLevelFilter}, "level desc");
						// 一级账户体系
						int accLevel = levelCollection.isEmpty()?1:levelCollection.get(0).getInt("level");		
						
						orgCashNumIdsMap.get(orgNum).get(info.getCashItemNum());
						
						log.info("query account level size : " + levelCollection.size());
						
						ReportShowParameter formShowParameter = new ReportShowParameter();
						FilterInfo filter = new FilterInfo();
						// Each auxiliary type with values becomes a flex filter on its flexfield
						// with the resolved ids; a value set containing None drops that type from
						// the report filter. Types reaching here have an assistNumMap entry,
						// because getFormulaListFilters flags a missing one and the formula is
						// skipped.
						if(!info.getAssistNumValsMap().isEmpty()) {
							List<FilterItemInfo> filterItems = new ArrayList<>(8);
							filter.addFilterItem("showassist", true);
							
							for (Entry<String,Set<String>> assMap : info.getAssistNumValsMap().entrySet()) {
								String assistNum = assMap.getKey();
								
								Set<String> valueNumSet = assMap.getValue();
								if (valueNumSet.contains("None")) {//过滤个空
									continue;
								}
								
								String[] assistFlexAndType = assistNumMap.get(assistNum);
								String flexFiled = assistFlexAndType[0];
								
								Set<Long> assistVal = new HashSet<>(8);
								for (String valueNum : valueNumSet) {
									// Unresolved numbers add nothing; placeholder sets add id 0.
									Map<String, Set<Long>> assistMap = assistNumAndValNumIdMap.get(assistNum);
									if(assistMap != null && assistMap.get(valueNum) != null) {
										assistVal.addAll(assistMap.get(valueNum));
									}
								}
								
								filterItems.add(new FilterItemInfo(flexFiled, assistVal, QCP.in));
							}
							filter.setFlexFilterItems(filterItems);
						}
						// Common auxiliary fields with at least one resolved id become plain
						// filter items; fields whose values resolve to nothing add no item.
						Map<String, Set<Long>> commonAssistFilterMap = getCommonAssistFilter(info, comAssistKeyToValSourceMap);
						for(Entry<String, Set<Long>> commonAssistFilterEntry : commonAssistFilterMap.entrySet()){
							filter.addFilterItem(commonAssistFilterEntry.getKey(), commonAssistFilterEntry.getValue() );
						}

						// Start and end period are the same single period; the currency is the
						// book's base currency.
						filter.addFilterItem("org", orgNumIdMap.get(orgNum));
						filter.addFilterItem("booktype", book.getBookTypeId());
						filter.addFilterItem("periodtype", book.getPeriodTypeId());
						filter.addFilterItem("startperiod", periodId);
						filter.addFilterItem("endperiod", periodId);
						filter.addFilterItem("itemlevel", itemLevelMap.get(orgNum));
						filter.addFilterItem("accounttable", book.getAccountTableId());
						filter.addFilterItem("orgview", defaultViewId);
						filter.addFilterItem("accountlevel", accLevel);
						filter.addFilterItem("currency", book.getBaseCurrencyId());
						
						if (!info.getComAssistKeyToNumMap().isEmpty()) {
							filter.addFilterItem("showcomassist", true);		
						}
						ReportQueryParam queryParam = new ReportQueryParam();
						queryParam.setFilter(filter);
						
						OpenStyle openStyle = new OpenStyle();	
						openStyle.setShowType(ShowType.MainNewTabPage);
						
						// The item number and the account table id, as a string, travel as custom
						// parameters beside the query filter.
						formShowParameter.setCustomParam(cfitem, info.getCashItemNum());
						formShowParameter.setOpenStyle(openStyle);
						formShowParameter.setFormId("gl_rpt_cashflow");
						formShowParameter.setQueryParam(queryParam);
						formShowParameter.setCustomParam("accounttable", String.valueOf(book.getAccountTableId()));
						// Each page parameter is stored as its JSON string.
						params.add(ReportShowParameter.toJsonString(formShowParameter));
						
					} else {
						errorMessageMap.put(buildFormula(info.getFormulaStr()),ResManager.loadKDString("取数类型不正确。","CashFolwItemServiceImplHelper_16",
								"fi-gl-mservice", new Object[0]));
						continue;
					}
				}
							
			}	
			
		} catch (IOException e) {
			log.error("get cashflow report exception: " + e.getMessage(), e);
			resultJson.put("pageParam", params);
			resultJson.put("error", errorMessageMap);
			printErrorMessageLog(errorInfoMap);
	        return resultJson.toJSONString();
		}
		resultJson.put("pageParam", params);
		resultJson.put("error", errorMessageMap);
		log.info("this query result pageParam size : "+params.size() +"thses formulas don't meet query criteria : "+
				JSON.toJSON(errorFormula));
		printErrorMessageLog(errorInfoMap);
		return resultJson.toJSONString();
	}
	/**
	 * 构造公式的过滤条件，核算维度未取值时按值字段不为0过滤。
	 * 
	 * @param info
	 * @param cashNumIdsMap
	 * @param assistNumMap
	 * @param assistNumAndValNumIdMap
	 * @param errorInfoMap
	 * @param assistGroupIdMap
	 * @param errorMessageMap
	 * @return t1为true表示公式存在错误需跳过，t2为过滤条件
	 */
	private Tuple2<Boolean, List<String>> getFormulaListFilters(FormulaInfo info,
			Map<String, Set<Long>> cashNumIdsMap, Map<String, String[]> assistNumMap,
			Map<String, Map<String, Set<Long>>> assistNumAndValNumIdMap, Map<String, String> errorInfoMap,
			Map<String, Map<String, Map<String, Set<String>>>> assistGroupIdMap, Map<String, String> errorMessageMap) {
		
		// The first entry is the cfitem clause, or an empty string when the item is missing; one
		// clause per auxiliary type follows.
		List<String> filters = new ArrayList<>();
		StringBuilder filtersb = new StringBuilder();
		boolean continueFlag = false;

		// pars cashitem number 
		Set<Long> curCashItemIds = cashNumIdsMap.get(info.getCashItemNum());

		// A number never recorded for this org (an empty item part), or one that did not
		// resolve to any item, is an error.
		if (curCashItemIds == null || curCashItemIds.isEmpty()) {
			// An error sets the flag but checking goes on, so several messages may be produced;
			// errorInfoMap keeps the last per formula id and errorMessageMap the last per formula
			// text.
			continueFlag = true;
			String mess = ResManager.loadKDString("公式的现金流量项目设置错误。","CashFolwItemServiceImplHelper_5",
					"fi-gl-mservice", new Object[0]);
			errorInfoMap.put(info.getFormulaId(), mess);
			errorMessageMap.put(buildFormula(info.getFormulaStr()), mess);
		} else {
			// Ids {101, 102} give cfitem in (101,102); the order follows the set's iteration.
			filtersb.append(cfitem).append(" in (");
			int i = 0;
			for (Long itemid : curCashItemIds) {
				if(i++ != 0) {
					filtersb.append(',');
				}
				filtersb.append(itemid);
			}
			filtersb.append(")");
		}
		filters.add(filtersb.toString());
		//===============
		//handle menber of group
		//===============
		Set<String> groupEmptyMemberToAssistSet = new HashSet<>();
		
		// Classification groups are expanded into their member numbers and added to the formula's
		// own value set for that auxiliary type, so they are resolved like explicitly listed
		// values below.
		for (Entry<String, Map<String, Set<String>>> groupValsMapEntry : info.getGroupValsMap().entrySet()) {
			String assistNum = groupValsMapEntry.getKey();
			Map<String, Set<String>> groupStandardToGroupMap =  groupValsMapEntry.getValue();
			for(Entry<String, Set<String>> groupStandardToGroupMapEntry : groupStandardToGroupMap.entrySet() ) {
				String groupStandardNum = groupStandardToGroupMapEntry.getKey();
				Set<String> groupNumMap = groupStandardToGroupMapEntry.getValue();
				for(String groupNum : groupNumMap) {
					// setOrgAssistMapByGroup has put a member set, possibly empty, for each group
					// the formula names.
					Set<String> assistNumSet = assistGroupIdMap.get(assistNum).get(groupStandardNum).get(groupNum);
					// An empty group records an error without setting the flag; the type is
					// remembered so its filter gets id 0 below.
					if (assistNumSet.isEmpty()) {
						groupEmptyMemberToAssistSet.add(assistNum);
						String mss = ResManager.loadKDString("取数公式中核算维度分类“%s”无数据。","CashflowServiceImpl_3",                                                                                                               
								"fi-gl-mservice", new Object[] {groupNum});
						errorInfoMap.put(info.getFormulaId(), mss);
						errorMessageMap.put(buildFormula(info.getFormulaStr()), mss);
						continue;
					}
					info.getAssistNumValsMap().get(assistNum).addAll(assistNumSet);
				}
				
			}
		}

		
		// 核算维度值字符串解析
		for (Entry<String, Set<String>> assistEntry : info.getAssistNumValsMap().entrySet()) {
			String assistNum = assistEntry.getKey();
			String[] assistInfo = assistNumMap.get(assistNum);
			// 核算维度不存在
			if (assistInfo == null) {
				continueFlag = true;
				String mess = ResManager.loadKDString("公式的%s不存在","CashFolwItemServiceImplHelper_6",
						"fi-gl-mservice", new Object[] {assistNum});
				errorInfoMap.put(info.getFormulaId(), mess);
				errorMessageMap.put(buildFormula(info.getFormulaStr()), mess);
				continue;
			}
			
			Map<String, Set<Long>> valNumIdMap = assistNumAndValNumIdMap.get(assistNum);
			Set<String> valNums = assistEntry.getValue();
			// 核算维度值不存在
			int i = 0;
			StringBuilder filterStr = new StringBuilder();
			for (String valNum : valNums) {
				// A null set means the number was not registered for this org; the {0} placeholder
				// counts as present.
				Set<Long> valId = valNumIdMap.get(valNum);
				if (valId == null) {
					continueFlag = true;
					String mess = ResManager.loadKDString("取数公式中的核算维度类型“%1$s”对应值字段“%2$s”不存在。","CashFolwItemServiceImplHelper_8",
							"fi-gl-mservice", new Object[] {assistNum, valNum});
					errorInfoMap.put(info.getFormulaId(), mess);
					errorMessageMap.put(buildFormula(info.getFormulaStr()), mess);
					continue;
				} 
				if(i++ != 0) {
					filterStr.append(',');
				}
				// Set.toString has the form [5, 7], so stripping the first and last character
				// yields 5, 7 for the in list.
				filterStr.append(valId.toString().substring(1, valId.toString().length() - 1));
			} 
			
			// For an auxiliary with an empty group, 0 is appended: values {5} give 5,0, and no
			// resolved values give just 0.
			if (groupEmptyMemberToAssistSet.contains(assistNum)) {
				if(i++ != 0) {
					filterStr.append(',');
				}
				filterStr.append(0);
			}
			
			// 公式中不存在核算维度取值时（核算维度存在，核算维度值为0）则按照值字段皆不为0进行过滤
			if (filterStr.length() != 0) {
				String filterS = filterStr.toString();
				filters.add(assistInfo[0] + " in (" + filterS + ")");
			} else {
				filters.add(assistInfo[0] + " <> 0");
			}
			 
		}
		
		return new Tuple2<>(continueFlag, filters);
	}
	
	
	/**
	 * Number of a book type with accounttype 1, used when the common org has no main book; the
	 * first row of the query is taken.
	 */
	private String getMainBookType() {
		QFilter ftype = new QFilter("accounttype", QCP.equals, "1");
		List<QFilter> filters = new ArrayList<>(8);
		filters.add(ftype);
		DataSet bookTypeSet = ReClassUtils.queryDataSet("bd_accountbookstype", "number", filters);
		return bookTypeSet.iterator().next().getString("number");
	}
	
	/**
	 * Writes one log line: a localized header with the call's id, the key and column count, then
	 * the column aliases and each row's values separated by commas.
	 */
	private void dumpDataSet(long onlyFlag, DataSet ds, String key) {
		int cols = ds.getRowMeta().getFieldCount();
		StringBuilder cashFlowLog = new StringBuilder();
		cashFlowLog.append(ResManager.loadKDString("本次执行查询唯一标识“%1$s”中acctcf公式取数的现金流量数据。（key值:%2$s；列数:%3$s）", "CashFolwItemServiceImplHelper_11", "fi-gl-mservice", onlyFlag, key, cols));
		for(int i = 0; i < cols; i++) {
			cashFlowLog.append(ds.getRowMeta().getFieldAlias(i));
			cashFlowLog.append(",");
		}
		// Removes the trailing comma left after the last alias.
		cashFlowLog.deleteCharAt(cashFlowLog.length()-1);
		cashFlowLog.append(";");
		Iterator<Row> iter = ds.iterator();
		while(iter.hasNext()) {
			Row row = iter.next();
			for(int i =0; i < cols; i++) {
				Object obj = row.get(i);
				cashFlowLog.append(obj);
				cashFlowLog.append(',');
			}
			cashFlowLog.deleteCharAt(cashFlowLog.length()-1);
			cashFlowLog.append("/t");
		}
		log.info(cashFlowLog.toString());
	}
	
	
	/**
	 * Fetches cash flow rows of one org and book for a single period, restricted to the item ids
	 * the org's formulas named, then left-joins one auxiliary detail set per auxiliary type so
	 * each row gains a column named after that type's flexfield.
	 */
	private DataSet getCashJoinAssistSet(CashFlowQueryExecutor cashFlowQueryExecutor, String select, AccountBookInfo book,
			long periodId, Map<String, Map<String, Set<Long>>> orgCashNumIdsMap,
			Map<String, Map<String, DataSet>> orgAssistNumDtMap,
			Map<String, Map<String, Map<String, Set<Long>>>> orgAssistMap,
			String orgNum) {
		
		// 根据公式中的现金流量项目，构造过滤条件
		Map<String, Set<Long>> cashNumIdsMap = orgCashNumIdsMap.get(orgNum);
		Set<Long> itemIds = new HashSet<>();
		for (Entry<String, Set<Long>> cashNumIdsMapentry : cashNumIdsMap.entrySet()) {
			itemIds.addAll(cashNumIdsMapentry.getValue());
		}
		
		DataSet cashSet = cashFlowQueryExecutor.getCashFlow(this.getClass().getName(), select,
				new long[] { book.getOrgId() }, 
				book.getBookTypeId(), periodId, periodId,
				new QFilter(cfitem, QCP.in, itemIds).toArray());
		
		Map<String, DataSet> assistNumDtMap = orgAssistNumDtMap.get(orgNum);
		for (Entry<String, DataSet> dtEntry : assistNumDtMap.entrySet()) {
			// 公式中使用的自定义核算维度详细信息
			DataSet dt = dtEntry.getValue().copy();
			List<String> dtFields = GLServiceUtils.getFieldsByDs(dt);
			// The first field, hg, is dropped so only the value column is added by the join.
			dtFields.remove(0);
			cashSet = cashSet.leftJoin(dt).on(assgrp, "hg")
					.select(GLServiceUtils.getFieldsByDs(cashSet).toArray(new String[0]),
							dtFields.toArray(new String[0]))
					.finish();
		}
		
		
		return cashSet;
	}
	
	/**
	 * Finds the id of a period by period type, year and period number; a number ending in T
	 * addresses an adjustment period.
	 */
	private Long getPeriodId(int year, String periodNum, long periodTypeId) {
		List<QFilter> filters = new ArrayList<>(8);
		// perioditem
		QFilter fperiodTypeId = new QFilter("periodtype", QCP.equals, periodTypeId);
		
		QFilter ffy = new QFilter("periodyear", QCP.equals, year);
		
		filters.add(fperiodTypeId);
		
		filters.add(ffy);
		
		if (StringUtils.isNotBlank(periodNum)) {
			
			if (periodNum.endsWith("T")){
				// The T is stripped for the query, so 12T queries period number 12.
				QFilter fperiod = new QFilter("periodnumber", QCP.equals, Integer.parseInt(
						periodNum.substring(0, periodNum.length()-1)));
				filters.add(fperiod);
				
			} else {
				QFilter fperiod = new QFilter("periodnumber", QCP.equals, Integer.parseInt(periodNum));
				filters.add(fperiod);
			}
		}
		
		DataSet periodSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
				"periodyear, periodnumber, id, isadjustperiod", filters.toArray(new QFilter[0]), null);
		
		Map<String, Long> periodIdsMap = new HashMap<>(8);
		
		for (Row row : periodSet) {
			
			int periodNumber = row.getInteger("periodnumber");
			
			// Periods numbered 13 or more are registered under both forms, e.g. 2023,13 and
			// 2023,13T; other adjustment periods only under T and the rest only plain.
			if (periodNumber >= 13) {
				
				periodIdsMap.put(year + "," + periodNumber, row.getLong("id"));
				periodIdsMap.put(year + "," + periodNumber + "T", row.getLong("id"));
				
			} else if (row.getBoolean("isadjustperiod")) {
				
				periodIdsMap.put(year + "," + periodNumber + "T", row.getLong("id"));
				
			} else {
				
				periodIdsMap.put(year + "," + periodNumber, row.getLong("id"));
			}
			
		}
		
		if (periodIdsMap.isEmpty()) {
			return 0L;
		}
		
		// The lookup uses the caller's text: 2023 with 5 reads 2023,5; a form not registered, such
		// as 5T for a normal period 5, yields 0.
		long periodId = periodIdsMap.get(year + "," + periodNum) == null ? 0L : periodIdsMap.get(year + "," + periodNum);
		return periodId;
	}
	
	private String getDataSetFilterstr(List<String> filters) {
		
		StringBuilder sb = new StringBuilder();
		
		for (String filter : filters) {
			
			if(sb.length() != 0) {
				sb.append(" and ");
			}
				
			sb.append(filter);
		}
		
		return sb.toString();
	}
	
	/**
	 * Blank means 0; a period of 0 or below counts back from comPeriod, so -2 with comPeriod 5
	 * gives 3 and 0 gives 5.
	 */
	public int dealPeriod(String periodStr, int comPeriod) {
		periodStr = StringUtils.isBlank(periodStr) ? "0" : periodStr;
		if (periodStr == null) {
			return 0;
		}
		int period = Integer.parseInt(periodStr);
		if(period <= 0) {
			period += comPeriod;
		}		
		return period;
	}
	
	/**
	 * Years up to 1000 are relative to comFy, so 0 gives comFy and -1 the year before; larger
	 * values are absolute.
	 */
	public int dealYear(String yearStr, int comFy, int period) {
		
		yearStr = StringUtils.isBlank(yearStr) ? "0" : yearStr;

		int year = Integer.parseInt(yearStr);
		
		// 年份小于等于1000则按照相对值处理
		if (year <= 1000) {
			year += comFy;
		} 
		
		// 负数期间
		if (period > -12 && period <= 0) {
			year--;
		}  
		
		return year;
	}
	
	/**
	 * Resolves each classification in orgAssistGroupMap to member value numbers, writes those
	 * members into the matching group sets and registers them in orgAssistMap with the {0}
	 * placeholder id.
	 */
	private void setOrgAssistMapByGroup(
			Map<String, Map<String, Map<String, Map<String, Set<String>>>>> orgAssistGroupMap,
			Map<String, Map<String, Map<String, Set<Long>>>> orgAssistMap,
			Map<String, String[]> assistNumMap) {
		
		// Standard and group ids are cached per entity and standard number across orgs, so a
		// standard shared by several orgs is queried once.
		Map<String, Long> groupStandardIdMap = new HashMap<>();//key:valueSource_standardnum,以脱离顺序关联
		Map<String, Map<String, Long>> groupStandardToGroupIdMap = new HashMap<>();//key:valuesource_standardnumber,value:key:groupNumber value:id
		Map<Long, Set<String>> groupToAssistMemberNumMap = new HashMap<>();//key:groupId,value:assistnumberSet
		
		for(Entry<String, Map<String, Map<String, Map<String, Set<String>>>>> orgAssistGroupMapEntry : orgAssistGroupMap.entrySet()) {
			// Holds the org number key, which also keys orgAssistMap.
			String orgId = orgAssistGroupMapEntry.getKey();
			Map<String, Map<String, Map<String, Set<String>>>> assistGroupMap = orgAssistGroupMapEntry.getValue();
			for (Entry<String, Map<String, Map<String, Set<String>>>> assistGroupMapEntry : assistGroupMap.entrySet()) {
				String assistNum = assistGroupMapEntry.getKey();
				String[] assistNumAndSource = assistNumMap.get(assistNum);
				// Auxiliary types unknown to bd_asstacttype are skipped and their groups stay
				// empty.
				if (assistNumAndSource == null) {
					continue;
				}
				String entityId = assistNumAndSource[1];
				Map<String, Map<String, Set<String>>> groupStandardToGroupMap = assistGroupMapEntry.getValue();
				for(Entry<String, Map<String, Set<String>>> groupStandardToGroupMapEntry : groupStandardToGroupMap.entrySet()) {
					String groupStandardNum = groupStandardToGroupMapEntry.getKey();
					
					if (groupStandardIdMap.get(entityId + "_" + groupStandardNum) == null) {
						// The standard, group and group detail entities are named by suffixing the
						// value source entity id.
						DataSet groupStandardDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),  entityId + "groupstandard" , "id",
								new QFilter[] {new QFilter("number", QCP.equals, groupStandardNum) }, null);
						for(Row row : groupStandardDataSet) {
							groupStandardIdMap.put(entityId + "_" + groupStandardNum, row.getLong("id"));
						}
					}
					// Groups are queried again when the cache lacks a group number this entry asks
					// for; the new ids are merged into the cache.
					if(groupStandardToGroupIdMap.get(entityId + "_" + groupStandardNum) == null
							|| !groupStandardToGroupIdMap.get(entityId + "_" + groupStandardNum).keySet().containsAll(groupStandardToGroupMapEntry.getValue().keySet())) {
						
						Long groupStandardId = groupStandardIdMap.get(entityId + "_" + groupStandardNum);
						QFilter groupStandardQF = new QFilter("standard",QCP.in,groupStandardId);
						QFilter groupNumsQF = new QFilter("number",QCP.in,groupStandardToGroupMapEntry.getValue().keySet());
						
						DataSet assistDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),  entityId + "group" , "id,number",
								new QFilter[] {groupStandardQF, groupNumsQF}, null);
						Map<String, Long> groupIdMap = new HashMap<>();
						
						for (Row row:assistDataSet) {
							groupIdMap.put(row.getString("number"), row.getLong("id"));
						}
						
						groupStandardToGroupIdMap.computeIfAbsent(entityId + "_" + groupStandardNum, k -> new HashMap<>()).putAll(groupIdMap);
					}
					
					// Members are loaded for each group cached under this standard, including
					// groups asked for by other orgs.
					Set<Long> groupIdSet = new HashSet<>(groupStandardToGroupIdMap.get(
							entityId + "_" + groupStandardNum).values());
					
					// The member property name drops the first three characters of the entity id,
					// e.g. abc_item gives item.number.
					String selectProperties = entityId.substring(3) + ".number,group.id";
										
					DynamicObject[] assistMembers = BusinessDataServiceHelper.load(entityId + "groupdetail",
							selectProperties, new QFilter[] {new QFilter("group.id", QCP.in,groupIdSet)});
				
					for (DynamicObject assistMember : assistMembers) {
						long groupId = assistMember.getLong("group.id");
						String assistMemberNum = assistMember.getString(entityId.substring(3) + ".number");
						HashSet<Long> valIds = new HashSet<>(8);
						valIds.add(0L);
						orgAssistMap.get(orgId).get(assistNum).put(assistMemberNum, valIds);
						
						Set<String> assistMemberNumSet = groupToAssistMemberNumMap.computeIfAbsent(groupId, e -> new HashSet<>());
						assistMemberNumSet.add(assistMemberNum);
					}
					for(Entry<String, Set<String>> groupNumMapEntry : groupStandardToGroupMapEntry.getValue().entrySet()) {
						String groupNum = groupNumMapEntry.getKey();
						Long groupId = groupStandardToGroupIdMap.get(  entityId + "_" + groupStandardNum).get(groupNum);
						// A group number with no id or no members gets no members, which
						// getFormulaListFilters reports as a group without data.
						groupNumMapEntry.getValue().addAll(groupToAssistMemberNumMap.get(groupId) == null? 
								new HashSet<>():groupToAssistMemberNumMap.get(groupId));
					}
				}
			}
		}
	}
	
	/**
	 * Resolves only orgs that have an entry in orgCashNumIdsMap; numbers not found in bos_org are
	 * absent from the result.
	 */
	private Map<String, Long> getOrgNumIdMap(Map<String, Map<String, Set<Long>>> orgCashNumIdsMap) {
		
		Map<String, Long> orgNumIdMap = new HashMap<>();
		// 将组织的number转换成id
		try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org",
				"id,number", new QFBuilder("number", QCP.in, orgCashNumIdsMap.keySet())
					.toArray(),
				null)) {
			Row row = null;
			while (dt.hasNext()) {
				row = dt.next();
				String number = row.getString("number");
				long orgId = row.getLong("id");
				orgNumIdMap.put(number, orgId);
			}
		}
		return orgNumIdMap;
	}
	
	/**
	 * Fills each org's item number sets with the masterid of matching gl_cashflowitem base data
	 * visible to that org, and records the highest item level found.
	 */
	private void setOrgCashNumIdsMapId(Map<String, Long> orgNumIdMap,
			Map<String, Map<String, Set<Long>>> orgCashNumIdsMap, Map<String, Integer> itemLevelMap) {
		
		for (Entry<String, Long> entry : orgNumIdMap.entrySet()) {
			String number = entry.getKey();
			long orgId = entry.getValue();
			
			Map<String, Set<Long>> cashNumIdsMap = orgCashNumIdsMap.get(number);
			
			if (cashNumIdsMap != null) {
				// 查询现金流量项目id
				QFilter qids = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
				QFilter[] qfs = new QFilter[] {qids, new QFilter("number", QCP.in, cashNumIdsMap.keySet())};
				
				try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_cashflowitem",
						"masterid,number,level", qfs, "level desc")) {
					
					Row row = null;
					while (dt.hasNext()) {
						row = dt.next();
					
						// Rows are filtered by these numbers, so the set exists; several rows with
						// the same number add several ids.
						Set<Long> ids = cashNumIdsMap.get(row.getString("number"));
						ids.add(row.getLong("masterid"));
						
						// Levels come sorted descending, so the first row already sets the
						// maximum: levels 3, 2, 1 leave 3.
						Integer itemLevel = Integer.valueOf(row.getString("level"));
						if ( !itemLevelMap.containsKey(number) || itemLevelMap.get(number) < itemLevel) {
							itemLevelMap.put(number, itemLevel);
						}
						
					}
				}
			}
		}
	}
	
	/**
	 * Reads the named auxiliary types in one query; the result maps each number to {flexfield,
	 * valuesource}.
	 */
	private Map<String,String[]> getAssistNumMap(Map<String,Map<String, Long>> assistNumValNumMap){
		
		Map<String, String[]> assistNumMap = new HashMap<>();
		
		try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_asstacttype",
				"number,valuetype,assistanttype,valuesource,flexfield", 
				new QFilter("number", QCP.in, assistNumValNumMap.keySet()).toArray(),
				null,-1)) {
			
			Row row = null;
			while (dt.hasNext()) {
				row = dt.next();
				String number = row.getString("number");
				String valType = row.getString("valuetype");
				// Assistant-data types also record their assistanttype id for the filters in
				// getOrgAssistNumDtMap.
				if(ASSISTANT_DATA_TYPE.equals(valType)) {
					numberGroupDetailMap.put(number, row.getLong("assistanttype"));
				}
				assistNumMap.put(number, new String[] {row.getString("flexfield"),
						row.getString("valuesource")});
			}
		}
		return assistNumMap;
	}
	
	/**
	 * Per org and auxiliary type, resolves value numbers to ids and loads the matching
	 * gl_assist_bd rows as hg plus a value column aliased with the flexfield name.
	 */
	private Map<String, Map<String, DataSet>> getOrgAssistNumDtMap(
			Map<String, Map<String, Map<String, Set<Long>>>> orgAssistMap, 
			Map<String, Long> orgNumIdMap, 
			Map<String, String[]> assistNumMap) {
		
		Map<String, Map<String, DataSet>> orgAssistNumDtMap = new HashMap<>();
		
		for (Entry<String, Map<String, Map<String, Set<Long>>>> entry : orgAssistMap.entrySet()) {
			String orgNum = entry.getKey();
			// The org entry is created before the id check, so getCashJoinAssistSet finds a map
			// for every org in orgAssistMap.
			Map<String, DataSet> assistNumDtMap =  orgAssistNumDtMap.computeIfAbsent(orgNum,
					e -> new HashMap<>());
			Map<String, Map<String, Set<Long>>> assistNumAndValNumIdMap = entry.getValue();
			// Orgs in orgAssistMap without a resolved id are skipped.
			Long orgId = orgNumIdMap.get(orgNum);
			if (orgId == null) {
				continue;
			}
			for (Entry<String, Map<String, Set<Long>>> assistNumAndValNumIdMapEntry : assistNumAndValNumIdMap.entrySet()) {
				String assistNum = assistNumAndValNumIdMapEntry.getKey();
				Map<String, Set<Long>> valNumIdMap = assistNumAndValNumIdMapEntry.getValue();
				String[] assistInfo = assistNumMap.get(assistNum);
				if (assistInfo == null) {
					continue;
				}
				
				String valuesource = assistInfo[1];
				
				// 查询值ID
				QFilter qids = BaseDataServiceHelper.getBaseDataFilter(valuesource, orgId);
				List<QFilter> qFilters = new ArrayList<>(8);
				if(qids != null) {
					qFilters.add(qids);
				}
				if(numberGroupDetailMap.get(assistNum) !=null) {
					long assistantTypeId = numberGroupDetailMap.get(assistNum);
					QFilter assistantOrgFilter = AssistantDataServiceHelper.getAssistantDataFilter(assistantTypeId, orgId);
					if(assistantOrgFilter != null) {
						qFilters.add(assistantOrgFilter);
					}
					// Assistant data is further restricted to details of this assistant type.
					qFilters.add(new QFilter("group","=",assistantTypeId));
				}
				
				Map<String, Set<Long>> valNumberDetailMap = queryDetailAssist(valuesource, valNumIdMap.keySet(), qFilters, orgId);
				// Resolved ids replace the placeholders; unresolved numbers keep {0}, so id 0 is
				// part of the gl_assist_bd query.
				valNumIdMap.putAll(valNumberDetailMap);
				Set<Long> valIds = new HashSet<>(8);
				valNumIdMap.values().stream().forEach(c -> valIds.addAll(c));
				assistNumDtMap.put(assistNum, QueryServiceHelper.queryDataSet(this.getClass().getName(),
						"gl_assist_bd", "hg," + "assval " + assistInfo[0],
						new QFilter[] { new QFilter("asstype", QCP.equals, assistInfo[0]),
								new QFilter("assval", QCP.in, valIds)},
						null));
				
			}
		}
		
		return orgAssistNumDtMap;
	}
	
	/**
	 * Delegates the number-to-ids lookup to MakeBaseDateDetailHelper.getDetailAssists with the
	 * collected filters.
	 */
	private Map<String, Set<Long>> queryDetailAssist(String entityId, Set<String> numbers, List<QFilter> filter, long orgId) {
		MakeBaseDateDetailHelper helper = new MakeBaseDateDetailHelper();
		Map<String, Set<Long>> numberToIdsMap = helper.getDetailAssists(entityId, numbers, filter);
		return numberToIdsMap;
	}
	
	
	/**
	 * Returns the book of the org whose book type has accounttype 1, or null for a blank or
	 * unknown org or an org without such a book.
	 */
	private AccountBookInfo getMainBook(String comOrgNumber) {

		AccountBookInfo book = null;
		long orgId = 0L;

		if (!StringUtils.isBlank(comOrgNumber)) {

			QFilter filter = new QFilter("number", QCP.equals, comOrgNumber);
			List<QFilter> qFilters = new ArrayList<>();
			qFilters.add(filter);
			// formula org
			try (DataSet querySet = queryDataSet("bos_org", "number, id", qFilters)) {
				while (querySet.hasNext()) {
					Row row = querySet.next();
					// When several rows match, the last id read is kept.
					orgId = row.getLong("id");
				}
			}
		}

		if (orgId != 0L) {
			// 取组织的主账簿
			QFilter qorg = new QFilter("org", QCP.equals, orgId);
			QFilter qbooktype = new QFilter("bookstype.accounttype", QCP.equals, "1");
			List<Object> ids = QueryServiceHelper.queryPrimaryKeys("gl_accountbook", new QFilter[] { qorg, qbooktype },
					null, -1);
			if (!ids.isEmpty()) {
				// The first primary key found identifies the book.
				book = new AccountBookInfo(((long) ids.get(0)));
			}

		}

		return book;
	}
	
	private DataSet queryDataSet(String entityName, String selFields, List<QFilter> filters) {
		
		DataSet dataSet = QueryServiceHelper.queryDataSet("BCMBalanceParamParseUtils.queryDataSet", entityName,
				selFields, filters.toArray(new QFilter[0]), null);
		return dataSet;
	}
	
	/**
	 * Logs errorInfoMap as formulaId:message; pairs.
	 */
	private void printErrorMessageLog(Map<String, String> errorInfoMap) {
		StringBuilder logSb = new StringBuilder();
		logSb.append("error formula and message : ");
		for (Entry<String, String> errorInfoEntry : errorInfoMap.entrySet()) {
			logSb.append(errorInfoEntry.getKey()).append(":").append(errorInfoEntry.getValue()).append(";");
		}
		log.info(logSb.toString());
	}
	
	/**
	 * Rebuilds formula text from its parameters for use as the error key, so formulas with
	 * identical parameters share one entry: positions 4 and 5, year and period, stay unquoted.
	 * ["01","001","CF01","FS","0","-1","CNY"] gives acctcf("01","001","CF01","FS",0,-1,"CNY"); an
	 * empty list gives an empty string.
	 */
	private String buildFormula(List<String> paramFields) {
		
		StringBuilder formulaStr = new StringBuilder(); 
		
		if (CollectionUtils.isNotEmpty(paramFields)) {
			
			formulaStr.append("acctcf(");
			
			for (int i = 0; i < paramFields.size(); i++) {
				
				if (i == 4 || i == 5) {
					formulaStr.append(paramFields.get(i)).append(",");
				} else {
					formulaStr.append("\"").append(paramFields.get(i)).append("\"").append(",");
				}
			}
			
			return formulaStr.deleteCharAt(formulaStr.length() - 1).append(")").toString();
		}
		
		return formulaStr.toString();
	}
	
	
	/**
	 * Builds common auxiliary filters for one formula: each key with a value source in the current
	 * account table maps to the union of ids of its values, looked up in the range or dispersed
	 * table by the formula's org.
	 */
	private Map<String, Set<Long>> getCommonAssistFilter(FormulaInfo info, 
					Map<String,String> comAssistKeyToValSourceMap){
		Map<String, Set<String>> comAssistKeyToNumMap = info.getComAssistKeyToNumMap();
		String[] keySplits = info.getKey().split("@");
		
		String orgNum = keySplits[0];

		Map<String, Set<Long>> comAssistFilterMap = new HashMap<>(8);

		for (Entry<String, Set<String>> comAssistKeyToNumEntry : comAssistKeyToNumMap.entrySet()) {
			String comAssistKey = comAssistKeyToNumEntry.getKey();
			String valueSource = comAssistKeyToValSourceMap.get(comAssistKey);

			// Keys without a value source in this account table, and values without ids, add
			// nothing, so such a key imposes no filter.
			if (StringUtils.isNotBlank(valueSource)) {
				Set<String> comAssistValNumSet = comAssistKeyToNumEntry.getValue();
				if (CollectionUtils.isNotEmpty(comAssistValNumSet)) {
					for (String comAssistValNum : comAssistValNumSet) {

						if (AcctUtil.isRangeValueNumber(comAssistValNum)) {
							Map<String, Set<Long>> comAssistIdMap = comAssistRangeValIdTable.get(orgNum, valueSource);
							if (comAssistIdMap != null && !comAssistIdMap.isEmpty()) {
								Set<Long> comAssistIdSet = comAssistIdMap.get(comAssistValNum);
								if (CollectionUtils.isNotEmpty(comAssistIdSet)) {
									Set<Long> valueIdSet = comAssistFilterMap.computeIfAbsent(comAssistKey,
											k -> new HashSet<>(8));
									valueIdSet.addAll(comAssistIdSet);
									comAssistFilterMap.put(comAssistKey, valueIdSet);
								}
							}
						} else {
							Map<String, Set<Long>> comAssistIdMap = comAssistDispersedValIdTable.get(orgNum,
									valueSource);
							if (comAssistIdMap != null && !comAssistIdMap.isEmpty()) {

								Set<Long> comAssistIdSet = comAssistIdMap.get(comAssistValNum);
								if (CollectionUtils.isNotEmpty(comAssistIdSet)) {
									Set<Long> valueIdSet = comAssistFilterMap.computeIfAbsent(comAssistKey,
											k -> new HashSet<>(8));
									valueIdSet.addAll(comAssistIdSet);
									comAssistFilterMap.put(comAssistKey, valueIdSet);
								}
							}
						}
					}
				}
			}
		}
		if (DebugTrace.enable()) {
			log.info("CashfolwServiceImplHelper_getCommonAssistFilter comAssistFilterMap:" +comAssistFilterMap);
		}
		return comAssistFilterMap;
	}
	
/**
 * Book type numbers without a matching row are absent from the result.
 */
private Map<String, Long> queryBookTypeNumToId(Collection<String> bookTypeNums) {
		
		Map<String, Long> bookTypeNumToIdMap = new HashMap<>(8);
		
		DynamicObjectCollection bookTypeDyns = QueryServiceHelper.query("bd_accountbookstype", "id, number",
				new QFilter[] {new QFilter("number", QCP.in, bookTypeNums)});
		
		for (DynamicObject bookTypeDyn : bookTypeDyns) {
			
			bookTypeNumToIdMap.put(bookTypeDyn.getString("number"), bookTypeDyn.getLong("id"));
		}
		
		return bookTypeNumToIdMap;
	}
	
	/**
	 * Finds the account tables of each org and book type that has common auxiliaries, combining
	 * gl_accountbook with gl_book_version so tables of each book version are included.
	 */
	private Table<String, String, Set<Long>> getOrgAndBookTypeToAccountTableId(Map<String, Long> orgNumIdMap, 
			Map<String, Long> bookTypeNumToIdMap, Table<String, String, Map<String, Set<String>>> orgComAssistNumTable) {
		
		Set<Long> orgIdSet = new HashSet<>(8);
		Map<Long, String> orgIdToNumMap = new HashMap<>(8);
		// Orgs without common auxiliaries are left out of the queries.
		for (String orgNum : orgComAssistNumTable.rowKeySet()) {
			// Orgs with common auxiliaries but no resolved id are skipped.
			Long orgId = orgNumIdMap.get(orgNum);
			if (orgId == null) {
				continue;
			}
			orgIdSet.add(orgId);
			orgIdToNumMap.put(orgId,orgNum);
		}
		// Inverse maps turn the returned ids back into numbers for the table keys.
		Set<Long> bookTypeIdSet = new HashSet<>(bookTypeNumToIdMap.values());
		Map<Long, String> bookTypeIdToNumMap = new HashMap<>(8);
		for (Entry<String, Long> bookTypeNumToIdEntry : bookTypeNumToIdMap.entrySet()) {
			bookTypeIdToNumMap.put(bookTypeNumToIdEntry.getValue(), bookTypeNumToIdEntry.getKey());
		}
		
		Table<String, String, Set<Long>> orgAndBookTypeToIdTable = HashBasedTable.create();
		ArrayList<QFilter> accountBookFilterList = new ArrayList<>(8);
		accountBookFilterList.add(new QFilter("org", QCP.in, orgIdSet));
		accountBookFilterList.add(new QFilter("bookstype", QCP.in, bookTypeIdSet));

		DynamicObjectCollection accountBookDyns = QueryServiceHelper.query("gl_accountbook", "org, bookstype, accounttable",
				accountBookFilterList.toArray(new QFilter[] {}));
		for (DynamicObject accountBookDyn : accountBookDyns) {

			String orgNum = orgIdToNumMap.get(accountBookDyn.getLong("org"));
			String bookTypeNum = bookTypeIdToNumMap.get(accountBookDyn.getLong("bookstype"));
			Set<Long> accountTableIdSet = orgAndBookTypeToIdTable.get(orgNum, bookTypeNum);

			if(Objects.nonNull(accountTableIdSet)) {
				accountTableIdSet.add(accountBookDyn.getLong("accounttable"));
			}else {
				accountTableIdSet = new HashSet<>(8);
				accountTableIdSet.add(accountBookDyn.getLong("accounttable"));
				orgAndBookTypeToIdTable.put(orgNum, bookTypeNum, accountTableIdSet);
			}

		}

		List<QFilter> bookVersionFilterList = new ArrayList<>(8);
		bookVersionFilterList.add(new QFilter("org", QCP.in, orgIdSet));
		bookVersionFilterList.add(new QFilter("booktype", QCP.in, bookTypeIdSet));

		DynamicObjectCollection bookVersionDyns = QueryServiceHelper.query("gl_book_version",
				"org, booktype, accounttable", bookVersionFilterList.toArray(new QFilter[] {}));
		for (DynamicObject bookVersionDyn : bookVersionDyns) {

			String orgNum = orgIdToNumMap.get(bookVersionDyn.getLong("org"));
			String bookTypeNum = bookTypeIdToNumMap.get(bookVersionDyn.getLong("booktype"));
			Set<Long> accountTableIdSet = orgAndBookTypeToIdTable.get(orgNum, bookTypeNum);

			if (Objects.nonNull(accountTableIdSet)) {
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
	 * Reads the common auxiliary entries of the given account tables; the field key comes from
	 * CommonAssistUtil.getComassistField with the entry's seq.
	 */
	private Table<Long, String, String> getAccountTableToValSourceTable(Collection<Long> accountTableIdSet) {
		DynamicObjectCollection accountTableDyns = QueryServiceHelper.query("bd_accounttable",
				"id, comassistentry.seq seq, comassistentry.valuesourcetype valuesourcetype, comassistentry.valuesource valuesource, comassistentry.assistantvaluesource.id assistantvaluesource.id",
				new QFilter[] { new QFilter("id", QCP.in, accountTableIdSet) });
		Table<Long, String, String> comAssistValSourceTable = HashBasedTable.create();
		for (DynamicObject accountTableDyn : accountTableDyns) {
			if (!Objects.isNull(accountTableDyn)) {
				String comAssistKey = CommonAssistUtil.getComassistField(accountTableDyn.getInt("seq"));
				String valueSourceType = accountTableDyn.getString("valuesourcetype");
				long accountTableId = accountTableDyn.getLong("id");
				String entityId = "";
				// Source type 1 names a base data entity directly; type 2 names the assistant data
				// detail entity of the given assistant value source. Other types get no entry.
				if("1".equals(valueSourceType)) {
					entityId = accountTableDyn.getString("valuesource");
				}else if("2".equals(valueSourceType)) {
					entityId = "bos_assistantdata_detail_" + accountTableDyn.getLong("assistantvaluesource.id");
				}

				if(StringUtils.isNotBlank(entityId)) {
					comAssistValSourceTable.put(accountTableId, comAssistKey, entityId);
				}

			}
		}
		return comAssistValSourceTable;
	}
	
	/**
	 * Collects, per org and value source, the common auxiliary value numbers the formulas use,
	 * split into range numbers and discrete numbers, and resolves both sets to ids through
	 * AcctUtil in two batch calls.
	 */
	private void setComAssistId(Table<String, String, Map<String, Set<String>>> orgComAssistNumTable,
			Map<String, Long> orgNumIdMap, Map<String, Long> standardMap, 
			Map<String, DataSet> groupMap,Table<String, String, Set<Long>> orgAndBookTypeToIdTable,
			Table<Long, String, String> comAssistValSourceTable) {
		Table<String, String, Set<String>> allComAssistToValueNumTable = HashBasedTable.create();
		Table<String, String, Set<String>> allComAssistToRangeNumTable = HashBasedTable.create();
		for(Cell<String, String, Map<String, Set<String>>> orgComAssistNumCell : orgComAssistNumTable.cellSet()) {
			String orgNum = orgComAssistNumCell.getRowKey();
			String bookTypeNum = orgComAssistNumCell.getColumnKey();
			Set<Long> accountTableIdSet = orgAndBookTypeToIdTable.get(orgNum, bookTypeNum);
			if(CollectionUtils.isNotEmpty(accountTableIdSet)) {
				for(Long accountTableId : accountTableIdSet) {
					if(accountTableId != 0) {
						Map<String,Set<String>> comAssistKeyToNumMap = orgComAssistNumCell.getValue();
						for( Entry<String,Set<String>> comAssistKeyToNumEntry : comAssistKeyToNumMap.entrySet()) {
							String comAssistKey = comAssistKeyToNumEntry.getKey();
							// Grouping by value source lets two fields with the same source share
							// one lookup.
							String valueSource = comAssistValSourceTable.get(accountTableId, comAssistKey);
							if(StringUtils.isNotBlank(valueSource)) {
								for (String comAssistValueNum : comAssistKeyToNumEntry.getValue()) {
									if (AcctUtil.isRangeValueNumber(comAssistValueNum)) {

										if (allComAssistToRangeNumTable.contains(orgNum, valueSource)
												&& Objects.nonNull(allComAssistToRangeNumTable.get(orgNum, valueSource))) {
											allComAssistToRangeNumTable.get(orgNum, valueSource).add(comAssistValueNum);
										} else {
											Set<String> allComAssistValueSet = new HashSet<>(8);
											allComAssistValueSet.add(comAssistValueNum);
											allComAssistToRangeNumTable.put(orgNum, valueSource, allComAssistValueSet);
										}
									} else {

										if (allComAssistToValueNumTable.contains(orgNum, valueSource)
												&& Objects.nonNull(allComAssistToValueNumTable.get(orgNum, valueSource))) {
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
		
		// Both instance tables are replaced, not merged, with the results for this request.
		comAssistDispersedValIdTable = AcctUtil.queryComAssistDispersedValueId(allComAssistToValueNumTable, orgNumIdMap);
		comAssistRangeValIdTable =  AcctUtil.queryComAssistRangeValueId(allComAssistToRangeNumTable, orgNumIdMap, standardMap, groupMap);

	}
	
	/**
	 * Returns the common auxiliary values of one formula as field key to value numbers and merges
	 * them into orgComAssistNumTable under its org and book type.
	 */
	private Map<String,Set<String>> getComAssistNum(String comDimensionStrFormBCM,List<String> formulaList,
			Table<String, String, Map<String, Set<String>>> orgComAssistNumTable,	String orgNum,
			String bookTypeNum,Map<String, String> errorInfoMap, String formulaId){
		
		Map<String,Set<String>> comAssistKeyToNumMap = new HashMap<>(8);
		
		String comAssistStr = comDimensionStrFormBCM;
		
		// A non-blank eighth parameter overrides the request-wide common auxiliary string.
		if (formulaList.size() > 7 && StringUtils.isNotBlank(formulaList.get(7))) {
			comAssistStr = formulaList.get(7);
		}
			
		if (StringUtils.isNotBlank(comAssistStr)) {
			// An invalid string records an error in errorInfoMap only and returns an empty map, so
			// the formula continues without common auxiliary filters.
			if(AcctUtil.checkComAssistFormat(comAssistStr, Boolean.FALSE)) {
				comAssistKeyToNumMap = AcctUtil.parseComAssistStr(comAssistStr);	
				Map<String,Set<String>> allComAssistKeyToNumMap = new HashMap<>(8);
				if(Objects.nonNull(orgComAssistNumTable.get(orgNum, bookTypeNum))) {
					allComAssistKeyToNumMap  = orgComAssistNumTable.get(orgNum, bookTypeNum);
				}else {
					orgComAssistNumTable.put(orgNum, bookTypeNum, allComAssistKeyToNumMap);
				}
				
				for(Entry<String,Set<String>> comAssistKeyToNumEntry : comAssistKeyToNumMap.entrySet()) {
					Set<String> allComAssistNumSet = allComAssistKeyToNumMap.computeIfAbsent(comAssistKeyToNumEntry.getKey(), k -> new HashSet<>(8));
					allComAssistNumSet.addAll(comAssistKeyToNumEntry.getValue());
				}
				
			} else { 
				errorInfoMap.put(formulaId, ResManager.loadKDString("公共维度格式不正确。","CashFolwItemServiceImplHelper_17",
						"fi-gl-mservice", new Object[0]));
			}
		} 
		return comAssistKeyToNumMap;
	}
	
	/**
	 * Groups the years that formulas name by the period type of their books, so periods can be
	 * fetched in one call per period type.
	 */
	private Map<Long,Set<Integer>> getPeriodTypeToYearNum(String comOrgNumber, int comYear, AccountBookInfo defbook, 
			Table<String, String, AccountBookInfo> accountBookCache, Map<String, Object> acctFormulas){
		Map<Long,Set<Integer>> periodTypeToYearNumMap = new HashMap<Long,Set<Integer>>(8);
		//将所有公式的年期间分期间类型汇总，按每个期间类型分别查询本级期间和异常年度期间。
		for (Map.Entry<String, Object> acctFormulaEntry : acctFormulas.entrySet()) {
			List<String> formulaParamList = (List<String>) acctFormulaEntry.getValue();
			String orgNum = StringUtils.isEmpty(formulaParamList.get(0)) ? comOrgNumber : formulaParamList.get(0);
			String bookTypeNum = formulaParamList.get(1);
			// An empty book type uses the default book's type when there is one.
			if(Objects.nonNull(defbook) && StringUtils.isEmpty(bookTypeNum)) {
				bookTypeNum = defbook.getBookTypeNum();
			}
			
			AccountBookInfo book = null;
			if (Objects.nonNull(accountBookCache.get(orgNum, bookTypeNum))) {
				book = accountBookCache.get(orgNum, bookTypeNum);
			}else {
				book = new AccountBookInfo(orgNum, bookTypeNum);
				accountBookCache.put(orgNum, bookTypeNum, book);
			}
			if (Objects.nonNull(book)) {
				Set<Integer> yearNumSet = periodTypeToYearNumMap.computeIfAbsent(book.getPeriodTypeId(), k -> new HashSet<Integer>(8));
				// AcctUtil.getCurYear resolves the formula's year against the common year.
				yearNumSet.add(Integer.parseInt(AcctUtil.getCurYear(formulaParamList.get(4), String.valueOf(comYear))));
			}
		}
		
		return periodTypeToYearNumMap;
		
	}

}
