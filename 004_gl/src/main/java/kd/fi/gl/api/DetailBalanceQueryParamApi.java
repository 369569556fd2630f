/*
 * Holds an open-API request for detail balances written in business codes (organisation, book
 * type, period, account, dimension, currency and unit numbers) and turns it into a
 * DetailBalanceQueryParam that carries internal IDs. The getters and setters only store request
 * data; toDetailBalanceQueryParam does all lookups in a fixed order, because each step needs
 * earlier results. Organisations and book type give the books, the books give the account table
 * and period type, and the period type and number give the period. The period's end date then
 * limits which accounts are valid. Dimension codes are resolved through assgrpNumberToID and then
 * narrow the account list; a failed required lookup ends the conversion with a GLException.
 */
package kd.fi.gl.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.service.DetailBalanceQueryParam;
import kd.fi.gl.util.AsstUtil;

@ApiModel
public class DetailBalanceQueryParamApi {
	
	/**
	 * Starts as an empty list so addSelector can append without a prior setSelectors call; the
	 * conversion copies each entry into the service parameter in list order.
	 */
	@ApiParam(value = "查询字段",required = true,example = "[\"org\",\"endfor\"]")
	private List<String> selectors = new ArrayList<String>();
	/**
	 * Required: a null or empty set stops the conversion, and so does a set in which no number
	 * matches an organisation.
	 */
	@ApiParam(value = "组织编码",required = true,example = "[\"org1\",\"org2\"]")
	private Set<String> orgNumbers;
	@ApiParam(value = "账簿类型编码",required = true,example = "\"100001\"")
	private String bookTypeNumber;
	/**
	 * Optional: when empty, or when the number matches no account table, the single account table
	 * shared by the resolved books is used instead.
	 */
	@ApiParam(value = "科目表编码",example = "\"100000\"")
	private String accountTableNumber;
	@ApiParam(value = "期间编码",required = true,example = "\"202304\"")
	private String periodNumber;
	/**
	 * Entries are trimmed and blank ones dropped; when none remain, every account of the account
	 * table that is valid at the period end is selected.
	 */
	@ApiParam(value = "科目编码",required = false,example = "[\"1001.01\",\"1002.02\"]")
	private Set<String> accountNumbers;
	/**
	 * Keys are dimension type numbers and values are dimension value numbers; the default empty
	 * map applies no dimension filter.
	 */
	@ApiParam(value = "多组核算维度编码",example = "{\"0001\":[{\"value1\",\"value2\"}]}")
	private Map<String,List<String>> assgrps = new HashMap<>();
	/**
	 * Converted together with the final account table ID by AsstUtil.transComassist.
	 */
	@ApiParam(value = "公共维度",example = "{\"comassist1\":[\"value1\",\"value2\"]}")
	private Map<String,List<String>> comassist = new HashMap<>(1);
	@ApiParam(value = "币别编码",example = "\"CNY\"")
	private String currencyNumber;
	/**
	 * Unit numbers, not IDs; numbers that match no unit are left out of the resulting ID array
	 * without an error.
	 */
	@ApiParam(value = "计量单位",example = "\"kg\"")
	private String[] measureUnits;
	/**
	 * A null page number or page size reaches the service parameter as 0.
	 */
	@ApiParam(value = "查询页码",example = "\"1\"")
	private Integer pageNo;
	@ApiParam(value = "分页条数",example = "\"1000\"")
	private Integer pageSize;
	/**
	 * Forwarded only when non-empty.
	 */
	@ApiParam(value = "请求id,取缓存中的总条数，没有请求id，请清空该字段，不要带默认值",example = "\"3I2ZLP96FJYJ\"")
	private String requestId;
	private Map<String,String> flexToNumberMap = new HashMap<>();
	/**
	 * Returns the same list object as getSelectors, so changes made through either affect this
	 * request.
	 */
	public List<String> getSelector() {
		return selectors;
	}
	public void addSelector(String selector) {
		this.selectors.add(selector);
	}
	public List<String> getSelectors(){
		return selectors;
	}
	public void setSelectors(List<String> selectors) {
		this.selectors=selectors;
	}
	public Set<String> getOrgNumbers() {
		return orgNumbers;
	}
	public void setOrgNumbers(Set<String> orgNumbers) {
		this.orgNumbers = orgNumbers;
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
	public String getAccountTableNumber() {
		return accountTableNumber;
	}
	public void setAccountTableNumber(String accountTableNumber) {
		this.accountTableNumber = accountTableNumber;
	}
	public Map<String, List<String>> getComassist() {
		return comassist;
	}
	public void setComassist(Map<String, List<String>> comassist) {
		this.comassist = comassist;
	}
	public Map<String, String> getFlexToNumberMap() {
		return flexToNumberMap;
	}
	public void setFlexToNumberMap(Map<String, String> flexToNumberMap) {
		this.flexToNumberMap = flexToNumberMap;
	}
	public HashSet<String> getBalanceFields() {
		return balanceFields;
	}
	public void setBalanceFields(HashSet<String> balanceFields) {
		this.balanceFields = balanceFields;
	}
	public HashSet<String> getDcFields() {
		return dcFields;
	}
	public void setDcFields(HashSet<String> dcFields) {
		this.dcFields = dcFields;
	}

	public Set<String> getAccountNumbers() {
		return accountNumbers;
	}

	public void setAccountNumbers(Set<String> accountNumbers) {
		this.accountNumbers = accountNumbers;
	}

	public Map<String, List<String>> getAssgrps() {
		return assgrps;
	}

	public void setAssgrps(Map<String, List<String>> assgrps) {
		this.assgrps = assgrps;
	}

	public String[] getMeasureUnits() {
		return measureUnits;
	}

	/**
	 * Stores unit numbers in measureUnits; they become IDs only during toDetailBalanceQueryParam.
	 */
	public void setMeasureUnitIds(String[] measureUnits) {
		this.measureUnits = measureUnits;
	}

	public Integer getPageNo() {
		return pageNo;
	}

	public void setPageNo(Integer pageNo) {
		this.pageNo = pageNo;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	@Override
	public String toString() {
		// A serialisation failure is rethrown as a KDException with the system error code rather
		// than returning partial text.
		try {
			return JSONUtils.toString(this);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.systemError, e);
		}
	}
	
	/**
	 * Resolves every code against base data and fills a new DetailBalanceQueryParam; the first
	 * failed check throws a GLException, so no partly filled parameter is returned.
	 */
	protected DetailBalanceQueryParam toDetailBalanceQueryParam() {

		final String orgTable = "bos_org";
		final String bookTypeTable = "bd_accountbookstype";
		final String periodTable = "bd_period";
		final String currencyTable = "bd_currency";
		final String accountTableTable = "bd_accounttable";
		
		DetailBalanceQueryParam param = new DetailBalanceQueryParam();

		Set<String> orgNumbers = this.getOrgNumbers();
		long[] orgIds = null;
		if (null == orgNumbers || orgNumbers.size() == 0) {
			throw new GLException(GLErrorCode.common, ResManager.loadKDString("组织为空。", "DetailBalanceQueryParamApi_1", "fi-gl-webapi", new Object[0]));
		} else {
			DynamicObjectCollection orgDyns = QueryServiceHelper.query(orgTable, "id",
					new QFilter[] { new QFilter("number", QCP.in, orgNumbers) });
			// The array is sized by the matches, not the input, so unknown numbers are dropped
			// while at least one matches; for example ["org1","bad"] gives one ID and passes the
			// check below.
			orgIds = new long[orgDyns.size()];
			for (int i = 0; i < orgDyns.size(); i++) {
				DynamicObject dyn = orgDyns.get(i);
				orgIds[i] = dyn.getLong("id");
			}
			param.setOrgIds(orgIds);
			if (orgIds.length == 0) {
				throw new GLException(GLErrorCode.common,
						ResManager.loadKDString("核算主体为空。", "DetailBalanceQueryParamApi_2", "fi-gl-webapi", new Object[0]));
			}
		}

		// 账簿类型
		DynamicObject bookTypeDyn = QueryServiceHelper.queryOne(bookTypeTable, "id",
				new QFilter[] { new QFilter("number", QCP.equals, this.getBookTypeNumber()) });
		if (bookTypeDyn == null) {
			throw new GLException(GLErrorCode.common, ResManager.loadKDString("账簿类型为空。", "DetailBalanceQueryParamApi_3", "fi-gl-webapi", new Object[0]));
		}

		long bookTypeId = bookTypeDyn.getLong("id");
		param.setBookTypeId(bookTypeId);

		// Looks up the books for all resolved organisations with this book type; both the account
		// table fallback and the period type come from these books, so an empty result must stop
		// here.
		List<AccountBookInfo> bookInfos = AccSysUtil
				.getBookFromAccSys(Arrays.stream(orgIds).boxed().collect(Collectors.toSet()), bookTypeId);
		if (bookInfos.isEmpty()) {
			throw new GLException(GLErrorCode.common, ResManager.loadKDString("“账簿”为空。", "BalanceQueryParamApi_1", "fi-gl-webapi", new Object[0]));
		}
		long accountTableId = 0;
		// 科目表
		String accountTableNumber = this.getAccountTableNumber();
		if (StringUtils.isNotEmpty(accountTableNumber)) {
			DynamicObject accountTableDyn = QueryServiceHelper.queryOne(accountTableTable, "id",
					new QFilter[] { new QFilter("number", QCP.equals, accountTableNumber) });
			// An unknown account table number leaves the ID at 0, which sends control into the
			// book-based fallback below instead of raising an error.
			if (accountTableDyn != null) {
				accountTableId = accountTableDyn.getLong("id");
			}
		}

		// 科目 这里如果科目表没有值 还是选择从组织获取
		if (accountTableId == 0) {
			// All books must share one account table: two organisations whose books use different
			// tables give a set of size 2 and the request is rejected unless accountTableNumber is
			// given.
			Set<Long> accountTableIds = new HashSet<Long>(10);
			for (AccountBookInfo bookInfo : bookInfos) {
				accountTableIds.add(bookInfo.getAccountTableId());
			}
			if (accountTableIds.size() == 0) {
				throw new GLException(GLErrorCode.common,
						ResManager.loadKDString("通过组织的账簿获取到的科目表个数为0，请检查组织以及账簿。", "DetailBalanceQueryParamApi_4", "fi-gl-webapi", new Object[0]));
			}
			if (accountTableIds.size() > 1) {
				throw new GLException(GLErrorCode.common,
						ResManager.loadKDString("请检查组织和账簿，确保科目表数量不超过1个。", "DetailBalanceQueryParamApi_5", "fi-gl-webapi", new Object[0]));
			}
			accountTableId = accountTableIds.iterator().next();
		}
		param.setAccountTableId(accountTableId);

		// 期间类型
		long periodTypeId = 0;
		// Unlike the account table, the period type is always taken from the books and must be
		// unique across them, even when an account table number was supplied.
		Set<Long> periodTypeIds = new HashSet<Long>(10);
		for (AccountBookInfo bookInfo : bookInfos) {
			periodTypeIds.add(bookInfo.getPeriodTypeId());
		}
		if (periodTypeIds.size() == 0) {
			throw new GLException(GLErrorCode.common,
					ResManager.loadKDString("通过组织的账簿获取到的期间类型个数为0，请检查组织以及账簿。", "DetailBalanceQueryParamApi_6", "fi-gl-webapi", new Object[0]));
		}
		if (periodTypeIds.size() > 1) {
			throw new GLException(GLErrorCode.common,
					ResManager.loadKDString("通过组织的账簿获取到的期间类型个数超过1个，请检查组织以及账簿。", "DetailBalanceQueryParamApi_7", "fi-gl-webapi", new Object[0]));
		}
		periodTypeId = periodTypeIds.iterator().next();

		// 期间
		String periodNumber = this.getPeriodNumber();
		if (StringUtils.isEmpty(periodNumber)) {
			throw new GLException(GLErrorCode.common,
					ResManager.loadKDString("期间编码为空，请输入期间编码。", "DetailBalanceQueryParamApi_8", "fi-gl-webapi", new Object[0]));
		}
		// A period number is matched together with the period type, since the same number can
		// exist under different period types.
		QFilter fpt = new QFilter("periodtype", QCP.equals, periodTypeId);
		QFilter fpn = new QFilter("number", QCP.equals, periodNumber);
		// enddate is read here because the account validity filter below compares against it.
		DynamicObject periodDyn = QueryServiceHelper.queryOne(periodTable, "id,enddate", new QFilter[] { fpt, fpn });
		if (periodDyn == null) {
			throw new GLException(GLErrorCode.common,
					ResManager.loadKDString("通过组织的账簿获取到的期间为空，请检查组织以及账簿。", "DetailBalanceQueryParamApi_9", "fi-gl-webapi", new Object[0]));
		}
		long periodId = periodDyn.getLong("id");
		param.setPeriodId(periodId);

		// 币别
		long currencyId = 0;
		String currencyNumber = this.getCurrencyNumber();
		if (StringUtils.isNotEmpty(currencyNumber)) {
			DynamicObject currencyDyn = QueryServiceHelper.queryOne(currencyTable, "id",
					new QFilter[] { new QFilter("number", QCP.equals, currencyNumber) });
			if (currencyDyn == null) {
				throw new GLException(GLErrorCode.common,
						ResManager.loadKDString("输入的币别编码不存在，请检查币别编码。", "DetailBalanceQueryParamApi_14", "fi-gl-webapi", new Object[0]));
			}
			currencyId = currencyDyn.getLong("id");
		}
		// Stays 0 when no currency number was given.
		param.setCurrencyId(currencyId);

		// 字段
		List<String> selectFields = this.getSelector();
		for (String field : selectFields) {
			param.addSelector(field);
		}

		// 公共维度
		param.setComassit(AsstUtil.transComassist(accountTableId, this.getComassist()));

		// 科目ID
		List<QFilter> accountFilters = new ArrayList<>(10);
		// For example [" 1001 ", ""] becomes {"1001"}; a null or all-blank input gives an empty
		// set, which adds no number filter.
		Set<String> accountNumbers = getAccountNumbers() == null ? new HashSet<>() : getAccountNumbers().stream().map(x -> x.trim())
				.filter(x -> StringUtils.isNotEmpty(x)).collect(Collectors.toSet());
		accountFilters.add(new QFilter("accounttable", QCP.equals, Long.valueOf(accountTableId)));
		if (null != accountNumbers && accountNumbers.size() > 0) {
			accountFilters.add(new QFilter("number", QCP.in, accountNumbers));
		}
		// Keeps only account versions whose start date is on or before the period end and whose
		// end date is on or after it.
		QFilter atFilter = new QFilter("startdate", QCP.less_equals, periodDyn.getDate("enddate"));
		atFilter.and(new QFilter("enddate", QCP.large_equals, periodDyn.getDate("enddate")));
		accountFilters.add(atFilter);
		DynamicObjectCollection accountColl = QueryServiceHelper.query("bd_accountview", "id,number",
				accountFilters.toArray(new QFilter[0]));
		List<Long> accountIds = new ArrayList<Long>(10);
		for (DynamicObject acctDyn : accountColl) {
			accountIds.add(acctDyn.getLong("id"));
		}
		param.setAccountIds(accountIds);
		// Only a total miss raises an error: two numbers of which one is found yield one ID and
		// succeed.
		if (null != accountNumbers && accountNumbers.size() > 0 && accountIds.size() == 0) {
			throw new GLException(GLErrorCode.common,
					ResManager.loadKDString("输入的科目编码不存在，请检查科目编码。", "DetailBalanceQueryParamApi_11", "fi-gl-webapi", new Object[0]));
		}
		// 核算维度Map
		Map<String, List<String>> assgrps = new HashMap<>(this.getAssgrps().size());
		// Keys are trimmed; if two keys trim to the same number, one list overwrites the other,
		// and which one wins follows HashMap iteration order.
		this.getAssgrps().forEach((k, v) -> assgrps.put(k.trim(), v));
		Map<String,String> flexfieldMap = new HashMap<>(assgrps.size());
		if(assgrps.size()>0) {
			List<String> asstNumberList = new ArrayList<>(assgrps.size());
			for(Map.Entry<String,List<String>> mapEntry:assgrps.entrySet()) {
				String asstNumber = mapEntry.getKey().trim();
				if(StringUtils.isNotEmpty(asstNumber)) {
					asstNumberList.add(asstNumber);
				}
			}
			// Type numbers are trimmed for this existence check. assgrpNumberToID queries
			// with the same trimmed keys.
			QFilter asstNumberFilter = new QFilter("number",QCP.in,asstNumberList);
			// Only dimension types with flexid 2 are looked up, so a type number that exists under
			// another flexid counts as unknown here.
			QFilter asstFflex = new QFilter("flexid",QCP.equals,2L);
			DynamicObject[] accTypes = BusinessDataServiceHelper.load("bd_asstacttype", "number,flexfield,valuesource,valuetype,assistanttype", new QFilter[]{asstNumberFilter,asstFflex});
			for(DynamicObject assgrpDyn:accTypes) {
				// Maps flexfield to type number, the reverse of the map inside assgrpNumberToID,
				// so the loop below can go from its flexfield keys back to the requested value
				// lists.
				flexfieldMap.put(assgrpDyn.getString("flexfield"), assgrpDyn.getString("number"));
			}
			// Whatever is left after removing the found type numbers had no match, and any
			// leftover rejects the request.
			asstNumberList.removeAll(flexfieldMap.values());
			if(asstNumberList.size()>0) {
				throw new GLException(GLErrorCode.common,
						ResManager.loadKDString("输入的核算维度类型编码不存在，请检查核算维度编码。", "DetailBalanceQueryParamApi_10", "fi-gl-webapi", new Object[0]));
			}
		}
		// Returns flexfield to value IDs; types whose value list is null or empty get no key.
		Map<String, Set<Object>> assgrpsIds = assgrpNumberToID(assgrps);
		// 核算维度ID
		if (!assgrpsIds.isEmpty()) {
			for (Map.Entry<String, Set<Object>> entry : assgrpsIds.entrySet()) {
				// Values are trimmed and blanks dropped only for this check; for example ["A"]
				// where A matches nothing gives an empty ID set with a non-empty list and throws,
				// while [" "] passes.
				List<String> assgrpsValues = assgrps.get(flexfieldMap.get(entry.getKey()));
				if(assgrpsValues!=null && assgrpsValues.size() >0) {
					assgrpsValues = assgrpsValues.stream().map(x->x.trim()).filter(x -> StringUtils.isNotEmpty(x)).collect(Collectors.toList());
				}else {
					assgrpsValues = new ArrayList<>(10);
				}
				Set<Object> value = entry.getValue();
				if (value.size() == 0 && assgrpsValues.size()>0) {
					throw new GLException(GLErrorCode.common,
							ResManager.loadKDString("输入的核算维度值不存在，请检查核算维度。", "DetailBalanceQueryParamApi_13", "fi-gl-webapi", new Object[0]));
				}
			}
			param.setAssgrps(assgrpsIds);
		}

		if (assgrpsIds.size() > 0) { // 处理科目与核算项的关系，只查询有核算项关系的科目
			List<Long> orgList = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
			Set<Long> flexActIds = ReportUtils.getAccIdsByFlexFieldsForBalance(orgList, accountTableId,
					assgrpsIds.keySet(), periodId);
			// accountIds holds either the requested accounts or every valid account of the table;
			// intersecting with {2,5} turns {1,2,3} into {2}, and an empty list takes the
			// dimension accounts directly.
			if (accountIds.size() > 0) {
				accountIds.retainAll(flexActIds);
			} else {
				accountIds.addAll(flexActIds);
			}
			if(accountIds.size()==0) {
				throw new GLException(GLErrorCode.common,
						ResManager.loadKDString("输入的核算维度科目不存在，请检查科目与核算维度编码。", "DetailBalanceQueryParamApi_12", "fi-gl-webapi", new Object[0]));
			}
			param.setAccountIds(accountIds);
		}
		
		String[] measureUnits = this.getMeasureUnits();
		if(measureUnits!=null) {
			QFilter fnumber = new QFilter("number", QCP.in, measureUnits);
			// The DataSet is closed in the finally block even when reading a row fails.
			DataSet unitSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_measureunits", "id", fnumber.toArray(), null);
			List<Long> measureUnitIds = new ArrayList<>(measureUnits.length);
			try {
				for(Row row:unitSet) {
				    measureUnitIds.add(row.getLong("id"));
				}
			} finally {
				unitSet.close();
			}
			param.setMeasureUnitIds(measureUnitIds.toArray(new Long[measureUnitIds.size()]));	
		}
		param.setPageNo(this.getPageNo() == null ? 0 : this.getPageNo());
		param.setPageSize(this.getPageSize() == null ? 0 : this.getPageSize());
		if(!StringUtils.isEmpty(this.getRequestId())) {
			param.setRequestId(this.getRequestId());
		}
		return param;
	}
	
	/**
	 * Resolves dimension value numbers per type into IDs keyed by the type's flexfield; types not
	 * found with flexid 2 are skipped. For example {"T1":["A","B"]} where only A matches a record
	 * with master ID 11 gives {flexfield of T1: {11}}.
	 */
	private static Map<String,Set<Object>> assgrpNumberToID(Map<String,List<String>> assgrpMap){
		Map<String,Set<Object>> assgrps = new HashMap<>(16);
		String flexField = "flexfield";
		String sstactType = "bd_asstacttype";
		List<String> asstNumberList = new ArrayList<>(assgrpMap.size());
		for(Map.Entry<String,List<String>> mapEntry:assgrpMap.entrySet()) {
			asstNumberList.add(mapEntry.getKey());
		}
		QFilter fnumber = new QFilter("number",QCP.in,asstNumberList);
		QFilter fflex = new QFilter("flexid",QCP.equals,2L);
		DynamicObject[] accTypes = BusinessDataServiceHelper.load(sstactType, "number,flexfield,valuesource,valuetype,assistanttype", new QFilter[]{fnumber,fflex});
		// Two lookups are built from the same load: type number to flexfield, then flexfield to
		// the type record.
		Map<String,String> flexfieldMap = new HashMap<>(accTypes.length);
		for(DynamicObject assgrpDyn:accTypes) {
			flexfieldMap.put(assgrpDyn.getString("number"),assgrpDyn.getString("flexfield"));
		}
		Map<String,DynamicObject> accTypeMap = new HashMap<>(accTypes.length);
		for (DynamicObject accType : accTypes) {
            accTypeMap.put(accType.getString(flexField), accType);
        }
		for (Map.Entry<String, List<String>> assgrpEntry : assgrpMap.entrySet()) {
            String flex = flexfieldMap.get(assgrpEntry.getKey());
            List<String> baseNumberList = assgrpEntry.getValue();
            DynamicObject accType = accTypeMap.get(flex);
            // Already checked by the caller, but a type with no matching record is skipped rather
            // than failing here.
            if (accType == null) {
                continue;
            }
            String entityName = "";
            QFilter fbaseNumber = new QFilter("number",QCP.in,baseNumberList);
            DynamicObjectCollection baseColl = null;
            String midField = "masterid";
            // Value type "1" reads base data from the entity named by valuesource, collecting
            // masterid when that entity defines it and id otherwise.
            if("1".equals(accType.getString("valuetype"))) {
            	entityName = accType.getDynamicObject("valuesource").getString("number");
            	if(EntityMetadataCache.getDataEntityType(entityName).getProperty("masterid")==null) {
            		midField = "id";
            	}
            	baseColl = QueryServiceHelper.query(entityName, midField+",number", new QFilter[] {fbaseNumber});
            }else if("2".equals(accType.getString("valuetype"))) {
            	if(accType.getDynamicObject("assistanttype")!=null) {
            		entityName = accType.getDynamicObject("assistanttype").getString("number");
                	QFilter filterGroup = new QFilter("number", QCP.equals, entityName);
                	DynamicObject groupDyn = QueryServiceHelper.queryOne("bos_assistantdatagroup","id",new QFilter[] {filterGroup});
                	QFilter fDetail = new QFilter("group.id",QCP.equals,groupDyn.get("id"));
                	baseColl = QueryServiceHelper.query("bos_assistantdata_detail", "id,masterid,number", new QFilter[] {fDetail,fbaseNumber});
            	}
            }
            // Only entries with values get a key; putIfAbsent leaves an empty set when nothing
            // matched, which the caller uses to report unknown values.
            if (baseNumberList != null && !baseNumberList.isEmpty()) {
                if(baseColl!=null) {
                	for (DynamicObject baseDyn:baseColl) {
                        assgrps.computeIfAbsent(flex, k -> new HashSet<>()).add(baseDyn.getLong(midField));
                	}
                }
                assgrps.putIfAbsent(flex, new HashSet<>());
            }
        }
		return assgrps;
	}
	
	/**
	 * Double-brace initialisation creates an anonymous HashSet subclass per instance holding 28
	 * result field names, from dimension keys such as org and period to amount, quantity and count
	 * fields.
	 */
	public HashSet<String> balanceFields = new HashSet<String>(){
	{
		add("org");
		add("booktype");
		add("period");
		add("endperiod");
		add("accounttable");
		add("account");
		add("assgrp");
		add("currency");
		add("measureunit");
		add("beginfor");
		add("debitfor");
		add("creditfor");
		add("endfor");
		add("beginlocal");
		add("debitlocal");
		add("creditlocal");
		add("endlocal");
		add("yeardebitfor");
		add("yeardebitlocal");
		add("yearcreditfor");
		add("yearcreditlocal");
		add("beginqty");
		add("debitqty");
		add("creditqty");
		add("endqty");
		add("yeardebitqty");
		add("yearcreditqty");
		add("count");
	}
	};
	/**
	 * Holds the six opening and closing balance fields for quantity, foreign amount and local
	 * amount, each also listed in balanceFields.
	 */
	public HashSet<String> dcFields = new HashSet<String>(){
	{
		add("beginqty");
		add("beginfor");
		add("beginlocal");
		add("endqty");
		add("endfor");
		add("endlocal");
	}
	};
}
