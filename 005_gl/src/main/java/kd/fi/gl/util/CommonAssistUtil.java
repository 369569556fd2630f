/*
 * Reads the common assist items configured on an account table through ComAssistTable, which is
 * resolved either directly by account table id or from an org and book type pair, and turns them
 * into value source lists, display names, query field lists, report columns and filter items.
 * Comparison helpers decide whether several account tables share the same assists. A second group
 * of methods pulls org, book type or other base data ids from a list view, trying the quick filter
 * container first, then the control filters, then the form's custom parameters. The only state
 * shared across calls is held in EntityLocalCacheService and ThreadCache entries, keyed by method
 * name plus the arguments that vary.
 */
package kd.fi.gl.util;

import com.google.common.collect.ImmutableSet;

import java.sql.ResultSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.constant.FieldConfig;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class CommonAssistUtil {

	// 只按平衡类共同辅助核算项显示过滤的表单
	public static final Set<String> ONLY_BALANCED_FILTER = ImmutableSet.of("gl_initcashflow"
			, "gl_adjustexchangerate", "gl_transplprogram", "gl_autotrans"
			, "gl_voucheramortacheme");
	/**
	 * Currency and measure-unit field keys that createColumn attaches to amount, price and qty
	 * columns; FOR, LOCAL and RPT are the field key suffixes it matches to choose the currency
	 * field.
	 */
	private static final String CUR_FOR = "curfor";
	private static final String CUR_LOCAL = "currencylocalid";
	private static final String CUR_RPT = "currencyrptid";
	private static final String MEASURE_UNIT = "measureunit";
	private static final String FOR = "for";
	private static final String LOCAL = "local";
	private static final String RPT = "rpt";

	/**
	 * 是否启用辅助核算项
	 * 
	 * @return
	 */
	public static boolean isCommonAssistEnabled() {
		// The cached loader runs a one-row query on the assist entry table, and ResultSet::next
		// yields true when at least one row exists, so the flag is true if any account table has
		// any assist entry at all; the value is cached under the bd_accounttable entity cache.
		EntityLocalCacheService<Boolean> cacheService = new EntityLocalCacheService<>("bd_accounttable");
		return cacheService.getOrLoad("CommonAssistUtil#isCommonAssistEnabled", () -> DB.query(DBRoute.of("fi"),
				"select top 1 fentryid from t_bd_comassistentry", ResultSet::next), -1)
				.booleanValue();
	}

	/** 获取共同辅助核算项取值来源
	 * @param orgId 核算组织ID
	 * @param bookTypeId
	 * @return
	 */
	public static List<String> getComAssistValSource(long orgId, long bookTypeId) {
		// Unlike getComAssistEntityName, a missing book here is an error: a KDBizException is
		// thrown instead of returning an empty result.
		AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
		if(Objects.isNull(bookInfo)) {
			throw new KDBizException(ResManager.loadKDString("请维护账簿信息。", "CommonAssistUtil_0",
					"fi-gl-common", new Object[0]));
		}
		return getComAssistValSource(bookInfo.getAccountTableId());
	}

	/** 获取共同辅助核算取值来源
	 * @param acctTableId 账表类型Id
	 * @return 长度和获取账表类型取值来源顺序一致。
	 */
	public static List<String> getComAssistValSource(long acctTableId) {
		// The list order and length follow getCommonAssists on the table, so the index of a value
		// source matches the position of its assist.
		return ComAssistTable.get(acctTableId)
				.getCommonAssists().stream().map(commonAssist -> commonAssist.valueSource)
							.collect(Collectors.toList());
	}

	public static List<String> getBalanceComassistValueSource(long orgId, long bookTypeId) {
		Optional<ComAssistTable> tableOptional;
		// Only balanced assists are mapped; when no table exists for the org and book type the
		// result is an immutable empty list.
		if((tableOptional = ComAssistTable.get(orgId, bookTypeId)).isPresent()){
			return tableOptional.get().getBalancedCommonAssists().stream().map(commonAssist -> commonAssist.valueSource)
					.collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	/**
	 * 获取共同辅助核算项名称
	 * @param orgId 核算组织ID
	 * @param bookTypeId 账簿类型ID
	 * @param entityId 共同辅助核算项取值来源实体标识
	 * @return
	 */
	public static String getComAssistEntityName(long orgId, long bookTypeId, String entityId) {
		AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
		if(bookInfo == null){
			return "";
		}
		return getComAssistEntityName(bookInfo.getAccountTableId(), entityId);
	}

	/**
	 * 获取共同辅助核算项名称
	 * @param accountTableId 账表类型ID
	 * @param entityId 共同辅助核算项取值来源实体标识
	 * @return
	 */
	public static String getComAssistEntityName(long accountTableId, String entityId) {
		// Returns the locale name of the first assist whose value source equals entityId, or ""
		// when none matches; entityId must be non-null because equals is called on it.
		return ComAssistTable.get(accountTableId)
				.getCommonAssists()
				.stream().filter(commonAssist -> entityId.equals(commonAssist.valueSource))
				.map(commonAssist -> commonAssist.getLocaleName().toString())
				.findFirst().orElse("");
	}

	public static boolean hasMasteridProp(String entityId) {
		// This entity is answered true without a metadata lookup; any other entity is true only
		// when its metadata has a masterid property that also has a database alias.
		if("bos_assistantdata_detail".equals(entityId)){
			return true;
		}
		MainEntityType type = MetadataServiceHelper.getDataEntityType(entityId);
		DynamicProperty masterid = type.getProperty("masterid");
		return Objects.nonNull(masterid) && Objects.nonNull(masterid.getAlias());
	}

	/**
	 * Returns the distinct account table ids used by books matching the orgs and book types.
	 */
	public static Set<Long> getAccountTableIds(Collection<Long> orgIds, Collection<Long> bookTypeIds, String entityId) {
		QFilterBuilder qFilterBuilder = new QFilterBuilder();
		// An empty org list is replaced by the orgs the current user may view for entityId, so the
		// query is never run without an org filter; an empty book type list adds no book type
		// condition.
		if(CollectionUtils.isEmpty(orgIds)) {
			orgIds = AccSysUtil.getAcctOrgPkList(entityId, Boolean.FALSE, PermissonType.VIEW);
		}
		qFilterBuilder.addIn("org", orgIds);
		if(CollectionUtils.isNotEmpty(bookTypeIds) ){
			qFilterBuilder.addIn("bookstype", bookTypeIds);
		}
		return QueryServiceHelper.query("gl_accountbook"
				, "accounttable.id", qFilterBuilder.toArray(new QFilter[0]))
				.stream().map(dyn -> dyn.getLong("accounttable.id"))
				.collect(Collectors.toSet());
	}

	/**
	 * False when no account table resolves for the org and book type, otherwise whatever the table
	 * reports.
	 */
	public static boolean existCommonAssist(long orgId, long bookTypeId) {
		Optional<ComAssistTable> tableOpt;
		if((tableOpt = ComAssistTable.get(orgId, bookTypeId)).isPresent()){
			return tableOpt.get().existCommonAssists();
		}
		return false;
	}

	public static boolean existCommonAssist(long accountTableId) {
		return ComAssistTable.get(accountTableId).existCommonAssists();
	}

	/**
	 * 判断账表类型的辅助核算项目是否相同
	 * @param accountTableIds 账表类型ID集合
	 * @return true 是 false 否
	 */
	@Deprecated
	public static boolean isSameComAssistByTable(Collection<Long> accountTableIds) {
		// Zero or one id, or at most one table that actually has assists, counts as the same;
		// tables without assists are dropped before comparing.
		if (CollectionUtils.isEmpty(accountTableIds) || accountTableIds.size() <= 1) {
			return true;
		}
		List<ComAssistTable> comAssistTableList = accountTableIds.stream()
				.map(ComAssistTable::get)
				.filter(ComAssistTable::existCommonAssists).collect(Collectors.toList());
		if (comAssistTableList.size() <= 1) {
			return true;
		}
		// Finds the table with the most assists, keeping the earlier one on ties; index 0 is
		// correct for the first element because the first pass only seeds the count.
		int maxComAssistCount = 0;
		int maxComAssistIndex = 0;
		for (int i = 0; i < comAssistTableList.size(); i++) {
			if (maxComAssistCount == 0) {
				maxComAssistCount = comAssistTableList.get(i).getCommonAssists().size();
			} else if (maxComAssistCount < comAssistTableList.get(i).getCommonAssists().size()) {
				maxComAssistCount = comAssistTableList.get(i).getCommonAssists().size();
				maxComAssistIndex = i;
			}
		}
		ComAssistTable comAssistTable = comAssistTableList.get(maxComAssistIndex);
		List<CommonAssist> commonAssistList = comAssistTable.getCommonAssists();
		// Every table's assists must be contained in the largest list. Example: A has {x, y} and B
		// has {x}, which gives true; A has {x, y} and B has {z}, which gives false.
		for (ComAssistTable assistTable : comAssistTableList) {
			if (!commonAssistList.containsAll(assistTable.getCommonAssists())) {
				return false;
			}
		}
		return true;
	}

	/** 判断查询核算组织和账簿类型下共同辅助核算项是否相同
	 * @param orgIds
	 * @param bookTypeIds
	 * @return true 是 false 否
	 */
	public static boolean isSameCommonAssist(Set<Long> orgIds, Set<Long> bookTypeIds) {
		if(CollectionUtils.isEmpty(orgIds) || CollectionUtils.isEmpty(bookTypeIds)){
			return true;
		}
		Set<ComAssistTable> commonAssistTables = ComAssistTable.getCommonAssistTables(orgIds, bookTypeIds);
		return isSameCommonAssist(commonAssistTables.toArray(new ComAssistTable[0]));
	}

	/** 判断账表类型的辅助核算项目是否相同
	 *
	 * @param comAssistTables
	 * @return
	 */
	public static boolean isSameCommonAssist(ComAssistTable... comAssistTables) {
		// The union of all assists must never grow past the largest single list, which holds only
		// when every list is contained in the largest one; equality relies on CommonAssist equals
		// and hashCode.
		if(comAssistTables.length <= 1){
			return true;
		}
		Set<CommonAssist> assists = new HashSet<>(2);
		int maxSize = -1;
		for(ComAssistTable commonAssistTable : comAssistTables){
			List<CommonAssist> commonAssists = commonAssistTable.getCommonAssists();
			assists.addAll(commonAssists);
			maxSize = Math.max(commonAssists.size(), maxSize);
			// Returns early as soon as the union outgrows the largest list seen so far. Example:
			// [x] then [y] gives a union of 2 against a max of 1, so the result is false; [x, y]
			// then [x] keeps the union at 2 against a max of 2, so the result is true.
			if(assists.size() >  maxSize){
				return false;
			}
		}
		return assists.size() == maxSize;
	}

	@SdkDeprecated
	public static String getComassistField(int index) {
		// Example: index 3 gives "comassist3".
		return "comassist" + index;
	}

	public static String comassistFieldAppendId(String comAssistField) {
		// Example: "comassist3" becomes "comassist3id", the key used for the assist's id column.
		return comAssistField + "id";
	}

	/** 将共同辅助核算项放到单据查询字段中
	 * @param idSufffix true 是，查询共同辅助核算项ID。
	 *          false 否，查询共同辅助核算项值
	 * @param accountTableId 账表类型ID
	 * @param fields 单据查询字段集合
	 * @return
	 */
	public static String appendComAssistField(boolean idSufffix, long accountTableId, String ... fields) {
		// The given fields are joined first; the reconciliation assist keys of the table are added
		// only when any assist entry exists system-wide. Example: fields "id","org", one key
		// comassist1 and idSufffix true give "id,org,comassist1id".
		StringBuilder strFields = new StringBuilder(String.join(",", fields));
		if(isCommonAssistEnabled()) {
			List<CommonAssist> rcpCommonAssists = ComAssistTable.get(accountTableId).getRcpCommonAssists();
			for (CommonAssist rcpCommonAssist : rcpCommonAssists) {
				strFields.append(",");
				if(idSufffix) {
					strFields.append(comassistFieldAppendId(rcpCommonAssist.getKey()));
				}else{
					strFields.append(rcpCommonAssist.getKey());
				}
			}
		}
		return strFields.toString();
	}

	public static List<AbstractReportColumn> reportColumnsAppendComAssist(long accountTableId, List<AbstractReportColumn> column) {
		// Builds a new list: one base data column per reconciliation assist, keyed with the "id"
		// suffix and bound to the assist's value source, placed before all of the given columns,
		// which are left unchanged.
		List<AbstractReportColumn> orderColumn = new ArrayList<>(8);
		List<CommonAssist> rcpCommonAssists = ComAssistTable.get(accountTableId).getRcpCommonAssists();
		for (CommonAssist rcpCommonAssist : rcpCommonAssists) {
			String fieldKey = CommonAssistUtil.comassistFieldAppendId(rcpCommonAssist.getKey());
			ReportColumn comAssist = ReportColumn.createBaseDataColumn(
					fieldKey, rcpCommonAssist.getValueSource());
			comAssist.setCaption(rcpCommonAssist.getLocaleName());
			orderColumn.add(comAssist);
		}
		orderColumn.addAll(column);
		return orderColumn;
	}

	public static String getAllSelectKeys(String formId) {
		// Computed once per formId per thread: every field whose name starts with comassist,
		// written as its full path with an alias when it sits in an entry.
		return ThreadCache.get(String.format("CommonAssistUtil#getAllSelectKeys#%s", formId),
				() -> EntityMetadataCache.getDataEntityType(formId).getAllFields().values().stream()
						.filter(property -> property.getName().startsWith("comassist"))
						.map(property -> getFullPathName(property, true))
						.collect(Collectors.joining(",")));
	}

	/** 获取需要进行核算的字段列表
	 * @param formId 实体标识
	 * @param accountTableId 账表类型ID
	 * @return 逗号分割的字段
	 */
	public static String getAccheckKeys(String formId, long accountTableId){
		// Only assists flagged accheck are kept; their keys are matched exactly against field
		// names, and the cache key holds both formId and accountTableId because the result depends
		// on both.
		ComAssistTable comAssistTable = ComAssistTable.get(accountTableId);
		Set<String> comAssitKeys = comAssistTable.getCommonAssists().stream()
				.filter(x -> x.accheck).map(x -> x.getKey()).collect(Collectors.toSet());
		return ThreadCache.get(String.format("CommonAssistUtil#getAccheckKeys#%s#%s", formId, accountTableId),
				() -> EntityMetadataCache.getDataEntityType(formId).getAllFields().values().stream()
						.filter(property -> property.getName().startsWith("comassist"))
						.filter(property -> comAssitKeys.contains(property.getName()))
						.map(property -> getFullPathName(property, true))
						.collect(Collectors.joining(",")));
	}

	private static String getFullPathName(IDataEntityProperty property, boolean alias) {
		// Names are pushed from the property up through each parent type, so the deque reads root
		// first; poll then drops the root entity name. Example: comassist1 in entry entries of a
		// voucher gives "entries.comassist1", and with alias "entries.comassist1 comassist1"; a
		// header field stays "comassist1" without an alias.
		Deque<String> splitName = new ArrayDeque<>();
		splitName.push(property.getName());
		IDataEntityType entityTypeIter = property.getParent();
		while (entityTypeIter != null) {
			splitName.push(entityTypeIter.getName());
			entityTypeIter = entityTypeIter.getParent();
		}
		splitName.poll();
		String fullPath = StringUtils.join(splitName, ".");
		return alias && splitName.size() > 1 ? String.format("%s %s", fullPath, property.getName()) : fullPath;
	}

	public static boolean showSpecifyFilter(CommonAssist commonAssist, String formId) {
		// Forms listed in ONLY_BALANCED_FILTER show filters only for balanced assists; every other
		// form shows all assists.
		return  !ONLY_BALANCED_FILTER.contains(formId) || commonAssist.isBalanced;
	}

	public static void loadReference(Collection<DynamicObject> dynamicObjects){
		if(CollectionUtils.isEmpty(dynamicObjects)){
			return;
		}
		// All objects are assumed to share the entity type of the first one; its org and book type
		// field keys come from FieldConfig.
		EntityType entityType = (EntityType) dynamicObjects.iterator().next().getDataEntityType();
		Tuple<String, String> orgAndBookTypeTuple = FieldConfig.getOrgAndBookTypeFieldKey(entityType.getName());
		IDataEntityProperty orgProp = entityType.findProperty(GLField.id_(orgAndBookTypeTuple.item1));
		IDataEntityProperty bookTypeProp = entityType.findProperty(GLField.id_(orgAndBookTypeTuple.item2));
		// Groups objects by the account table of each object's org and book type; each pair must
		// resolve to a table, otherwise Optional.get throws NoSuchElementException.
		Map<Long, List<DynamicObject>> tableListMap = dynamicObjects.stream()
				.collect(Collectors.groupingBy(billDyn ->
						ComAssistTable.get(
								(Long)orgProp.getValueFast(billDyn),
								(Long) bookTypeProp.getValueFast(billDyn))
						.get()
						.getAcctTableID()));
		// Each group is loaded with the entity type that ComAssistTableService derives for its own
		// account table, which is why objects are grouped by table before loading.
		tableListMap.forEach((tableId, dynList) ->
				BusinessDataReader.loadRefence(dynList.toArray(new DynamicObject[0])
				, ComAssistTableService.modifyEntityType(ComAssistTable.get(tableId), entityType)));
	}

	/**
	 * 获取自定义过滤条件字段，选中的ID
	 *
	 * @param view
	 * @param filterKey 表达式字段标识
	 * @param entity    要获取值的实体标识
	 * @return 包含选中的值的id的集合
	 */
	public static List<Long> getCustomFilter(IFormView view, String filterKey, String entity) {
		// Only list views carry control filters; any other view gets an empty list.
		if (!(view instanceof ListView)) {
			return new ArrayList<>();
		}
		List<Long> filterIds = new ArrayList<>(4);
		// Ids from all control filters are appended to one list, so the same id may appear more
		// than once.
		ControlFilters c = ((ListView) view).getControlFilters();
		if (c != null) {
			Map<String, ControlFilter> filters = c.getFilters();
			for (Map.Entry<String, ControlFilter> filterEntry : filters.entrySet()) {
				filterIds.addAll(getIdsInControlFilter(view, filterKey, entity, filterEntry.getValue()));
			}
		}
		//控制过滤中获取不到，从自定义参数中获取
		if (CollectionUtils.isEmpty(filterIds)) {
			// 自定义参数处理
			filterIds.addAll(getCustomParamValue(filterKey, view));
		}
		return filterIds;
	}

	/**
	 * 直接从控制过滤中获取ids
	 *
	 * @param view
	 * @param filterPropEntity 要从哪个实体取值
	 * @return
	 */
	public static List<Long> getIdsInControlFilter(IFormView view, String filterProp, String filterPropEntity, ControlFilter controlFilter) {
		// Yields ids only when the control filter's field is filterProp.id, .name or .number; any
		// other field gives an empty list.
		List<Long> filterIds = new ArrayList<>(4);
		String fieldName = controlFilter.getFieldName();
		String compareType = controlFilter.getCompareType();
		List<Object> values = controlFilter.getValue();

		//按ID过滤时直接取值，按名称、编码过滤时查询对应ID
		if ((filterProp + ".id").equals(fieldName)) {
			// Empty values are skipped and the rest are parsed as longs; a non-numeric value
			// throws NumberFormatException.
			values.forEach(id -> {
				if (ObjectUtils.isNotEmpty(id)) {
					filterIds.add(Long.parseLong(id.toString()));
				}
			});
		} else if ((filterProp + ".name").equals(fieldName) || (filterProp + ".number").equals(fieldName)) {
			// Name or number filters are built against the list's own entity, then rewritten to
			// the target entity and queried there for ids.
			String entityId = ((ListView) view).getListModel().getEntityId();
			FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityId));

			// The second dot segment of the field name, for example "org.number" gives "number".
			String flexField = fieldName.split("\\.")[1];
			if (flexField.equals("name") || flexField.equals("number")) {
				filterBuilder.addFilterField(fieldName, compareType, "", "",values,"");
			}
			filterBuilder.buildFilter();
			if (CollectionUtils.isNotEmpty(filterBuilder.getQFilters())) {
				List<QFilter> qFilters = filterBuilder.getQFilters();
				qFilters.forEach(x -> {
					// Rewrites the property and every nested filter's property so it is relative
					// to filterPropEntity, for example "org.name" becomes "name".
					x.__setProperty(convertPropertyToSubProp(x, filterProp));
					x.getNests(true).forEach(y -> y.getFilter()
							.__setProperty(convertPropertyToSubProp(y.getFilter(), filterProp)));
				});
				DynamicObjectCollection orgDyns = QueryServiceHelper.query(filterPropEntity, "id", qFilters.toArray(new QFilter[0]));
				if (CollectionUtils.isNotEmpty(orgDyns)) {
					for (DynamicObject orgDyn : orgDyns) {
						filterIds.add(orgDyn.getLong("id"));
					}
				}
			}
		}
		return filterIds;
	}


	private static String convertPropertyToSubProp(QFilter filter, String mainProp) {
		String property = filter.getProperty();
		// A property equal to mainProp, ignoring case, means the id itself; otherwise the text up
		// to the first dot is dropped, and a property without a dot stays unchanged because
		// indexOf gives -1.
		if (property.equalsIgnoreCase(mainProp)) {
			return "id";
		} else {
			return property.substring(property.indexOf(".") + 1);
		}
	}

	public static Set<Long> getCustomParamValue(String key, IFormView view){
		Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
		Set<Long> valueIdSet = new HashSet<>(8);
		// A missing parameter gives an empty set; a collection is parsed element by element, a
		// non-blank scalar as a single long.
		if (customParams.get(key) != null) {
			if (customParams.get(key) instanceof Collection) {
				valueIdSet.addAll(((Collection<?>) customParams.get(key))
						.stream().mapToLong(value -> Long.parseLong(value.toString())).boxed().collect(Collectors.toSet()));
			} else if (kd.bos.dataentity.utils.StringUtils.isNotBlank(customParams.get(key).toString())) {
				valueIdSet.add(Long.parseLong(customParams.get(key).toString()));
			} else {
				// 如果没取到，则看LinkQueryPkId
				LinkQueryPkIdCollection pkIdCollection = ((ListShowParameter) view.getFormShowParameter()).getLinkQueryPkIdCollection();

				if (!pkIdCollection.isEmpty()) {
					String entityId = ((ListView) view).getListModel().getEntityId();
					// 查询条件
					QFilter[] filters = new QFilter[] { new QFilter("id", "=", pkIdCollection.get(0).getPkId())};
					// 查询字段
					DataSet rows = QueryServiceHelper.queryDataSet("getCustomParamValue.queryId", entityId, key, filters, null);
					rows.forEach(x -> valueIdSet.add(x.getLong(key)));
				}
			}
		}


		return valueIdSet;
	}

	public static void addComassitHyperParam(ReportQueryParam queryParam, FilterInfo filterInfo) {
		// The accounttable filter value may be a plain id, which is loaded from cache with its
		// assist entries, or an already loaded object.
		Object value = queryParam.getFilter().getValue("accounttable");
		DynamicObjectCollection accTableColl = null;
		if (value instanceof Long) {
			DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(value, "bd_accounttable", "id,comassistentry.comassistnumber");
			accTableColl = object.getDynamicObjectCollection("comassistentry");
		} else {
			accTableColl = queryParam.getFilter().getDynamicObject("accounttable")
					.getDynamicObjectCollection("comassistentry");
		}
		// With no assist entries nothing is added, not even the showcomassist flag.
		if (accTableColl.isEmpty()) {
			return;
		}

		// Copies the comassist1..N filter items, N being the number of assist entries on the
		// account table, then the showcomassist flag.
		for (int i = 1; i <= accTableColl.size(); i++) {
			FilterItemInfo item = queryParam.getFilter().getFilterItem("comassist" + i);
			if (item != null) {
				filterInfo.addFilterItem(item.getPropName(), item.getValue(), item
						.getCompareType());
			}
		}
		filterInfo.addFilterItem("showcomassist", queryParam.getFilter().getBoolean("showcomassist"));
	}
	public static void addComassitHyperParam(ReportQueryParam queryParam, DynamicObject rowData, FilterInfo filterInfo) {
		Object value = queryParam.getFilter().getValue("accounttable");
		DynamicObjectCollection accTableColl = null;
		// Same account table resolution as the method above.
		if (value instanceof Long) {
			DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(value, "bd_accounttable", "id,comassistentry.comassistnumber");
			accTableColl = object.getDynamicObjectCollection("comassistentry");
		} else {
			accTableColl = queryParam.getFilter().getDynamicObject("accounttable")
					.getDynamicObjectCollection("comassistentry");
		}
		if (accTableColl.isEmpty()) {
			return;
		}
		boolean showComassist = queryParam.getFilter().getBoolean("showcomassist");
		for (int i = 1; i <= accTableColl.size(); i++) {
			// With showcomassist off, each item is copied from the query filter as it is.
			if (!showComassist) {
				FilterItemInfo item = queryParam.getFilter().getFilterItem("comassist" + i);
				if (item != null) {
					filterInfo.addFilterItem(item.getPropName(), item.getValue(), item.getCompareType());
				}
			} else {
				String comassistField = "comassist" + i + "id";
				// With showcomassist on, a non-null comassistNid value in the row becomes the only
				// filter value for comassistN; otherwise the query's item is used. Example: with
				// two entries, comassist1id set and comassist2id null, comassist1 takes the row
				// value and comassist2 is copied.
				if (rowData != null && rowData.containsProperty(comassistField) && rowData.get(comassistField) != null) {
					DynamicObjectCollection dynColl = new DynamicObjectCollection();
					dynColl.add((DynamicObject) rowData.get(comassistField));
					filterInfo.addFilterItem("comassist" + i, dynColl);
				} else {
					FilterItemInfo item = queryParam.getFilter().getFilterItem("comassist" + i);
					if (item != null) {
						filterInfo.addFilterItem(item.getPropName(), item.getValue(), item.getCompareType());
					}
				}
			}
		}
		filterInfo.addFilterItem("showcomassist", showComassist);
	}

	/**
	 * 获取核算组织快捷过滤条件筛选项
	 *
	 * @param view
	 * @param entityOrgField 实体中核算组织字段标识
	 * @return
	 */
	public static List<Long> getOrgCommonFilterColumnValues(IFormView view, String entityOrgField) {
		// Reads the quick filters from the filtercontainerap control; the view must contain that
		// control.
		List<QFilter> filterList = ((FilterContainer) view.getControl("filtercontainerap")).getContext().getClientQueryFilterParameter().getQFilters();
		List<Long> allValues = new ArrayList<>(8);
		List<QFilter> otherFilter = new ArrayList<>(8);
		for (QFilter filter : filterList) {
			// Each "in" or "=" filter on the org id with a non-empty value narrows the result by
			// intersection, the first one seeding it. Example: org.id in (1,2,3) then org.id = 2
			// gives [2].
			if (filter.getProperty().equals(entityOrgField + ".id") && !(filter.getValue() instanceof QEmptyValue) &&
					("in".equalsIgnoreCase(filter.getCP()) || "=".equalsIgnoreCase(filter.getCP()))) {
				List<Long> values = convertFilterValue(filter.getValue());
				if (allValues.isEmpty()) {
					allValues.addAll(values);
				} else {
					allValues.retainAll(values);
				}
			} else {
				//处理快捷过滤中输入全名的情况
				if (filter.getProperty().startsWith(entityOrgField)) {
					// Other filters on the org field, such as one on its name, are copied so that
					// rewriting their properties does not change the view's own filters.
					otherFilter.add(filter.__copy(true));
				}
			}
		}
		if (!otherFilter.isEmpty()) {
			otherFilter.forEach(x -> {
				x.__setProperty(convertPropertyToSubProp(x, entityOrgField));
				x.getNests(true).forEach(y -> y.getFilter()
						.__setProperty(convertPropertyToSubProp(y.getFilter(), entityOrgField)));
			});
			// The rewritten filters are run against bos_org, and the found ids are merged the same
			// way: they seed an empty result or intersect a non-empty one.
			DynamicObjectCollection orgDyns = QueryServiceHelper.query("bos_org", "id", otherFilter.toArray(new QFilter[0]));
			if (CollectionUtils.isNotEmpty(orgDyns)) {
				Set<Long> orgIdSet = orgDyns.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
				if (allValues.isEmpty()) {
					allValues.addAll(orgIdSet);
				} else {
					allValues.retainAll(orgIdSet);
				}
			}
		}
		//快捷过滤中获取不到值，再从控制过滤中获取
		if (allValues.size() == 0) {
			// Falls back to control filters and custom parameters through getCustomFilter.
			List<Long> customFilterIds = getCustomFilter(view, entityOrgField, "bos_org");
			if (customFilterIds != null) {
				allValues.addAll(customFilterIds);
			}
		}

		//快捷过滤默认带入当前核算组织、账表
		if (CollectionUtils.isEmpty(allValues) && "org".equals(entityOrgField)) {
			// The org custom parameter is read again only when the field is exactly "org".
			allValues.addAll(getCustomParamValue("org", view));
		}
		return allValues;
	}

	/**
	 * 获取账簿类型的快捷过滤值
	 * @param view
	 * @param entityBookTypeField
	 * @return
	 */
	public static List<Long> getBookTypeCommonFilterColumnValues(IFormView view, String entityBookTypeField) {
		// Same steps as the org variant, applied to the book type field and bd_accountbookstype.
		List<QFilter> filterList = ((FilterContainer) view.getControl("filtercontainerap")).getContext().getClientQueryFilterParameter().getQFilters();
		List<Long> allValues = new ArrayList<>(8);
		List<QFilter> otherFilter = new ArrayList<>(8);
		for (QFilter filter : filterList) {
			if (filter.getProperty().equals(entityBookTypeField + ".id") && !(filter.getValue() instanceof QEmptyValue) &&
					("in".equalsIgnoreCase(filter.getCP()) || "=".equalsIgnoreCase(filter.getCP()))) {
				List<Long> values = convertFilterValue(filter.getValue());
				if (allValues.isEmpty()) {
					allValues.addAll(values);
				} else {
					allValues.retainAll(values);
				}
			} else {
				//处理快捷过滤中输入全名的情况
				if (filter.getProperty().startsWith(entityBookTypeField)) {
					otherFilter.add(filter.__copy(true));
				}
			}
		}
		if (!otherFilter.isEmpty()) {
			otherFilter.forEach(x -> {
				x.__setProperty(convertPropertyToSubProp(x, entityBookTypeField));
				x.getNests(true).forEach(y -> y.getFilter()
						.__setProperty(convertPropertyToSubProp(y.getFilter(), entityBookTypeField)));
			});
			DynamicObjectCollection bookTypeDyns = QueryServiceHelper.query("bd_accountbookstype", "id", otherFilter.toArray(new QFilter[0]));
			if (CollectionUtils.isNotEmpty(bookTypeDyns)) {
				Set<Long> bookTypeIdSet = bookTypeDyns.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
				if (allValues.isEmpty()) {
					allValues.addAll(bookTypeIdSet);
				} else {
					allValues.retainAll(bookTypeIdSet);
				}
			}
		}
		//快捷过滤中获取不到值，再从控制过滤中获取
		if (allValues.size() == 0) {
			List<Long> customFilterIds = getCustomFilter(view, entityBookTypeField, "bd_accountbookstype");
			if (customFilterIds != null) {
				allValues.addAll(customFilterIds);
			}
		}

		//快捷过滤默认带入当前核算组织、账表
		if (CollectionUtils.isEmpty(allValues) && "booktype".equals(entityBookTypeField)) {
			allValues.addAll(getCustomParamValue("booktype", view));
		}
		return allValues;
	}
	/**
	 * Null gives an empty list; a collection or object array is parsed element by element,
	 * skipping nulls; any other value is parsed from its string form, for example "5" gives [5].
	 */
	private static List<Long> convertFilterValue(Object value) {
		if (value == null) {
			return Collections.emptyList();
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).stream().filter(Objects::nonNull).map(x -> Long.valueOf(x.toString())).collect(Collectors.toList());
		}
		if (value.getClass().isArray()) {
			return Arrays.stream((Object[]) value).filter(Objects::nonNull).map(x -> Long.valueOf(x.toString())).collect(Collectors.toList());
		}
		return Collections.singletonList(Long.valueOf(value.toString()));
	}

	public static long getPermParentOrg(List<Long> permOrgs) {
		return AccSysUtil.getParentOrgByChildre(permOrgs, Long.valueOf("10"));
	}



	public static String getAlias(String key){
		// Example: "comassist1" gives "fcomassist1id".
		return "f"+key+ "id";
	}

	public static Optional<ComAssistTable> getCommonAssistTable(IFormView view, String customParamBookKey) {
		// The custom parameter holds a serialized AccountBookInfo string; an absent parameter
		// gives an empty Optional, otherwise the book's account table id resolves the table.
		String bookInfoStr = (String)view.getFormShowParameter()
				.getCustomParam(customParamBookKey);
		return Optional.ofNullable(bookInfoStr).map(GLUtil::fromSerializedString)
				.map(AccountBookInfo.class::cast).map(AccountBookInfo::getAccountTableId)
				.map(ComAssistTable::get);
	}

	/**
	 * 在报表组织列之后插入共同辅助核算项列
	 */
	public static void createComAssistColumns(List<AbstractReportColumn> columns, MulOrgQPRpt qpRpt) {

		FilterInfo filter = qpRpt.getFilterInfo();
		// Only an explicit false stops here; a missing filter info still goes on to build columns.
		if (filter != null && !filter.getBoolean("showcomassist")) {// 显示辅助核算
			return; //如果不需要显示辅助核算，就直接退出
		}

		// The parameter is a JSON list of triples: field key, entity id, and a map from language
		// to name.
		String comAssistValsListStr = (String) qpRpt.getCustomParam("ComAssistEntityListStr");
		if (comAssistValsListStr == null){
			return;
		}

		List<AbstractReportColumn> comAssistColumns = new ArrayList<>(8);
		List<List<Object>> comAssistList = (List<List<Object>>) SerializationUtils.fromJsonString(comAssistValsListStr, List.class);
		if (!comAssistList.isEmpty()) {
			for (List<Object> tuplMap : comAssistList) {
				String comFieldKey = (String) tuplMap.get(0);
				String entityId = (String) tuplMap.get(1);
				LocaleString nameLocal = new LocaleString();
				LinkedHashMap<String, String> nameMap = (LinkedHashMap<String, String>) tuplMap.get(2);
				for (Map.Entry<String, String> map : nameMap.entrySet()) {
					String key = map.getKey();
					String val = map.getValue();
					nameLocal.setItem(key, val);
				}
				comAssistColumns.add(createComAssist(comFieldKey, entityId, nameLocal));
			}
		}

		if (!comAssistColumns.isEmpty()){
			int index = 0;
			// index counts columns up to and including the first ReportColumn keyed org or orgid,
			// so assist columns go right after it; with no such column index equals the size and
			// they are appended at the end.
			for (AbstractReportColumn x : columns) {
				index++;
				if (!(x instanceof ReportColumn)) {
					continue;
				}
				String fieldKey = ((ReportColumn) x).getFieldKey();
				if ("org".equals(fieldKey) || "orgid".equals(fieldKey)) {
					break;
				}
			}
			// Inserting in reverse at a fixed index keeps the original order. Example: [A, org, B]
			// with X, Y gives index 2, then [A, org, Y, B], then [A, org, X, Y, B].
			for(int i = comAssistColumns.size() - 1; i >= 0; i--){
				columns.add(index, comAssistColumns.get(i));
			}
		}
	}

	private static ReportColumn createComAssist(String fieldKey, String entityId, LocaleString nameLocal) {
		String columnType = "basedata";
		// A basedata column gets no currency or unit field from createColumn, so showFor has no
		// effect here.
		ReportColumn reportColumn = createColumn(nameLocal, fieldKey, columnType, true);
		reportColumn.setEntityId(entityId);
		return reportColumn;
	}

	/**
	 * Amount columns pick a currency field by key suffix (local, rpt, then for), qty columns get
	 * the measure unit field, and price columns use the foreign currency when showFor is true and
	 * the local one otherwise; all other types get neither.
	 */
	private static ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType, boolean showFor) {
		ReportColumn column = new ReportColumn();
		column.setCaption(caption);
		column.setFieldKey(fieldKey);
		column.setFieldType(fieldType);
		if ("amount".equals(fieldType)) {
			if (fieldKey.endsWith(LOCAL)) {
				column.setCurrencyField(CUR_LOCAL);
			} else if (fieldKey.endsWith(RPT)) {
				column.setCurrencyField(CUR_RPT);
			} else if (fieldKey.endsWith(FOR)) {
				column.setCurrencyField(CUR_FOR);
			}
		} else if ("qty".equals(fieldType)) {
			column.setMeasureUnitField(MEASURE_UNIT);
		} else if ("price".equals(fieldType)) {
			if (showFor) {
				column.setCurrencyField(CUR_FOR);
			} else {
				column.setCurrencyField(CUR_LOCAL);
			}
		}	return column;
	}
}
