/*
 * Fetches general-ledger balances for a batch of formulas and credits each balance row to the
 * formulas whose account, currency, assist and counterpart-assist keys it matches. The add methods
 * collect orgs, currencies, account numbers, leaf accounts, fetch types, flex groups and
 * per-formula counterpart-assist ID ranges before execute is called. execute calls queryBalance,
 * which merges the counterpart ranges into query filters and reads either the OLAP service or
 * BalanceQueryExecutor, then joins the assist-header datasets onto the hg column. Each resulting
 * row is turned into an AcctKeyObject per flex group and a set of AssistKeyObjects from
 * counterpart-assist subsets, and these select the cells of formulasTable that receive the row.
 */
package kd.fi.gl.acct.action;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.collect.Table.Cell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.acct.buildparam.AssistIdCollectionType;
import kd.fi.gl.acct.buildparam.AssistWrap;
import kd.fi.gl.acct.combination.AssistCombination;
import kd.fi.gl.acct.combination.IBiz;
import kd.fi.gl.acct.context.AcctKeyObject;
import kd.fi.gl.acct.context.AssistKeyObject;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;
import kd.fi.gl.acct.param.FormulaParam;
import kd.fi.gl.acct.param.ReClassNumberIDParam;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.GLUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 取数引擎任务
 *
 */
public class QueryTask {
	private long bookTypeId;
	private long startPeriodId;
	private long endPeriodId;
	private long accountTableId;
	/**
	 * Supplies, through getFlexToIDHgSet, one dataset per flex keyed by hg that balJoinAssist
	 * joins onto the balance rows; it is also handed to the OLAP query.
	 */
	private ReClassNumberIDParam param;
	/**所有辅助项Flex**/
	private Set<String> allFlexs;
	/**
	 * 取数时是否根据对方辅助项刷选账户值
	 */
	private boolean isFilterByComAssist = true;
	/**
	 * Row key is currency plus assist values (built in buildKeyByRow), column key is account
	 * number plus a counterpart-assist subset (built in buildComAssistKey); each cell holds the
	 * formulas that a matching balance row is added to.
	 */
	private Table<AcctKeyObject, AssistKeyObject, Set<FormulaParam>> formulasTable;
	/**
	 * Only stored and returned through its accessors; nothing in this class reads it.
	 */
	private Set<FormulaParam> allFormulas = new HashSet<>(8);
	/**
	 * Each inner set is one group of flex field names; execute builds one row key per group for
	 * every balance row.
	 */
	private Set<Set<String>> valFlexsSet = new HashSet<>(64);
	private Set<Long> orgIds = new HashSet<>(8);
	private Set<Long> currencyIds = new HashSet<>(8);
	private Set<String> acctNumbers = new HashSet<>(128);
	private Set<Long> leafAcctIds = new HashSet<>(128);
	/**
	 * queryBalance takes only the first element from iteration to decide sub-PL and reclass
	 * handling, but passes the whole set when choosing the amount fields.
	 */
	private Set<String> fetchTypes = new HashSet<>(64);
	/**
	 * 对方辅助项取值ID过滤
	 */
	private Map<String, Set<Long>> comAssistIdMap = new HashMap<>(8);
	/**
	 * 引擎中公式的相同对方辅助项ID过滤合集
	 */
	private Set<Map<String, Set<Long>>> allComAssistIdMapSet = new HashSet<>(8);
	
	private static final Log LOG = LogFactory.getLog(QueryTask.class);
	private static final String ACCTLOG = "ACCT GETBALANCE WATCH LOG -QueryTask-: ";
	
	/**
	 * Empties every formula set in the table and then drops the table; the sets are the same
	 * objects the table was built with, so any other holder sees them emptied too, and execute
	 * needs a new table through setMap afterwards.
	 */
	public void clear() {
		if(formulasTable != null) {
			for (Cell<AcctKeyObject, AssistKeyObject, Set<FormulaParam>> table : formulasTable.cellSet()) {
				table.getValue().clear();
			}
			formulasTable.clear();
			formulasTable = null;
		}
	}

	/**
	 * Stores the table, param and flex set by reference; later changes by the caller are visible
	 * to this task.
	 */
	public QueryTask(long bookTypeId, long startPeriodId, long endPeriodId, long accountTableId,
			Table<AcctKeyObject, AssistKeyObject, Set<FormulaParam>> formulasTable, ReClassNumberIDParam param, Set<String> allFlexs) {
		super();
		this.bookTypeId = bookTypeId;
		this.startPeriodId = startPeriodId;
		this.endPeriodId = endPeriodId;
		this.accountTableId = accountTableId;
		this.formulasTable = formulasTable;
		this.param = param;
		this.allFlexs = allFlexs;
	}

	
	@SdkDeprecated
	public long getBookTypeId() {
		return bookTypeId;
	}
	public void setBookTypeId(long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}
	public long getStartPeriodId() {
		return startPeriodId;
	}
	public void setStartPeriodId(long startPeriodId) {
		this.startPeriodId = startPeriodId;
	}
	public long getEndPeriodId() {
		return endPeriodId;
	}
	public void setEndPeriodId(long endPeriodId) {
		this.endPeriodId = endPeriodId;
	}
	
	@SdkDeprecated
	public long getAccountTableId() {
		return accountTableId;
	}
	public void setAccountTableId(long accountTableId) {
		this.accountTableId = accountTableId;
	}
	/**
	 * Despite the name, returns the formula table itself, not a copy.
	 */
	public Table<AcctKeyObject, AssistKeyObject, Set<FormulaParam>> getMap() {
		return formulasTable;
	}
	public void setMap(Table<AcctKeyObject, AssistKeyObject, Set<FormulaParam>> table) {
		this.formulasTable = table;
	}
	
	public void addOrgIds(long orgId) {
		orgIds.add(orgId);
	}
	
	public void addCurrencyIds(long currencyId) {
		currencyIds.add(currencyId);
	}
	
	public void addAcctNumbers(Set<String> acctNumbers) {
		this.acctNumbers.addAll(acctNumbers);
	}
	
	public void addLeafAcctIds(Set<Long> leafAccts){
		this.leafAcctIds.addAll(leafAccts);
	}
	
	public void addFetchTypes(String fetchType) {
		fetchTypes.add(fetchType);
	}
	
	public void addValFlexsSet(Set<Set<String>> valFlexsSet) {
		this.valFlexsSet.addAll(valFlexsSet);
	}

	/**
	 * 解析公式时记录每个对方辅助项及其辅助项值ID范围，供取数构建对方辅助项过滤条件
	 */
	public void addComAssistIdMap(Map<String, Set<Long>> comAssistIdMap) {
		// One formula without counterpart restriction turns filtering off for the whole task;
		// nothing in this class sets the flag back to true.
		if(Objects.isNull(comAssistIdMap) || comAssistIdMap.isEmpty()) {
			this.isFilterByComAssist = false;
			return;
		}
		// Equal maps from different formulas collapse to one entry because the holder is a
		// HashSet.
		this.allComAssistIdMapSet.add(comAssistIdMap);
	}

	public void execute() {
		PerformanceWatch watch = new PerformanceWatch(QueryTask.class, "execute", true);
		watch.start(ACCTLOG + "orgIds+bookTypeId " + orgIds + bookTypeId + " execute queryBalance ");
		// Needs at least one currency id, since an empty set makes next() throw; only the first id
		// is examined, and 0 means base currency, so currency is neither selected nor put into the
		// keys.
		boolean isBaseCurrency = currencyIds == null || currencyIds.iterator().next() == 0L;
		boolean isExistCollectionType = AssistIdCollectionType.isExistCollectionType();
		// Runs outside the try, so a failing query leaves no dataset to close.
		DataSet ds = queryBalance(isBaseCurrency);
		try {
			if(DebugTrace.enable()){
                printFormulaTable(formulasTable); //打印公式取数table
            }
			watch.stop();
			watch.start(ACCTLOG + "orgIds+bookTypeId " + orgIds + bookTypeId + " execute queryBalance match balance valFlexsSet size " + valFlexsSet.size());
			//按公式取数table结构，将查询的余额附值到公式中
			for (Row row : ds) {
				String acctNum = row.getString("account");
				for (Set<String> assistSet : valFlexsSet) {
					// Takes the row's value of each flex in the group, e.g. group {a, b} on a row
					// with a=10, b=20 gives {a=10, b=20}, which becomes the row key for that
					// group.
					Map<String, Object> assgrpMap = new HashMap<>(assistSet.size());
					for (String flex : assistSet) {
						assgrpMap.put(flex, row.get(flex));
					}
					AcctKeyObject key = buildKeyByRow(row, assgrpMap, isBaseCurrency);
                    // 根据关联账户取公式
                    Map<AssistKeyObject, Set<FormulaParam>> comAssistKeyToFormulaMap = formulasTable.row(key);
                    Set<AssistKeyObject> assistKeySet = buildComAssistKey(row, acctNum);
                    // A set, so a formula reachable through several counterpart subsets receives
                    // the row only once.
                    Set<FormulaParam> legalFormulaSet = new HashSet<>(8);
                    if(Objects.nonNull(comAssistKeyToFormulaMap)){
                        for(AssistKeyObject comAssistKey : assistKeySet){
                            Set<FormulaParam> ps = comAssistKeyToFormulaMap.get(comAssistKey);
                            if (CollectionUtils.isNotEmpty(ps))
                                legalFormulaSet.addAll(ps);
                        }
                    }
					for (FormulaParam formula : legalFormulaSet) {
						formula.addValue(row);
					}
					
					// Gives formulas keyed by collection types a share of the row as well as those
					// keyed by the plain assist IDs.
					if (isExistCollectionType) {
						collectTypeSum(assgrpMap, row, isBaseCurrency, assistKeySet);
					}
				}
			}
		}finally {
			if (ds != null) {
				ds.close();
			}
		}
		watch.stop();
		LOG.info(watch.show());
	}
	
	/**
	 * Maps each flex value in the group to the collection types containing it, then lets
	 * AssistCombination.parts pass back candidate maps; each candidate becomes a row key whose
	 * cells, under every counterpart key, get the row added.
	 */
	private void collectTypeSum(Map<String, Object> assgrpMap, Row row, boolean isBaseCurrency, Set<AssistKeyObject> assistKeySet) {
		Map<String, Set<AssistIdCollectionType>> assgrpCollectionTypeMap = new HashMap<>(assgrpMap.size());
		for (Map.Entry<String, Object> assistTypeIdEntry : assgrpMap.entrySet()) {
			String flex = assistTypeIdEntry.getKey();
			// Assumes the flex columns hold Long values; any other type throws ClassCastException.
			Long value = (Long)assistTypeIdEntry.getValue();
			// Stopping here leaves the map short, so the size check below fails and the row adds
			// nothing; e.g. group {a, b} with a null gives size 0 against 2.
			if(value == null)
				break;
			Set<AssistIdCollectionType> collectionTypes = AssistIdCollectionType.findByAssistTypeAndId(flex, value);
			if (collectionTypes.isEmpty())
				break;
			assgrpCollectionTypeMap.put(flex, collectionTypes);
		}
		if (assgrpCollectionTypeMap.size() == assgrpMap.size()) {
			List<Map<String, AssistIdCollectionType>> candidates = new ArrayList<>(1);
			AssistCombination.parts(assgrpCollectionTypeMap, new IBiz() {
				public void deal(Map params) {
					candidates.add(params);
				}
			});

			for (Map<String, AssistIdCollectionType> assistMap : candidates) {
				AcctKeyObject assistKey = buildKeyByRow(row, assistMap, isBaseCurrency);
				for (AssistKeyObject comAssistKey : assistKeySet) {
					Set<FormulaParam> ps = this.formulasTable.get(assistKey, comAssistKey);
					if(CollectionUtils.isEmpty(ps))
						continue;
					for (FormulaParam p : ps) {
						p.addValue(row);
					}
				}
			}

		}
	}

    /**
     * 构建对方辅助项键值对
     */
    private Set<AssistKeyObject> buildComAssistKey(Row row, String acctNumber){
        // Reads every counterpart-assist column of the row and builds one key per subset of them,
        // so a formula restricted on only some of these assists still matches.
        Set<AssistKeyObject> assistKeySet = new HashSet<>(8);
        Set<Map<String, Object>> comAssistKeySet = new HashSet<>(8);
        Map<String, Long> comAssistKeyToIdMap = new HashMap<>(8);
        for(String comAssistKey : this.comAssistIdMap.keySet()){
            long comAssistValueId = row.getLong(comAssistKey);
            comAssistKeyToIdMap.put(comAssistKey, comAssistValueId);
        }

        // Sizes 0 through k inclusive; with counterpart keys {x, y} this yields {}, {x}, {y} and
        // {x, y}, four column keys, the empty one matching formulas with no counterpart
        // restriction.
        for(int i = 0; i <= comAssistKeyToIdMap.size(); i++) {
            this.combinationSelect(comAssistKeyToIdMap, i, comAssistKeySet);
        }
        
        for(Map<String, Object> comAssistMap : comAssistKeySet){
            AssistKeyObject assistKey = AssistKeyObject.retrievalFromCacheOrBuild(acctNumber, comAssistMap);
            assistKeySet.add(assistKey);
        }

        return assistKeySet;
    }
    
    private AcctKeyObject buildKeyByRow(Row row, Map<String, ? extends Object> assgrpMap, boolean isBaseCurrency) {
    	AssistWrap assistWrap = AssistWrap.retrievalAssistWrapFromCacheOrBuild(assgrpMap);
    	// Base currency rows are keyed with currency 0, matching the check made in execute.
    	long currencyId = isBaseCurrency ? 0 : row.getLong("currency");
    	AcctKeyObject key = AcctKeyObject.retrievalFromCacheOrBuild(currencyId, assistWrap);
    	return key;
    }

	private DataSet queryBalance(boolean isBaseCurrency) {
		// Throws NoSuchElementException if no fetch type was added.
		String fetchField = fetchTypes.iterator().next();
		boolean isSubPL = BCMBalanceIndexParam.getSubPlFetchType().contains(fetchField);
		Set<String> sumFileds = new HashSet<>();
		sumFileds.addAll(BCMBalanceIndexParam.getBalanceFieldsByFetchType(fetchTypes, isBaseCurrency));

		QueryParam queryParam = new QueryParam();
		queryParam.setSpecialAccount(false);
		queryParam.setSubstractPL(isSubPL);
		// With header flexes present, the account filter becomes the leaf accounts that carry all
		// those flexes instead of the numbers the formulas gave.
		if (acctNumbers != null && !acctNumbers.isEmpty()) {
			dealLeafAcctNumbers();
			queryParam.setOnlyLeafAcctBal(false);
			queryParam.setAccountFilter(new QFilter("number", "in", acctNumbers));
		}
		if (!isBaseCurrency) {
			queryParam.setCurrencyIds(currencyIds.toArray(new Long[0]));
		}
		// Must run before the filters are built and before comAssistIdMap keys are added to the
		// selected fields, since both read the merged map.
		initAllComAssistValueId();
		if(this.isFilterByComAssist) {
			List<QFilter> comAssistFilterList = this.buildComAssistFilters();
			if(queryParam.getCustomFilter() == null) {
				queryParam.setCustomFilter(comAssistFilterList);
			} else {
				queryParam.getCustomFilter().addAll(comAssistFilterList);
			}
		}

		boolean isReclass = BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchField);

		Set<String> balFields = new HashSet<>();
		balFields.add("org");
		if (!isBaseCurrency) {
			balFields.add("currency");
		}
		// Aliased so rows expose the account number under "account", which execute reads.
		balFields.add("account.number account");
		// The assist group is selected as hg because balJoinAssist joins the per-flex datasets on
		// that column.
		if (isReclass || allFlexs.size() > 0) {
			balFields.add("assgrp hg");
		}
		balFields.addAll(sumFileds);
		// Counterpart-assist columns are selected so buildComAssistKey can read them from each
		// row.
		balFields.addAll(comAssistIdMap.keySet());
		// HashSet.toString gives "[a, b]"; cutting the brackets leaves the comma-separated field
		// list, in no fixed order.
		String selFields = balFields.toString();
		selFields = selFields.substring(1, selFields.length() - 1);
		if(DebugTrace.enable()) {
			LOG.info("QueryTask_queryBalance : selFields = " + selFields);
			LOG.info("QueryTask_queryBalance : queryParam = " + queryParam);
		}
		PerformanceWatch watch = new PerformanceWatch(QueryTask.class, "queryBalance", true);
		watch.start(ACCTLOG + "orgIds+bookTypeId " + orgIds + bookTypeId + " BalanceQueryExecutor.getInstance ");
		// OLAP is skipped when reclass formulas use the hg style checked in isReclassByHg;
		// otherwise FormulaOlapTransService decides whether it is enabled.
		if (!isReclassByHg(isReclass) && FormulaOlapTransService.enableOlapQuery("", allFlexs, startPeriodId, endPeriodId, isSubPL)) {
			// 启用olap时从olap查询余额
			try {
				// The OLAP query takes flex columns directly instead of the hg group and a plain
				// account field instead of the alias.
				Set<String> olapBalFields = new HashSet<>(balFields);
				if (isReclass || allFlexs.size() > 0) {
					olapBalFields.remove("assgrp hg");
					olapBalFields.addAll(allFlexs);
				}
				olapBalFields.remove("account.number account");
				olapBalFields.add("account");
				String olapSelFields = String.join(",", olapBalFields);
				return FormulaOlapTransService.fixAcctQueryOlapBalance(olapSelFields, orgIds.toArray(new Long[0]), bookTypeId, accountTableId,
						startPeriodId, endPeriodId, currencyIds, leafAcctIds, allFlexs, comAssistIdMap, param);
			} catch (Throwable e) { // NOSONAR
				// Rethrown after logging, so a failing OLAP query never falls back to the balance
				// table.
				LOG.warn("error with olap query.", e);
				// 查询发生异常时直接抛出，不再查询余额表
				throw e;
			}
		}
		//查询Balance数据
		DataSet balSet = BalanceQueryExecutor.getInstance().getBalance(selFields, orgIds.toArray(new Long[0]),
				bookTypeId, accountTableId, startPeriodId, endPeriodId, queryParam);
		watch.stop();
		watch.start(ACCTLOG + "orgIds+bookTypeId " + orgIds + bookTypeId + " balJoinAssist accountTableId " + accountTableId);
		//关联表头辅助项编号
		balSet = this.balJoinAssist(balSet, sumFileds, isReclass);
		
		if(DebugTrace.enable()) {
			LOG.info(ACCTLOG + "QueryTask_queryBalance : balSet = " + DataSetHelper.printDataSet(balSet));
		}
		watch.stop();
		LOG.info(watch.show());
		return balSet;
	}

	private boolean isReclassByHg(boolean isReclass) {
		if (isReclass && !formulasTable.isEmpty()) {
			Cell<AcctKeyObject, AssistKeyObject, Set<FormulaParam>> cell = formulasTable.cellSet().iterator().next();
			// Inspects only the first cell of the table and reports true if any of its formulas
			// maps a leaf account to style value 3.
			return cell.getValue().stream().anyMatch(x -> x.getLeafAcctToStyleMap().entrySet().stream().anyMatch(s -> s.getValue() == 3));
		}
		return false;
	}

	/**
	 * 处理根据辅助项表头取末级科目号码
	 */
	private void dealLeafAcctNumbers() {
		// Without header flexes the formula account numbers are kept; otherwise they are replaced,
		// and an empty leaf-account set leaves none.
		if(allFlexs.isEmpty()) {
			return;
		}
		Set<String> allAcctNumbers = this.getAcctMumbersByFlexFields();
		acctNumbers.clear();
		acctNumbers.addAll(allAcctNumbers);
	}

	/**
	 * 余额表关联表头辅助项编号
	 * @param balSet 余额表
	 * @param sumFileds 余额表数字字段
	 * @param isReclass 是否查询重分类
	 */
	private DataSet balJoinAssist(DataSet balSet, Set<String> sumFileds, boolean isReclass) {
		// Left-joins each flex dataset onto the balance rows by hg, then, for reclass queries,
		// collapses rows that differ only in hg by summing the amount fields.
		PerformanceWatch watch = new PerformanceWatch(QueryTask.class, "balJoinAssist", true);
		Set<String> flexFields = new HashSet<>();
		for (String flex : allFlexs) {
			if (null == param.getFlexToIDHgSet().get(flex)) {
				// A flex without a dataset empties the result with an always-false filter, so no
				// formula gets values; the loop stops, and if this is the first flex no grouping
				// follows either.
				balSet = balSet.filter("1!=1");
				break;
			}
			watch.start(ACCTLOG + "orgIds+bookTypeId " + orgIds + bookTypeId + " balJoinAssist flex " + flex);
			// Copied because joining consumes the dataset, and the original stays in param.
			DataSet assistSet = param.getFlexToIDHgSet().get(flex).copy();
			List<String> balFields = GLUtil.getDataSetCols(balSet);
			flexFields.add(flex);
			List<String> assistList = GLUtil.getDataSetCols(assistSet);
			assistList.remove("hg");
			if(DebugTrace.enable()) {
				LOG.info(String.format("%s QueryTask_queryBalance : balSet = %s", ACCTLOG, DataSetHelper.printDataSet(balSet)));
				LOG.info(String.format("%s QueryTask_queryBalance : assistSet = %s", ACCTLOG, DataSetHelper.printDataSet(assistSet)));
			}
			// Keeps every balance column plus the flex dataset's columns other than hg, so hg is
			// not duplicated.
			balSet = balSet.join(assistSet, JoinType.LEFT).on("hg", "hg").select(balFields.toArray(new String[0]), assistList.toArray(new String[0])).finish();
			watch.stop();
		}

		if (isReclass && !flexFields.isEmpty()) {
			watch.start(ACCTLOG + "orgIds+bookTypeId " + orgIds + bookTypeId + " balJoinAssist isReclass groupBy ");
			List<String> balFields = GLUtil.getDataSetCols(balSet);
			balFields.removeAll(sumFileds);
			balFields.remove("hg");
			// Groups by every column except amounts and hg; e.g. two rows with the same org,
			// account and flex values but different hg and amounts 5 and 7 become one row with 12.
			GroupbyDataSet gDataSet = balSet.groupBy(balFields.toArray(new String[0]));
			for (String sumField : sumFileds) {
				gDataSet.sum(sumField);
			}
			balSet = gDataSet.finish();
			watch.stop();
		}
		LOG.info(watch.show());
		return balSet;
	}
	
	/**根据辅助项表头信息，查询最终需要取数的末级科目列表*/
	public Set<String> getAcctMumbersByFlexFields() {
		//查询末级科目列表获取查询Balance使用的参数-末级科目编码列表
		if(leafAcctIds.isEmpty()) {
			return new HashSet<>();
		}
		//查询辅助项的类型id
		DynamicObjectCollection acttypeColl = QueryServiceHelper.query("bd_asstacttype", "id,flexfield", new QFilter("flexfield", "in", allFlexs).toArray());
		Map<String, Long> typeMap = new HashMap<>();
		for(DynamicObject acttype : acttypeColl) {
			typeMap.put(acttype.getString("flexfield"), acttype.getLong("id"));
		}
		StringBuffer sql = new StringBuffer();
        sql.append("select a.fnumber from T_BD_Account a ");
        StringBuffer where = new StringBuffer();
        where.append(" WHERE a.faccounttableid = ? ");
        // Parameter order must follow placeholder order: account table id, then each leaf account
        // id, then one type id per flex join.
        List<Long> sp = new ArrayList<>(allFlexs.size());
        sp.add(accountTableId);
        
        //末级科目
        where.append(" AND a.fid in (");
        // leafAcctIds is non-empty here thanks to the early return, so the list has at least one
        // placeholder and the trailing comma removal is valid.
        for(Long acctId : leafAcctIds) {
        	where.append("?,");
        	sp.add(acctId);
        }
        where = where.deleteCharAt(where.length() - 1);
        where.append(')');
        
        Set<String> acctNumbers = new HashSet<>(32);
        int i = 1;
        // One inner join per flex (a1, a2, …), each pinned to that flex's type id, so only
        // accounts carrying every header flex survive; a flex with no type record binds null and
        // matches no account.
        for (String s : allFlexs) {
            sql.append(" INNER JOIN T_BD_AccountAsstActItem a").append(i).append(" ON a.fid=a").append(i).append(".fid");
            where.append(" and a").append(i).append(".fasstactitemid = ? ");
            sp.add(typeMap.get(s));
            i++;
        }
        try (DataSet dataSet = DB.queryDataSet("getAcctMumbersByFlexFields", DBRoute.of("gl"), sql.append(where).toString(), sp.toArray())) {
            while(dataSet.hasNext()) {
            	acctNumbers.add(dataSet.next().getString("fnumber"));
            }
        }
        return acctNumbers;
	}
	
	/**
	 * 构建对方辅助项过滤条件
	 */
	private List<QFilter> buildComAssistFilters(){
        // An empty ID set means the counterpart assist is unrestricted, so no filter is added for
        // it.
        List<QFilter> comAssistFilterList = new ArrayList<>(8);
        for(Entry<String, Set<Long>> comAssistIdEntry : this.comAssistIdMap.entrySet()){
            String comAssistKey = comAssistIdEntry.getKey();
            Set<Long> comAssistIdSet = comAssistIdEntry.getValue();
            if(CollectionUtils.isNotEmpty(comAssistIdSet)){
                comAssistFilterList.add(new QFilter(comAssistKey, "in", comAssistIdSet));
            }
        }
        
        return comAssistFilterList;
    }
	
	/** 返回指定长度的不重复组合,即组合中的每个元素不能有重复的<BR>
	 *
	 * @param dataMap 源数据map键Key为对方辅助项编码,值为该对方辅助项的辅助项值Id
	 * @param n 组合数量
	 * @param resultMap 保存每组合法组合数据的列表
	 */
	private void combinationSelect(Map<String, Long> dataMap, int n, Set<Map<String, Object>> resultMap) {		
		//数据源,即对方辅助项编码去重列表
		String[] comAssistKeys = dataMap.keySet().toArray(new String[0]);
        // Walks the keys in array order from index 0 with an empty selection; the temporary map is
        // reused and copied only when saved.
        this.combinationSelect(dataMap, comAssistKeys, n, 0, new HashMap<String, Object>(n), resultMap);
    }
	
	/**
	 *
	 * @param dataMap 源数据map键Key为对方辅助项编码,值为该对方辅助项的辅助项值Id
	 * @param keys 对方辅助项编码列表
	 * @param resultLen 组合数量
	 * @param dataIndex 本次开始选择的下标
	 * @param tempResultMap 当前已选择的组合
	 * @param resultMap 保存每组合法组合数据的列表
	 */
	private void combinationSelect(Map<String, Long> dataMap, String[] keys, int resultLen, int dataIndex, Map<String, Object> tempResultMap, Set<Map<String, Object>> resultMap) {
		// Once resultLen keys are chosen the selection is saved; with resultLen 0 the empty map is
		// saved at once.
		int resultCount = tempResultMap.size() + 1;
        if(resultCount > resultLen){ // 全部选择完时,保存当前组合
        	resultMap.add(new HashMap<>(tempResultMap));
        } else { // 递归选择下一个
            // The upper bound leaves room for the picks still needed; with 3 keys and resultLen 2,
            // the first level tries indexes 0 and 1, and the second level from index 0 tries 1 and
            // 2, giving {k0,k1}, {k0,k2}, {k1,k2}.
            for(int i = dataIndex; i < keys.length + resultCount - resultLen; i++) {
            	tempResultMap.put(keys[i], dataMap.get(keys[i]));
            	this.combinationSelect(dataMap, keys, resultLen, i + 1, tempResultMap, resultMap);
            	// Removing the key after recursion lets the next loop index build a different
            	// selection on the same map.
            	tempResultMap.remove(keys[i]);
            }
        }
	}
	
	/**
	 * 打印公式取数table
	 * @param formulasTable 公式取数table
	 */
	private void printFormulaTable(Table<AcctKeyObject, AssistKeyObject, Set<FormulaParam>> formulasTable) {
		// Replaces each formula set with the formulas' keys so the log shows compact values.
		Table<Object, Object, Object> formulaLogTable = HashBasedTable.create();
		for (Cell<AcctKeyObject, AssistKeyObject, Set<FormulaParam>> formulasCell : formulasTable.cellSet()) {
			AcctKeyObject rowKey = formulasCell.getRowKey();
			AssistKeyObject columnKey = formulasCell.getColumnKey();
			List<String> values = formulasCell.getValue().stream().map(FormulaParam::getKey).collect(Collectors.toList());
			formulaLogTable.put(rowKey, columnKey, values);
		}
		LOG.info("QueryTask_printFormulaTable formulasTable : " + formulaLogTable);
	}
	
	/**
	 * 将当前取值查询任务中同一对方辅助项的所有辅助项值Id合并，保证当前查询任务中所有公式取值在一次取数过程中取完balance数据
	 */
	private void initAllComAssistValueId() {
		// 取所有对方辅助项编码的合并
		Set<String> allComAssistKeySet = new HashSet<>(8);
		// Merges every formula's counterpart ranges into comAssistIdMap, e.g. x:{1,2} and x:{3}
		// give x:{1,2,3}, while a formula lacking x makes x empty, meaning unfiltered.
		for (Map<String, Set<Long>> comAssistIdMap : this.allComAssistIdMapSet) {
			allComAssistKeySet.addAll(comAssistIdMap.keySet());
		}
		for (Map<String, Set<Long>> comAssistIdMap : this.allComAssistIdMapSet) {
			for (String comAssistKey : allComAssistKeySet) {
				Set<Long> allComAssistValueIdSet = this.comAssistIdMap.get(comAssistKey);
			    Set<Long> comAssistValueIdSet = comAssistIdMap.getOrDefault(comAssistKey, new HashSet<>(8));
			    // 任一公式对该对方辅助项无ID限制时，置为空集合，即不按该对方辅助项过滤
			    if(allComAssistValueIdSet == null){
			    	// The first seen set is stored as is, so later merges add into that same set
			    	// object.
			    	this.comAssistIdMap.put(comAssistKey, comAssistValueIdSet);
			    } else if(allComAssistValueIdSet.isEmpty() || comAssistValueIdSet.isEmpty()) {
			    	// Once empty the entry stays empty, because later passes take this branch
			    	// again, so iteration order does not change the result.
			    	this.comAssistIdMap.put(comAssistKey, Collections.emptySet());
			    } else {
			    	allComAssistValueIdSet.addAll(comAssistValueIdSet);
			    }
			}
		}
	}

	public Set<FormulaParam> getAllFormulas() {
		return allFormulas;
	}

	public void setAllFormulas(Set<FormulaParam> allFormulas) {
		this.allFormulas = allFormulas;
	}
}
