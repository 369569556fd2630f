/*
 * Builds, in its constructor, all the lookup data that a batch of float-query formulas needs, and
 * then exposes it through getters. It resolves the numbers for org, book type and currency to ids.
 * It then loads account books, resolves each formula's periods and picks an account table per
 * formula. From those it collects the matching accounts with their direct children and leaf
 * details, assist value ids, hg data sets and the value ids for common assist keys. The init steps
 * share fields and must run in the constructor's order, because each step reads maps that earlier
 * steps filled. Per-formula maps are keyed by formula key, and most assist tables are keyed by org
 * number and assist number.
 */
package kd.fi.gl.acctfloat;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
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
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.handle.MakeBaseDateDetailHelper;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.InterfacePermissionService;
import kd.fi.gl.util.PermissionType;
import kd.fi.gl.util.ReClassUtils;
import kd.fi.gl.wrap.DynPropertyWrapper;

/**
 * Every map is filled once in the constructor. The setters only swap a single field, so maps that
 * were derived from the old value at construction stay as they were.
 */
public class AcctFloatContext {

	/**
	 * The three number-to-id maps must be built before anything else, because every init step
	 * looks up org and book type ids by number. The steps that follow treat an org or book type
	 * with no id as 0 and skip it.
	 */
	public AcctFloatContext(AcctFloatQueryParam acctFloatQueryParam, List<AcctFloatQueryFormula> formulas) {
		this.acctFloatQueryParam = acctFloatQueryParam;
		this.orgNumberToIdMap = ReClassUtils.numbersToIds("bos_org",
				formulas.stream().map(AcctFloatQueryFormula::getOrgNumber).collect(Collectors.toSet()), null);
		this.bookTypeNumberToIdMap = ReClassUtils.numbersToIds("bd_accountbookstype",
				formulas.stream().map(AcctFloatQueryFormula::getBookTypeNumber).collect(Collectors.toSet()), null);
		this.currencyNumberToIdMap = ReClassUtils.numbersToIds("bd_currency",
				formulas.stream().map(AcctFloatQueryFormula::getCurrency).collect(Collectors.toSet()), null);
		initBookInfos(formulas);
		// Periods come after the books because formula.getPeriodTypeId reads accountBookMap to
		// find each formula's period type.
		initPeriodMap(acctFloatQueryParam.getComYear(), acctFloatQueryParam.getComPeriod(), acctFloatQueryParam.getComAdjustPeriod(), acctFloatQueryParam.getScopePeriods(), formulas);
		// The account table is resolved from the last period in periodMap, falling back to the
		// account book, so this step needs both of the previous steps.
		initAccountTable(formulas);
		// Account matching reads accountTableIdMap and periodMap. It also fills
		// flexFieldToAssistEntityMap, which initHgByFlexField later needs in order to pick the hg
		// entity.
		initAccountMap(formulas);
		// assistMap must exist before the assist value lookups below, since both of them skip any
		// assist number that has no entry in it.
		initAssistMap(formulas);
		initAssistValueId(formulas);
		// The hg lookup reads the value-id tables filled just above and the flex-field entity map
		// filled with the accounts.
		initHgByFlexField(formulas);
		// Value sources are found per account table, so this step relies on accountTableIdMap.
		initComAssistKeyToValSource(formulas);
		// The range lookup for common assist keys reuses standardMap and groupMap, which
		// queryAssistRangeValueId filled inside initAssistValueId.
		initComAssistValueId(formulas);
		// Permission data depends only on the ACCT permission type, not on the formulas, so it is
		// fetched last.
		permOrgResult = InterfacePermissionService.getAllPermOrgs(PermissionType.ACCT);
		permName = InterfacePermissionService.getPermName(PermissionType.ACCT);
	}

	/**
	 * Map dumps are written only when DebugTrace.enable() is true. The "cost time" lines of the
	 * account, assist, assist value and hg steps are logged every time.
	 */
	private final Log log = LogFactory.getLog("AcctFloatContext");

	/**
	 * 辅助数据类型
	 */
	private static final String AUXILIARY_DATA_TYPE = "2";
	/**
	 * 手工录入方式
	 */
	private static final String MANUAL_DIMENSION = "3";
	/**
	 * 全局共享组织控制策略
	 */
	private static final String CTRL_STRATEGY_GLOBAL_SHARE = "5";

	/**
	 * The account-matching steps read id, number, startdate, enddate, longnumber, level and isleaf
	 * through DynPropertyWrapper and cast them, so those fields must stay loaded.
	 */
	private static final String[] selectFields = new String[] {"id", "org.id", "accounttable.id", "number", "startdate", "enddate", "parent", "longnumber", "level", "isleaf", "dc"};
	
	/**
	 * Returns rows of account id, use org, account table and control strategy from two queries
	 * joined by UNION. The first takes accounts with status 'C' that are assigned through the
	 * use-org table to one of orgIds. The second takes every account whose control strategy is
	 * '5', whatever its org. Both are narrowed to accountTableIds when that set is non-empty.
	 * orgIds must be non-empty, which getAccountDynTable checks before calling.
	 */
	private static SqlBuilder getSqlBuilder(Collection<Long> orgIds, Collection<Long> accountTableIds) {
		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT c.fid id, u.fuseorgid useorgid, c.faccounttableid accounttableid, c.fctrlstrategy ctrlstrategy"
				+ " FROM T_BD_ACCOUNT AS c"
				+ " LEFT JOIN T_BD_ACCOUNT_U AS u ON u.fdataid = c.fid"
				+ " WHERE");
		sql.append("c.fstatus='C'");
		if (CollectionUtils.isNotEmpty(accountTableIds)) {
			sql.appendIn("AND c.faccounttableid", accountTableIds.toArray());
		}
		sql.append("AND");
		sql.appendIn("u.fuseorgid", orgIds.toArray());
		sql.append("UNION ");
		// In a UNION the result columns take their names from the first SELECT, so this constant 0
		// is still read back as useorgid. The caller ignores it for these rows and spreads them
		// over every requested org instead.
		sql.append("SELECT c.fid id, 0 as fuseorgid, c.faccounttableid accounttableid, c.fctrlstrategy ctrlstrategy"
				+ " FROM T_BD_ACCOUNT as c "
				+ "where c.fctrlstrategy = '5'"
				+ "");
		if (CollectionUtils.isNotEmpty(accountTableIds)) {
			sql.appendIn("AND c.faccounttableid", accountTableIds.toArray());
		}
		return sql;
	}

	/**
	 * 取数参数
	 */
	private AcctFloatQueryParam acctFloatQueryParam;

	/**
	 * 组织编码与id映射关系
	 */
	private Map<String, Long> orgNumberToIdMap;

	/**
	 * 账簿类型编码与id映射关系
	 */
	private Map<String, Long> bookTypeNumberToIdMap;

	/**
	 * 账簿信息
	 * key orgNumber*bookTypeNumber
	 * value gl_accountbook
	 */
	private Map<String, DynamicObject> accountBookMap;

	/**
	 * 期间映射
	 * key formulaKey
	 */
	private Map<String, List<DynamicObject>> periodMap;

	/**
	 * formulaKey 到 发生户 的映射关系
	 */
	private Map<String, Map<String, DynamicObject>> formulaToAccountsMap;

	/**
	 * 核算体系id缓存
	 * key formulaKey
	 */
	private Map<String, Long> accountTableIdMap;

	/**
	 * 币别缓存
	 */
	private Map<String, Long> currencyNumberToIdMap;

	/**
	 * 科目id与科目masterid的映射
	 */
	private Map<Long, Long> accountIdToMasterIdMap;

	/**
	 * 科目包含关系 key 当前科目 value 直接下级
	 */
	private Map<Long, Set<Long>> directChildAccountMap;

	/**
	 * 科目包含关系 key 当前科目 value 所有包含明细
	 */
	private Map<Long, Set<Long>> allDetailedAccountMap;

	/**
	 * 所有辅助项档案
	 * key 辅助项编码 value 辅助项档案
	 */
	private Map<String, DynamicObject> assistMap;

	/**
	 * 科目与科目包含核算维度的映射关系
	 * key 科目ID 
	 * value 核算维度FLEXFIELD
	 */
	private Map<Long, Set<String>> accountIdToFlexFieldMap;
	
	/**
	 * 核算维度与表对应关系
	 * key 核算维度FLEXFIELD 
	 * value 辅助项表名
	 */
	private Map<String, String> flexFieldToAssistEntityMap;

	/**
	 * 组织和辅助项与其对应的辅助项ID之间的映射关系
	 * 散列枚举、分组、基础资料：参与计算的基础资料可能为带上级，应包含下级的维度情况
	 * rowKey 组织编码
	 * columnKey 辅助项编码
	 * value key 辅助项值编码 value 辅助项值id
	 */
	private Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable;

	/**
	 * 连续区间、按区间的区间值的映射
	 * rowKey 组织编码
	 * columnKey 辅助项编码
	 * value key 辅助项值编码 value 多个辅助项值id
	 */
	private Table<String, String, Map<String, Set<Object>>> assistRangeValToIdTable;

	/**
	 * 科目id和科目编码的映射
	 */
	private Map<Long, String> accountIdToNumberMap;

	/**
	 * key 核算维度FLEXFIELD value 对应的辅助项值的hg
	 */
	private Map<String, DataSet> flexFieldToHgMap;

	/**
	 * 存储组织和辅助项与其对应的辅助项ID之间的映射关系
	 * 散列枚举、分组、基础资料：参与计算的基础资料可能为带上级，应包含下级的维度情况
	 * rowKey 组织编码
	 * columnKey 辅助项编码
	 * value key 辅助项ID value 辅助项值对应的编码
	 */
	private Table<String, String, Map<Object, Set<String>>> assistValIdToNumTable;

	/**
	 * 集合辅助项的范围值-连续号码表
	 */
	private Map<String, Long> standardMap;

	/**
	 * 集合辅助项的范围值-分组表
	 */
	private Map<String, DataSet> groupMap;

	/**
	 * rowKey: formulaKey
	 * columnKey: 科目核算项key
	 * value: 值来源实体
	 */
	private Table<String, String, String> comAssistToValSourceTable;

	/**
	 * rowkey: 组织编码
	 * columnkey:辅助项值来源编码
	 * value: key： 辅助项值编码
	 * 		value: 辅助项值id
	 * 分散辅助项（辅助资料，分组等）
	 */
	private Table<String, String, Map<String, Set<Long>>> comAssistDispersedValIdTable;

	/**
	 * rowkey: 组织编码
	 * columnkey: 辅助项值来源编码
	 * value: key: 辅助项范围值编码
	 * 		value：多个辅助项值Id
	 * 集合辅助项
	 */
	private Table<String, String, Map<String, Set<Long>>> comAssistRangeValIdTable;

	/**
	 * orgId PermOrgId
	 */
	private HasPermOrgResult permOrgResult;

	private String permName;

	/**
	 * Fills accountBookMap with one entry per formula, keyed as org number, "*", book type number.
	 * For example, org "A" with book type "B" gives the key "A*B". When no book matches the pair,
	 * the value stored is null.
	 */
	private void initBookInfos(List<AcctFloatQueryFormula> formulas) {
		accountBookMap = new HashMap<>(formulas.size());

		// 查询所有的账簿信息
		Set<Long> orgIdSet = new HashSet<>(8);
		Set<Long> bookTypeIdSet = new HashSet<>(8);
		for (AcctFloatQueryFormula formula : formulas){
			orgIdSet.add(orgNumberToIdMap.get(formula.getOrgNumber()));
			bookTypeIdSet.add(bookTypeNumberToIdMap.get(formula.getBookTypeNumber()));
		}
		// Org ids are queried in batches. The book-type filter is the full set every time, so
		// books may come back for pairs that no formula uses. The table lookup at the end keeps
		// only each formula's own pair.
		List<Collection<DynamicObject>> accountBookInfoList = BatchProcessUtil.batchProcess(orgIdSet, batchData ->
			BusinessDataServiceHelper.loadFromCache("gl_accountbook", "org.number, bookstype.number, bookstype.id, accounttable.id, periodtype_id",
				new QFilter[]{new QFilter("org", QCP.in, batchData), new QFilter("bookstype", QCP.in, bookTypeIdSet)}).values()
		);
		// The set merges the results of all batches before they are indexed.
		Set<DynamicObject> accountBookInfoSet = new HashSet<>(8);
		for (Collection<DynamicObject> accountBookInfo : accountBookInfoList) {
			accountBookInfoSet.addAll(accountBookInfo);
		}

		// The table is indexed by org number and book type number. If two books share a pair, the
		// one put last replaces the other.
		Table<String, String, DynamicObject> accountBoonInfoTable = HashBasedTable.create();
		for (DynamicObject accountBookInfo : accountBookInfoSet) {
			accountBoonInfoTable.put(accountBookInfo.getString("org.number"), accountBookInfo.getString("bookstype.number"), accountBookInfo);
		}

		for (AcctFloatQueryFormula formula : formulas) {
			String orgNumber = formula.getOrgNumber();
			String bookTypeNumber = formula.getBookTypeNumber();

			accountBookMap.put(orgNumber + "*" + bookTypeNumber, accountBoonInfoTable.get(orgNumber, bookTypeNumber));
		}
	}
	
	/**
	 * 设置formulaKey-期间的映射
	 * @param formulas 公式
	 */
	@SuppressWarnings("unchecked")
	private void initPeriodMap(int comYear, int comPeriod, String comAdjustPeriod, List<String> scopePeriods, List<AcctFloatQueryFormula> formulas) {
		// Maps each formula key to a non-empty list of periods. The list holds a single period in
		// the configured mode, or one period per scope period in range mode. Elements can be null
		// when no period exists for the resolved year and key. Formulas with no period type, a bad
		// period format or a rejected offset get no entry, and every later step then skips them.
		periodMap = new HashMap<>(formulas.size());

		Map<String, Long> periodTypeIdMap = new HashMap<>(formulas.size());

		// Formulas whose period type cannot be found get no entry here, so the lookups below
		// return null for them.
		for (AcctFloatQueryFormula formula : formulas) {
			Long periodTypeId = formula.getPeriodTypeId(accountBookMap);
			if (periodTypeId != null) {
				periodTypeIdMap.put(formula.getFormulaKey(), periodTypeId);
			}
		}

		String selectFields = StringUtils.join(new String[] {"periodyear", "periodnumber", "id", "begindate", "enddate", "periodtype", "isadjustperiod"}, ",");
		// A single query loads the periods of every period type used by any formula.
		DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", selectFields, new QFilter[]{new QFilter("periodtype", QCP.in, periodTypeIdMap.values())});
		Map<Long, Table<Integer, String, DynamicObject>> periodTypeToPeriodMap = new HashMap<>(periodTypeIdMap.size());
		for (DynamicObject period : periods) {
			Table<Integer, String, DynamicObject> periodTable = periodTypeToPeriodMap.computeIfAbsent(period.getLong("periodtype"), key -> HashBasedTable.create());

			int periodYear = period.getInt("periodyear");
			int periodNum = period.getInt("periodnumber");
			// Periods numbered 13 or higher are stored under both "13" and "13T", so a formula can
			// name them either way. Adjusting periods below 13 are stored only under the "T" form,
			// for example "3T", and normal periods under the plain number.
			if (periodNum >= 13) {
				periodTable.put(periodYear, String.valueOf(periodNum), period);
				periodTable.put(periodYear, periodNum + "T", period);
			} else if (period.getBoolean("isadjustperiod")) {
				periodTable.put(periodYear, periodNum + "T", period);
			} else {
				periodTable.put(periodYear, String.valueOf(periodNum), period);
			}
		}
		// 根据期间类型-年-期间分析期间范围
		Map<Long, Map<String, List<String>>> periodTypeToPeriodNumberMap = new HashMap<>(8);
		// Builds, per period type, a map from year to its period keys, which
		// AcctUtil.dealYearAndPeriod uses to resolve offsets. The keys come in the table's hash
		// order, not sorted.
		for (Map.Entry<Long, Table<Integer, String, DynamicObject>> periodTypeToPeriodEntry : periodTypeToPeriodMap.entrySet()) {
			Long periodTypeId = periodTypeToPeriodEntry.getKey();
			Table<Integer, String, DynamicObject> periodTable = periodTypeToPeriodEntry.getValue();
			Map<String, List<String>> periodFromYearMap = new HashMap<>(8);
			if (periodTypeToPeriodNumberMap.containsKey(periodTypeId)) {
				periodFromYearMap = periodTypeToPeriodNumberMap.get(periodTypeId);
			} else {
				periodTypeToPeriodNumberMap.put(periodTypeId, periodFromYearMap);
			}
			for (Table.Cell<Integer, String, DynamicObject> periodCell : periodTable.cellSet()) {
				String year = String.valueOf(periodCell.getRowKey());
				String periodNumber = periodCell.getColumnKey();
				if (periodFromYearMap.containsKey(year)) {
					periodFromYearMap.get(year).add(periodNumber);
				} else {
					List<String> periodNumberList = new ArrayList<>(8);
					periodNumberList.add(periodNumber);
					periodFromYearMap.put(year, periodNumberList);
				}
			}
		}
		if (DebugTrace.enable())
			log.info("AcctFloatContext_initPeriodMap periodTypeToPeriodNumberMap:" + periodTypeToPeriodNumberMap);


		for (AcctFloatQueryFormula formula : formulas) {
			// 期间
			int year = -1;
			Long periodTypeId = periodTypeIdMap.get(formula.getFormulaKey());
			// The default period is the adjust period when one is given, otherwise comPeriod as
			// text. A formula whose default period fails the format check is skipped and gets no
			// periodMap entry.
			String periodStr = StringUtils.isNotBlank(comAdjustPeriod) ? comAdjustPeriod : String.valueOf(comPeriod);
			if (!AcctUtil.checkPeriodFormat(periodStr))
				continue;
			// 公式期间
			String formulaPeriod = formula.getPeriod();
			// 根据表达式的期间解析实际期间，获取期间和偏移量
			String yearAndPeriodKey = AcctUtil.dealYearAndPeriod(formulaPeriod, comPeriod, comAdjustPeriod, String.valueOf(formula.getYear()), comYear, periodTypeToPeriodNumberMap.get(periodTypeId));
			String[] yearAndPeriod = yearAndPeriodKey.split("-");
			if (yearAndPeriod.length == 2) {
				year = Integer.parseInt(yearAndPeriod[0]);
				periodStr = yearAndPeriod[1];
			}
			Table<Integer, String, DynamicObject> periodTable = periodTypeToPeriodMap.get(periodTypeId);
			if (periodTable != null) {
				List<DynamicObject> periodList = new ArrayList<>(4);
				// The configured mode is used when there are no scope periods, or when the formula
				// names an explicit period other than blank or "0". Otherwise each scope period is
				// looked up in the resolved year.
				if (CollectionUtils.isEmpty(scopePeriods) || !(StringUtils.isBlank(formulaPeriod) || "0".equals(formulaPeriod))) {// 按照配置的方式取数
					// When more than one scope period is given, a formula period that starts with
					// "-" is rejected. The formula gets an error message and no periodMap entry.
					if (scopePeriods != null && scopePeriods.size() > 1 && formulaPeriod.startsWith("-")) {
						formula.setErrorMsg(ResManager.loadKDString("期间范围取数时不支持设置偏移量，请更改公式配置或期间成员映射。", "ReClassNumberIDParam_3", "fi-gl-mservice"));
						continue;
					}
					// The maximum includes adjusting periods, because the year's row holds them
					// too.
					Collection<DynamicObject> periodDyns = periodTable.row(year).values();
					int maxPeriod = getMaxPeriod(periodDyns);
					// 非调整期的非正期间号按当年最大期间换算
					if (!periodStr.endsWith("T") && Integer.parseInt(periodStr) > -maxPeriod && Integer.parseInt(periodStr) <= 0)
						periodStr = String.valueOf(Integer.parseInt(periodStr) + maxPeriod);
					// get returns null when the key does not exist, and that null is kept in the
					// list.
					periodList.add(periodTable.get(year, periodStr));
				} else {
					// 期间范围取数，按照参数期间和scopePeriods对应设置取数期间
					for (int i = 0; i < scopePeriods.size(); i++) {
						String scopePeriod = String.valueOf(scopePeriods.get(i));
						// Scope periods are used as keys exactly as given, so an adjusting period
						// only matches when it carries its "T" suffix.
						periodList.add(periodTable.get(year, scopePeriod));
					}
				}
				periodMap.put(formula.getFormulaKey(), periodList);
			}
		}
		if (DebugTrace.enable())
			log.info("AcctFloatContext_initPeriodMap periodMap:" + periodMap);
	}

	/**
	 * 查询最大期间号
	 */
	private int getMaxPeriod(Collection<DynamicObject> periodDyns) {
		// Returns the highest periodnumber among the given periods, or 0 for an empty collection.
		// With 0 the conversion in initPeriodMap never applies, because no number is both greater
		// than 0 and at most 0. Since periods 13 and up are stored under two keys, a year with
		// periods 1 to 13 gives 13, so "0" resolves to period 13.
		int maxPeriod = 0;
		for (DynamicObject periodDyn : periodDyns) {
			if (periodDyn.getInt("periodnumber") > maxPeriod)
				maxPeriod = periodDyn.getInt("periodnumber");
		}
		return maxPeriod;
	}

	/**
	 * 设置formulaKey-accounttableId的映射
	 * @param formulas 公式
	 */
	private void initAccountTable(List<AcctFloatQueryFormula> formulas) {
		// Only formulas with a last period and a resolved org and book type get an entry. The
		// value can still be 0 when neither the period nor the book gives a table.
		accountTableIdMap = new HashMap<>(8);

		for (AcctFloatQueryFormula formula : formulas) {
			String orgNumber = formula.getOrgNumber();
			String bookTypeNumber = formula.getBookTypeNumber();
			// An unresolved number falls back to 0, which the check below treats as missing.
			Long orgId = orgNumberToIdMap.getOrDefault(orgNumber, 0L);
			Long bookTypeId = bookTypeNumberToIdMap.getOrDefault(bookTypeNumber, 0L);

			// The table is resolved for the last period in the list; in range mode that is the
			// last scope period.
			DynamicObject period = getLastPeriodDyns(formula.getFormulaKey());
			if (period != null && orgId != 0 && bookTypeId != 0) {
				long periodId = period.getLong("id");
				long acctTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
				// A result of 0 means no table is recorded for that period, so the account book's
				// own table is used instead.
				if (acctTableId == 0) {
					DynamicObject bookInfo = accountBookMap.get(orgNumber + "*" + bookTypeNumber);
					if (bookInfo != null)
						acctTableId = bookInfo.getLong("accounttable.id");
				}
				accountTableIdMap.put(formula.getFormulaKey(), acctTableId);
			}
		}
		if (DebugTrace.enable())
			log.info("AcctFloatContext_initAccountTable accountTableIdMap:" + accountTableIdMap);
	}
	
	/**
	 * Loads the accounts for all orgs and all distinct account tables in one pass, then picks each
	 * formula's list from that table. The three init steps must run in this order: direct children
	 * read the current accounts stored in each formula, and details are matched against both
	 * current accounts and direct children, which accountDynSet accumulates.
	 */
	@SuppressWarnings("unchecked")
	private void initAccountMap(List<AcctFloatQueryFormula> formulas) {
		long startTime = System.currentTimeMillis();
		Table<Long, Long, List<DynamicObject>> accountDynTable = getAccountDynTable(orgNumberToIdMap.values(), accountTableIdMap.values(), selectFields);
		initAccountIdToNumber(accountDynTable);
		// Caches one property wrapper per account object, so the matching loops do not read the
		// objects again.
		Map<DynamicObject, DynPropertyWrapper> accountPropertyMap = getAccountPropertyMap(accountDynTable);
		Set<DynamicObject> accountDynSet = new HashSet<>(8);
		// 初始化本期发生户
		initCurrentAccount(formulas, accountDynTable, accountDynSet, accountPropertyMap);
		// 初始化直接下级
		initDirectChildAccount(formulas, accountDynTable, accountDynSet, accountPropertyMap);
		// 初始化明细
		initDetailedAccount(formulas, accountDynTable, accountDynSet, accountPropertyMap);
		
		// Runs after both the child map and the detail map exist, so that every collected account
		// gets at least itself in each of them.
		dealDetailAccount(accountDynSet);
		// Reads formulaToAccountsMap and both account maps, so it has to come after them.
		initAllAcctFlexFields();
		long endTime = System.currentTimeMillis();
		log.info("init accounts cost time：" + (endTime - startTime));
	}

	/**
	 * Merges, per org number and assist number, the value numbers and range values from every
	 * formula into one set each, so every pair is queried only once. Empty lists are ignored.
	 */
	private void initAssistValueId(List<AcctFloatQueryFormula> formulas) {
		long startTime = System.currentTimeMillis();
		assistValueNumberToIdTable = HashBasedTable.create();
		assistRangeValToIdTable = HashBasedTable.create();
		Table<String, String, Set<String>> allAssistToValueNumberTable = HashBasedTable.create();
		Table<String, String, Set<String>> allAssistToRangeValueTable = HashBasedTable.create();
		for (AcctFloatQueryFormula formula : formulas) {
			String orgNumber = formula.getOrgNumber();
			Map<String, List<String>> assistToValueNumberMap = formula.getAssistToValueNumberMap();
			for (Map.Entry<String, List<String>> assistToValueNumberEntry : assistToValueNumberMap.entrySet()) {
				String assistNumber = assistToValueNumberEntry.getKey();
				List<String> valueNumberList = assistToValueNumberEntry.getValue();
				if (CollectionUtils.isNotEmpty(valueNumberList)) {
					if (allAssistToValueNumberTable.contains(orgNumber, assistNumber)) {
						Set<String> allValueNumSet = allAssistToValueNumberTable.get(orgNumber, assistNumber);
						allValueNumSet.addAll(valueNumberList);
					} else {
						Set<String> allValueNumSet = new HashSet<>(valueNumberList);
						allAssistToValueNumberTable.put(orgNumber, assistNumber, allValueNumSet);
					}
				}
			}

			Map<String, List<String>> assistToRangeValueMap = formula.getAssistToRangeValueMap();
			for (Map.Entry<String, List<String>> assistToRangeValueEntry : assistToRangeValueMap.entrySet()) {
				String assistNumber = assistToRangeValueEntry.getKey();
				List<String> rangeValueList = assistToRangeValueEntry.getValue();
				if (CollectionUtils.isNotEmpty(rangeValueList)) {
					if (allAssistToRangeValueTable.contains(orgNumber, assistNumber)) {
						Set<String> allValueNumSet = allAssistToRangeValueTable.get(orgNumber, assistNumber);
						allValueNumSet.addAll(rangeValueList);
					} else {
						Set<String> allRangeValueSet = new HashSet<>(rangeValueList);
						allAssistToRangeValueTable.put(orgNumber, assistNumber, allRangeValueSet);
					}
				}
			}
		}
		// 组织和辅助项的对应的所有辅助项值
		queryAssistValueId(allAssistToValueNumberTable);
		// Range values are resolved separately, because they use the continuous-number and group
		// queries instead of plain number lookups.
		queryAssistRangeValueId(allAssistToRangeValueTable);
		long endTime = System.currentTimeMillis();
		log.info("init assistValueId cost time：" + (endTime - startTime));
	}

	/**
	 * Collects the assist numbers used by value lists, range lists and all-value sets in every
	 * formula, and loads their definitions keyed by number. Any number not found is simply missing
	 * from assistMap, and the later steps skip it.
	 */
	private void initAssistMap(List<AcctFloatQueryFormula> formulas) {
		long startTime = System.currentTimeMillis();
		Set<String> allAssistNumberSet = new HashSet<>();
		for (AcctFloatQueryFormula formula : formulas) {
			allAssistNumberSet.addAll(formula.getAssistToValueNumberMap().keySet());
			allAssistNumberSet.addAll(formula.getAssistToRangeValueMap().keySet());
			allAssistNumberSet.addAll(formula.getAllValueAssistNumberSet());
		}
		assistMap = new HashMap<>(allAssistNumberSet.size());

		QFilter numberQF = new QFilter("number", QCP.in, allAssistNumberSet);
		QFilter flexIdQF = new QFilter("flexid", QCP.equals, 2L);
		// The fields loaded are valuetype, assistanttype, valuesource and flexfield, which are
		// exactly what the value lookups and the hg step read.
		DynamicObjectCollection assistDyns = QueryServiceHelper.query("bd_asstacttype", "number, valuetype, assistanttype, valuesource, flexfield", new QFilter[]{numberQF, flexIdQF});
		for (DynamicObject assistDyn : assistDyns) {
			assistMap.put(assistDyn.getString("number"), assistDyn);
		}

		if (DebugTrace.enable())
			log.info("AcctFloatContext_initAssistMap assistMap：" + assistMap);
		long endTime = System.currentTimeMillis();
		log.info("init assist cost time：" + (endTime - startTime));
	}

	/**
	 * 根据初始信息查询辅助项对应基础资料、辅助资料、手工录入方式的ID
	 */
	@SuppressWarnings("unchecked")
	private void queryAssistValueId(Table<String, String, Set<String>> allAssistToValueNumberTable) {
		// Fills two tables per org and assist pair: value number to ids, and, for reference values
		// only, id to value numbers. Orgs without an id are skipped entirely, and so are assist
		// numbers missing from assistMap. Existing maps in the tables are extended, not replaced.
		assistValIdToNumTable = HashBasedTable.create();
		for (Table.Cell<String, String, Set<String>> allAssistToValueNumberCell : allAssistToValueNumberTable.cellSet()) {
			String orgNumber = allAssistToValueNumberCell.getRowKey();
			long orgId = orgNumberToIdMap.getOrDefault(orgNumber, 0L);
			if (orgId == 0) continue;
			String assistNumber = allAssistToValueNumberCell.getColumnKey();
			DynamicObject assistDyn = assistMap.get(assistNumber);
			Set<String> valueNumberSet = allAssistToValueNumberCell.getValue();
			if (assistDyn != null) {// 辅助项存在
				// 手工录入直接取值
				if (MANUAL_DIMENSION.equals(assistDyn.getString("valuetype"))) {
					Map<String, Set<Object>> valueNumToIdMap = new HashMap<>(valueNumberSet.size());
					if (assistValueNumberToIdTable.contains(orgNumber, assistNumber)) {
						valueNumToIdMap = assistValueNumberToIdTable.get(orgNumber, assistNumber);
					}
					Map<Object, Set<String>> valueIdToNumsMap = new HashMap<>(8);
					if (assistValIdToNumTable.contains(orgNumber, assistNumber)) {
						valueIdToNumsMap = assistValIdToNumTable.get(orgNumber, assistNumber);
					}
					for (String valueNumber : valueNumberSet) {
						valueNumToIdMap.put(valueNumber, new HashSet<>(Collections.singleton(valueNumber)));
						valueIdToNumsMap.put(valueNumber, new HashSet<>(Collections.singleton(valueNumber)));
					}
					assistValueNumberToIdTable.put(orgNumber, assistNumber, valueNumToIdMap);
					assistValIdToNumTable.put(orgNumber, assistNumber, valueIdToNumsMap);
				} else {
					// Filters limit the base data to what the org may use. Auxiliary data also
					// gets the assistant-data org filter and a filter on its group, which is the
					// assistant type id.
					String entityId = assistDyn.getString("valuesource");
					List<QFilter> filters = new ArrayList<>(8);
					if (entityId != null) {
						QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
						if (orgFilter != null) {
							filters.add(orgFilter);
						}
					}
					if (AUXILIARY_DATA_TYPE.equals(assistDyn.get("valuetype"))) {
						Long assistantTypeId = assistDyn.getLong("assistanttype");
						QFilter assistantOrgFilter = AssistantDataServiceHelper.getAssistantDataFilter(assistantTypeId, orgId);
						if (assistantOrgFilter != null)
							filters.add(assistantOrgFilter);
						QFilter groupFilter = new QFilter("group", "=", assistantTypeId);
						filters.add(groupFilter);
					}
					MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
					// key 值的编码 value 值编码明细ID集合
					Map<String, Set<Long>> valueNumToIdsMap = detailHelper.getDetailAssists(entityId, valueNumberSet, filters);

					Map<String, Set<Object>> valNumToIdMap = new HashMap<>(8);
					// 组织+辅助项下的编码到明细id的映射
					if (assistValueNumberToIdTable.contains(orgNumber, assistNumber)) {
						valNumToIdMap = assistValueNumberToIdTable.get(orgNumber, assistNumber);
					}
					for (Map.Entry<String, Set<Long>> valueNumToIdsEntry : valueNumToIdsMap.entrySet()) {
						valNumToIdMap.put(valueNumToIdsEntry.getKey(), new HashSet<>(valueNumToIdsEntry.getValue()));
					}
					valNumToIdMap.put("None", new HashSet<>(Collections.singleton(0L)));// None的id必须是0
					assistValueNumberToIdTable.put(orgNumber, assistNumber, valNumToIdMap);

					// Only value numbers listed for this assist in the parameter's refParamMap get
					// a reverse mapping. When none are listed, the pair gets no
					// assistValIdToNumTable entry at all, not even the 0 entry.
					Map<String, Object> floatValueNumberMap = getAcctFloatQueryParam().getRefParamMap();
					// 参与运算的辅助项值编码
					List<String> assistValueNumList = (List<String>)floatValueNumberMap.get(assistNumber);
					if (CollectionUtils.isEmpty(assistValueNumList)) {
						continue;
					}

					// 设置辅助项id到辅助项值编码的映射关系
					Map<Object, Set<String>> valueIdToNumsMap = new HashMap<>(8);
					// 组织+辅助项下的明细id到编码的映射
					if (assistValIdToNumTable.contains(orgNumber, assistNumber)) {
						valueIdToNumsMap = assistValIdToNumTable.get(orgNumber, assistNumber);
					}
					for (String assistValueNumber : assistValueNumList) {
						Set<Long> valueIdSet = valueNumToIdsMap.get(assistValueNumber);
						if (CollectionUtils.isEmpty(valueIdSet)) {
							continue;
						}
						for (Long valueId : valueIdSet) {
							// An id belongs to every listed number whose detail set contains it,
							// so the reverse map can give several numbers for one id.
							Set<String> idToValueNumberSet = valueIdToNumsMap.computeIfAbsent(valueId, key -> new HashSet<>(8));
							idToValueNumberSet.add(assistValueNumber);
						}
					}
					// Keeps the reverse map in step with the "None" to 0 entry added above.
					valueIdToNumsMap.put(0L, new HashSet<>(Collections.singleton("None")));
					assistValIdToNumTable.put(orgNumber, assistNumber, valueIdToNumsMap);
				}
			}
		}
		if (DebugTrace.enable()) {
			log.info("AcctFloatContext_queryAssistValueId assistValueNumberToIdTable：" + assistValueNumberToIdTable);
			log.info("AcctFloatContext_queryAssistValueId assistValIdToNumTable：" + assistValIdToNumTable);
		}
	}

	/**
	 * 查询辅助项的范围值
	 * 根据连续号码、分类分组查询相应的辅助项值、辅助项值连续编码、辅助项值分组范围编码的映射关系
	 */
	private void queryAssistRangeValueId(Table<String, String, Set<String>> allAssistToRangeValueTable) {
		// Resolves each range value string to a set of value ids, per org and assist pair. Unlike
		// queryAssistValueId, an org without an id is not skipped; it just loses the base data
		// filter. standardMap and groupMap are created here and filled by the group queries, and
		// initComAssistValueId reuses them later.
		standardMap = new HashMap<>(8);
		groupMap = new HashMap<>(8);
		MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
		for (Table.Cell<String, String, Set<String>> allAssistToRangeValueCell : allAssistToRangeValueTable.cellSet()) {
			String orgNumber = allAssistToRangeValueCell.getRowKey();
			long orgId = orgNumberToIdMap.getOrDefault(orgNumber, 0L);
			String assistNumber = allAssistToRangeValueCell.getColumnKey();
			DynamicObject assistDyn = assistMap.get(assistNumber);
			Set<String> assistRangeValueSet = allAssistToRangeValueCell.getValue();
			if (assistDyn != null) {
				String entityId = assistDyn.getString("valuesource");
				// 手工录入方式的区间值
				if (StringUtils.isBlank(entityId)) {
					Map<String, Set<Object>> rangeValueIdMap = new HashMap<>(8);
					if (assistRangeValToIdTable.contains(orgNumber, assistNumber)) {
						rangeValueIdMap = assistRangeValToIdTable.get(orgNumber, assistNumber);
					}
					for (String rangeValueNum : assistRangeValueSet) {
						String rangeValue = rangeValueNum.substring(1, rangeValueNum.length() - 1);
						Set<Object> rangeValueIdSet = rangeValueIdMap.computeIfAbsent(rangeValueNum, key -> new HashSet<>());
						rangeValueIdSet.addAll(Arrays.asList(rangeValue.split(",")));
					}
					assistRangeValToIdTable.put(orgNumber, assistNumber, rangeValueIdMap);
				} else {
					List<QFilter> filters = new ArrayList<>(8);
					if (orgId != 0) {
						QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
						if (orgFilter != null)
							filters.add(orgFilter);
					}
					if (AUXILIARY_DATA_TYPE.equals(assistDyn.get("valuetype"))) {
						Long assistantTypeId = assistDyn.getLong("assistanttype");
						QFilter assistantOrgFilter = AssistantDataServiceHelper.getAssistantDataFilter(assistantTypeId, orgId);
						if (assistantOrgFilter != null)
							filters.add(assistantOrgFilter);
						QFilter groupFilter = new QFilter("group", "=", assistantTypeId);
						filters.add(groupFilter);
					}

					Map<String, Set<Object>> rangeValNumToIdMap = new HashMap<>(8);
					if (assistRangeValToIdTable.contains(orgNumber, assistNumber)) {
						rangeValNumToIdMap = assistRangeValToIdTable.get(orgNumber, assistNumber);
					}
					for (String rangeValueNum : assistRangeValueSet) {
						// Collection numbers go through the group and standard lookup, which also
						// records entries in standardMap and groupMap. Any other range is split
						// into endpoints and queried as continuous numbers.
						boolean isClassify = ReClassUtils.isCollectionNumber(rangeValueNum);
						DataSet assistDataSet = null;
						if (isClassify) { // 根据连续号码、分类分组查询相应的辅助项值、辅助项值连续编码、辅助项值分组范围编码的映射关系
							assistDataSet = AcctUtil.queryAssistValByGroup(rangeValueNum, entityId, standardMap, groupMap);
						} else {
							String rangeValue = rangeValueNum.substring(1, rangeValueNum.length() - 1);
							String[] continueValNum = rangeValue.split(",");
							assistDataSet = AcctUtil.queryContinueNumber(Arrays.asList(continueValNum), filters, "masterid", entityId);
						}
						Set<Object> rangeValueIdSet = new HashSet<>(8);
						if (assistDataSet != null) {
							// Only masterid is read from the rows.
							for (Row assist : assistDataSet) {
								rangeValueIdSet.add(assist.getLong("masterid"));
							}
						}
						Set<Object> allRangeValIdSet = new HashSet<>(8);
						if (CollectionUtils.isNotEmpty(rangeValueIdSet)) {
							allRangeValIdSet.addAll(rangeValueIdSet);
						}
						// 编码范围的明细
						if (detailHelper.hasParent(entityId)) {
							Set<Object> detailAssistIdSet = detailHelper.getDetailAssisttContinueNumbers(entityId, rangeValueIdSet, filters);
							allRangeValIdSet.addAll(detailAssistIdSet);
						}
						// An existing set for the same range string is replaced, not merged.
						rangeValNumToIdMap.put(rangeValueNum, allRangeValIdSet);
					}
					assistRangeValToIdTable.put(orgNumber, assistNumber, rangeValNumToIdMap);
				}
			}
		}
	}

	/**
	 * Gives every collected account an entry in both directChildAccountMap and
	 * allDetailedAccountMap. An account with nothing recorded maps to itself; for example, a leaf
	 * with id 5 gets {5} in both. Callers can therefore always expand a collected account id into
	 * a non-empty set.
	 */
	@SuppressWarnings("unchecked")
	private void dealDetailAccount(Set<DynamicObject> accountDynSet) {
		Set<Long> allAccountIdSet = new HashSet<>(8);
		accountDynSet.forEach(accountDyn -> {
			if (accountDyn != null) {
				allAccountIdSet.add(accountDyn.getLong("id"));
			}
		});
		for (long accountId : allAccountIdSet) {
			Set<Long> directChildAccountIdSet = directChildAccountMap.computeIfAbsent(accountId, key -> new HashSet<>());
			if (directChildAccountIdSet.isEmpty()) {
				directChildAccountIdSet.add(accountId);
			}

			Set<Long> detailedAccountIdSet = allDetailedAccountMap.computeIfAbsent(accountId, key -> new HashSet<>());
			if (detailedAccountIdSet.isEmpty()) {
				detailedAccountIdSet.add(accountId);
			}
		}
		if (DebugTrace.enable()) {
			
			log.info("AcctFloatContext_dealDetailAccount directChildAccountMap：" + directChildAccountMap);
			log.info("AcctFloatContext_dealDetailAccount allDetailedAccountMap：" + allDetailedAccountMap);
		}
	}

	/**
	 * 设置所有发生户的辅助项属性
	 */
	private void initAllAcctFlexFields() {
		// Gathers the ids of the formula accounts and of every key and value in both account maps.
		// It then loads their check-item flex fields and master ids. It also decides, per flex
		// field, which assist entity holds its hg rows.
		accountIdToMasterIdMap = new HashMap<>(8);
		accountIdToFlexFieldMap = new HashMap<>(8);
		this.flexFieldToAssistEntityMap = new HashMap<>(8);
		Set<Long> allAccountIdSet = new HashSet<>(8);
		for (Map.Entry<String, Map<String, DynamicObject>> accountMapEntry : formulaToAccountsMap.entrySet()) {
			Map<String, DynamicObject> accountMap = accountMapEntry.getValue();
			Collection<DynamicObject> accounts = accountMap.values();
			for (DynamicObject account : accounts) {
				if (account != null) {
					allAccountIdSet.add(account.getLong("id"));
				}
			}
		}
		for (Map.Entry<Long, Set<Long>> directChildAccountEntry : directChildAccountMap.entrySet()) {
			allAccountIdSet.add(directChildAccountEntry.getKey());
			allAccountIdSet.addAll(directChildAccountEntry.getValue());
		}
		for (Map.Entry<Long, Set<Long>> detailedAccountEntry : allDetailedAccountMap.entrySet()) {
			allAccountIdSet.add(detailedAccountEntry.getKey());
			allAccountIdSet.addAll(detailedAccountEntry.getValue());
		}

		// The query returns one row per check-item entry, so an account with three dimensions
		// gives three rows, and each adds its flex field to the account's set.
		DataSet dataSet =  ReClassUtils.queryDataSet(this.getClass().getName(), "bd_accountview", "id, number, masterid, checkitementry.asstactitem.flexfield flexfield, checkitementry.asstactitem.valuetype valuetype",
			new QFilter[]{new QFilter("id", "in", allAccountIdSet)}, null);

		for (Row row : dataSet) {
			long accountId = row.getLong("id");
			long masterId = row.getLong("masterid");
			accountIdToMasterIdMap.put(accountId, masterId);
			String flexField = row.getString("flexfield");
			Set<String> flexFieldSet = accountIdToFlexFieldMap.computeIfAbsent(accountId, key -> new HashSet<>());
			flexFieldSet.add(flexField);
			String valueType = row.getString("valuetype");
			// Manual dimensions keep their hg rows in gl_assist_txt and all others in
			// gl_assist_bd. If the same flex field comes with different value types, the last row
			// wins.
			if (MANUAL_DIMENSION.equals(valueType)) {
				this.flexFieldToAssistEntityMap.put(flexField, "gl_assist_txt");
			} else {
				this.flexFieldToAssistEntityMap.put(flexField, "gl_assist_bd");
			}
		}

		if (DebugTrace.enable()) {
			log.info("AcctFloatContext_initAllAcctFlexFields accountIdToMasterIdMap：" + accountIdToMasterIdMap);
			log.info("AcctFloatContext_initAllAcctFlexFields accountIdToFlexFieldMap：" + accountIdToFlexFieldMap);
			log.info("AcctFloatContext_initAllAcctFlexFields flexFieldToAssistEntityMap：" + flexFieldToAssistEntityMap);
		}
	}

	/**
	 * 获取组织-发生户的映射关系
	 * 支持多组织、共享
	 */
	private Table<Long, Long, List<DynamicObject>> getAccountDynTable(Collection<Long> orgIds, Collection<Long> accountTableIds, String[] selectFields) {
		// rowKey 组织id columnKey 科目表id value 科目动态对象
		Table<Long, Long, List<DynamicObject>> accountDynTable = HashBasedTable.create();
		// When either collection is empty, an empty table is returned and no formula gets any
		// accounts.
		if (CollectionUtils.isNotEmpty(orgIds) && CollectionUtils.isNotEmpty(accountTableIds)) {
			SqlBuilder sqlBuilder = getSqlBuilder(orgIds, accountTableIds);
			Set<Long> allAccountIdSet = new HashSet<>(8);
			Table<Long, Long, Set<Long>> orgAndAcctTableToAcctIDTable = HashBasedTable.create();
			try (DataSet dataSet = DB.queryDataSet("AcctFloatContext.queryAccounts", DBRoute.of("fi"), sqlBuilder)) {
				for (Row row : dataSet) {
					Long accountId = row.getLong("id");
					Long useOrgId = row.getLong("useorgid");
					Long accountTableId = row.getLong("accounttableid");
					String ctrlStrategy = row.getString("ctrlstrategy");
					// 全局共享的科目对应到每个传入组织下的科目集合
					if (CTRL_STRATEGY_GLOBAL_SHARE.equals(ctrlStrategy)) {
						for (Long orgId : orgIds) {
							if (!orgAndAcctTableToAcctIDTable.contains(orgId, accountTableId)) {
								orgAndAcctTableToAcctIDTable.put(orgId, accountTableId, new HashSet<>(8));
							}
							orgAndAcctTableToAcctIDTable.get(orgId, accountTableId).add(accountId);
						}
					} else {
						if (!orgAndAcctTableToAcctIDTable.contains(useOrgId, accountTableId)) {
							orgAndAcctTableToAcctIDTable.put(useOrgId, accountTableId, new HashSet<>(8));
						}
						orgAndAcctTableToAcctIDTable.get(useOrgId, accountTableId).add(accountId);
					}
					// All ids are collected so that the account objects can be loaded in one cache
					// call below.
					allAccountIdSet.add(accountId);
				}
			}
			String fieldsString = StringUtils.join(selectFields,",");
			Map<Object, DynamicObject> accountDynCol = BusinessDataServiceHelper.loadFromCache(
					"bd_accountview", fieldsString, new QFilter[]{new QFilter("id", QCP.in, allAccountIdSet)});
			//获取动态对象
			for (Table.Cell<Long, Long, Set<Long>> accountIdCell : orgAndAcctTableToAcctIDTable.cellSet()) {
				Set<Long> accountIdSet = accountIdCell.getValue();
				long orgId = accountIdCell.getRowKey();
				long accountTableId = accountIdCell.getColumnKey();
				// An id missing from the cache is left out of the list, so the list holds no null
				// element.
				accountDynTable.put(orgId, accountTableId, accountIdSet.stream().map(x -> accountDynCol.get(x)).filter(Objects::nonNull).collect(Collectors.toList()));
			}
		}
		if (DebugTrace.enable()) {
			log.info("AcctFloatContext_getAccountDynTable accountDynTable：" + accountDynTable);
		}
		return accountDynTable;
	}

	/**
	 * 从accountDynTable中获取组织和科目表的科目集合
	 */
	private List<DynamicObject> getAccountListFromTable(String orgNumber, String formulaKey, Table<Long, Long, List<DynamicObject>> accountDynTable) {
		// Returns the accounts for the formula's org and account table, or null when either id is
		// missing or the pair had no accounts. Callers check for empty before they use the result.
		Long orgId = orgNumberToIdMap.get(orgNumber);
		Long accountTableId = accountTableIdMap.get(formulaKey);
		return accountDynTable.get(orgId, accountTableId);
	}

	/**
	 * 获取科目id和编码的映射关系
	 * @param accountDynTable key 组织id value（key 核算体系id value 发生户动态对象）
	 */
	private void initAccountIdToNumber(Table<Long, Long, List<DynamicObject>> accountDynTable) {
		// An account listed under several orgs keeps the first number seen for its id.
		accountIdToNumberMap = new HashMap<>(8);
		for (List<DynamicObject> accDys : accountDynTable.values()) {
			for (DynamicObject acc : accDys) {
				accountIdToNumberMap.computeIfAbsent(acc.getLong("id"), key -> acc.getString("number"));
			}
		}
		if (DebugTrace.enable()) {
			log.info("AcctFloatContext_initAccountIdToNumber accountIdToNumberMap：" + accountIdToNumberMap);
		}
	}

	/**
	 * 获取accountDynTable对应的accountPropertyMap
	 * @param accountDynTable key 组织id value（key 核算体系id value 发生户动态对象）
	 * @return accountPropertyMap key 科目动态对象 value 属性值
	 */
	private Map<DynamicObject, DynPropertyWrapper> getAccountPropertyMap(Table<Long, Long, List<DynamicObject>> accountDynTable) {
		// Shared accounts come from a single cache load, so one account object appears under
		// several orgs but gets one wrapper.
		Map<DynamicObject, DynPropertyWrapper> accountPropertyMap = new HashMap<>(8);
		for (List<DynamicObject> accDys : accountDynTable.values()) {
			for (DynamicObject acc : accDys) {
				accountPropertyMap.put(acc, new DynPropertyWrapper(acc));
			}
		}
		if (DebugTrace.enable()) {
			log.info("AcctFloatContext_getAccountPropertyMap accountPropertyMap：" + accountPropertyMap);
		}
		return accountPropertyMap;
	}

	/**
	 * 初始化本期发生户
	 * 本期发生户 根据公式中的科目编码和公式日期的相关性
	 * 从accountDynTable中获取本期有效的发生户
	 */
	private void initCurrentAccount(List<AcctFloatQueryFormula> formulas, Table<Long, Long, List<DynamicObject>> accountDynTable, Set<DynamicObject> accountDynSet, Map<DynamicObject, DynPropertyWrapper> accountPropertyMap) {
		// Creates formulaToAccountsMap and, for each formula with a period, keeps the accounts
		// that match by exact number or by number range and are valid at the last period's end
		// date. Each match goes into the formula's own number map, into formulaToAccountsMap under
		// the formula key, and into accountDynSet for the later steps.
		formulaToAccountsMap = new HashMap<>(formulas.size());
		for (AcctFloatQueryFormula formula : formulas) {
			// 计算当前公式的期间
			List<DynamicObject> periodDyns = periodMap.get(formula.getFormulaKey());
			if (periodDyns == null)
				continue;
			// Validity is checked against the end date of the last period, which is the final
			// scope period in range mode.
			DynamicObject periodDyn = periodDyns.get(periodDyns.size() -1);
			if (Objects.isNull(periodDyn))
				continue;
			Date periodEndDate = periodDyn.getDate("enddate");
			// 当前公式组织和科目表下的科目集合
			List<DynamicObject> accountDynList = getAccountListFromTable(formula.getOrgNumber(), formula.getFormulaKey(), accountDynTable);

			// 获取当前公式使用的所有本期科目编码
			Set<String> allAccountNumberSet = formula.getAccountNumberToDynMap().keySet();
			if (!allAccountNumberSet.isEmpty() && CollectionUtils.isNotEmpty(accountDynList)) {
				for (DynamicObject accountDyn : accountDynList) {
					DynPropertyWrapper dynPropertyWrapper = accountPropertyMap.get(accountDyn);
					String accountNumber = (String) dynPropertyWrapper.getValueByPropertyName("number");
					Date accountStartDate = (Date) dynPropertyWrapper.getValueByPropertyName("startdate");
					Date accountEndDate = (Date) dynPropertyWrapper.getValueByPropertyName("enddate");
					// When two accounts with the same number are both valid, the one processed
					// last replaces the other.
					if (allAccountNumberSet.contains(accountNumber) && isCurPeriod(accountStartDate, accountEndDate, periodEndDate)) {
						formula.getAccountNumberToDynMap().put(accountNumber, accountDyn);
						Map<String, DynamicObject> accountNumberToDynMap = formulaToAccountsMap.computeIfAbsent(formula.getFormulaKey(), key -> new HashMap<>(8));
						accountNumberToDynMap.put(accountNumber, accountDyn);
						accountDynSet.add(accountDyn);
					}
				}
			}

			// 获取当前公式使用的所有本期科目区间
			Set<String> accountContinueNumberSet = formula.getAccountContinueNumberSet();
			if (!accountContinueNumberSet.isEmpty() && CollectionUtils.isNotEmpty(accountDynList)) {
				for (DynamicObject accountDyn : accountDynList) {
					DynPropertyWrapper dynPropertyWrapper = accountPropertyMap.get(accountDyn);
					String accountNumber = (String) dynPropertyWrapper.getValueByPropertyName("number");
					Date accountStartDate = (Date) dynPropertyWrapper.getValueByPropertyName("startdate");
					Date accountEndDate = (Date) dynPropertyWrapper.getValueByPropertyName("enddate");
					for (String continueNum : accountContinueNumberSet) {
						// Range matches are added under their own account numbers. For example,
						// "[1001,1099]" adds "1002" but not "10021".
						if (isRangeAccountNum(accountNumber, continueNum) && isCurPeriod(accountStartDate, accountEndDate, periodEndDate)) {
							formula.getAccountNumberToDynMap().put(accountNumber, accountDyn);
							Map<String, DynamicObject> accountNumberToDynMap = formulaToAccountsMap.computeIfAbsent(formula.getFormulaKey(), key -> new HashMap<>(8));
							accountNumberToDynMap.put(accountNumber, accountDyn);
							accountDynSet.add(accountDyn);
						}
					}
				}
			}
		}
		if (DebugTrace.enable()) {
			log.info("AcctFloatContext_initCurrentAccount formulaToAccountsMap：" + formulaToAccountsMap);
		}
	}

	/**
	 * Returns the last period for the formula key, or null when it has none. Lists stored by
	 * initPeriodMap always have at least one element, but that element can be null.
	 */
	private DynamicObject getLastPeriodDyns(String formulaKey) {
		List<DynamicObject> periodDyns = this.periodMap.get(formulaKey);
		return periodDyns == null ? null : periodDyns.get(periodDyns.size() - 1);
	}

	/**
	 * 初始化直接下级
	 * 将本期发生户与其直接下级的关系记录到directChildAccountMap
	 */
	private void initDirectChildAccount(List<AcctFloatQueryFormula> formulas, Table<Long, Long, List<DynamicObject>> accountDynTable, Set<DynamicObject> accountDynSet, Map<DynamicObject, DynPropertyWrapper> accountPropertyMap) {
		// Records, for each current account of a formula, the accounts in the formula's list that
		// sit one level below it by long number and are valid at the period end. Those children
		// are also added to accountDynSet.
		directChildAccountMap = new HashMap<>(8);
		for (AcctFloatQueryFormula formula : formulas) {
			Set<DynamicObject> allCurAccountSet = new HashSet<>(formula.getAccountNumberToDynMap().values());
			DynamicObject periodDyn = getLastPeriodDyns(formula.getFormulaKey());
			List<DynamicObject> accountDynList = getAccountListFromTable(formula.getOrgNumber(), formula.getFormulaKey(), accountDynTable);
			if (CollectionUtils.isNotEmpty(allCurAccountSet) && periodDyn != null && CollectionUtils.isNotEmpty(accountDynList)) { // 存在本期发生户并且期间有效
				Date periodEndDate = periodDyn.getDate("enddate");
				for (DynamicObject accountDyn : accountDynList) {
					// 该科目是本期发生户的直接下级且在本期有效时，记为直接下级
					if (accountDyn != null) {
						DynPropertyWrapper dynPropertyWrapper = accountPropertyMap.get(accountDyn);
						Long directChildAccountId = (Long)dynPropertyWrapper.getValueByPropertyName("id");
						Date accountStartDate = (Date)dynPropertyWrapper.getValueByPropertyName("startdate");
						Date accountEndDate = (Date)dynPropertyWrapper.getValueByPropertyName("enddate");
						String longNumber = (String)dynPropertyWrapper.getValueByPropertyName("longnumber");
						int level = (int)dynPropertyWrapper.getValueByPropertyName("level");
						for (DynamicObject curAccount : allCurAccountSet) {
							if (curAccount != null) {
								DynPropertyWrapper curAcctProperty = accountPropertyMap.get(curAccount);
								String curAcctLongNumber = (String)curAcctProperty.getValueByPropertyName("longnumber");
								int curAcctLevel = (int)curAcctProperty.getValueByPropertyName("level");
								// For example, a current account with long number "1001" at level
								// 1 takes "100101" at level 2 but not "10010101" at level 3.
								if (isDirectChildAccount(curAcctLongNumber, longNumber, curAcctLevel, level) && isCurPeriod(accountStartDate, accountEndDate, periodEndDate)) {
									Long accountId = (Long)curAcctProperty.getValueByPropertyName("id");
									Set<Long> directChildAccountIdSet = directChildAccountMap.computeIfAbsent(accountId, key -> new HashSet<>());
									directChildAccountIdSet.add(directChildAccountId);
									accountDynSet.add(accountDyn);
									// Each candidate is attached to the first current account it
									// matches within this formula.
									break;
								}
							}
						}
					}
				}
			}
		}
		if (DebugTrace.enable()) {
			log.info("AcctFloatContext_initDirectChildAccount directChildAccountMap：" + directChildAccountMap);
		}
	}

	/**
	 * 初始化明细科目
	 * 1.按公式期间结束日期对公式的科目集合分组
	 * 2.取各分组中本期有效的明细科目，按长编码匹配其所属的已记录科目，记录到allDetailedAccountMap
	 * 3.将匹配到的明细科目加入accountDynSet
	 */
	private void initDetailedAccount(List<AcctFloatQueryFormula> formulas, Table<Long, Long, List<DynamicObject>> accountDynTable, Set<DynamicObject> accountDynSet, Map<DynamicObject, DynPropertyWrapper> accountPropertyMap) {
		// 科目下的所有明细值
		allDetailedAccountMap = new HashMap<>(8);
		// 匹配到的明细科目集合
		Set<DynamicObject> accountSet = new HashSet<>(8);
		long startTime = System.currentTimeMillis();

		// 按期间结束日期对主体分类
		int count = 0;
		// Formulas sharing a period end date are grouped, so that the leaf validity test is done
		// with one date per group. A list can appear more than once in a group; the sets absorb
		// the repeats.
		Map<Date, List<List<DynamicObject>>> dateToAccountListMap = new HashMap<>(8);
		for (AcctFloatQueryFormula formula : formulas) {
			DynamicObject periodDyn = getLastPeriodDyns(formula.getFormulaKey());
			if (!formula.getAccountNumberToDynMap().isEmpty() && periodDyn != null) {
				List<List<DynamicObject>> accountDynListSet = dateToAccountListMap.computeIfAbsent(periodDyn.getDate("enddate"), k -> new ArrayList<>(8));
				List<DynamicObject> accountDynList = getAccountListFromTable(formula.getOrgNumber(), formula.getFormulaKey(), accountDynTable);
				if (CollectionUtils.isNotEmpty(accountDynList))
					accountDynListSet.add(accountDynList);
			}
		}
		// Long numbers and ids of the already collected accounts are read once here, because the
		// inner loop compares every leaf with every collected account.
		Map<DynamicObject, String> accountDynToLongNumMap = new HashMap<>(8);
		Map<DynamicObject, Long> accountDynToIdMap = new HashMap<>(8);
		accountDynSet.forEach(accountDyn -> {
			DynPropertyWrapper dynPropertyWrapper = accountPropertyMap.get(accountDyn);
			accountDynToLongNumMap.put(accountDyn, (String)dynPropertyWrapper.getValueByPropertyName("longnumber"));
			accountDynToIdMap.put(accountDyn, (Long)dynPropertyWrapper.getValueByPropertyName("id"));
		});

		// 获取当前区间的所有明细
		for (Map.Entry<Date, List<List<DynamicObject>>> dateToAccountListEntry : dateToAccountListMap.entrySet()) {
			Date periodEndDate = dateToAccountListEntry.getKey();
			for (List<DynamicObject> accountDynList : dateToAccountListEntry.getValue()) {
				// Only leaves valid at the group's period end date are candidates.
				List<DynamicObject> allLeafAccountDynList = accountDynList.stream().filter(account -> {
					DynPropertyWrapper dynPropertyWrapper = accountPropertyMap.get(account);
					return ((boolean)dynPropertyWrapper.getValueByPropertyName("isleaf") && isCurPeriod((Date)dynPropertyWrapper.getValueByPropertyName("startdate"), (Date)dynPropertyWrapper.getValueByPropertyName("enddate"), periodEndDate));
				}).collect(Collectors.toList());
				for (DynamicObject accountDyn : allLeafAccountDynList) {
					DynPropertyWrapper dynPropertyWrapper = accountPropertyMap.get(accountDyn);
					String longNumber = (String)dynPropertyWrapper.getValueByPropertyName("longnumber");
					long leafAccountId = (long)dynPropertyWrapper.getValueByPropertyName("id");
					for (DynamicObject curAccountDyn : accountDynSet) {
						count ++;
						if (curAccountDyn != null) {
							String curLongNumber = accountDynToLongNumMap.get(curAccountDyn);
							Long curAccountId = accountDynToIdMap.get(curAccountDyn);
							// A leaf is a detail of every collected account whose long number is
							// its prefix, including itself. For example, collected "1001" takes
							// leaf "100101".
							if (longNumber.startsWith(curLongNumber)) {
								Set<Long> accountIdSet = allDetailedAccountMap.computeIfAbsent(curAccountId, key -> new HashSet<>(8));
								accountIdSet.add(leafAccountId);
								// Matches are held apart and added after the loop, because
								// accountDynSet is being iterated here.
								accountSet.add(accountDyn);
							}
						}
					}
				}
			}
		}

		long endTime = System.currentTimeMillis();
		accountDynSet.addAll(accountSet);
		if (DebugTrace.enable()) {
			log.info("AcctFloatContext_initDetailedAccount allDetailedAccountMap：" + allDetailedAccountMap);
			log.info("initDetailedAccount execute count：" + count);
			log.info("init detail account cost time：" + (endTime - startTime));
		}
	}

	/**
	 * 判断当前科目是否为子级科目的直接上级
	 */
	private boolean isDirectChildAccount(String curAcctLongNumber, String longNumber, int curAcctLevel, int level) {
		// True when the candidate's long number starts with the current account's long number and
		// its level is exactly one more.
		return longNumber.startsWith(curAcctLongNumber) && (level == curAcctLevel + 1);
	}

	/**
	 * 科目在本期期间是否有效
	 */
	private boolean isCurPeriod(Date startDate, Date endDate, Date periodEndDate) {
		// Both bounds are inclusive. An account valid from Jan 1 to Dec 31 counts for a period
		// ending Mar 31, while one starting Apr 1 does not.
		return (startDate.compareTo(periodEndDate) <= 0 && endDate.compareTo(periodEndDate) >= 0) ;
	}

	/**
	 * 根据核算维度获取辅助项的HG
	 */
	private void initHgByFlexField(List<AcctFloatQueryFormula> formulas) {
		// Gathers, per flex field, the value ids used by any formula, and queries the hg rows for
		// them from the entity chosen in initAllAcctFlexFields. An empty id set marks a flex field
		// whose values are all wanted; it is queried without an assval filter.
		long startTime = System.currentTimeMillis();
		flexFieldToHgMap = new HashMap<>(8);
		Map<String, Set<Object>> allFlexFieldToValueMap = new HashMap<>(8);
		for (AcctFloatQueryFormula formula : formulas) {
			String orgNumber = formula.getOrgNumber();
			Map<String, List<String>> assistToValueNumberMap = formula.getAssistToValueNumberMap();
			for (Map.Entry<String, List<String>> assistToValueNumberEntry : assistToValueNumberMap.entrySet()) {
				String assistNumber = assistToValueNumberEntry.getKey();
				List<String> valueNumberList = assistToValueNumberEntry.getValue();
				DynamicObject assistDyn = assistMap.get(assistNumber);
				if (assistDyn != null && CollectionUtils.isNotEmpty(valueNumberList)) {
					String flexField = assistDyn.getString("flexfield");
					Set<Object> assistValueIdSet = new HashSet<>(valueNumberList.size());
					for (String valueNumber : valueNumberList) {
						// A value number with no ids adds -1. The set then stays non-empty, so the
						// assval filter is still applied instead of being dropped.
						if (assistValueNumberToIdTable.get(orgNumber, assistNumber) == null || CollectionUtils.isEmpty(assistValueNumberToIdTable.get(orgNumber, assistNumber).get(valueNumber))) {
							// 未获取到辅助项值
							assistValueIdSet.add(-1);
						} else {
							assistValueIdSet.addAll(assistValueNumberToIdTable.get(orgNumber, assistNumber).get(valueNumber));
						}
					}
					Set<Object> allAssistValueSet = allFlexFieldToValueMap.get(flexField);
					// Once a flex field has been marked with an empty set for all values, later
					// value ids are not added, so it stays unfiltered.
					if (!Objects.isNull(allAssistValueSet) && allAssistValueSet.isEmpty()) {
						continue;
					}
					Set<Object> allAssistValueIdSet = allFlexFieldToValueMap.computeIfAbsent(flexField, key -> new HashSet<>());
					allAssistValueIdSet.addAll(assistValueIdSet);
				}
			}

			Map<String, List<String>> assistToRangeValueMap = formula.getAssistToRangeValueMap();
			for (Map.Entry<String, List<String>> assistToRangeValueEntry : assistToRangeValueMap.entrySet()) {
				String assistNumber = assistToRangeValueEntry.getKey();
				List<String> rangeValueList = assistToRangeValueEntry.getValue();
				DynamicObject assistDyn = assistMap.get(assistNumber);
				if (assistDyn != null && CollectionUtils.isNotEmpty(rangeValueList)) {
					String flexField = assistDyn.getString("flexfield");
					Set<Object> assistValueIdSet = new HashSet<>(rangeValueList.size());
					for (String rangeValue : rangeValueList) {
						if (Objects.isNull(assistRangeValToIdTable.get(orgNumber, assistNumber)) || CollectionUtils.isEmpty(assistRangeValToIdTable.get(orgNumber, assistNumber).get(rangeValue))) {
							// 未获取到辅助项值
							assistValueIdSet.add(-1);
						} else {
							assistValueIdSet.addAll(assistRangeValToIdTable.get(orgNumber, assistNumber).get(rangeValue));
						}
					}
					Set<Object> allAssistValueSet = allFlexFieldToValueMap.get(flexField);
					if (!Objects.isNull(allAssistValueSet) && allAssistValueSet.isEmpty()) {
						continue;
					}
					Set<Object> allAssistValueIdSet = allFlexFieldToValueMap.computeIfAbsent(flexField, key -> new HashSet<>());
					allAssistValueIdSet.addAll(assistValueIdSet);
				}
			}
			Set<String> allValueAssistNumberSet = formula.getAllValueAssistNumberSet();
			for (String assistNumber : allValueAssistNumberSet) {
				DynamicObject assistDyn = assistMap.get(assistNumber);
				if (assistDyn != null) {
					String flexField = assistDyn.getString("flexfield");
					// An all-value assist resets its flex field to the empty set, even if other
					// formulas listed specific values.
					allFlexFieldToValueMap.put(flexField, new HashSet<>());
				}
			}
		}
		for (Map.Entry<String, Set<Object>> allFlexFieldToValueEntry : allFlexFieldToValueMap.entrySet()) {
			String flexField = allFlexFieldToValueEntry.getKey();
			Set<Object> allAssistValueIdSet = allFlexFieldToValueEntry.getValue();
			String entityId = flexFieldToAssistEntityMap.get(flexField);
			// Flex fields that appear on no collected account have no entity, so they get no hg
			// data set.
			if (StringUtils.isNotEmpty(entityId)) {
				List<QFilter> filters = new ArrayList<>(8);
				filters.add(new QFilter("asstype", QCP.equals, flexField));
				if (CollectionUtils.isNotEmpty(allAssistValueIdSet)) {
					filters.add(new QFilter("assval", QCP.in, allAssistValueIdSet));
				}
				// assval is selected under the flex field's name as its alias.
				String selectFields = "hg, assval " + flexField;
				DataSet hg = queryHgByFlexField(entityId, selectFields, filters, null);
				flexFieldToHgMap.put(flexField, hg);
			}
		}
		long endTime = System.currentTimeMillis();
		log.info("init hg cost time：" + (endTime - startTime));
	}

	/**
	 * 根据内码获取hg
	 */
	public DataSet queryHgByFlexField(String entityId, String selectFields, List<QFilter> filters, String orderBys) {
		// Queries entityId with the given fields and filters. orderBys may be null, as
		// initHgByFlexField passes it.
		return ReClassUtils.queryDataSet(this.getClass().getName(), entityId, selectFields, filters.toArray(new QFilter[0]), orderBys);
	}

	/**
	 * The first and last characters of rangeNum are stripped, and the rest must split into exactly
	 * two endpoints. The comparison is lexicographic and the account number must have the lower
	 * bound's length. For "[1001,1099]", "1050" matches, while "105" and "10500" do not.
	 */
	private boolean isRangeAccountNum(String accountNum, String rangeNum) {
		String[] rangeNums = rangeNum.substring(1, rangeNum.length() - 1).split(",");
		return rangeNums.length == 2 &&  accountNum.compareTo(rangeNums[0]) >= 0 && accountNum.compareTo(rangeNums[1]) <= 0 && accountNum.length() == rangeNums[0].length();
	}

	/**
	 * 根据公式的科目表、科目核算项查询相应的值来源
	 */
	@SuppressWarnings("unchecked")
	private void initComAssistKeyToValSource(List<AcctFloatQueryFormula> formulas) {
		// Finds, per formula and common assist key, the entity that supplies its values. Entries
		// are read from each account table the formulas use, and the key comes from the entry's
		// seq through CommonAssistUtil.getComassistField.
		comAssistToValSourceTable = HashBasedTable.create();
		Set<Long> accountTableIdSet = new HashSet<>(8);
		for (AcctFloatQueryFormula formula : formulas) {
			long accountTableId = accountTableIdMap.getOrDefault(formula.getFormulaKey(), 0L);
			if (accountTableId != 0) {
				accountTableIdSet.add(accountTableId);
			}
		}
		DynamicObjectCollection accountTableDyns = QueryServiceHelper.query("bd_accounttable", "id, comassistentry.seq seq, comassistentry.valuesourcetype valuesourcetype, comassistentry.valuesource valuesource, comassistentry.assistantvaluesource.id assistantvaluesource.id",
				new QFilter[]{new QFilter("id", QCP.in, accountTableIdSet)});
		// 核算体系-CommonAssistKey-核算体系分录行
		Table<Long, String, DynamicObject> accountTableIdToDynTable = HashBasedTable.create();
		for (DynamicObject accountTableDyn : accountTableDyns) {
			accountTableIdToDynTable.put(accountTableDyn.getLong("id"), CommonAssistUtil.getComassistField(accountTableDyn.getInt("seq")), accountTableDyn);
		}
		for (AcctFloatQueryFormula formula : formulas) {
			String formulaKey = formula.getFormulaKey();
			long accountTableId = accountTableIdMap.getOrDefault(formulaKey, 0L);
			if (accountTableId == 0)
				continue;
			Map<String, DynamicObject> comAssistKeyToDynMap = accountTableIdToDynTable.row(accountTableId);
			if (comAssistKeyToDynMap == null || comAssistKeyToDynMap.isEmpty())
				continue;
			for (Map.Entry<String, DynamicObject> comAssistKeyToDynEntry : comAssistKeyToDynMap.entrySet()) {
				String comAssistKey = comAssistKeyToDynEntry.getKey();
				DynamicObject accountTableDyn = comAssistKeyToDynEntry.getValue();
				if (accountTableDyn == null) {
					continue;
				}
				String valueSourceType = accountTableDyn.getString("valuesourcetype");
				String entityId = "";
			 	// Type "1" stores the entity id directly. Type "2" builds the entity name from
			 	// "bos_assistantdata_detail_" and the source id. Other types leave the name blank
			 	// and are skipped.
			 	if ("1".equals(valueSourceType)) {
			 		entityId = accountTableDyn.getString("valuesource");
				} else if ("2".equals(valueSourceType)) {
			 		entityId = "bos_assistantdata_detail_" + accountTableDyn.getLong("valuesource");
				}
				if (StringUtils.isNotBlank(entityId)) {
					comAssistToValSourceTable.put(formulaKey, comAssistKey, entityId);
				}
			}
		}
	}

	/**
	 * 取值公式中科目核算项对应的辅助项值的id
	 */
	@SuppressWarnings("unchecked")
	private void initComAssistValueId(List<AcctFloatQueryFormula> formulas) {
		// 分散辅助项
		Table<String, String, Set<String>> allComAssistToValueNumTable = HashBasedTable.create();
		// 范围辅助项
		Table<String, String, Set<String>> allComAssistToRangeNumTable = HashBasedTable.create();
		// Values are grouped by org number and value source, not by assist key, so keys that share
		// a source are resolved in one query. AcctUtil.isRangeValueNumber sends each value either
		// to the range table or to the dispersed table.
		for (AcctFloatQueryFormula formula : formulas) {
			String formulaKey = formula.getFormulaKey();
			String orgNumber = formula.getOrgNumber();
			Map<String, Set<String>> comAssistToValNumMap = formula.getComAssistToValNumMap();
			for (Map.Entry<String, Set<String>> comAssistToValNumEntry : comAssistToValNumMap.entrySet()) {
				String comAssistKey = comAssistToValNumEntry.getKey();
				String valueSource = comAssistToValSourceTable.get(formulaKey, comAssistKey);
				if (StringUtils.isNotBlank(valueSource)) {
					for (String comAssistValNum : comAssistToValNumEntry.getValue()) {
						if (AcctUtil.isRangeValueNumber(comAssistValNum)) {
							if (!allComAssistToRangeNumTable.contains(orgNumber, valueSource) || allComAssistToRangeNumTable.get(orgNumber, valueSource) == null) {
								Set<String> allComAssistValueSet = new HashSet<>(8);
								allComAssistValueSet.add(comAssistValNum);
								allComAssistToRangeNumTable.put(orgNumber, valueSource, allComAssistValueSet);
							} else {
								allComAssistToRangeNumTable.get(orgNumber, valueSource).add(comAssistValNum);
							}
						} else {
							if (!allComAssistToValueNumTable.contains(orgNumber, valueSource) || allComAssistToValueNumTable.get(orgNumber, valueSource) == null) {
								Set<String> allComAssistValueSet = new HashSet<>(8);
								allComAssistValueSet.add(comAssistValNum);
								allComAssistToValueNumTable.put(orgNumber, valueSource, allComAssistValueSet);
							} else {
								allComAssistToValueNumTable.get(orgNumber, valueSource).add(comAssistValNum);
							}
						}
					}
				}
			}
		}
		this.comAssistDispersedValIdTable = AcctUtil.queryComAssistDispersedValueId(allComAssistToValueNumTable, orgNumberToIdMap);
		// Range resolution reuses standardMap and groupMap, which queryAssistRangeValueId filled.
		this.comAssistRangeValIdTable = AcctUtil.queryComAssistRangeValueId(allComAssistToRangeNumTable, orgNumberToIdMap, standardMap, groupMap);
	}

	/**
	 * queryAssistValueId reads refParamMap from this parameter while the constructor runs.
	 */
	public AcctFloatQueryParam getAcctFloatQueryParam() {
		return acctFloatQueryParam;
	}

	public void setAcctFloatQueryParam(AcctFloatQueryParam acctFloatQueryParam) {
		this.acctFloatQueryParam = acctFloatQueryParam;
	}

	public Map<String, Long> getOrgNumberToIdMap() {
		return orgNumberToIdMap;
	}

	/**
	 * Swaps only this map; the books, account tables and assist tables built from it at
	 * construction stay as they were.
	 */
	public void setOrgNumberToIdMap(Map<String, Long> orgNumberToIdMap) {
		this.orgNumberToIdMap = orgNumberToIdMap;
	}

	public Map<String, Long> getBookTypeNumberToIdMap() {
		return bookTypeNumberToIdMap;
	}

	public void setBookTypeNumberToIdMap(Map<String, Long> bookTypeNumberToIdMap) {
		this.bookTypeNumberToIdMap = bookTypeNumberToIdMap;
	}

	public Map<String, DynamicObject> getAccountBookMap() {
		return accountBookMap;
	}

	public void setAccountBookMap(Map<String, DynamicObject> accountBookMap) {
		this.accountBookMap = accountBookMap;
	}

	public Map<String, List<DynamicObject>> getPeriodMap() {
		return periodMap;
	}

	/**
	 * Swaps only this map; the account tables and accounts matched by period end date are not
	 * rebuilt.
	 */
	public void setPeriodMap(Map<String, List<DynamicObject>> periodMap) {
		this.periodMap = periodMap;
	}

	public Map<String, Map<String, DynamicObject>> getFormulaToAccountsMap() {
		return formulaToAccountsMap;
	}

	public void setFormulaToAccountsMap(Map<String, Map<String, DynamicObject>> formulaToAccountsMap) {
		this.formulaToAccountsMap = formulaToAccountsMap;
	}

	public Map<String, Long> getAccountTableIdMap() {
		return accountTableIdMap;
	}

	public void setAccountTableIdMap(Map<String, Long> accountTableIdMap) {
		this.accountTableIdMap = accountTableIdMap;
	}

	public Map<String, Long> getCurrencyNumberToIdMap() {
		return currencyNumberToIdMap;
	}

	public void setCurrencyNumberToIdMap(Map<String, Long> currencyNumberToIdMap) {
		this.currencyNumberToIdMap = currencyNumberToIdMap;
	}

	public Map<Long, Long> getAccountIdToMasterIdMap() {
		return accountIdToMasterIdMap;
	}

	public void setAccountIdToMasterIdMap(Map<Long, Long> accountIdToMasterIdMap) {
		this.accountIdToMasterIdMap = accountIdToMasterIdMap;
	}

	public Map<Long, Set<Long>> getDirectChildAccountMap() {
		return directChildAccountMap;
	}

	public void setDirectChildAccountMap(Map<Long, Set<Long>> directChildAccountMap) {
		this.directChildAccountMap = directChildAccountMap;
	}

	public Map<Long, Set<Long>> getAllDetailedAccountMap() {
		return allDetailedAccountMap;
	}

	public void setAllDetailedAccountMap(Map<Long, Set<Long>> allDetailedAccountMap) {
		this.allDetailedAccountMap = allDetailedAccountMap;
	}

	public Map<String, DynamicObject> getAssistMap() {
		return assistMap;
	}

	public void setAssistMap(Map<String, DynamicObject> assistMap) {
		this.assistMap = assistMap;
	}

	public Map<Long, Set<String>> getAccountIdToFlexFieldMap() {
		return accountIdToFlexFieldMap;
	}

	public void setAccountIdToFlexFieldMap(Map<Long, Set<String>> accountIdToFlexFieldMap) {
		this.accountIdToFlexFieldMap = accountIdToFlexFieldMap;
	}

	public Map<String, String> getFlexFieldToAssistEntityMap() {
		return flexFieldToAssistEntityMap;
	}

	public void setFlexFieldToAssistEntityMap(Map<String, String> flexFieldToAssistEntityMap) {
		this.flexFieldToAssistEntityMap = flexFieldToAssistEntityMap;
	}

	public Table<String, String, Map<String, Set<Object>>> getAssistValueNumberToIdTable() {
		return assistValueNumberToIdTable;
	}

	public void setAssistValueNumberToIdTable(
			Table<String, String, Map<String, Set<Object>>> assistValueNumberToIdTable) {
		this.assistValueNumberToIdTable = assistValueNumberToIdTable;
	}

	public Table<String, String, Map<String, Set<Object>>> getAssistRangeValToIdTable() {
		return assistRangeValToIdTable;
	}

	public void setAssistRangeValToIdTable(Table<String, String, Map<String, Set<Object>>> assistRangeValToIdTable) {
		this.assistRangeValToIdTable = assistRangeValToIdTable;
	}

	public Map<Long, String> getAccountIdToNumberMap() {
		return accountIdToNumberMap;
	}

	public void setAccountIdToNumberMap(Map<Long, String> accountIdToNumberMap) {
		this.accountIdToNumberMap = accountIdToNumberMap;
	}

	public Map<String, DataSet> getFlexFieldToHgMap() {
		return flexFieldToHgMap;
	}

	public void setFlexFieldToHgMap(Map<String, DataSet> flexFieldToHgMap) {
		this.flexFieldToHgMap = flexFieldToHgMap;
	}

	public Table<String, String, Map<Object, Set<String>>> getAssistValIdToNumTable() {
		return assistValIdToNumTable;
	}

	public void setAssistValIdToNumTable(Table<String, String, Map<Object, Set<String>>> assistValIdToNumTable) {
		this.assistValIdToNumTable = assistValIdToNumTable;
	}

	public Table<String, String, String> getComAssistToValSourceTable() {
		return comAssistToValSourceTable;
	}

	public void setComAssistToValSourceTable(Table<String, String, String> comAssistToValSourceTable) {
		this.comAssistToValSourceTable = comAssistToValSourceTable;
	}

	public Table<String, String, Map<String, Set<Long>>> getComAssistDispersedValIdTable() {
		return comAssistDispersedValIdTable;
	}

	public void setComAssistDispersedValIdTable(Table<String, String, Map<String, Set<Long>>> comAssistDispersedValIdTable) {
		this.comAssistDispersedValIdTable = comAssistDispersedValIdTable;
	}

	public Table<String, String, Map<String, Set<Long>>> getComAssistRangeValIdTable() {
		return comAssistRangeValIdTable;
	}

	public void setComAssistRangeValIdTable(Table<String, String, Map<String, Set<Long>>> comAssistRangeValIdTable) {
		this.comAssistRangeValIdTable = comAssistRangeValIdTable;
	}

	/**
	 * Returns the permission result fetched in the constructor for the ACCT permission type.
	 */
	public HasPermOrgResult getAllPermOrgIdSet() {
		return permOrgResult;
	}

	/**
	 * Returns the display name fetched in the constructor for the ACCT permission type.
	 */
	public String getPermName() {
		return permName;
	}
}
