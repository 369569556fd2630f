/*
 * Serves paged voucher list queries in two steps: a narrow query fetches only key, sort and sum
 * columns for every matching row, then full columns are loaded by primary key for just the current
 * page. getData first checks a static per-page cache map (ics), keyed by the page cache key plus a
 * control-key prefix. When a finished id cache exists, it reads the page slice from the cached
 * data set. Otherwise it runs queryDB, builds rows and summaries, slices the page and loads full
 * fields with getDataSetByPks. When more than one page exists, IdRunner builds the id cache in the
 * background and marks its state "run" and then "end", so later calls use it only once the state
 * is "end".
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.RowUtil;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.algo.util.ArrayKey;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.LongProp;
import kd.bos.list.query.DBCostCache;
import kd.bos.list.query.DBCostCacheFactory;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.list.query.QueryUtils;
import kd.bos.list.query.impl.Query;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.util.ConfigurationUtil;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.formplugin.voucher.list.result.RowsResult;
import kd.fi.gl.formplugin.voucher.list.result.VoucherRowsResultBuilder;
import kd.fi.gl.service.GLThreadService;

/**
 * idQuery optimization for only displaying basic voucher information
 */
public class VoucherIdQuery extends Query {
	
	private static final Log LOG = LogFactory.getLog(VoucherIdQuery.class);
	
	/**
	 * Static, so the per-page string maps it holds are shared by every instance; entries are read
	 * at the start of getData and written both synchronously and by IdRunner.
	 */
	protected static DBCostCache ics = DBCostCacheFactory.createCache();
	// cache key %controlKey%%fieldName%
    private Map<String, String> idCacheMap;
    /**
     * Instance state that carries summaries from dataSetToRowList or from the cached string to
     * setQueryResult within one getData call; it keeps the previous value when the builder has no
     * sum fields.
     */
    private List<SummaryResult> cacheSummaryResults = new ArrayList<>();
    
    private static final String COMMA = ",";
    private static final String ID = "id";
    private static final String ENTRY_PREF = "entries.";
    
    /**
     * Recomputed on every queryDB call by setQuerySumFields; it decides whether sum fields join
     * the narrow select list.
     */
    private boolean querySumFields = true;

	@Override
	public DynamicObjectCollection getData(QueryBuilder queryBuilder) {
		PerformanceWatch watch = new PerformanceWatch(VoucherIdQuery.class, "voucherlist-IdQuery:getData", true);
		// A fresh map on each call, so the map handed to IdRunner belongs only to this call and
		// already holds the summary and count entries written while rows were built.
		this.idCacheMap = new HashMap<>();
		String cacheKey = PageRowCacheUtils.getCacheKey();
		Map<String, String> allCachemap = ics.getCacheMap(cacheKey);
		String controlKey = PageRowCacheUtils.getControlKey();
		String mapKeyPrfix = StringUtils.isEmpty(controlKey) ? "" : controlKey;
		PageRowCacheUtils.touchFlag();
		// Cache path, used only when isCache confirms a completed multi-page id cache for this
		// control key.
		if (isCache(allCachemap, mapKeyPrfix)) {
			watch.start("getfromcache");
			String cacheId = allCachemap.get(mapKeyPrfix + "BILLLIST_cacheId");
			CachedDataSet cds = Algo.getCacheDataSet(cacheId);
			int rowCount = cds.getRowCount();
			int start = queryBuilder.getStart();
			String bdcMsg = allCachemap.get(mapKeyPrfix + "BILLLIST_billDataCount");
			int billDataCount = StringUtils.isEmpty(bdcMsg) ? 0 : Integer.parseInt(bdcMsg);
			DynamicObjectCollection collection = null;
			// A start at or past the cached row count yields an empty collection of the return
			// type instead of asking the cache for rows it does not have.
			if (start >= rowCount) {
				collection = new DynamicObjectCollection(queryBuilder.getReturnEntityType(), null);
			} else {
				// These cached key rows fix the display order of the page; for example, start 1000
				// and limit 50 over 2500 cached ids gives rows 1000 to 1049.
				List<Row> sortLs = cds.getList(start, queryBuilder.getLimit());
				try (DataSet ds = getDataSetByPks(queryBuilder, sortLs)) {
					// With resummation, rows pass through the rows result builder (summaries
					// recomputed but not written to the cache) and the loaded rows define their
					// own order; otherwise they are only copied and the cached slice defines
					// order.
					List<Row> dsLs = queryBuilder.isNeedResum()? dataSetToRowList(mapKeyPrfix, ds, queryBuilder, false) : dataSetToRowList(ds);
					collection = getDynamicCollection(dsLs, queryBuilder.isNeedResum()? dsLs : sortLs , ds.getRowMeta(), queryBuilder);
					if(!queryBuilder.isNeedResum()){
						// Without resummation, summaries come from the string stored when the
						// cache was built, so the totals cover all rows and not just this page.
						cacheSummaryResults = QueryUtils.getSRList(allCachemap.get(mapKeyPrfix + "BILLLIST_sumResults"));
					}
				}
			}
			LOG.info("VoucherList_IDQuery got from cache. ");
			// The data count reported is the full cached row count, not the page size.
			setQueryResult(collection, rowCount, billDataCount, queryBuilder, cacheSummaryResults);
			watch.stop();
			return collection;

		}
		int rowSize = 0;
		watch.start("queryvoucherdb");
		try (DataSet ds = queryDB(queryBuilder)) {
			watch.stop();
			watch.start("dataSetToRowList");
			// Passing true makes the rows result write sum results and the bill data count into
			// idCacheMap, which later goes into the shared cache.
			List<Row> dsLs = dataSetToRowList(mapKeyPrfix, ds, queryBuilder, true);
			watch.stop();
			rowSize = dsLs.size();
			watch.start("getDataSetByPks");
			// For example, 95 rows with start 20 and limit 10 gives rows 20 to 29; with
			// resummation the whole list is used instead.
			List<Row> sortLs = queryBuilder.isNeedResum() ? dsLs :
				getRowList(dsLs, queryBuilder.getStart(), queryBuilder.getLimit());
				
			try(DataSet allFieldDs = getDataSetByPks(queryBuilder, sortLs)){
				DynamicObjectCollection collection =
					getDynamicCollection(dataSetToRowList(allFieldDs), sortLs, allFieldDs.getRowMeta(), queryBuilder);
				// This entry exists only when resummation is off, because cacheSummaryResults
				// writes it only then; otherwise the count falls back to 0.
				String bdcMsg = idCacheMap.get(mapKeyPrfix + "BILLLIST_billDataCount");
				int billDataCount = StringUtils.isEmpty(bdcMsg) ? 0 : Integer.parseInt(bdcMsg);
				setQueryResult(collection, rowSize, billDataCount, queryBuilder, cacheSummaryResults);
			}
			watch.stop();

			if (!queryBuilder.isNeedResum()) {
				watch.start("isNeedResum");
				// All rows fit in one page, so the map is stored at once with an "onlyonepage_"
				// marker; isCache rejects that marker, so the next call queries the database
				// again.
				if (rowSize <= queryBuilder.getLimit()) {
					idCacheMap.put(mapKeyPrfix + "BILLLIST_cacheId",
							"onlyonepage_" + rowSize);
					ics.cacheData(cacheKey, idCacheMap);
				} else if (!"run".equals(allCachemap.get(mapKeyPrfix + "BILLLIST_cacheState"))) {
					// The full row list dsLs, not the page slice, is handed over so the background
					// task can cache every id.
					GLThreadService.ayncCommonTask(this.getClass().getName() + "_cacheids",
							new IdRunner(cacheKey, idCacheMap, mapKeyPrfix, queryBuilder, dsLs, RequestContext.get()));
				}
				watch.stop();
			}
		}
		DebugTraceHelper.forceLog("performance_watch:" + watch.show());
		// The collection comes from the inherited query result filled by setQueryResult on the
		// database path.
		return getQueryResult().getCollection();
	}

	/**
	 * True only when a cache id exists, it is not the single-page marker, and the state is "end";
	 * a state of "run" means the cached data set may not be complete yet.
	 */
	private boolean isCache(Map<String, String> allCachemap, String mapKeyPrfix) {
		String cacheId = allCachemap.get(mapKeyPrfix + "BILLLIST_cacheId");
		String cacheState = allCachemap.get(mapKeyPrfix + "BILLLIST_cacheState");
		return (StringUtils.isNotEmpty(cacheId) && !cacheId.startsWith("onlyonepage_"))
				&& "end".equals(cacheState);
	}

	/**
	 * For example, a filter "id in (...)" sets the flag to true; without such a filter it becomes
	 * false and sum fields are left out of the narrow query.
	 */
	private void setQuerySumFields(QueryBuilder queryBuilder) {
		QFilter[] filters = queryBuilder.getFilters();
		querySumFields = Arrays.stream(filters)
				.anyMatch(x -> ID.equalsIgnoreCase(x.getProperty()) && "in".equalsIgnoreCase(x.getCP()));
	}

	/**
	 * Orders in the database only by head fields. If any order item starts with "entries.", the
	 * whole data set is re-sorted in memory by the full order list. For example, "billno desc,
	 * entries.seq" orders by billno in SQL and then by both fields.
	 */
	protected DataSet queryDB(QueryBuilder queryBuilder) {
		PerformanceWatch watch = new PerformanceWatch(VoucherIdQuery.class, "voucherlist-IdQuery:querydb", true);
		watch.start("firstpart");

		setQuerySumFields(queryBuilder);

		List<ListField> pkFieldList = queryBuilder.getPkFields();
		Set<String> selectFiledSet = pkFieldList.stream().map(ListField::getFieldName).collect(Collectors.toSet());

		String orderByStr = queryBuilder.getOrderBys();
		String[] orderByStrArray = orderByStr.split(COMMA);

		Tuple<List<String>, List<String>> headAndEntryOrderFieldList = getHeadAndEntryOrderFieldList(orderByStrArray);
		List<String> headOrderByFieldList = headAndEntryOrderFieldList.item1;
		// Each order item such as "billno desc" contributes only its first token, the field name,
		// to the select set.
		Set<String> headOrderByFieldNameSet = headOrderByFieldList.stream().map(x -> x.split(" ")[0]).collect(Collectors.toSet());
		List<String> entryOrderByFiledList = headAndEntryOrderFieldList.item2;
		Set<String> entryOrderByFieldNameSet  = entryOrderByFiledList.stream().map(x -> x.split(" ")[0]).collect(Collectors.toSet());
		selectFiledSet.addAll(headOrderByFieldNameSet);
		selectFiledSet.addAll(entryOrderByFieldNameSet);

		if (querySumFields) {
			Set<String> sumFieldNameSet = queryBuilder.getSumFields().stream().map(ListField::getFieldName).collect(Collectors.toSet());
			selectFiledSet.addAll(sumFieldNameSet);
		}

		String headOrderByStr = String.join(COMMA, headOrderByFieldList.toArray(new String[0]));

		ORM orm = ORM.create();
		orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
		if (getDataEntityTypes() != null) {
			for (IDataEntityType iDataEntityType : getDataEntityTypes()) {
				setDataEntityType(orm, iDataEntityType);
			}
		}
		// The filter array is cloned so the array passed to the ORM is not the builder's own
		// array.
		QFilter[] filters = queryBuilder.getFilters().clone();
		LOG.info(String.format("VoucherList_IDQuery query db, selected fields: %s, filter: %s, headOrderByStr: %s, WithEntityEntryDistinctable: %s",
				String.join(",", selectFiledSet.toArray(new String[0])), StringUtils.join(filters),
				headOrderByStr, WithEntityEntryDistinctable.get()));

		watch.stop();
		watch.start("querydataset");
		DataSet ds = orm.queryDataSet(this.getClass().getName(), queryBuilder.getEntityName(),
				String.join(",", selectFiledSet.toArray(new String[0])), filters,
				headOrderByStr, getMaxRowCount(queryBuilder), WithEntityEntryDistinctable.get());
		watch.stop();

		if (!entryOrderByFiledList.isEmpty()) {
			watch.start("datasetorder");
			LOG.info(String.format("VoucherList_IDQuery reset order field: %s", StringUtils.join(orderByStrArray)));
			// The full, untrimmed order array is used, so head fields keep priority over entry
			// fields in the final order.
			ds = ds.orderBy(orderByStrArray);
			watch.stop();
		}
		DebugTraceHelper.forceLog("performance_watch:" + watch.show());
		return ds;
	}

	private void setDataEntityType(ORM orm, IDataEntityType dataEntityType) {
		orm.setDataEntityType(dataEntityType.getName(), dataEntityType);
	}

	/**
	 * Splits trimmed order items by the "entries." prefix into head items (item1) and entry items
	 * (item2), each kept in its original order; a missing group becomes an empty list. For
	 * example, "billno desc, entries.amount" gives (["billno desc"], ["entries.amount"]).
	 */
	private Tuple<List<String>, List<String>> getHeadAndEntryOrderFieldList(String[] orderByStrArray) {
		Map<Boolean, List<String>> orderFieldMap = Arrays.stream(orderByStrArray).map(String::trim).collect(Collectors.groupingBy(x -> x.startsWith(ENTRY_PREF)));
		return new Tuple<>(orderFieldMap.getOrDefault(false, Collections.emptyList()), orderFieldMap.getOrDefault(true, Collections.emptyList()));
	}

	/**
	 * Caps the row count at the smaller of the builder's maximum and the system property, which
	 * defaults to 100000; for example, a builder maximum of 50000 gives 50000. A non-numeric
	 * property makes parseInt throw.
	 */
	private int getMaxRowCount(QueryBuilder queryBuilder) {
		int cacheRowCount = queryBuilder.getMaxReturnData();
		String maxRowStr = System.getProperty("bos.billlist.maxRowCount", "100000");
		int maxrowcount = Integer.parseInt(maxRowStr);
		return Math.min(cacheRowCount, maxrowcount);
	}

	/**
	 * Gives each row of sortDsLs its 1-based position, keyed by its primary-key values, and sorts
	 * dsLs by that position so the full rows follow the order of the id list. When a seq field is
	 * set, the position is appended as the sequence value, so on a page the numbers restart at 1.
	 */
	protected DynamicObjectCollection getDynamicCollection(List<Row> dsLs, List<Row> sortDsLs, RowMeta dsRowMeta,
			QueryBuilder qb) {
		List<ListField> pkFields = qb.getPkFields();
		String seqField = qb.getSeqField();
		if (sortDsLs == null) {
			sortDsLs = dsLs;
		}
		// sort
		Map<ArrayKey, Integer> sortMap = new HashMap<>(sortDsLs.size());
		int sortIndex = 0;
		for (Row row : sortDsLs) {
			sortIndex++;
			Object[] keyValues = getPksValue(pkFields, row);
			ArrayKey ak = new ArrayKey(keyValues);
			sortMap.put(ak, sortIndex);
		}
		// If a row's key is not in sortMap, compare returns -1 when that row is the first argument
		// and 1 when it is the second.
		dsLs.sort(new Comparator<Row>() {
            @Override
            public int compare(Row row1, Row row2) {
                Object[] row1KeyValues = getPksValue(pkFields, row1);
                Object[] row2KeyValues = getPksValue(pkFields, row2);
                ArrayKey row1Ak = new ArrayKey(row1KeyValues);
                ArrayKey row2Ak = new ArrayKey(row2KeyValues);
                if (Objects.isNull(sortMap.get(row1Ak))) {
                    return -1;
                }
                if (Objects.isNull(sortMap.get(row2Ak))) {
                    return 1;
                }
                return sortMap.get(row1Ak).compareTo(sortMap.get(row2Ak));
            }
        });

		// Without a seq field, the sorted rows are mapped directly with their own meta.
		if (StringUtils.isEmpty(seqField)) {
			return getDynamicObjectCollection((MainEntityType) qb.getEntityType(), qb.getReturnEntityType(), dsLs,
					dsRowMeta, qb.getPkFields());
		}

		// deal with the sequence number.
		List<Row> seqRows = new ArrayList<>(dsLs.size());
		RowMeta seqRowMeta = rowMetaAddField(dsRowMeta, seqField, DataType.IntegerType);
		boolean isFirstFlag = true;
		boolean isAddSeqField = true;
		for (Row row : dsLs) {
			if (isFirstFlag) {
				// Only the first row's meta is checked; when the seq field already exists there,
				// rows are kept as they are instead of getting a new column.
				isAddSeqField = isAddSeqField(((AbstractRow) row).getRowMeta(), seqField);
				isFirstFlag = false;
			}

			Object[] rowKeyValues = getPksValue(pkFields, row);
			ArrayKey rowAk = new ArrayKey(rowKeyValues);
			// Rows whose key is not among the sorting rows are left out of the result.
			if (Objects.isNull(sortMap.get(rowAk))) {
				continue;
			}
			if (isAddSeqField) {
				int seqIndex = sortMap.get(rowAk).intValue();
				seqRows.add(rowAddField(row, seqIndex, seqRowMeta));
			} else {
				seqRows.add(row);
			}

		}

		return getDynamicObjectCollection((MainEntityType) qb.getEntityType(), qb.getReturnEntityType(), seqRows,
				seqRowMeta, qb.getPkFields());
	}
	
	/**
	 * Matches the exact name or alias, case-sensitive; returns true when neither is found.
	 */
	private boolean isAddSeqField(RowMeta meta, String seqField){
		for(Field field : meta.getFields()){
			if(seqField.equals(field.getName()) || seqField.equals(field.getAlias())){
				return false;
			}
		}
		return true;
	}

	private DynamicObjectCollection getDynamicObjectCollection(MainEntityType mainEntityType, DynamicObjectType dt,
			List<Row> rowList, RowMeta rowMeta, List<ListField> pkListFields) {
		DataSetMapper dataSetMapper = new DataSetMapper(mainEntityType, dt, rowMeta, rowList, pkListFields);
		return dataSetMapper.getDynamicObjectCollection();
	}

	/**
	 * Builds one "in" filter per primary-key field from the given rows. Null-like values are left
	 * out of the list, and if any occur the filter is ORed with notExists. For example, ids 101, 0
	 * and 102 give "id in (101,102) or not exists id".
	 */
	private DataSet getDataSetByPks(QueryBuilder qb, List<Row> rows) {
		List<ListField> pkFields = qb.getPkFields();
		int pkSize = pkFields.size();
		int rowSize = rows.size();

		QFilter[] filters = new QFilter[pkSize];
		int index = 0;
		for (ListField field : pkFields) {
			boolean entryHaveNull = false;
			List<Object> pkObjValues = new ArrayList<>(rowSize);
			String filterPk = field.getFieldName();
			for (int i = 0; i < rowSize; i++) {
				Object pkObj = rows.get(i).get(filterPk);
				if (pkValueIsNull(pkObj)) {
					entryHaveNull = true;
				} else {
					pkObjValues.add(pkObj);
				}
			}
			filters[index] = new QFilter(filterPk, "in", pkObjValues);
			if (entryHaveNull) {
				filters[index] = filters[index].or(QFilter.notExists(filterPk));
			}
			index++;
		}

		List<QFilter> qFilters = new ArrayList<>();
		// With resummation over a partial selection, the builder's original filters are used, so
		// every matching row is loaded rather than only this page's keys.
		if (qb.isNeedResum() && !qb.isSelectedAllRows()) {
			qFilters.addAll(Arrays.asList(qb.getFilters()));
		} else {
			qFilters.addAll(Arrays.asList(filters));
		}
		// With resummation and an order, the sum, primary-key and (unless all rows are selected)
		// order field names are added to the builder's select fields when missing; this changes
		// the builder itself.
		if (qb.isNeedResum() && !StringUtils.isEmpty(qb.getOrderBys())) {
			List<ListField> selectFiledList = new ArrayList<>();

			List<ListField> sumFields = qb.getSumFields();
			if (sumFields != null && !sumFields.isEmpty()) {
				selectFiledList.addAll(sumFields);
			}
			selectFiledList.addAll(qb.getPkFields());
			Set<String> selectFiledSet = new HashSet<>(selectFiledList.size());
			for (ListField field : selectFiledList) {
				selectFiledSet.add(field.getFieldName());
			}

			if (!qb.isSelectedAllRows()) {
				String[] tempStrs = qb.getOrderBys().split(COMMA);
				for (String temp : tempStrs) {
					selectFiledSet.add(temp.trim().split(" ")[0]);
				}
			}
			// The trailing comma lets the last field match the ",name," pattern. For example,
			// "id,billno" becomes "id,billno,", where "billno" is found as ",billno," and "bill"
			// is not found, so it is appended.
			String lowerSelectFields = qb.getSelectFields().toLowerCase() + COMMA;
			StringBuilder selectFileds = new StringBuilder(qb.getSelectFields());
			selectFileds.append(COMMA);
			for (String field : selectFiledSet) {
				boolean exists = false;
				String lowerField = field.toLowerCase(Locale.ENGLISH);
				if (lowerSelectFields.startsWith(lowerField)) {
					exists = (lowerSelectFields.startsWith(lowerField + " ")
							|| lowerSelectFields.startsWith(lowerField + COMMA));
				}
				if (!exists) {
					exists = ((lowerSelectFields.indexOf(" " + lowerField + " ") != -1)
							|| (lowerSelectFields.indexOf(COMMA + lowerField + " ") != -1)
							|| (lowerSelectFields.indexOf(COMMA + lowerField + COMMA) != -1)
							|| (lowerSelectFields.indexOf(" " + lowerField + COMMA) != -1));
				}
				if (!exists) {
					selectFileds.append(field);
					selectFileds.append(COMMA);
				}
			}
			// Removes the trailing comma added after the last field.
			qb.setSelectFields(selectFileds.substring(0, selectFileds.length() - 1));
		}
		ORM orm = ORM.create();
		orm.setDataEntityType(qb.getEntityName(), qb.getEntityType());
		// Query entity types use their own primary-key query; other types use the ORM and order
		// the rows only when resummation is on.
		if (qb.getEntityType() instanceof QueryEntityType) {
			QueryEntityType queryEntityType = (QueryEntityType) qb.getEntityType();
			return queryEntityType.getQueryDataSetByPK(qb, qFilters, qb.getSelectFields(), false);
		} else {
			return orm.queryDataSet(this.getClass().getName(), qb.getEntityName(), qb.getSelectFields(),
					qFilters.toArray(new QFilter[] {}), qb.isNeedResum() ? qb.getOrderBys() : null);
		}
	}

	/**
	 * Null-like values are skipped, so the key array can be shorter than the key field list, and
	 * rows whose key values are all null-like all produce the same empty key.
	 */
	private Object[] getPksValue(List<ListField> pkFields, Row row) {
		List<Object> pkValues = new ArrayList<>();
		for (ListField field : pkFields) {
			String pk = field.getFieldName();
			Object pkObj = row.get(pk);
			if (!pkValueIsNull(pkObj)) {
				pkValues.add(pkObj);
			}
		}
		return pkValues.toArray();
	}

	/**
	 * Persisting copies each row so the list remains usable after the data set is closed in
	 * finally.
	 */
	protected List<Row> dataSetToRowList(DataSet ds) {
		try {
			List<Row> dsLs = new ArrayList<>();
			for (Row row : ds) {
				dsLs.add(RowUtil.persist(row));
			}
			return dsLs;
		} finally {
			ds.close();
		}
	}

	/**
	 * Builds the rows result, records its summaries and count, then closes the data set whether or
	 * not this succeeds.
	 */
	private List<Row> dataSetToRowList(String mapKeyPrfix, DataSet ds, QueryBuilder qb, boolean isNeedCache) {
		try {
			RowsResult rowsResult = getRowsResult(ds, qb);
			cacheSummaryResults(mapKeyPrfix, qb, isNeedCache, rowsResult);
			return rowsResult.getDealRows();
		} finally {
			ds.close();
		}
	}

	/**
	 * A null data set produces a result built from no rows.
	 */
	protected RowsResult getRowsResult(DataSet ds, QueryBuilder qb) {
		VoucherRowsResultBuilder rowsResultBuilder = new VoucherRowsResultBuilder(qb);
		if (null != ds) {
			for (Row row : ds) {
				rowsResultBuilder.addRow(RowUtil.persist(row));
			}
		}
		return rowsResultBuilder.build();
	}

	/**
	 * Summaries go into the field whenever sum fields exist, but into idCacheMap only when caching
	 * is requested and resummation is off; the bill data count follows the same rule.
	 */
	private void cacheSummaryResults(String mapKeyPrfix, QueryBuilder qb, boolean isNeedCache, RowsResult rowResult) {
		if (!qb.getSumFields().isEmpty()) {
			cacheSummaryResults = rowResult.getSummaryResults();
			if (isNeedCache && !qb.isNeedResum()) {
				idCacheMap.put(mapKeyPrfix + "BILLLIST_sumResults",
						QueryUtils.sRListToStr(rowResult.getSummaryResults()));
			}
		}
		if (isNeedCache && !qb.isNeedResum())
			idCacheMap.put(mapKeyPrfix + "BILLLIST_billDataCount",
					Integer.toString(rowResult.getBillDataCount()));
	}

	/**
	 * Appends the value after all existing values, matching the column that rowMetaAddField adds
	 * last.
	 */
	private Row rowAddField(Row row, Object fieldValue, RowMeta newRowMeta) {
        Object[] rowValues = RowUtil.toArray(row);
        int len = rowValues.length;
        Object[] newValues = new Object[len + 1];
        System.arraycopy(rowValues, 0, newValues, 0, len);
        newValues[len] = fieldValue;

        return RowFactory.createRow(newRowMeta, newValues);
    }

	/**
	 * Copies every name and type and adds the new field as the last column.
	 */
	private RowMeta rowMetaAddField(RowMeta rowMeta, String fieldName, DataType fieldType) {
        int count = rowMeta.getFieldCount();
        String[] fieldNames = new String[count + 1];
        DataType[] dataTypes = new DataType[count + 1];
        List<DataType> dsDataType = rowMeta.getTypes();
        for (int i = 0; i < count; i++) {
            fieldNames[i] = rowMeta.getFieldName(i);
            dataTypes[i] = dsDataType.get(i);
        }
        fieldNames[count] = fieldName;
        dataTypes[count] = fieldType;

        return RowMetaFactory.createRowMeta(fieldNames, dataTypes);
    }

	/**
	 * Skips begin rows and then takes at most limit rows. For example, 95 rows with begin 90 and
	 * limit 10 give 5 rows; a begin past the end gives an empty list.
	 */
	private List<Row> getRowList(List<Row> rows, int begin, int limit) {
		Iterator<Row> iter = rows.iterator();
		for (int i = 0; i < begin && iter.hasNext(); i++) {
			iter.next();
		}
		Iterator<Row> limitIter = new Iterator<Row>() {
			private int i = 0;

			public Row next() {
				return iter.next();
			}

			public boolean hasNext() {
				// The counter goes up on every hasNext call, which works here because the loop
				// below calls it once for each next.
				if (++i > limit) {
					return false;
				}
				return iter.hasNext();
			}
		};

		List<Row> limitRows = new ArrayList<>();
		while (limitIter.hasNext()) {
			limitRows.add(limitIter.next());
		}
		return limitRows;
	}
	
	/**
	 * 输出查询结果
	 * 
	 * @param collection     分配的动态对象的集合
	 * @param dataCount      数据量
	 * @param billDataCount  分录或者进行hasentry的主表数据量
	 * @param summaryResults 汇总结果
	 */
	protected void setQueryResult(DynamicObjectCollection collection, int dataCount, int billDataCount,
			QueryBuilder qb, List<SummaryResult> summaryResults) {
		// Fills the inherited query result. Decimal fields become FmtFields whose keys replace
		// dots with underscores, so "entries.debit" becomes "entries_debit", with an empty control
		// key when there is no control field.
		QueryResult queryResult = getQueryResult();
		queryResult.setCollection(collection);
		queryResult.setDataCount(dataCount);
		queryResult.setBillDataCount(billDataCount);

		List<ListField> decimalFields = qb.getDecimalFields();
		List<FmtField> fmtFields = new ArrayList<>(decimalFields.size());
		for (ListField field : decimalFields) {
			FmtField fmtField = new FmtField(field.getSrcFieldProp(), field.getListFieldKey().replace('.', '_'),
					field.getControlField() != null ? field.getControlField().getFieldName() : "");
			fmtField.setControlFieldKey(
					field.getControlField() != null ? field.getControlField().getListFieldKey() : "");
			fmtFields.add(fmtField);
		}
		NumberFormatProvider numberFormatProvider = new NumberFormatProvider(fmtFields, collection);
		queryResult.setNumberFormatProvider(numberFormatProvider);

		if (!qb.getSumFields().isEmpty()) {
			// Each summary takes its format precision from the provider but keeps its own computed
			// result.
			for (SummaryResult summaryResult : summaryResults) {
				NumberPrecision numberPrecision = numberFormatProvider.getFormatPrecision(summaryResult.getFieldName(),
						null);
				numberPrecision.setResult(summaryResult.getNumberPrecision().getResult());
				summaryResult.setNumberPrecision(numberPrecision);
			}
			queryResult.setSummaryResults(summaryResults);
		}
	}

	/**
	 * With sum fields, only the key columns are cached, typed Long for LongProp fields and String
	 * otherwise, plus the seq value when a seq field is set. Without sum fields, whole rows are
	 * cached with the first row's meta. The first row is read either way, so rows must not be
	 * empty.
	 */
	private String cacheData(QueryBuilder qb, List<Row> rows) {
		String cacheId;
		if (!qb.getSumFields().isEmpty()) {
			List<ListField> pkFields = qb.getPkFields();
			int pkSize = pkFields.size();

			String seqField = qb.getSeqField();
			boolean seqIsEntity = StringUtils.isEmpty(seqField);
			String[] fieldNames = new String[pkSize];
			DataType[] dataTypes = new DataType[pkSize];
			for (int i = 0; i < pkSize; i++) {
				fieldNames[i] = pkFields.get(i).getFieldName();
				if (pkFields.get(i).getSrcFieldProp() instanceof LongProp) {
					dataTypes[i] = DataType.LongType;
				} else {
					dataTypes[i] = DataType.StringType;
				}
			}
			RowMeta idRowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
			List<Row> cacheRows = new ArrayList<>(rows.size());
			RowMeta newIdRowMeta = null;
			for (Row row : rows) {
				Object[] values = new Object[pkSize];
				for (int i = 0; i < pkSize; i++) {
					values[i] = row.get(pkFields.get(i).getFieldName());
				}
				Row idRow = RowFactory.createRow(idRowMeta, values);
				if (newIdRowMeta == null)
					newIdRowMeta = rowMetaAddField(idRowMeta, seqField, DataType.IntegerType);
				if (!seqIsEntity)
					idRow = rowAddField(idRow, row.get(seqField), newIdRowMeta);

				cacheRows.add(idRow);
			}

			// The meta is taken from the first cached row, so it includes the seq column whenever
			// one was appended.
			RowMeta rowMeta = ((AbstractRow) cacheRows.get(0)).getRowMeta();
			cacheId = cacheRowList(cacheRows, rowMeta);
		} else {
			RowMeta rowMeta = ((AbstractRow) rows.get(0)).getRowMeta();
			cacheId = cacheRowList(rows, rowMeta);
		}
		return cacheId;
	}

	/**
	 * Page size comes from configuration, defaulting to 1000, and the timeout in seconds from the
	 * page cache key setting; the returned id is what Algo.getCacheDataSet later opens.
	 */
	private String cacheRowList(List<Row> rows, RowMeta rowMeta) {

		CacheHint cacheHint = new CacheHint();
		cacheHint.setPageSize(ConfigurationUtil.getInteger("bos.billlist.pagesize", 1000));
		int timeout = CacheKeyUtil.getPageCacheKeyTimeout();
		cacheHint.setTimeout(timeout, TimeUnit.SECONDS);

		CachedDataSetBuilder cacheBuilder = new CachedDataSetBuilder(rowMeta, cacheHint,
				this.getClass().getSimpleName() + ".cacheAlgo.rows");
		cacheBuilder.append(rows.iterator());
		CachedDataSet cds = cacheBuilder.build();
		return cds.getCacheId();
	}

	/**
	 * Null, the text "0" and empty text all count as no key; for example, a Long 0 becomes "0" and
	 * is treated as absent.
	 */
	private boolean pkValueIsNull(Object pkValue) {
		return pkValue == null || "0".equals(String.valueOf(pkValue)) || String.valueOf(pkValue).length() == 0;
	}

	/**
	 * Builds the id cache off the request thread. Writing "run" first keeps other calls from
	 * starting a second runner while isCache stays false for them. The cache id and "end" are then
	 * stored together in the same map, which already holds the summaries and count from the
	 * launching call.
	 */
	class IdRunner implements Runnable {

		private String cacheKey;
		private Map<String, String> map;
		private String preFixStr;
		private QueryBuilder qb;
		private List<Row> rows;
		private RequestContext rc;

		public IdRunner(String cacheKey, Map<String, String> map, String preFixStr, QueryBuilder qb, List<Row> rows,
				RequestContext rc) {

			this.preFixStr = preFixStr;
			this.cacheKey = cacheKey;
			this.map = map;
			this.qb = qb;
			this.rows = rows;
			this.rc = rc;
		}

		@Override
		public void run() {
			// The caller's request context is applied on the worker thread before any cache call
			// is made.
			RequestContext.copyAndSet(rc);
			map.put(preFixStr + "BILLLIST_cacheState", "run");
			ics.cacheData(cacheKey, map);

			String cacheId = cacheData(qb, rows);
			map.put(preFixStr + "BILLLIST_cacheId", cacheId);

			map.put(preFixStr + "BILLLIST_cacheState", "end");
			ics.cacheData(cacheKey, map);
		}
	}

}
