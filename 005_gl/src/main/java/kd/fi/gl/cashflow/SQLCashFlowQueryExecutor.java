/*
 * Computes cash flow figures from gl_cashflow records for a set of organisations, one book type
 * and a period range. Cash flow item filters are first turned into the item masterids of the
 * chosen items and all their descendants. The instance fields LEAFCFITEMIDS, CFITEMIDS and
 * ALLCFITEMSET hold that result, so parseFilter must run before the private getCashFlow reads
 * them. The records are then grouped with conditional sums per period window, and amounts are
 * rolled up to parent items when cfitem is selected. When yearamount is in the result, a computed
 * profit item row is added or merged for each organisation.
 */
package kd.fi.gl.cashflow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.DataSetUtils;
import kd.fi.gl.util.GLUtil;

class SQLCashFlowQueryExecutor extends CashFlowQueryExecutor {
	private static final String AMOUNT = "amount";// 本期
	private static final String YEAR_AMOUNT = "yearamount";// 本年累计
	/**
	 * Columns read for every item lookup: pmasterid links a row to its parent's masterid for the
	 * roll-up, and direction drives the sign flip.
	 */
	private static final String CFITEM_SELECTOR = "id,number, masterid, parent.masterid pmasterid, isleaf, direction";
	// 现金流量项目的叶子节点ID的集合
	private Set<Long> LEAFCFITEMIDS = new HashSet<>();
	// 过滤出的现金流量项目集合
	private Set<Long> CFITEMIDS = new HashSet<>();
	// 所有的现金流量项目
	private DataSet ALLCFITEMSET;
	
	/**
	 * Marks each output row as an original row (true) or a roll-up row made by accountSum (false).
	 */
	private static final String TAG_LEAF = "_tag_leaf";
	Log LOG =LogFactory.getLog(SQLCashFlowQueryExecutor.class);
	
	/**
	 * Validates the range and builds the filters, then queries with the standard gl_cashflow
	 * entity type (a null entity).
	 */
	@Override
	public DataSet getCashFlow(String algoKey, String selector, long[] orgIds, long bookTypeId, long beginPeriodId, long endPeriodId, QFilter[] filter) {
		checkPeriod(beginPeriodId, endPeriodId);
		List<QFilter> qF = buildFilter(orgIds, bookTypeId, endPeriodId, filter);
		return getCashFlow(algoKey, selector, qF.toArray(new QFilter[qF.size()]), beginPeriodId, endPeriodId, null);
	}
	
	@Override
	public DataSet getCashFlowEntity(String algoKey, String selector, long[] orgIds, long bookTypeId, long beginPeriodId,
                                     long endPeriodId, QFilter[] filter, MainEntityType cashflowEntity) {
		checkPeriod(beginPeriodId, endPeriodId);
		List<QFilter> qF = buildFilter(orgIds, bookTypeId, endPeriodId, filter);
		return getCashFlow(algoKey, selector, qF.toArray(new QFilter[qF.size()]), beginPeriodId, endPeriodId,cashflowEntity);
	}
	
	private void checkPeriod(long beginPeriod, long endPeriod) {
		if (beginPeriod > endPeriod) // 开始期间不能大于结束期间
			throw new GLException(GLErrorCode.beginPeriodCantMoreThanEndPeriod);
	}
	
	/**
	 * Combines the fixed book type, organisation and period filters with the caller's filters,
	 * which are rewritten by parseFilter.
	 */
	private List<QFilter> buildFilter(long[] orgIds, long bookTypeId, long endPeriodId, QFilter[] filters) {
		List<QFilter> qF = buildFilter(orgIds, bookTypeId, endPeriodId);
		if (filters != null) {
			// Only the first organisation is passed on, so the base-data visibility of the
			// expanded items is judged for that organisation alone.
			List<QFilter> parseFilters = parseFilter(filters, orgIds[0], endPeriodId);
			qF.addAll(parseFilters);
		}
		return qF;
	}
	
	/**
	 * Passes filters on other properties through unchanged; filters on cfitem are dropped and
	 * replaced by one filter on the expanded set of item masterids.
	 */
	private List<QFilter> parseFilter(QFilter[] filters, long orgId, long endPeriodId) {
		List<QFilter> list = new ArrayList<>();
		List<QFilter> cashFlowList = new ArrayList<>();
		
		// 按现金流量项目切分条件集合
		for (QFilter filter : filters) {
			if (filter != null) {
				if (filter.getProperty().startsWith("cfitem")) {
					String cfitemProperty = filter.getProperty();
					String refField = "";
					if ("cfitem".equals(cfitemProperty)) {
						refField = "id";
					} else {
						// Strips the seven-character "cfitem." prefix, so a filter on
						// "cfitem.number" becomes a filter on "number" of gl_cashflowitem.
						refField = cfitemProperty.substring(7);
					}
					
					cashFlowList.add(new QFilter(refField, filter.getCP(), filter.getValue()));
				} else {
					list.add(filter);
				}
			}
		}
		
		if (!cashFlowList.isEmpty()) {
			// The item filters are applied to gl_cashflowitem itself, and only items valid at the
			// end date of endPeriodId are kept.
			DataSet cfitemIDSet = getCashFlowItem(CFITEM_SELECTOR, cashFlowList.toArray(new QFilter[0]), endPeriodId);

            for (Row row : cfitemIDSet) {
				CFITEMIDS.add(row.getLong("id"));
			}
			
			// Reloads the matched items by id to get the full CFITEM_SELECTOR columns that
			// getAllLeafCfitem reads.
			DataSet cfitemSet = getCashFlowItem(CFITEM_SELECTOR, new QFilter[] { new QFilter("id", "in", CFITEMIDS) },
					endPeriodId);

			// The copy seeds the union of all levels, while the original is consumed row by row as
			// the first level.
			DataSet allLeafSet = getAllLeafCfitem(cfitemSet.copy(), cfitemSet, endPeriodId);
			
			if (null != allLeafSet) {
				QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
				Set<Long> idSet = new HashSet<Long>(64);
                for (Row row : allLeafSet) {
					idSet.add(row.getLong("id"));
				}
				// Keeps only the collected items that are visible to the organisation under the
				// base-data filter.
				DataSet allCFSet = getCashFlowItem(CFITEM_SELECTOR,
						new QFilter[] { baseFilter, new QFilter("id", "in", idSet) }, endPeriodId);

				List<String> allLeafList = getFieldsByDs(allCFSet);
				// Grouping on every column removes duplicate rows, since an item can be reached at
				// more than one level of the union.
				ALLCFITEMSET = allCFSet.groupBy(allLeafList.toArray(new String[0])).finish();
				
				// The masterids cover the chosen items and every descendant found, so records on
				// any of them pass the cash flow query.
				if (!LEAFCFITEMIDS.isEmpty()) { // 补上用户直接选择的现金流量项目
					QFilter filter = new QFilter("cfitem", "in", LEAFCFITEMIDS);
					list.add(filter);
				}
			}			
		}
		
		return list;
	}

	/**
	 * 多层级的现金流量项目查询后汇总
	 * @param cashFlowData 现金流量主数据
	 * @param groupSelectMap 现金流量项目在主数据集中别名的映射
	 * @return 汇总的后的现金流量数据
	 */
	private DataSet sumCfitemData(DataSet cashFlowData,Map<String,String> groupSelectMap) {
		// Numeric BigDecimal columns become sums and every other column becomes a grouping key;
		// cfitem is left out of the left-side columns because each join level replaces it.
		Field[] fields = cashFlowData.getRowMeta().getFields();
		Set<String> sumFieldSet = new HashSet<String>();
		Set<String> groupFieldSet = new HashSet<String>();
		List<String> selectSet = new ArrayList<String>(fields.length);
		Set<String> leftSelectSet = new HashSet<String>();
		for (Field field : fields) {
			String name = field.getName().toLowerCase();
			selectSet.add(name);
			if(!"cfitem".equalsIgnoreCase(name)) {
				leftSelectSet.add(name);
			}
			if (field.getDataType() instanceof BigDecimalType) {
				sumFieldSet.add(name);
			} else {
				groupFieldSet.add(name);
			}
		}
		String[] groupFields = groupFieldSet.toArray(new String[0]);
		String[] sumFields = sumFieldSet.toArray(new String[0]);
		String[] selector = selectSet.toArray(new String[0]);
		// 上下级方向不同时需要取反后再累加
		return accountSum(cashFlowData, groupFields, sumFields, selector, leftSelectSet, groupSelectMap);
	}
	/**
	 * Walks up the item tree one level per pass, moving each row's amounts to its parent and
	 * unioning every level's result. A pass ends the loop when no row has a parent found in
	 * ALLCFITEMSET. Rows are only carried upward within the item subtrees collected by
	 * parseFilter.
	 */
	private DataSet accountSum(DataSet cashFlowData, String[] groupFields,String[] sumFields,String[] selector,Set<String> leftSelector,
			Map<String, String> groupSelectMap) {
		DataSet pacctDataSet = cashFlowData;
		DataSet sumDataSet = null;
		
		String cfitemAlias = groupSelectMap.get("cfitem");
		List<String> leftDc1 = new ArrayList<>();
		leftDc1.addAll(leftSelector);
		// The child's direction is renamed direction1 so the parent's direction can be read under
		// the name direction in the second join.
		leftDc1.removeIf(x->x.equals("direction"));
		leftDc1.add("direction direction1");
		leftDc1.add(cfitemAlias);
		while (true) {
			// Replaces cfitem with the parent masterid; top-level items have parent 0 and are
			// dropped.
			DataSet ds = pacctDataSet.copy()
					.join(ALLCFITEMSET.copy(), JoinType.INNER).on(cfitemAlias, "masterid")
			        .select(leftSelector.toArray(new String[0]), new String[] { "pmasterid "+cfitemAlias }).finish().filter(cfitemAlias+"!=0");
			if (!ds.hasNext()) {
				break;
			}
			// The second join looks up the new cfitem, the parent, so a parent outside
			// ALLCFITEMSET drops the row here.
			ds = ds.join(ALLCFITEMSET.copy(), JoinType.INNER).on(cfitemAlias, "masterid")
					.select(leftDc1.toArray(new String[0]), new String[] { "direction" }).finish().filter(cfitemAlias+"!=0");
			GroupbyDataSet group = ds.groupBy(groupFields);
			for (String sumField : sumFields) {
				// Amounts are negated only when the parent's direction is 'b' and the child's is
				// 'o'; for example, a child amount of 50 becomes -50 under such a parent.
				String sumStr =  "case when (direction='b' and direction1='o') then " + sumField + "*(-1) else " + sumField + " end";
				group.sum(sumStr, sumField);
			    
			}
			// Each level's output keeps the parent's direction, so the next pass compares the
			// grandparent with the parent.
			pacctDataSet = group.finish().select(selector);
			sumDataSet = sumDataSet == null? pacctDataSet :sumDataSet.union(pacctDataSet);
		}
		
		// Summing again merges the contributions that several descendants, coming from different
		// levels, made to the same ancestor.
		if(sumDataSet != null) {
			GroupbyDataSet group = sumDataSet.groupBy(groupFields);
			for (String sumField : sumFields) {
				group.sum(sumField);
			}
			sumDataSet = group.finish().select(selector);
			//补齐其他字段
			List<String> cols = GLUtil.getDataSetCols(cashFlowData);
			sumDataSet = sumDataSet.select(cols.toArray(new String[0]));
			return cashFlowData.addField("true", TAG_LEAF).union(sumDataSet.addField("false", TAG_LEAF));	
		}
		
		// No item had a parent to roll up into, so only the original rows are returned, tagged as
		// leaves.
		return cashFlowData.addField("true", TAG_LEAF);
	}

	/**
	 * Breadth-first descent through the item tree: each call records the masterids of the current
	 * level in LEAFCFITEMIDS and queries the children of its non-leaf rows. It recurses until a
	 * level has no children and returns the seed unioned with all levels.
	 */
	private DataSet getAllLeafCfitem(DataSet levelCfitemSet, DataSet dataSet, long endPeriodId) {
		Set<Long> pSet = new HashSet<Long>();
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			long masterId = row.getLong("masterid");
			LEAFCFITEMIDS.add(masterId);
			
			if (!row.getBoolean("isleaf")) {
				// Both id and masterid are collected because the parent link is matched against
				// this set.
				pSet.add(row.getLong("id"));
				pSet.add(masterId);
			}
		}
		
		QFilter qFilter = new QFilter("parent", "in", pSet);
		DataSet ds = getCashFlowItem(CFITEM_SELECTOR, new QFilter[] { qFilter }, endPeriodId);
		
		if (levelCfitemSet != null) {
			levelCfitemSet = levelCfitemSet.union(ds.copy());
		}
		
		if (ds.hasNext()) {
			return getAllLeafCfitem(levelCfitemSet, ds, endPeriodId);
		} else {
			return levelCfitemSet;
		}
	}
	
	/**
	 * Restricts any item query to versions valid at the period's end date: starting on or before
	 * it and ending after it.
	 */
	private DataSet getCashFlowItem(String sel, QFilter[] filters, long periodId) {
		Date periodEndDate = PeriodService.getEndDate(periodId);
		List<QFilter> filterList = new ArrayList<>(Arrays.asList(filters));
		filterList.add(new QFilter("startdate", "<=", periodEndDate));
		filterList.add(new QFilter("enddate", ">", periodEndDate));
		
		return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_cashflowitem", sel,
				filterList.toArray(new QFilter[0]), null);
	}

	/**
	 * The period filter has only an upper bound; the begin period is applied later inside the
	 * conditional sums.
	 */
	private List<QFilter> buildFilter(long[] orgIds, long bookTypeId, long endPeriodId) {
		List<QFilter> qF = new ArrayList<>();
		qF.add(new QFilter("booktype", "=", bookTypeId));
		qF.add(new QFilter("org", "in", orgIds));
		QFilter fPeriod = new QFilter("period", "<=", endPeriodId);
		qF.add(fPeriod);
		return qF;
	}
	
	/**
	 * Builds the selector, queries and groups the records, rolls up items, and finally merges the
	 * profit item amounts.
	 */
	private DataSet getCashFlow(String algoKey, String selector, QFilter[] filters, long beginPeriodId,
			long endPeriodId,MainEntityType cashflowEntity) {
        if (DebugTrace.enable()) {
            LOG.info(String.format("现金流量接口参数：selector:%s,filters:%s,beginPeriodId:%s,endPeriodId:%s,MaintEntityType:%s",
                    selector, filters, beginPeriodId, endPeriodId,cashflowEntity));
        }
		StringBuilder aliasField = new StringBuilder();
		Map<String, String> sumSelectMap = new HashMap<>();
		Map<String, String> groupSelectMap = new HashMap<>();
		StringBuffer groupByField = new StringBuffer();
		
		// The direction column is needed by the roll-up sign rule.
		if (!selector.contains("cfitem.direction")) { // 补充查询现金流量项目方向
			selector += ",cfitem.direction direction";
		}
		
		String[] strField = selector.split(",");
		Set<String> selectSet = new LinkedHashSet<String>(strField.length);
		for (int i = 0; i < strField.length; i++) {
			String field = strField[i].trim();
			selectSet.add(field);
			PropertyField pField = new PropertyField(field);
			String name = pField.getName();
			String alias = pField.getAlias();
			aliasField.append(alias).append(",");
			// amount, yearamount and count are summed under their aliases; every other selected
			// field becomes a grouping key.
			if (AMOUNT.equals(name) || YEAR_AMOUNT.equals(name) || "count".equals(name)) {
				sumSelectMap.put(name, alias);
			} else {
				groupByField.append(alias).append(",");
				groupSelectMap.put(name, alias);
			}
		}
		
		// period, endperiod and the period year are fetched for the sum conditions even when the
		// caller did not select them; the final select by alias drops them again.
		if (StringUtils.isNotBlank(selector)) {
			if (!selectSet.contains("period")) {
				selector += ",period";
			}
			if (!selectSet.contains("endperiod")) {
				selector += ",endperiod";
			}
			selector += ",period.periodyear endyear";
		}
		
		DataSet cashFlowData = getCashflowData(algoKey, filters, cashflowEntity, selector);		
		if (StringUtils.isNotBlank(groupByField)) {
			GroupbyDataSet group = cashFlowData.groupBy(groupByField.toString().split(","));

            for (Map.Entry<String, String> entry : sumSelectMap.entrySet()) {
				String name = entry.getKey();
				String alias = entry.getValue();
				if (AMOUNT.equals(name)) {
					// Since the query already limits period to at most endPeriodId, this counts
					// rows from beginPeriodId through endPeriodId.
					String expr = "case when period >=" + beginPeriodId + " then " + alias + " else 0.0 end";
					group.sum(expr, alias);
				} else if (YEAR_AMOUNT.equals(name)) {
					// Counts a row only if its span from period to endperiod covers endPeriodId,
					// and its period is above endPeriodId rounded down to a multiple of
					// YEAR_PERIOD_L by integer division.
					String expr = "case when endperiod >" + endPeriodId + " and period <=" + endPeriodId
							+ " and (period >" + endPeriodId / GLUtil.YEAR_PERIOD_L * GLUtil.YEAR_PERIOD_L + ") then " + alias
							+ " else 0.0 end";
					group.sum(expr, alias);
				} else if ("count".equals(name)) {
					// count takes only rows posted exactly in beginPeriodId.
					String expr = "case when period =" + beginPeriodId + " then " + alias + " else 0 end";
					group.sum(expr, alias);
				} else {
					group.sum(alias);
				}
			}

			cashFlowData = group.finish();
		}
		List<String> selList = getFieldsByDs(cashFlowData);
		// Roll-up runs only when cfitem is selected and a cfitem filter built ALLCFITEMSET.
		if(groupSelectMap.get("cfitem") != null && ALLCFITEMSET != null) {
			String cfitemAlias = groupSelectMap.get("cfitem");
			cashFlowData = sumCfitemData(cashFlowData, groupSelectMap);
			DataSet acctDataSet = getCashFlowItem(CFITEM_SELECTOR, new QFilter[] { new QFilter("id", "in", CFITEMIDS) }, endPeriodId);
			selList.remove(cfitemAlias);
			// The inner join keeps only the items the user's filter matched directly and swaps the
			// masterid in cfitem for the item id.
			cashFlowData = cashFlowData.join(acctDataSet, JoinType.INNER).on(cfitemAlias, "masterid")
					.select(selList.toArray(new String[0]), new String[] { "id "+cfitemAlias }).finish();	
		}
						
		// Reduces the output to the caller's aliases in the order they were requested.
		cashFlowData = cashFlowData.select(aliasField.toString().split(","));
		
		// 处理利润科目现金流量显示问题
		long[] orgIds = new long[0];
		long bookTypeId = 0;
		List<QFilter> qFilters = new ArrayList<QFilter>();
		// Reads back the organisations, book type and comassist filters from the built filter list
		// for the profit item lookup.
		for (QFilter filter : filters) {
		    if ("org".equals(filter.getProperty())) {
		        orgIds = ((long[]) filter.getValue());
		    } else if ("booktype".equals(filter.getProperty())) {
		        bookTypeId = ((Long) filter.getValue());
		    } else if (filter.getProperty().contains("comassist")) {
        		qFilters.add(filter);
        	}
		}
		
		String fields = StringUtils.join(DataSetUtils.getFields(cashFlowData).toArray(), ",");
		// A substring test on the joined column names, so any column containing "yearamount"
		// triggers the profit merge.
		if (fields.contains(YEAR_AMOUNT)) {
			for (long org : orgIds) {
				Tuple<Long, DataSet> profitCashflow = getProfitCashflow(org, bookTypeId, endPeriodId, qFilters,
						cashFlowData.getRowMeta(), filters);

				if (profitCashflow != null) {
					Long profitItem = profitCashflow.item1;
					DataSet profitCashflowData = profitCashflow.item2;
					
					// Checks whether the result already has a row for the profit item, per
					// organisation when org is selected.
					String filterStr = "cfitem = " + profitItem;
					if (selector.contains("org")) {
						filterStr += " and org = " + org;
					}
					DataSet ds = cashFlowData.copy().filter(filterStr);
					
					if (ds.isEmpty()) {
						// With no existing row, the single computed profit row is appended.
						cashFlowData = cashFlowData.union(profitCashflowData);
					} else {
						JoinDataSet joinDs = cashFlowData.join(profitCashflowData, JoinType.LEFT).on("cfitem", "cfitem");
						if (selector.contains("org")) {
							joinDs = joinDs.on("org", "org");
						}

						// Otherwise the profit year amount is joined in as profityearamount and
						// added to yearamount, e.g. 1000 plus 280 gives 1280.
						cashFlowData = joinDs.select(fields.split(","), new String[] { "yearamount profityearamount" })
								.finish();
						cashFlowData = cashFlowData
								.select(fields.replace(YEAR_AMOUNT, "(yearamount + profityearamount) yearamount"));
					}
				}
			}
		}

		return cashFlowData;
	}
	
	/**
	 * Returns the field aliases of a data set, or an empty list for null.
	 */
	private List<String> getFieldsByDs(DataSet dataSet) {
		List<String> fieldNames = new ArrayList<>();
		if(dataSet != null) {
			Field[] fields = dataSet.getRowMeta().getFields();
			for (Field field : fields) {
				fieldNames.add(field.getAlias());
			}
		}
		return fieldNames;
	}

	/**
	 * A supplied entity type is registered under the gl_cashflow name for a dedicated ORM
	 * instance; otherwise the standard query service is used.
	 */
	private DataSet getCashflowData(String algoKey, QFilter[] filters, MainEntityType cashflowEntity,
			String querySelector) {
		DataSet cashflow;
		if(cashflowEntity != null) {
			// 使用自定义实体类型
			ORM orm = ORM.create();
			orm.setDataEntityType("gl_cashflow", cashflowEntity);
			cashflow = orm.queryDataSet(algoKey, "gl_cashflow",
					querySelector, filters);
		} else {
			cashflow = QueryServiceHelper.queryDataSet(algoKey, "gl_cashflow",
					querySelector, filters, null);
		}
		return cashflow;
	}
	
	/**
	 * Returns null unless the book's cash flow start period falls in the same YEAR_PERIOD_L block
	 * as the given period and a profit item is defined for the organisation.
	 */
	private Tuple<Long, DataSet> getProfitCashflow(long org, long bookType, long period, List<QFilter> qFilters,
			RowMeta rowMeta, QFilter[] filters) {
		QFilter orgQf = new QFilter("org", "=", org);
        QFilter bookTypeQf = new QFilter("bookstype", "=", bookType);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("gl_accountbook", "cashinitperiod", new QFilter[] {orgQf, bookTypeQf});
        Long cashIitPeriod = dynamicObject.getLong("cashinitperiod");
        boolean isCurrYear = 
            cashIitPeriod.longValue() / GLUtil.YEAR_PERIOD_L.longValue() == period / GLUtil.YEAR_PERIOD_L.longValue();
        
        if (isCurrYear) {
        	Long profitItem = 0L;
        	QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", org);
        	DynamicObject prefitDyn = QueryServiceHelper.queryOne("gl_cashflowitem", "masterid",
                            new QFilter[] { new QFilter("isprefit", "=", true), orgFilter });
            if (prefitDyn != null) {
			    profitItem = prefitDyn.getLong("masterid");
			}
            
        	// A cfitem filter whose value, as text, does not contain the profit item's masterid
        	// means the item was not requested.
        	if (profitItem != 0L) {
        		// 如果过滤条件结果集不包含利润现金流量项目，不处理
                for (QFilter qFilter : filters) {
    				if ("cfitem".equals(qFilter.getProperty())) {
    					String value = qFilter.getValue().toString();
    					if (!value.contains(profitItem.toString())) {
    						return null;
    					}
    				}
    			}
                
                StringBuilder selector = new StringBuilder("org,account,beginlocal,endlocal,yeardebitlocal,yearcreditlocal"); 
                QueryParam param = new QueryParam();
                // 只取损益类的
                QFilter accountFilter = new QFilter("accounttype.accounttype", "=", "4");
                param.setAccountFilter(accountFilter);
    			param.setOnlyLeafAcctBal(Boolean.TRUE);
    			param.setSubstractPL(Boolean.TRUE);
    			param.getCustomFilter().addAll(qFilters);
    			DataSet balanceDs = BalanceQueryExecutor.getInstance().getBalance(selector.toString(), new Long[] {org}, bookType, 
    				getAccounttableIdByOrg(org, bookType),	cashIitPeriod, cashIitPeriod, param);
    			
    			balanceDs = balanceDs.groupBy(new String[]{"org"})
    					.sum("beginlocal")
    					.sum("endlocal")
    					.sum("yeardebitlocal")
    					.sum("yearcreditlocal")
    					.finish();
    			
    			BigDecimal profitAmount = BigDecimal.ZERO;
    			while (balanceDs.hasNext()) {
    				Row row = balanceDs.next();
    				LOG.info("getProfitCashflow balanceDs row : " + row.toString());
    				// The profit is year credit minus year debit plus the change from begin to
    				// end; for credit 500, debit 200, begin 100 and end 80 this gives 300 + (-20)
    				// = 280.
    				BigDecimal yearAmount = row.getBigDecimal("yearcreditlocal").subtract(row.getBigDecimal("yeardebitlocal"));
    				BigDecimal amount = row.getBigDecimal("endlocal").subtract(row.getBigDecimal("beginlocal"));
    				profitAmount =profitAmount.add(yearAmount.add(amount));
    			}
    			LOG.info("getProfitCashflow profitAmount: " + profitAmount);
    			
    			List<Object[]> objs = new ArrayList<>(1);
                Field[] fields = rowMeta.getFields();
                Object[] objects = new Object[fields.length];
                // Builds one row shaped like the result so it can be unioned or joined; columns
                // other than org, cfitem, yearamount and amount stay null.
                for (int i = 0; i < fields.length; i++) {
					Field field = fields[i];
					if ("org".equals(field.getAlias())) {
						objects[i] = org;
					} else if ("cfitem".equals(field.getAlias())) {
						objects[i] = profitItem;
					} else if (YEAR_AMOUNT.equals(field.getAlias())) {
						objects[i] = profitAmount;
					} else if (AMOUNT.equals(field.getAlias())){
						// 本期发生数置为0
						objects[i] = BigDecimal.ZERO;
					}
				}
                
                objs.add(objects);
				DataSet profitBalance = Algo.create(getClass().getName()).createDataSet(objs.iterator(), rowMeta);
        		return new Tuple<>(profitItem, profitBalance);
        	}
        }
		
		return null;
	}
	
	// 获取科目表Id
	public static Long getAccounttableIdByOrg(long orgId, Long bookTypeId) {
		// Reads the account table of the book for the given organisation and book type.
		QFilter orgQf = new QFilter("org", "=", orgId);
		QFilter bookTypeQf = new QFilter("bookstype", "=", bookTypeId);
		DynamicObject dyn = QueryServiceHelper.queryOne("gl_accountbook", "accounttable",
				new QFilter[] { orgQf, bookTypeQf });
		return dyn.getLong("accounttable");
	}
}
