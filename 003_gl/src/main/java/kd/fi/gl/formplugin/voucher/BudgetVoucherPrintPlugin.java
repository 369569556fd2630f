/*
 * Fills a voucher print template's custom data rows so that ordinary accounting entries and
 * budget-account entries of one voucher print side by side: the nth ordinary entry and the nth
 * budget entry share one row, with budget fields keyed by a "g" prefix. loadCustomData first
 * rejects vouchers with too many entries, then reads the current user's print setting, queries the
 * voucher's entries and merges them by a summary key if the setting asks for it. It then loads the
 * accounts and writes description, account, currency and local amounts, plus assist text when the
 * template queries "assgrp". Assist dimension data is cached per thread in ThreadCache tables
 * keyed by org and booked date. The voucher ids already handled are tracked there too, so later
 * calls in the same thread only query vouchers not yet seen.
 */
package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.consts.AccountType;
import kd.fi.gl.util.GLUtil;

/**
 * Runs the parent loadCustomData first, then adds or extends rows in the event's custom data row
 * list for a single voucher.
 */
public class BudgetVoucherPrintPlugin extends AbstractVoucherPrintPlugin {
	private static final String CONFIG_CUSTOM = "gl_voucher_customprintsetting";
	private static final String SUMBYACCT = "1";
	private static final String SUMBYACCTWITHASSGRP = "2";
	private static final String SUMBYACCTWTIHCF = "3";
	/**
	 * The alias after each path is the key later code reads, such as accountid or creditlocal;
	 * header columns like bookeddate and localcur repeat on every entry row.
	 */
	private static final String FIELDS = "id,bookeddate,org.id orgid,debitlocamount,creditlocamount,entries.quantity quantity,entries.edescription edescription,entries.currency.name currencyname,"
			+ "entries.currency.id currencyid,entries.debitori debitori,entries.debitlocal debitlocal, entries.creditlocal creditlocal,entries.creditori creditori,entries.localrate localrate,entries.account.id accountid,"
			+ "entries.assgrp.id assgrpid,entries.assgrp.value assgrpvalue,localcur,localcur.amtprecision localcuramtprecision,localcur.number localcurnumber,localcur.sign localcursign,"
			+ "entries.measureunit.id measureunitid,entries.maincfitem maincfitem,entries.maincfitem.id maincfitemid,entries.entrydc entrydc";
	private static final String FORMID_2_NAME_AND_NUMBER_PROP_CACHEKEY = "formId2nameAndNumberPropCacheKey";
	private static final String VALUEID_2_DYN_CACHEKEY = "valueId2DynCacheKey";
	/**
	 * The statement ends open at "in (?"; getSql appends one ",?" per extra id, the closing
	 * parenthesis and a group by, so each org, date and assgrp triple comes back once, and entries
	 * with assgrp id 0 are left out.
	 */
	private static final String ASSGRP_ID_SQL = "select a.forgid orgid,a.fbookeddate bookeddate,v.fassgrpid assgrpid from t_gl_voucher a inner join t_gl_voucherentry v on a.fid=v.fid where v.fassgrpid <> 0 and v.fid in (?";
	private static final Log logger = LogFactory.getLog(BudgetVoucherPrintPlugin.class);

	@Override
	public void loadCustomData(CustomDataLoadEvent e) {
		super.loadCustomData(e);
		CustomDataSource dataSource = e.getDataSource();
		List<DataRowSet> customDataRows = e.getCustomDataRows();
		Object voucherId = dataSource.getPkId();
		List<Object> voucherIdList = new ArrayList<>(1);
		voucherIdList.add(voucherId);
		if (voucherId == null) {
			logger.info("=====BudgetVoucherPrintPlugin_loadCustomData,no dataSource=====");
			return;
		}
		// Throws a KDBizException before any entry data is queried if the voucher's entry count is
		// over the limit.
		largeVoucherEntryLimitAndTip(voucherId);
		PrintConfig printConfig = getPrintConfig();
		List<String> entryFields = dataSource.getQueryField();
		// 部分字段，看模板是否需要
		boolean containAssgrp = checkContainAssgrp(entryFields);
		// Thread-cached map of form id to display properties, shared with cacheAssist and with
		// GLUtil.dealAssgrp when assist text is built.
		Map<String, String[]> formId2nameAndNumberProp = getCachedFormDisplayPropMap();
		Table<Long, Date, Map<String, Map<Object, DynamicObject>>> valueId2Dyn = cacheAssistIfNecessary(containAssgrp,
				voucherIdList, formId2nameAndNumberProp);
		DynamicObjectCollection col = buildVoucherId2DynMap(voucherId);
		// Header values are read from the first entry row, which holds the same voucher columns as
		// every other row; the query must return at least one row.
		DynamicObject vou = col.get(0);
		Date bookdedDate = vou.getDate("bookeddate");
		Long orgId = vou.getLong("orgid");
		int amtprecision = vou.getInt("localcuramtprecision");
		String localCurrencyNumber = vou.getString("localcurnumber");
		String localCurrencySign = vou.getString("localcursign");

		// Either the raw entry rows or merged copies, depending on the sumfilter setting.
		List<DynamicObject> dyn = sumDataByConfig(col, printConfig.getSumfilter());
		Map<Object, DynamicObject> accountMap = getAccountMap(dyn);
		// Ordinary and budget entries are counted separately, so each kind fills rows from the
		// top. Example: entries ordinary, budget, ordinary give ordinary row 1, budget into the
		// same row 1 under "g" keys, then ordinary row 2.
		int fiIndex = 0;// 会计科目定义索引映射
		int budgetIndex = 0;// 预算科目定义索引映射
		int seq = 1;
		for (DynamicObject d : dyn) {
			Object accountId = d.getLong("accountid");
			DynamicObject account = accountMap.get(accountId);
			// The account type code decides whether this entry is written to the plain or the
			// "g"-prefixed fields.
			String accountType = account.getDynamicObject("accounttype").getString("accounttype");
			boolean isBudGetType = AccountType.isBudGetType(accountType);
			BigDecimal crLoc = d.getBigDecimal("creditlocal");
			BigDecimal drLoc = d.getBigDecimal("debitlocal");
			// With zero-exclusion set to "1", an all-zero entry is skipped before it takes a row
			// slot or writes any field, and seq is not advanced.
			if ("1".equals(printConfig.getExcludezero()) && crLoc.compareTo(BigDecimal.ZERO) == 0
					&& drLoc.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			int curIndex;
			if (isBudGetType) {
				budgetIndex++;
				curIndex = budgetIndex;
			} else {
				fiIndex++;
				curIndex = fiIndex;
			}
			DataRowSet newEntryDataRowSet;
			// A row already at this index (for instance one created by the other account kind) is
			// reused instead of adding a new one.
			if (customDataRows.size() >= curIndex) {
				newEntryDataRowSet = customDataRows.get(curIndex - 1);
			} else {
				newEntryDataRowSet = new DataRowSet();
			}
			newEntryDataRowSet.put(getFieldKey(isBudGetType, "edescription"),
					new TextField(d.getString("edescription")));
			String accNumber = account.getString("number");
			String fullName = account.getString("fullname");
			newEntryDataRowSet.put(getFieldKey(isBudGetType, "account"), new TextField(accNumber + " " + fullName));

			if (containAssgrp) {
				// Passes the assist data cached for the voucher's org and booked date; all entries
				// of the voucher share that pair.
				putAssgrpIfExists(newEntryDataRowSet, d, accountMap, valueId2Dyn.get(orgId, bookdedDate),
						formId2nameAndNumberProp, isBudGetType);
			}
			String currencyName = d.getString("currencyname");
			newEntryDataRowSet.put(getFieldKey(isBudGetType, "currency"), new TextField(currencyName));
			// Amounts are rounded half-up to the local currency's precision, e.g. 12.345 at
			// precision 2 prints 12.35, and carry the currency sign and number.
			DecimalField crLocField = new DecimalField(crLoc.setScale(amtprecision, BigDecimal.ROUND_HALF_UP));
			crLocField.setSymbol(localCurrencySign);
			crLocField.setCode(localCurrencyNumber);

			DecimalField drLocField = new DecimalField(drLoc.setScale(amtprecision, BigDecimal.ROUND_HALF_UP));
			drLocField.setSymbol(localCurrencySign);
			drLocField.setCode(localCurrencyNumber);
			newEntryDataRowSet.put(getFieldKey(isBudGetType, "creditlocal"), crLocField);
			newEntryDataRowSet.put(getFieldKey(isBudGetType, "debitlocal"), drLocField);
			// Only a newly created row gets a seq and is appended, so seq counts rows rather than
			// entries; a reused row keeps the seq it got when created.
			if (customDataRows.size() < curIndex) {
				newEntryDataRowSet.put("seq", new IntegerField(seq++));
				customDataRows.add(newEntryDataRowSet);
			}
		}

	}

	/**
	 * 预算科目的字段标识加前缀 "g"
	 * 
	 * @param isBudGetType 是否预算科目
	 * @param fieldKey     字段标识
	 * @return 实际字段标识
	 */
	private String getFieldKey(boolean isBudGetType, String fieldKey) {
		// Example: "account" becomes "gaccount" for a budget account and stays "account"
		// otherwise.
		return isBudGetType ? "g" + fieldKey : fieldKey;
	}

	/**
	 * 将所有凭证的辅助核算维度信息，按照如下数据结构缓存
	 * money(table<Long orgId,Date bookedDate, Set<Long>assgrpId>)
	 * money2(Table<Long assgrpId, String value>)
	 * money3(Table<String formId, Set<Object> valueid>)
	 * money4(Table<Object valueid, DynamData assistAnthorData>)
	 * 
	 * @param containAssgrp            是否需要辅助核算
	 * @param voucherIdList            凭证id
	 * @param formId2nameAndNumberProp 缓存中台维度字段
	 * @return
	 */
	private Table<Long, Date, Map<String, Map<Object, DynamicObject>>> cacheAssistIfNecessary(boolean containAssgrp,
			List<Object> voucherIdList, Map<String, String[]> formId2nameAndNumberProp) {
		// The empty table is returned when the template has no assist field; loadCustomData then
		// never reads it.
		Table<Long, Date, Map<String, Map<Object, DynamicObject>>> valueId2Dyn = HashBasedTable.create();
		if (containAssgrp) {
			valueId2Dyn = cacheAssist(voucherIdList, formId2nameAndNumberProp);
		}
		return valueId2Dyn;
	}

	/**
	 * 缓存指定凭证的辅助核算维度信息
	 * 
	 * @param pkIds                  凭证id
	 * @param cachedFormDisplayPropMap 缓存中的基础字段和对应展示字段
	 * @return
	 */
	private Table<Long, Date, Map<String, Map<Object, DynamicObject>>> cacheAssist(List<Object> pkIds,
			Map<String, String[]> cachedFormDisplayPropMap) {

		// 根据凭证pkids（分组不重复处理）
		List<Object> cachedPkIds = getCachedPkIds();
		// Only ids not yet cached in this thread are queried. Example: pkIds [5, 7] with cached
		// [5] gives batch [7], and the cached list becomes [5, 7].
		List<Object> batchPkIds = new ArrayList<>(pkIds);
		batchPkIds.removeAll(cachedPkIds);
		cachedPkIds.addAll(batchPkIds);

		// 缓存的 table<orgId, bookedDate, Map<formId, Map<valueId, DynamData>>>
		Table<Long, Date, Map<String, Map<Object, DynamicObject>>> cachedValueIdDynMap = getCachedValueIdDynMap();
		// Every voucher was already handled in this thread, so the existing thread table is
		// returned as it is.
		if (batchPkIds.isEmpty()) {
			return cachedValueIdDynMap;
		}
        String sql = getSql(batchPkIds.size(), ASSGRP_ID_SQL, "a.forgid,a.fbookeddate,v.fassgrpid");
		Object[] params = batchPkIds.toArray();
		// 取出本次缓存的凭证涉及的orgid,bookedDate,assgrpId的对应关系
		Table<Long, Date, Set<Long>> orgBookedDateAssGrpIdTable = HashBasedTable.create();
		Set<Long> allAssgrpIdSet = new HashSet<>(64);
		try (DataSet rows = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql, params)) {
			for (Row row : rows) {
				Date bookeddate = row.getDate("bookeddate");
				Long orgId = row.getLong("orgid");
				Long assgrpId = row.getLong("assgrpid");
				// Groups assgrp ids by org and booked date; the set is created with its first id,
				// so a non-empty set means the cell already exists.
				Set<Long> assgrpIds = orgBookedDateAssGrpIdTable.get(orgId, bookeddate);
				if (CollectionUtils.isNotEmpty(assgrpIds)) {
					assgrpIds.add(assgrpId);
				} else {
					assgrpIds = new HashSet<>(64);
					assgrpIds.add(assgrpId);
					orgBookedDateAssGrpIdTable.put(orgId, bookeddate, assgrpIds);
				}
				allAssgrpIdSet.add(assgrpId);
			}
		}

		// No entry of these vouchers has an assist group, so nothing new is cached.
		if (orgBookedDateAssGrpIdTable.isEmpty()) {
			return cachedValueIdDynMap;
		}
		Map<Long, String> assgrpIdValueMap = new HashMap<>(64);
		// Reads the assvals text of each assist group id found above, in one query.
		try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_assist", "id,assvals",
				new QFilter[] { new QFilter("id", "in", allAssgrpIdSet) }, null)) {
			for (Row row : rows) {
				assgrpIdValueMap.put(row.getLong("id"), row.getString("assvals"));
			}
		}

		// Replaces each org and date's assgrp ids with their assvals strings, dropping ids that
		// had no gl_assist row.
		Table<Long, Date, Set<String>> orgBookedDateAssGrpValTable = HashBasedTable.create();
		orgBookedDateAssGrpIdTable.rowKeySet().stream().forEach(x -> {
			Map<Date, Set<Long>> bookedDateAssGrpId = orgBookedDateAssGrpIdTable.row(x);
			bookedDateAssGrpId.entrySet().stream().forEach(entry -> {
				Set<String> valSet = entry.getValue().stream().map(id -> assgrpIdValueMap.get(id))
						.filter(y -> !Objects.isNull(y)).collect(Collectors.toSet());
				orgBookedDateAssGrpValTable.put(x, entry.getKey(), valSet);
			});
		});

		Table<Long, Date, Map<String, Set<Object>>> cachedFormIdValuesMap = getCachedFormIdValuesMap();

		// The loop below reads cachedFormIdValuesMap as org and date to form id to value ids, so
		// it depends on this call having filled that thread table from the assvals.
		GLUtil.batchDealAssgrp(orgBookedDateAssGrpValTable, getCachedFlexFieldFormIdMap(), cachedFormDisplayPropMap,
				cachedFormIdValuesMap);

		// Walks the whole thread table, including org and date cells from earlier vouchers, and
		// puts a freshly built map into each cell, replacing what was cached there.
		cachedFormIdValuesMap.rowKeySet().stream().forEach(x -> {
			Map<Date, Map<String, Set<Object>>> cachedFormIdValues = cachedFormIdValuesMap.row(x);
			cachedFormIdValues.entrySet().stream().forEach(entry -> {
				Map<String, Map<Object, DynamicObject>> cachedValueIdDyn = new HashMap<>(64);
				for (Map.Entry<String, Set<Object>> assistValueEntry : entry.getValue().entrySet()) {
					String key = assistValueEntry.getKey();
					String[] fields = cachedFormDisplayPropMap.get(key);
					// Selects id plus the form's two display properties, or only one of them when
					// both names are the same.
					String select = StringUtils.equals(fields[0], fields[1]) ? "id," + fields[0]
							: "id," + fields[0] + "," + fields[1];
					QFilter idFilter = new QFilter("id", "in", assistValueEntry.getValue());
					DynamicObjectCollection assists;
					// Assistant data details are queried directly by id; every other form goes
					// through queryBaseDataByDate with the org and the booked date of the cell.
					if (Objects.equals("bos_assistantdata_detail", key)) {
						assists = QueryServiceHelper.query(key, select, idFilter.toArray());
					} else {
						assists = BaseDataServiceHelper.queryBaseDataByDate(key, x, idFilter, select,
								entry.getKey());
					}
					// 每个维度
					Map<Object, DynamicObject> idDynMap = cachedValueIdDyn.computeIfAbsent(key,
							k -> new HashMap(assists.size()));

					for (DynamicObject assist : assists) {
						idDynMap.put(assist.get("id"), assist);
					}
				}
				cachedValueIdDynMap.put(x, entry.getKey(), cachedValueIdDyn);

			});
		});
		return cachedValueIdDynMap;
	}

	/**
	 * Builds the id placeholder list for the in clause. Example: size 3 gives "in (?,?,?) group
	 * by" followed by the given columns; a null grouopBy leaves out the group by.
	 */
	private String getSql(int size, String sql, String grouopBy) {
		StringBuilder sb = new StringBuilder(sql);
		for (int i = 0; i < size - 1; i++) {
			sb.append(",?");
		}
		sb.append(")");
		if (grouopBy != null) {
			sb.append(" group by ");
			sb.append(grouopBy);
		}
		return sb.toString();
	}

	/**
	 * 构造辅助核算字段
	 * 
	 * @param newEntryDataRowSet
	 * @param voucherEntry
	 * @param accountMap
	 * @param valueId2Dyn
	 * @param formId2nameAndNumberProp
	 * @param isBudGetType
	 */
	private void putAssgrpIfExists(DataRowSet newEntryDataRowSet, DynamicObject voucherEntry,
			Map<Object, DynamicObject> accountMap, Map<String, Map<Object, DynamicObject>> valueId2Dyn,
			Map<String, String[]> formId2nameAndNumberProp, boolean isBudGetType) {
		String assgrp = voucherEntry.getString("assgrpvalue");
		// Entries without an assist value get no assgrp field, so the row keeps whatever value
		// that key already had.
		if (assgrp == null) {
			return;
		}
		JSONObject valueJson = JSONObject.parseObject(assgrp);
		// Keeps only the flex fields the account defines, in its check item order, before the text
		// is built with line breaks between items.
		JSONObject sortItems = sortItems(valueJson, accountMap.get(voucherEntry.getLong("accountid")));
		String itemStr = GLUtil.dealAssgrp(sortItems, "\n", valueId2Dyn, formId2nameAndNumberProp);
		newEntryDataRowSet.put(getFieldKey(isBudGetType, "assgrp"), new TextField(itemStr));

	}

	/**
	 * 按 会计科目的核算项目分录seq排序值取辅助核算值
	 * 
	 * @param valueJson
	 * @param account
	 * @return
	 */
	private JSONObject sortItems(JSONObject valueJson, DynamicObject account) {
		DynamicObjectCollection accountEntries = (DynamicObjectCollection) account
				.getDynamicObjectCollection("checkitementry").clone();
		// Sorting is done on the cloned collection by each check item's seq.
		accountEntries.sort(Comparator.comparingInt((item) -> item.getInt("seq")));
		// fastjson's ordered constructor keeps insertion order, so the items come out in the
		// account's seq order; value keys the account does not list are dropped.
		JSONObject js = new JSONObject(true);
		for (DynamicObject entry : accountEntries) {
			String flexfield = entry.getDynamicObject("asstactitem").getString("flexfield");
			Object objId = valueJson.get(flexfield);
			if (null != objId) {
				js.put(flexfield, objId);
			}
		}
		return js;
	}

	/**
	 * 取得对应的会计科目及预算科目
	 * 
	 * @param entries
	 */
	private Map<Object, DynamicObject> getAccountMap(List<DynamicObject> entries) {
		// Entries with a null account id are skipped; the remaining ids are loaded as
		// bd_accountview objects from the cache.
		final Object[] accountIdArray = entries.stream().filter(v -> null != v.get("accountid"))
				.map(v -> v.getLong("accountid")).toArray();
		Map<Object, DynamicObject> accountMap = BusinessDataServiceHelper.loadFromCache(accountIdArray,
				EntityMetadataCache.getDataEntityType("bd_accountview"));
		return accountMap;
	}

	/**
	 * 判断 凭证分录中是否包含辅助项，如果包含则需要额外缓存维度数据
	 * 
	 * @param entryFields
	 * @return
	 */
	private boolean checkContainAssgrp(List<String> entryFields) {
		// Assist data is only cached when the template's query fields include exactly "assgrp".
		return entryFields.contains("assgrp");
	}

	private PrintConfig getPrintConfig() {
		PrintConfig printConfig = new PrintConfig();
		String settingData = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), CONFIG_CUSTOM);
		try {
			// The setting is normally a JSON map holding sumfilter and excludezero.
			Map<String, String> cusdata = SerializationUtils.fromJsonString(settingData, Map.class);
			printConfig.setSumfilter(cusdata.get("sumfilter"));
			printConfig.setExcludezero(cusdata.get("excludezero"));
		} catch (Exception ex) {
			// If the setting does not parse as a map, the raw string is used as the sumfilter code
			// and excludezero stays null, so zero entries are printed.
			printConfig.setSumfilter(settingData);
		}
		return printConfig;
	}

	private Map<String, String[]> getCachedFormDisplayPropMap() {
		// Each ThreadCache getter creates its empty container the first time it is used in a
		// thread and returns the same instance after that.
		return (Map<String, String[]>) ThreadCache.get("formId2nameAndNumberPropCacheKey", () -> new HashMap<>(16));
	}

	private Table<Long, Date, Map<String, Set<Object>>> getCachedFormIdValuesMap() {
		return (Table<Long, Date, Map<String, Set<Object>>>) ThreadCache.get("formId2valueIds",
				() -> HashBasedTable.create());
	}

	private List<Object> getCachedPkIds() {
		// Voucher ids whose assist data has already been loaded in this thread.
		return (List<Object>) ThreadCache.get("voucher_print_pkids", () -> new ArrayList<>(10));
	}

	private Table<Long, Date, Map<String, Map<Object, DynamicObject>>> getCachedValueIdDynMap() {
        return (Table<Long, Date, Map<String, Map<Object, DynamicObject>>>) ThreadCache.get(VALUEID_2_DYN_CACHEKEY,
                () -> HashBasedTable.create());
	}

	private Map<String, String> getCachedFlexFieldFormIdMap() {
		return (Map<String, String>) ThreadCache.get("flexField2FormId", () -> new HashMap<>(16));
	}

	/**
	 * Returns one row per voucher entry, each also carrying the voucher header columns listed in
	 * FIELDS.
	 */
	private DynamicObjectCollection buildVoucherId2DynMap(Object voucherId) {
		DynamicObjectCollection vchEntryColl = QueryServiceHelper.query("gl_voucher", FIELDS,
				new QFilter[] { new QFilter("id", "=", voucherId) });
		return vchEntryColl;
	}

	private void largeVoucherEntryLimitAndTip(Object voucherId) {
		boolean largeLimit = false;
		int voucherEntryLimitSize = getVoucherEntryLimitSize();
		// The sharding hint on fid keeps the count query on the voucher's own shard; both the hint
		// and the data set close when the try block ends.
		try (ShardingHintContext ignored = ShardingHintContext.createAndSet("t_gl_voucherentry",
				new HintCondition[] { new HintCondition("fid", FilterType.eq, voucherId) });

				DataSet dataSet = DB.queryDataSet("BudgetVoucherPrintPlugin#largeVoucherEntryLimitAndTip",
						DBRoute.of("fi"), new SqlBuilder().append("select fentryid from t_gl_voucherentry where fid = ?",
								new Object[] { voucherId }))) {
			// Only a count strictly above the limit fails; e.g. with a limit of 500, a voucher
			// with exactly 500 entries still prints.
			largeLimit = dataSet.count("fentryid", false) > voucherEntryLimitSize;
		}
		if (largeLimit) {
			logger.info("=====BudgetVoucherPrintPlugin_loadCustomData, voucher entry size large limit=====");
			throw new KDBizException(
					String.format(ResManager.loadKDString("预算凭证打印的凭证分录行超过限制数“%1$d”条。",
							"BudgetVoucherPrintPlugin_0", "fi-gl-formplugin", new Object[0]), voucherEntryLimitSize));
		}
	}

	private List<DynamicObject> sumDataByConfig(DynamicObjectCollection entries, String sumFilter) {
		// An empty setting or any code other than "1", "2" or "3" leaves the entries unmerged, in
		// query order.
		if (StringUtils.isNotEmpty(sumFilter)) {
			switch (sumFilter) {
			case SUMBYACCT:
			case SUMBYACCTWITHASSGRP:
			case SUMBYACCTWTIHCF:
				return sumData(entries, sumFilter);
			default:
				break;
			}
		}
		List<DynamicObject> dyn = new ArrayList<>(entries);
		return dyn;
	}

	/**
	 * 按汇总方式合并分录
	 * 
	 * @param values
	 * @param sumType
	 * @return
	 */
	private List<DynamicObject> sumData(Collection<DynamicObject> values, String sumType) {
		String key = "";
		// LinkedHashMap keeps each merged group at the position of its first entry.
		Map<String, DynamicObject> map = new LinkedHashMap();

		for (DynamicObject obj : values) {
			switch (sumType) {
			// Code "1" merges by account, currency, measure unit and direction; "2" adds the
			// assist group and "3" adds the main cash flow item to that key.
			case "1":
				key = obj.getString("accountid") + "-" + obj.getString("currencyid") + "-"
						+ obj.getString("measureunitid") + "-" + obj.getString("entrydc");
				break;
			case "2":
				key = obj.getString("accountid") + "-" + obj.getString("assgrpid") + "-" + obj.getString("currencyid")
						+ "-" + obj.getString("measureunitid") + "-" + obj.getString("entrydc");
				break;
			case "3":
				key = obj.getString("accountid") + "-" + obj.getString("maincfitemid") + "-" + obj.getString("currencyid")
						+ "-" + obj.getString("measureunitid") + "-" + obj.getString("entrydc");
				break;
			default:
				// no use
			}

			// Entries with the same key are summed into the first copy; e.g. two credits of 10 and
			// 5 on one account, currency, unit and direction print as one credit of 15.
			if (map.containsKey(key)) {
				DynamicObject o = map.get(key);
				o.set("creditori", obj.getBigDecimal("creditori").add(o.getBigDecimal("creditori")));
				o.set("debitori", obj.getBigDecimal("debitori").add(o.getBigDecimal("debitori")));
				o.set("creditlocal", obj.getBigDecimal("creditlocal").add(o.getBigDecimal("creditlocal")));
				o.set("debitlocal", obj.getBigDecimal("debitlocal").add(o.getBigDecimal("debitlocal")));
				o.set("quantity", sumQty(o, obj));
			} else {
				// The first entry of a group is cloned, so summing changes the copy and not the
				// query result row.
				DynamicObject newObj =  (DynamicObject) getCloneUtils().clone(obj.getDataEntityType(), obj);
				// Merged entries can have different assist values, so mode "1" clears the assist
				// and cash flow fields and mode "3" clears the assist fields; mode "2" keeps them
				// because the assist group is part of its key.
				if (sumType.equals("1")) {
					newObj.set("assgrpid", null);
					newObj.set("assgrpvalue", null);
					newObj.set("maincfitem", null);
				} else if (sumType.equals("3")) {
					newObj.set("assgrpid", null);
					newObj.set("assgrpvalue", null);
				}
				map.put(key, newObj);
			}
		}
		return new ArrayList<DynamicObject>(map.values());
	}

    /**
     * Returns a new CloneUtils on each call.
     */
    CloneUtils getCloneUtils() {
        return new CloneUtils(false, false);
    }

	/**
	 * A null quantity counts as absent: the other value is returned, and null only when both are
	 * null.
	 */
	private BigDecimal sumQty(DynamicObject e1, DynamicObject e2) {
		BigDecimal qty1 = e1.getBigDecimal("quantity");
		BigDecimal qty2 = e2.getBigDecimal("quantity");

		if (qty1 == null) {
			return qty2;
		}

		if (qty2 == null) {
			return qty1;
		}

		return qty1.add(qty2);
	}

	/**
	 * Holds the two print settings read from the user's custom print configuration as the raw
	 * codes stored there.
	 */
	private static class PrintConfig {
		private String sumfilter;
		private String excludezero;

		public String getSumfilter() {
			return sumfilter;
		}

		public void setSumfilter(String sumfilter) {
			this.sumfilter = sumfilter;
		}

		public String getExcludezero() {
			return excludezero;
		}

		public void setExcludezero(String excludezero) {
			this.excludezero = excludezero;
		}

	}
}
