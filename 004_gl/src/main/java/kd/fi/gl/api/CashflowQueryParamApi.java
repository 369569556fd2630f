/*
 * Binds the JSON body of a cash-flow query, resolves its business numbers into database ids in
 * toCashflowQueryParam, and later rewrites result rows from ids back to numbers in
 * flexToNumberData. The two methods share flexToNumberMap. The group-by loop in
 * toCashflowQueryParam fills it with flex fields or common-dimension fields, each mapped to the
 * code the caller used. flexToNumberData uses its keys to decide which row columns to translate,
 * so it has to run after toCashflowQueryParam on the same instance. With an empty map, rows come
 * back untouched. An unknown organisation, a failed API permission check, a missing account book,
 * or an invalid common-dimension group field throws GLException, while an unknown period or
 * currency resolves to id 0.
 */
package kd.fi.gl.api;

import com.google.common.collect.Table;

import java.util.ArrayList;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.service.CashflowQueryParam;
import kd.fi.gl.util.AsstUtil;
import kd.fi.gl.util.InterfacePermissionService;
import kd.fi.gl.util.PermissionType;

/**
 * 现金流量api接口参数转换类
 */
@ApiModel
public class CashflowQueryParamApi {

	/**
	 * Each entry is copied one by one into the query parameter's selectors, without translation.
	 */
	@ApiParam(value = "查询字段", required = true, example = "[\"org\",\"amount\",\"yearamount\"]")
	private List<String> selectors = new ArrayList<>();

	@ApiParam(value = "组织编码", required = true, example = "\"org1\"")
	private String orgNumber;

	@ApiParam(value = "账簿类型编码", required = true, example = "\"100001\"")
	private String bookTypeNumber;

	@ApiParam(value = "期间编码", required = true, example = "\"202303\"")
	private String periodNumber;

	@ApiParam(value = "币别编码", example = "\"CNY\"")
	private String currencyNumber;

	@ApiParam(value = "现金流量项目编码", required = true, example = "[\"CI01\",\"CI02\"]")
	private String[] cfitemNumbers;

	/**
	 * Each value is a single dimension value code, converted with toString; a blank value keeps
	 * the dimension with no id filter.
	 */
	@ApiParam(value = "核算维度", example = "{\"0001\":\"value1\"}")
	private Map<String, Object> assgrps = new HashMap<>();

	@ApiParam(value = "分组字段", required = true, example = "[\"org\",\"amount\",\"yearamount\"]")
	private List<String> groupBys = new ArrayList<>();

	/**
	 * key是核算维度弹性域字段或公共维度字段，value是核算维度编码或公共维度字段
	 */
	private Map<String, String> flexToNumberMap = new HashMap<>();

	/**
	 * The lists of value codes per common-dimension field are handed to AsstUtil.transComassist
	 * together with the book's account table id.
	 */
	@ApiParam(value = "公共维度", example = "{\"comassist1\":[\"value1\",\"value2\"]}")
	private Map<String, List<String>> comassist = new HashMap<>(1);

	/**
	 * Passed through to the query parameter as the raw string, without parsing.
	 */
	@ApiParam(value = "查询所有", example = "\"true\"")
	private String queryAll;

	public Map<String, List<String>> getComassist() {
		return comassist;
	}

	public void setComassist(Map<String, List<String>> comassist) {
		this.comassist = comassist;
	}

	/**
	 * Returns the same list as getSelectors; getGroupBy and getAssgrp likewise share their list
	 * and map with getGroupBys and getAssgrps.
	 */
	public List<String> getSelector() {
		return selectors;
	}

	public void addSelector(String selector) {
		this.selectors.add(selector);
	}

	public String getOrgNumber() {
		return orgNumber;
	}

	public void setOrgNumber(String orgNumber) {
		this.orgNumber = orgNumber;
	}

	public String getBookTypeNumber() {
		return bookTypeNumber;
	}

	public void setBookTypeNumber(String bookTypeNumber) {
		this.bookTypeNumber = bookTypeNumber;
	}

	public String getPeriodNumber() {
		return periodNumber;
	}

	public void setPeriodNumber(String periodNumber) {
		this.periodNumber = periodNumber;
	}

	public String getCurrencyNumber() {
		return currencyNumber;
	}

	public void setCurrencyNumber(String currencyNumber) {
		this.currencyNumber = currencyNumber;
	}

	public String[] getCfitemNumbers() {
		return cfitemNumbers;
	}

	public void setCfitemNumbers(String[] cfitemNumbers) {
		this.cfitemNumbers = cfitemNumbers;
	}

	public Map<String, Object> getAssgrp() {
		return assgrps;
	}

	/**
	 * Adds or overwrites one dimension entry and leaves the rest of the map in place, unlike
	 * setAssgrps, which replaces the whole map.
	 */
	public void setAssgrp(String asstType, Object asstValue) {
		this.assgrps.put(asstType, asstValue);
	}

	public List<String> getGroupBy() {
		return this.groupBys;
	}

	public void addGroupBy(String groupBy) {
		this.groupBys.add(groupBy);
	}

	public List<String> getSelectors() {
		return selectors;
	}

	public void setSelectors(List<String> selectors) {
		this.selectors = selectors;
	}

	public Map<String, Object> getAssgrps() {
		return assgrps;
	}

	public void setAssgrps(Map<String, Object> assgrps) {
		this.assgrps = assgrps;
	}

	public List<String> getGroupBys() {
		return groupBys;
	}

	public void setGroupBys(List<String> groupBys) {
		this.groupBys = groupBys;
	}

	public Map<String, String> getFlexToNumberMap() {
		return flexToNumberMap;
	}

	public void setFlexToNumberMap(Map<String, String> flexToNumberMap) {
		this.flexToNumberMap = flexToNumberMap;
	}

	public String getQueryAll() {
		return queryAll;
	}

	public void setQueryAll(String queryAll) {
		this.queryAll = queryAll;
	}

	/**
	 * Serializes the whole request, including flexToNumberMap, as JSON; serialization failures are
	 * rethrown unchecked as BOSException.
	 */
	public String toString() {
		try {
			return JSONUtils.toString(this);
		} catch (Exception e) {
			throw new BOSException(e);
		}
	}

	/**
	 * 现金流量api接口参数转换
	 */
	protected CashflowQueryParam toCashflowQueryParam() {
		// 0.定义基础数据实体
		final String orgTable = "bos_org";
		final String bookTypeTable = "bd_accountbookstype";
		final String periodTable = "bd_period";
		final String currencyTable = "bd_currency";
		final String itemTable = "gl_cashflowitem";
		// 1. 基础参数转换
		CashflowQueryParam param = new CashflowQueryParam();
		// 1.1 组织id
		DynamicObject orgDyn = QueryServiceHelper.queryOne(orgTable, "id",
				new QFilter[] { new QFilter("number", "=", getOrgNumber()) });
		// A missing organisation becomes id 0, which the next check turns into an error.
		long orgId = orgDyn == null ? 0L : orgDyn.getLong("id");
		// 组织编码查询失败，抛出错误
		if (orgId == 0L) {
			throw new GLException(GLErrorCode.common, ResManager.loadKDString("核算主体为空",
					"CashflowQueryParamApi_0", "fi-gl-webapi", new Object[0]));
		}
		// 1.1.1 权限过滤，判断组织是否有接口权限
		HasPermOrgResult permOrgResult = InterfacePermissionService.getAllPermOrgs(PermissionType.API);
		String permName = InterfacePermissionService.getPermName(PermissionType.API);
		// A non-blank return value means the organisation lacks the API permission, and that text
		// becomes the exception message.
		String errorMsg = AcctUtil.checkPermByOrgId(orgNumber, permName, orgId, permOrgResult);
		if (StringUtils.isNotBlank(errorMsg)) {
			throw new GLException(GLErrorCode.common, errorMsg);
		}
		param.setOrgId(orgId);
		// 1.2 账簿类型id
		DynamicObject bookTypeDyn = QueryServiceHelper.queryOne(bookTypeTable, "id",
				new QFilter[] { new QFilter("number", "=", getBookTypeNumber()) });
		// An unknown book type becomes 0 without an error here; the account-book lookup below is
		// what rejects a pair that does not resolve.
		long bookTypeId = bookTypeDyn == null ? 0L : bookTypeDyn.getLong("id");
		param.setBookTypeId(bookTypeId);
		// 1.3 账簿
		AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
		if (bookInfo == null) {
			throw new GLException(GLErrorCode.common, ResManager.loadKDString("“账簿”为空。",
					"BalanceQueryParamApi_1", "fi-gl-webapi", new Object[0]));
		}
		// 1.4 期间id
		DynamicObject periodDyn = AsstUtil.queryPeriodIdByNumber(bookInfo.getPeriodTypeId(), getPeriodNumber());
		param.setPeriodId(periodDyn == null ? 0L : periodDyn.getLong("id"));
		// 1.5 币别id
		DynamicObject currencyDyn = QueryServiceHelper.queryOne(currencyTable, "id",
				new QFilter[] { new QFilter("number", "=", getCurrencyNumber()) });
		// A blank or unknown currency number leaves the currency id as 0.
		param.setCurrencyId(currencyDyn == null ? 0L : currencyDyn.getLong("id"));
		// 1.6 现金流量项目id
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
		DataSet itemSet = QueryServiceHelper.queryDataSet("toCashflowQueryParam", itemTable, "id",
				new QFilter[] { new QFilter("number", "in", getCfitemNumbers()), baseDataFilter }, null);
		List<Long> itemList = new ArrayList<>();
		for (Row item : itemSet) {
			long itemId = item.getLong("id");
			itemList.add(itemId);
		}
		// The DataSet is closed only after it has been fully iterated.
		itemSet.close();
		param.setCfitemIds(itemList.stream().mapToLong(t -> t).toArray());
		// 1.7 设置辅助核算
		Map<String, Object> assgrpMap = getAssgrp();
		Map<String, List<String>> assgrpNumbersMap = new HashMap<>(16);
		// Each value is wrapped into a one-element list for assgrpNumberToID; for example,
		// {"0001":"value1"} becomes {"0001":["value1"]}. A blank value maps to null.
		for (Map.Entry<String, Object> entry : assgrpMap.entrySet()) {
			Object value = entry.getValue();
			if (!StringUtils.isBlank(value)) {
				List<String> numberList = new ArrayList<>();
				numberList.add(value.toString());
				assgrpNumbersMap.put(entry.getKey(), numberList);
			} else {
				assgrpNumbersMap.put(entry.getKey(), null);
			}
		}
		// 根据核算维度编码获得核算维度ID
		Map<String, Map<String, ?>> assistIDMap = AsstUtil.assgrpNumberToID(assgrpNumbersMap);
		// flexfieldMap maps a dimension code to its flex field, and assgrpIdMap maps a flex field
		// to a map from value number to id.
		Map<String, String> flexfieldMap = (Map<String, String>) assistIDMap.get("flexfieldMap");
		Map<String, Map<String, Long>> assgrpIdMap = (Map<String, Map<String, Long>>) assistIDMap.get("assgrpIdMap");
		for (Map.Entry<String, Object> entry : assgrpMap.entrySet()) {
			String flex = flexfieldMap.get(entry.getKey());
			Object value = entry.getValue();
			if (!StringUtils.isBlank(value)) {
				// Two-step lookup: for example, "0001" goes to flex field f through flexfieldMap,
				// then "value1" goes to its id under f.
				long id = assgrpIdMap.get(flex).get(value.toString());
				param.setAssgrp(flex, id);
			} else {
				param.setAssgrp(flex, null);
			}
		}

		// 1.7.1 公共维度
		param.setComassit(AsstUtil.transComassist(bookInfo.getAccountTableId(), getComassist()));

		// 1.8 设置查询字段
		List<String> selectFields = getSelector();
		for (String field : selectFields) {
			param.addSelector(field);
		}
		// 1.9 设置分组字段
		List<String> groupFeilds = getGroupBy();
		// Trace: "0001" found in flexfieldMap adds flex field f and records f→"0001"; "comassist1"
		// is added and mapped to itself; a plain field such as "org" is added unchanged and not
		// recorded, so it is never translated later.
		for (String field : groupFeilds) {
			if (flexfieldMap.get(field) != null) {
				// 如果给定的分组字段是核算维度编码，则设置为对应的弹性域字段
				param.addGroupBy(flexfieldMap.get(field));
				flexToNumberMap.put(flexfieldMap.get(field), field);
			} else {
				if (field.startsWith("comassist")) {
					flexToNumberMap.put(field, field);
					param.addGroupBy(field);
				} else {
					param.addGroupBy(field);
				}
			}
		}
		// Only the common-dimension fields recorded from group-bys are collected here and
		// validated against the book's account table.
		Set<String> comAssistFieldSet = flexToNumberMap.keySet().stream().filter(key -> key.startsWith("comassist"))
				.collect(Collectors.toSet());
		if (!AsstUtil.checkComAssistFieldIsExist(comAssistFieldSet, bookInfo.getAccountTableId())) {
			throw new GLException(GLErrorCode.common,
					ResManager.loadKDString("查询字段或分组字段中存在无效的公共维度字段。", "BalanceQueryParamApi_5", "fi-gl-webapi"));
		}
		// 1.10 设置queryAll
		param.setQueryAll(queryAll);
		return param;
	}

	/**
	 * 核算项目编号转换
	 * 
	 * @param flexDataList  业务对象固定key（核算项目id，公共维度id）。
	 */
	public List<Map<String, Object>> flexToNumberData(List<Map<String, Object>> flexDataList, long accountTableId) {
		// The map is filled only by toCashflowQueryParam; if it is empty, for example when no
		// group-by is a dimension, the rows are returned as given.
		if (!this.flexToNumberMap.isEmpty()) {
			// key:弹性域字段 value：对应源类型的id
			Map<String, Set<Long>> flexToIdsMap = new HashMap<>();
			// key:comassistx value：对应源类型的id
			Map<String, Set<Long>> comAssistToIdsMap = new HashMap<>(8);
			Set<String> flexs = this.flexToNumberMap.keySet();
			// First pass collects the distinct ids per column so that each dimension is queried
			// once rather than once per row. A null flex value is recorded as 0.
			for (Map<String, Object> map : flexDataList) {
				for (String flex : flexs) {
					if (flex.startsWith("comassist")) {
						// 公共维度
						Set<Long> allComAssistIdSet = comAssistToIdsMap.computeIfAbsent(flex, k -> new HashSet<>());
						allComAssistIdSet.add((Long) map.get(flex));
					} else {
						long id = map.get(flex) == null ? 0L : (Long) map.get(flex);
						Set<Long> ids = flexToIdsMap.get(flex) == null ? new HashSet<>() : flexToIdsMap.get(flex);
						ids.add(id);
						flexToIdsMap.put(flex, ids);
					}
				}
			}

			// key:弹性域字段 value:源类型
			Map<String, String> flexToEntityIdMap = new HashMap<>();
			// 查询编码和核算项目的映射
			// key:弹性域字段 value:核算项目编号
			Map<String, String> flexToNumberMap = new HashMap<>();
			// Only plain flex fields are looked up here; common-dimension fields are resolved
			// separately through AsstUtil.queryComAssistIdToNum.
			QFilter fflexs = new QFilter("flexfield", "in", flexToIdsMap.keySet());
			DataSet assistSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_asstacttype",
					"flexfield,number,valuesource,valuetype", fflexs.toArray(), null);
			for (Row row : assistSet) {
				String valType = row.getString("valuetype");
				String entityId = null;
				// A valuetype of "1" reads its entity from valuesource, "2" uses the
				// assistant-data detail entity, and any other value leaves the entity id null.
				switch (valType) {
				case "1":
					entityId = row.getString("valuesource");
					break;
				case "2":
					entityId = "bos_assistantdata_detail";
					break;
				default:
					break;
				}
				String flex = row.getString("flexfield");
				String number = row.getString("number");
				flexToEntityIdMap.put(flex, entityId);
				flexToNumberMap.put(flex, number);
			}
			assistSet.close();

			// 一维：核算项目弹性域字段
			// 二维：源类型主键
			// 三维：key 、value
			Map<String, Map<Long, Map<String, String>>> flexMap = new HashMap<>(flexToIdsMap.size());
			for (Map.Entry<String, Set<Long>> entry : flexToIdsMap.entrySet()) {
				String flex = entry.getKey();
				Set<Long> ids = entry.getValue();
				// value 一定是number和name
				DataSet dataSet = AsstUtil.queryEntityId(flexToEntityIdMap.get(flex), ids);
				Map<Long, Map<String, String>> idToEntityMap = new HashMap<>();

				for (Row row : dataSet) {
					String number = row.getString("number");
					String name = row.getString("name");
					long id = row.getLong("id");
					Map<String, String> map = new HashMap<>();
					map.put("number", number);
					map.put("name", name);
					idToEntityMap.put(id, map);
				}
				dataSet.close();
				flexMap.put(flex, idToEntityMap);
			}

			//行：公共维度字段名
			//列：公共维度值id
			//值：对应的编码信息
			Table<String, Long, Map<String, String>> comAssistIdToNumTable = AsstUtil.queryComAssistIdToNum(comAssistToIdsMap, accountTableId);

			// Second pass rewrites each row in place. Example: {"org":1,"f1":5}, where f1 has type
			// number "0001", becomes {"org":1,"assgrp":{"0001":{"number":…,"name":…}}}, with the
			// raw f1 column removed.
			for (Map<String, Object> map : flexDataList) {
				Map<String, Map<String, String>> assgrpMap = new HashMap<>(flexs.size());
				Set<String> comAssistKeySet = comAssistToIdsMap.keySet();
				Map<String, Map<String, String>> comAssistMap = new HashMap<>(comAssistKeySet.size());
				for (String flex : flexs) {
					Object value = map.remove(flex);
					if (Objects.nonNull(value)) {
						// The value is parsed from its string form, so both Long and
						// numeric-string values are accepted.
						long id = Long.parseLong(value.toString());
						if (flex.startsWith("comassist")) {
							comAssistMap.put(flex, comAssistIdToNumTable.get(flex, id));
						} else {
							Map<Long, Map<String, String>> idToEntityMap = flexMap.get(flex);
							Map<String, String> numberMap = idToEntityMap.get(id);
							assgrpMap.put(flexToNumberMap.get(flex), numberMap);
						}
					}
				}
				// "comassist" is added whenever any common-dimension field was requested, even if
				// every value in this row was null and the map stays empty.
				if (!comAssistKeySet.isEmpty()) {
					map.put("comassist", comAssistMap);
				}
				// 核算项目对象按照核算项目编号对象补充回去
				if (!assgrpMap.isEmpty()) {
					map.put("assgrp", assgrpMap);
				}
			}
			// The same list instance is returned, with its maps modified in place.
			return flexDataList;
		} else {
			// 无核算项目按原结果返回
			return flexDataList;
		}

	}

}
