/*
 * Builds the print rows for a voucher's "entries" data source when the template asks for the
 * custom account-name or items text fields. Normally it reloads the voucher's entries, may merge
 * them according to the user's saved print setting, rounds the amounts and fills the two text
 * fields. When ThreadCache holds "glVoucher", it instead uses archived rows stored there under
 * each voucher id, matched to print rows by entry id. Assist values are formatted by
 * GLUtil.dealAssgrp after sortItems puts them in the account's check-item order. The lookup maps
 * that dealAssgrp reads are filled once per thread by cacheAssist and shared through ThreadCache.
 */
package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.GLUtil;

/**
 * 凭证打印模板，用来处理分录数据
 */
public class VoucherPrint extends AbstractPrintServicePlugin {
	/**
	 * Key of the per-user setting read below; its value is either JSON with "sumfilter" and
	 * "excludezero", or a bare merge code.
	 */
	private static final String CONFIG_CUSTOM = "gl_voucher_customprintsetting";
	// 日志类
	private static final Log log = LogFactory.getLog("kd.fi.gl.formplugin.voucher.VoucherPrint");
	// 科目
	private static final String ACCTNAME = "accountname";
	// 核算项
	private static final String ITEMS = "items";
	// 根据科目合并
	private static final String SUMBYACCT = "1";
	// 根据科目+核算项合并
	private static final String SUMBYACCTWITHASSGRP = "2";
	// 根据科目+主表现金流量项目合并
	private static final String SUMBYACCTWTIHCF = "3";
	/**
	 * Thread cache keys shared by cacheAssist, which fills these maps, and the print loops, which
	 * read them.
	 */
	private static final String FORMID_2_NAME_AND_NUMBER_PROP_CACHEKEY = "formId2nameAndNumberPropCacheKey";
	private static final String VALUEID_2_DYN_CACHEKEY = "valueId2DynCacheKey";
	/**
	 * Left open after the first placeholder; getSql appends the remaining ",?" marks and the
	 * closing bracket.
	 */
	private static final String ASSGRP_ID_SQL = "select fassgrpid from t_gl_voucherentry where fassgrpid <> 0 and fid in (?";
	private static final String ASSGRP_VALUE_SQL = "select fvalue from t_gl_assist where fid in (?";

	@Override
	public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
		// The archived path in the else branch is taken whenever another step has put voucher rows
		// into the thread cache under "glVoucher".
		if (!ThreadCache.exists("glVoucher")) {
			String dataSource = e.getDataSourceName();
			if ("entries".equals(dataSource)) {
				Set<String> customerField = e.getCustomFields();
				// Because && binds tighter than ||, this returns when the field set is null or
				// holds neither custom field, leaving the entities as they were.
				if (customerField == null || !customerField.contains(ACCTNAME)
						&& !customerField.contains(ITEMS)) {
					return;
				}
				List<DynamicObject> dyn = e.getDataEntities();
				List<DynamicObject> newdyn = new ArrayList<>();
				if (dyn == null || dyn.isEmpty()) {
					return;
				}
				DynamicObjectType customDT;
				try {
					// The row type is cloned and two string properties are registered on the copy,
					// so cloned rows can carry the extra text while the source type keeps its
					// shape.
					customDT = (DynamicObjectType) dyn.get(0).getDynamicObjectType().clone();
					DynamicSimpleProperty acctP = new DynamicSimpleProperty(ACCTNAME, String.class, "");
					customDT.registerSimpleProperty(acctP);
					DynamicSimpleProperty itemP = new DynamicSimpleProperty(ITEMS, String.class, "");
					customDT.registerSimpleProperty(itemP);
				} catch (Exception e1) {
					log.error(e1);
					throw new BOSException(e1);
				}
				// 凭证ID
				long voucherId = Long.parseLong(e.getFilter().getValue().toString());
				if (voucherId == 0) {
					return;
				}
				// 使用凭证ID获取凭证
				DynamicObject vou = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(voucherId),
						MetadataServiceHelper.getDataEntityType("gl_voucher"));
				// 凭证分录
				DynamicObjectCollection col = vou.getDynamicObjectCollection("entries");
				// From here the rows come from the voucher's own entries; the incoming list was
				// only used to obtain the row type.
				dyn = new ArrayList<>(col);
				String settingData = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(),
						CONFIG_CUSTOM);

				String sumfilter;
				String excludezero = null;
				try {
					// If the setting is not valid JSON, the raw string is taken as the merge code
					// and excludezero stays null, so for example a setting of "2" merges by
					// account and assist group with zero rows kept.
					Map<String, String> cusdata = SerializationUtils.fromJsonString(settingData, Map.class);
					sumfilter = cusdata.get("sumfilter");
					excludezero = cusdata.get("excludezero");

				} catch (Exception ex) {
					sumfilter = settingData;
				}
				// Any other code leaves the entries unmerged.
				if (StringUtils.isNotBlank(sumfilter)) {
					switch (sumfilter) {
					case SUMBYACCT:
						dyn = this.sumData(col, SUMBYACCT);
						break;
					case SUMBYACCTWITHASSGRP:
						dyn = this.sumData(col, SUMBYACCTWITHASSGRP);
						break;
					case SUMBYACCTWTIHCF:
						dyn = this.sumData(col, SUMBYACCTWTIHCF);
						break;
					default:
						break;
					}
				}
				// 格式
				int amtprecision = vou.getDynamicObject("localcur").getInt("amtprecision");
				int seq = 1;

				// Account ids are collected so every account is loaded in one batch; sortItems
				// reads their check-item entries from this map.
				Object[] accountIdArray = dyn.stream().filter(v -> null != v.getDynamicObject("account"))
						.map(v -> v.getDynamicObject("account").getLong("id")).toArray();
				//查询科目对象
				Map<Object, DynamicObject> accountMap = BusinessDataServiceHelper.loadFromCache(accountIdArray,
						EntityMetadataCache.getDataEntityType("bd_accountview"));
				// Stays an empty map when items are not requested, since dealAssgrp is then never
				// called.
				Map<String, Map<Object, DynamicObject>> valueId2Dyn = new HashMap<>(1);
				if (customerField.contains(ITEMS)) {
					valueId2Dyn = cacheAssist(e.getPkIds());
				}
				Map<String, String[]> formId2nameAndNumberProp = getCachedFormDisplayPropMap();
				for (DynamicObject d : dyn) {
					// loadRefence fills the reference properties of the clone using the entry type
					// of gl_voucher.
					DynamicObject newObj = (DynamicObject) getCloneUtils().clone(customDT, d);
					// 加载引用属性
					BusinessDataServiceHelper.loadRefence(new Object[] { newObj }, (IDataEntityType) MetadataServiceHelper
							.getDataEntityType("gl_voucher").getAllEntities().get("entries"));
					int precision = newObj.getDynamicObject("currency").getInt("amtprecision");
					BigDecimal crLoc = newObj.getBigDecimal("creditlocal");
					BigDecimal drLoc = newObj.getBigDecimal("debitlocal");
					BigDecimal crOri = newObj.getBigDecimal("creditori");
					BigDecimal drOri = newObj.getBigDecimal("debitori");
					// With excludezero "1", rows whose local credit and debit are both zero are
					// skipped before a sequence number is given, so the numbers stay contiguous.
					if ("1".equals(excludezero) && crLoc.compareTo(BigDecimal.ZERO) == 0
							&& drLoc.compareTo(BigDecimal.ZERO) == 0)
						continue;
					// 处理每一行数据格式
					newObj.set("creditlocal", null);
					newObj.set("creditlocal", crLoc.setScale(amtprecision, 4));
					newObj.set("debitlocal", null);
					newObj.set("debitlocal", drLoc.setScale(amtprecision, 4));
					newObj.set("creditori", null);
					newObj.set("creditori", crOri.setScale(precision, 4));
					newObj.set("debitori", null);
					newObj.set("debitori", drOri.setScale(precision, 4));

					// 处理科目
					if (customerField.contains(ACCTNAME)) {
						// 科目
						DynamicObject account = d.getDynamicObject("account");
						// The account text is "number fullname" taken from the source entry;
						// without an account the field keeps its empty default.
						if (account != null)
							newObj.set(ACCTNAME, account.getString("number") + " " + account.getString("fullname"));
					}
					// 处理核算项
					if (customerField.contains(ITEMS)) {
						// 处理核算项
						DynamicObject assgrp = d.getDynamicObject("assgrp");
						// Entries without an assist group are still printed, numbered, with an
						// empty items field.
						if (assgrp == null) {
							newObj.set("seq", seq++);
							newdyn.add(newObj);
							continue;
						}
						String value = assgrp.getString("value");
						JSONObject valueJson = JSONObject.parseObject(value);
						// The entry's account is read here without a null check, so an entry with
						// an assist group is expected to have an account.
						JSONObject sortItems = sortItems(valueJson, accountMap.get(d.getDynamicObject("account").getPkValue()));
						String itemStr = GLUtil.dealAssgrp(sortItems, "\n", valueId2Dyn, formId2nameAndNumberProp);
						newObj.set("items", itemStr);
					}
					// Output rows are numbered from 1 in print order, replacing the entry's own
					// sequence.
					newObj.set("seq", seq++);
					newdyn.add(newObj);
				}
				e.setDataEntities(newdyn);
			}
		} else {
			// 从ThreadCache中取归档的凭证数据
			List<Object> idList = e.getPkIds();
			Map<String, List<DynamicObject>> voucherMap = (Map) ThreadCache.get("glVoucher");
			for (Object id : idList) {
				String key = String.valueOf(id);
				List<DynamicObject> dynFromArhieve = voucherMap.get(key);
				List<DynamicObject> dyn = e.getDataEntities();
				// 分录ID -> 归档数据
				Map<String, DynamicObject> map = new HashMap<>(dynFromArhieve.size());
				for (DynamicObject d : dynFromArhieve) {
					// 用entries.id确定同一行数据
					map.put(d.getString("entries.id"), d);
				}
				String dataSource = e.getDataSourceName();
				if ("entries".equals(dataSource)) {
					Set<String> customerField = e.getCustomFields();
					if (customerField == null || !customerField.contains(ACCTNAME)
							&& !customerField.contains(ITEMS)) {
						// Moves on to the next voucher id rather than ending the call.
						continue;
					}
					List<DynamicObject> newdyn = new ArrayList<>();
					if (dyn == null || dyn.isEmpty()) {
						// An empty print list ends the whole call, including any ids not yet
						// processed.
						return;
					}
					DynamicObjectType customDT;
					try {
						customDT = (DynamicObjectType) dyn.get(0).getDynamicObjectType().clone();
						DynamicSimpleProperty acctP = new DynamicSimpleProperty(ACCTNAME, String.class, "");
						customDT.registerSimpleProperty(acctP);
						DynamicSimpleProperty itemP = new DynamicSimpleProperty(ITEMS, String.class, "");
						customDT.registerSimpleProperty(itemP);
					} catch (Exception e1) {
						throw new BOSException(e1);
					}

					// Account ids come from the archived rows, not from the print rows.
					Object[] accIds = map.values().stream().map(x -> x.getLong("entries.account")).toArray();
					Map<Object, DynamicObject> accountMap = BusinessDataServiceHelper.loadFromCache(accIds,
							EntityMetadataCache.getDataEntityType("bd_accountview"));
					Map<String, Map<Object, DynamicObject>> valueId2Dyn = new HashMap<>(1);
					if (customerField.contains(ITEMS)) {
						valueId2Dyn = cacheAssist(e.getPkIds());
					}
					Map<String, String[]> formId2nameAndNumberProp = getCachedFormDisplayPropMap();
					for (DynamicObject d : dyn) {
						// The string form must match the keys built from "entries.id" above.
						String entryid = String.valueOf(d.get("id"));
						DynamicObject newObj = (DynamicObject) getCloneUtils().clone(customDT, d);
						// No loadRefence runs on this path, so the reference properties are copied
						// from the source row.
						this.setComplexPropertyValue(newObj, d);
						// 处理科目
						if (customerField.contains(ACCTNAME)) {
							newObj.set(ACCTNAME, map.get(entryid).getString("entries.account.number") + " "
									+ map.get(entryid).getString("entries.account.fullname"));
						}
						// 处理核算项
						long accountId=map.get(entryid).getLong("entries.account");
						if (customerField.contains(ITEMS)) {
							String assgrp = map.get(entryid).getString("entries.assgrp.value");
							// A null assist value means the row is added without items text.
							if (assgrp == null) {
								newdyn.add(newObj);
								continue;
							}
							JSONObject valueJson = JSONObject.parseObject(assgrp);
							// Items text is only filled when the archived account id is positive,
							// because sortItems needs that account's check items.
							if (accountId > 0) {
								JSONObject sortItems = sortItems(valueJson, accountMap.get(accountId));
								String itemStr = GLUtil.dealAssgrp(sortItems, "\n", valueId2Dyn, formId2nameAndNumberProp);
								newObj.set("items", itemStr);
							}
						}
						newdyn.add(newObj);
					}
					e.setDataEntities(newdyn);
				}
			}

		}
	}

	/**
	 * 核算项按照科目上设置的顺序去拼接
	 */
	private JSONObject sortItems(JSONObject valueJson,DynamicObject account) {
		// Sorts the account's check items by "seq", then copies each matching flex field from the
		// assist JSON into an insertion-ordered JSONObject. For example, items with seq 2 on field
		// "fa" and seq 1 on "fb" give a result holding "fb" then "fa". Fields that are missing or
		// null in the JSON are left out, and keys of the JSON that no check item names are
		// dropped.
		DynamicObjectCollection dynamicObjectCollection = account.getDynamicObjectCollection("checkitementry");
		dynamicObjectCollection.sort(Comparator.comparingInt(item -> item.getInt("seq")));
		//生成一个新的JSONObject，根据存值可能出现null的情况而剔除
		JSONObject js = new JSONObject(true);
		for(DynamicObject entry :dynamicObjectCollection) {
			String flexfield = entry.getDynamicObject("asstactitem").getString("flexfield");
			Object objId = valueJson.get(flexfield);
			if (null != objId) {
				js.put(flexfield, objId);
			}
		}
		return js;
	}

	/**
	 * 设置字段属性避免打印模板中取不到值
	 */
	private void setComplexPropertyValue(final DynamicObject newObj,final DynamicObject oldObj) {
		// Copies the seven reference properties one by one from the source row onto the clone.
		newObj.set("currency", oldObj.getDynamicObject("currency"));
		newObj.set("measureunit", oldObj.getDynamicObject("measureunit"));
		newObj.set("assgrp", oldObj.getDynamicObject("assgrp"));
		newObj.set("account", oldObj.getDynamicObject("account"));
		newObj.set("maincfitem", oldObj.getDynamicObject("maincfitem"));
		newObj.set("suppcfitem", oldObj.getDynamicObject("suppcfitem"));
		newObj.set("maincfassgrp", oldObj.getDynamicObject("maincfassgrp"));
	}

	/**
	 * 对分录集合根据合并方式进行合并返回
	 */
	private List<DynamicObject> sumData(Collection<DynamicObject> values, String sumType) {
		// Merges entries that share a key built from ids joined by "-", such as "100-1-5-1" for
		// account 100, currency 1, unit 5 and direction 1 under code "1". The first entry of each
		// key is cloned, so the voucher's entries stay as they are, and later entries add their
		// four amounts and quantity into that clone; two such rows with debitori 10 and 5 give one
		// row of 15. LinkedHashMap keeps the merged rows in order of first appearance. The key
		// stays "" for other codes, but callers only pass "1", "2" or "3".
		String key = "";
		Map<String, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject obj : values) {
			switch (sumType) {
			case SUMBYACCT:
				key = obj.getString("account.id") + "-" + obj.getString("currency.id") + "-"
						+ obj.getString("measureunit.id") + "-" + obj.getString("entrydc");
				break;
			case SUMBYACCTWITHASSGRP:
				key = obj.getString("account.id") + "-" + obj.getString("assgrp.id") + "-"
						+ obj.getString("currency.id") + "-" + obj.getString("measureunit.id") + "-"
						+ obj.getString("entrydc");
				break;
			case SUMBYACCTWTIHCF:
				key = obj.getString("account.id") + "-" + obj.getString("maincfitem.id") + "-"
						+ obj.getString("currency.id") + "-" + obj.getString("measureunit.id") + "-"
						+ obj.getString("entrydc");
				break;

			default:
				break;
			}
			if (map.containsKey(key)) {
				DynamicObject o = map.get(key);
				o.set("creditori", obj.getBigDecimal("creditori").add(o.getBigDecimal("creditori")));
				o.set("debitori", obj.getBigDecimal("debitori").add(o.getBigDecimal("debitori")));
				o.set("creditlocal", obj.getBigDecimal("creditlocal").add(o.getBigDecimal("creditlocal")));
				o.set("debitlocal", obj.getBigDecimal("debitlocal").add(o.getBigDecimal("debitlocal")));
				o.set("quantity", sumQty(o, obj));
			} else {
				DynamicObject newObj = (DynamicObject) getCloneUtils().clone(obj.getDataEntityType(), obj);
				// Properties that are not part of the merge key are cleared on the merged row:
				// code 1 clears both assist group and main cash-flow item, code 3 the assist group
				// and code 2 the cash-flow item.
				if (sumType.equals("1")) {
					newObj.set("assgrp", null);
					newObj.set("maincfitem", null);
				} else if (sumType.equals("3")) {
					newObj.set("assgrp", null);
				} else if (sumType.equals("2")) {
					newObj.set("maincfitem", null);
				}
				map.put(key, newObj);
			}
		}
		return new ArrayList<>(map.values());
	}

	CloneUtils getCloneUtils() {
		return new CloneUtils(false, false);
	}

	/**
	 * Adds the two quantities while allowing null: if one is null the other is returned, and if
	 * both are null the result is null.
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
	 * Each of these getters returns the object held in ThreadCache under its key, with the lambda
	 * supplying an empty container when none is there, so all calls on one thread share the same
	 * instance.
	 */
	private List<Object> getCachedPkIds() {
		return (List<Object>) ThreadCache.get("voucher_print_pkids",
				() -> new ArrayList<>(10));
	}

	private Map<String, Map<Object, DynamicObject>> getCachedValueIdDynMap() {
		return (Map<String, Map<Object, DynamicObject>>) ThreadCache.get(VALUEID_2_DYN_CACHEKEY,
				() -> new HashMap<>(16));
	}

	private Map<String, String> getCachedFlexFieldFormIdMap() {
		return (Map<String, String>) ThreadCache.get("flexField2FormId",
				() -> new HashMap<>(16));
	}

	private Map<String, String[]> getCachedFormDisplayPropMap() {
		return (Map<String, String[]>) ThreadCache.get(FORMID_2_NAME_AND_NUMBER_PROP_CACHEKEY,
				() -> new HashMap<>(16));
	}

	private Map<String, Set<Object>> getCachedFormIdValuesMap() {
		return (Map<String, Set<Object>>) ThreadCache.get("formId2valueIds",
				() -> new HashMap<>(16));
	}

	/**
	 * Loads assist display data only for voucher ids this thread has not seen. It reads the
	 * nonzero assist-group ids of their entries, then the "assvals" strings of those groups, and
	 * GLUtil.batchDealAssgrp turns them into the cached flex-field, display-property and value-id
	 * maps. For each form in that map it queries id and display properties and stores the rows by
	 * id. The shared map is returned in every case, including when nothing new was loaded.
	 */
	private Map<String, Map<Object, DynamicObject>> cacheAssist(final List<Object> pkIds) {
		List<Object> cachedPkIds = this.getCachedPkIds();
		List<Object> batchPkIds = new ArrayList<>(pkIds);
		// Ids are marked as cached before querying, so each voucher id is queried at most once per
		// thread.
		batchPkIds.removeAll(cachedPkIds);
		cachedPkIds.addAll(batchPkIds);
		Map<String, Map<Object, DynamicObject>> cachedValueIdDynMap = this.getCachedValueIdDynMap();
		if (batchPkIds.isEmpty()) {
			return cachedValueIdDynMap;
		}
		// For 3 ids this builds "... fid in (?,?,?) group by fassgrpid", which also makes the
		// assist-group ids distinct.
		String sql = this.getSql(batchPkIds.size(), ASSGRP_ID_SQL, "fassgrpid");
		Object[] params = batchPkIds.toArray();
		Set<Long> assgrpIds = new HashSet<>(1);
		try (DataSet rows = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql, params)) {
			for (Row row : rows) {
				assgrpIds.add(row.getLong("fassgrpid"));
			}
		}
		if (assgrpIds.isEmpty()) {
			return cachedValueIdDynMap;
		}
		Set<String> assgrpValues = new HashSet<>(assgrpIds.size());
		try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_assist", "assvals",
				new QFilter[] { new QFilter("id", "in", assgrpIds) }, null)) {
			for (Row row : rows) {
				assgrpValues.add(row.getString("assvals"));
			}
		}
		Map<String, Set<Object>> cachedFormIdValuesMap = this.getCachedFormIdValuesMap();
		Map<String, String[]> cachedFormDisplayPropMap = this.getCachedFormDisplayPropMap();
		GLUtil.batchDealAssgrp(assgrpValues, this.getCachedFlexFieldFormIdMap(), cachedFormDisplayPropMap,
				cachedFormIdValuesMap);
		// Every form gathered so far on this thread is queried again, and computeIfAbsent merges
		// the new rows into any map already held for that form.
		for (Map.Entry<String, Set<Object>> assistValueEntry : cachedFormIdValuesMap.entrySet()) {
			String key = assistValueEntry.getKey();
			String[] fields = cachedFormDisplayPropMap.get(key);
			// When the two display properties are the same, the field is selected only once.
			String select = StringUtils.equals(fields[0], fields[1]) ? ("id," + fields[0])
					: ("id," + fields[0] + "," + fields[1]);
			DynamicObjectCollection assists = QueryServiceHelper.query(key, select,
					new QFilter[] { new QFilter("id", "in", assistValueEntry.getValue()) });
			Map<Object, DynamicObject> idDynMap = cachedValueIdDynMap.computeIfAbsent(key,
					k -> new HashMap<>(assists.size()));
			for (DynamicObject assist : assists) {
				idDynMap.put(assist.get("id"), assist);
			}
		}
		return cachedValueIdDynMap;
	}

	/**
	 * Appends size minus one extra placeholders and the closing bracket, so a size of 1 gives
	 * "(?)"; the group-by clause is added only when a column is given.
	 */
	private String getSql(int size, String sql, final String groupBy) {
		StringBuilder sb = new StringBuilder(sql);
		for (int i = 0; i < size - 1; i++) {
			sb.append(",?");
		}
		sb.append(")");
		if (groupBy != null) {
			sb.append(" group by ");
			sb.append(groupBy);
		}
		return sb.toString();
	}
}
