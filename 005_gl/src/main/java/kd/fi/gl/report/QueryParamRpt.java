/*
 * Holds the settings of a general-ledger report query, built from the report filter. These cover
 * organizations, book and period types, the period or date range, the account table and selected
 * accounts, the currency mode, reporting-currency rates, common-assist filters and display flags.
 * The filter constructor reads the settings and resolves the selected accounts through an account
 * query. initBookRef then takes the first matching account book to fix the local currency, the
 * currency type and the per-organization maps, and setComassist builds the assist-item lists.
 * Report code reads these through getters, may override them with setters, and uses
 * addCurRptField, getOrgCurRateDS and splitQFilter to derive reporting-currency columns and
 * batched filters.
 */
package kd.fi.gl.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulCurReportUtil;
import kd.fi.gl.vo.RateBean;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements Serializable, so every non-transient field, including the FilterInfo and the rate
 * map, belongs to its serialized form.
 */
public class QueryParamRpt implements Serializable {

	private static final long serialVersionUID = 1L;
	protected String entityId;
	/**
	 * Organization ids: every row of a multi-select orgs filter, or a one-element list holding the
	 * single org.
	 */
	private List<Long> orgs;

	/**
	 * Parent organization parsed from the common filter parentOrg; used for the account lookup and
	 * the system-parameter reads, and stays 0 when that filter is absent.
	 */
	private long porg;

	protected Set<Long> childOrg;

	/**
	 * Organization id to local currency id; initBookRef fills it with one entry for the first
	 * book's org.
	 */
	protected Map<Long, Long> orgCurMap;
	/**
	 * Organization id to the book's start period id, filled alongside orgCurMap.
	 */
	protected Map<Long, Long> orgStartPeriodMap;

	/**
	 * Join key shared by addCurRptField and the rate data set built in getOrgCurRateDS, so input
	 * data sets must carry this column.
	 */
	protected static String orgGrpField = "orgid";

	// 账簿类型
	private long bookType;

	// 期间类型
	private long periodType;

	// 起始会计期间
	private long startPeriod;

	// 结束会计期间
	private long endPeriod;
	// 查询方式 1期间，2日期
	private int searchType = 1;

	// 查询方式为日期时，起始日期
	private Date startDate;

	// 查询方式为日期时，结束日期
	private Date endDate;

	// 科目表
	private long accountTable;

	// 科目
	private List<Long> accountList;

	// 科目范围查询中通过父组的特殊处理
	private Set<Long> masterIdSet;

	Set<Long> filterAccIds; // 原始的过虑条件

	private Map<Long, Boolean> acctContainsgrpMap = new HashMap<>(8);

	// 科目级次
	private int accountLevel;

	// 原币
	private long currency;

	/**
	 * Pairs of filter key such as comassist1 and the ids selected for it, with an empty set when
	 * the key is present but holds no collection.
	 */
	private List<Tuple2<String, Set<Long>>> comAssistValsList = new ArrayList<>(16);

	/**
	 * Pairs of id field key such as comassist1id and the entity number its values come from, which
	 * may be null.
	 */
	private List<Tuple2<String, String>> comAssistEntityList = new ArrayList<>(16);

	/**
	 * Id field keys in account-table order; cleared together with comAssistEntityList when assists
	 * are not shown.
	 */
	private List<String> comAssistList = new ArrayList<>(8);

	// 本币，参考账簿信息
	protected long curLocal;

	/**
	 * Raw mulcur filter value, passed to MulCurReportUtil when choosing the local currency.
	 */
	private String mulcur;

	private boolean bindDescassgrp;//是否绑定描述性辅助核算项

	/**
	 * Reporting currency id, read only when showrpt is set.
	 */
	private long curRpt;

	// 币别相对日汇率表
	private Map<Long, RateBean> rateMap;

	// 显示币别（原币or本位币）
	protected CurType curType;

	// 是否显示报告币
	private boolean showRpt;

	// 是否取本币的原币
	private boolean isSynCurrency;

	// 是否取全部币别（查列表排除报告币，其他查询加报告币）
	private boolean isAllCurrency;

	// 是否显示数量
	private boolean showQty;

	// 是否显示期间合计数量
	private boolean showSumQty;

	private boolean showLeafAccount;

	// 是否显示辅助核算
	private boolean showAssist;

	/**
	 * Read from the nodisplayforzero filter flag.
	 */
	private boolean noZeroAmount;

	/**
	 * Read from the balancezero filter flag.
	 */
	private boolean noZeroBalance;

	/**
	 * Read from the yearbalzero filter flag.
	 */
	private boolean noZeroYearBal;

	// 是否隐藏本期合计、本年合计为0的记录行
	private boolean noZeroSumAmount;

	// 是否显示组织
	protected boolean showOrg;

	// 是否按组织树显示 0:否，1:是
	private String showTreeOrg;

	//组织视图
	private Long orgViewId;

	/**
	 * Read from the issubstractpl filter flag.
	 */
	private boolean isSubstractPL;

	/**
	 * Taken from the showbyaccountdc system parameter of porg rather than from the filter.
	 */
	private boolean isShowDataByDC;

	/**
	 * Defaults to true and is not read from the filter; only the setter changes it.
	 */
	private boolean isShowAllAccount = true;

	/**
	 * Set to ENTITY by the filter constructor; subclasses and callers may replace it.
	 */
	protected OrgType orgType;

	/**
	 * (通用条件浏览)是否显示日合计
	 */
	private boolean isShowDailySum;

	/**
	 * 是否显示业务核算体系
	 */
	private boolean isShowOpAccount;

	/**
	 * Free-form extras; setComassist stores the ComAssistEntityListStr entry here.
	 */
	private Map<String, Object> customParam = new HashMap<>();

	/**
	 * 是否导出（表体）全部数据（默认不导出全部数据）
	 */
	private boolean isExportAll;
	/**
	 * 是否显示商品单价
	 */
	private boolean isShowPrice;

	/**
	 * 是否显示科目全名，是则科目名称显示上级。上级的形式，否则只显示科目名称。
	 */
	private boolean isShowAccountFullName;
	/**
	 * 仅显示明细数据
	 */
	private boolean onlyShowDetailData;
	private boolean hideUnused;

	/**
	 * Kept so later getters can read filter values directly; the no-argument constructor leaves it
	 * null.
	 */
	private FilterInfo filterInfo;
	private String openType = "Default"; // 默认，HyperClick超级链接

	/**
	 * 增加参数标记用于,当引入"核算项目为空的数据",需要将单据上的核算项,清空用.
	 */
	private boolean isAllEmptyAssgrp;

	private LinkedList<Set<Object>> filterAssistValList; // 存放所有的过虑核算项值

	/**
	 * 是否显示期间数 默认否
	 */
	private boolean isShowPeriod;

	/**
	 * 是否显示核算项目
	 */
	private boolean isShowComassist;

	/** 是否启用反结转 默认为false */
	private boolean isSubstractReClass;


	/**
	 *  工厂函数
	 * @param filterInfo 过滤信息
	 * @param entityId  实体ID
	 * @return  参数对象
	 */
	public static QueryParamRpt create(final FilterInfo filterInfo, final String entityId) {
		// Same as calling the two-argument constructor.
		return new QueryParamRpt(filterInfo, entityId);
	}

	public QueryParamRpt() {
	}

	@SdkDeprecated
	public QueryParamRpt(final FilterInfo filterInfo, final String entityId) {
		this.entityId = entityId;
		this.filterInfo = filterInfo;
		// A multi-select orgs property wins; otherwise the single org value is wrapped in a list,
		// so later code treats both cases the same way.
		if (filterInfo.containProp("orgs")) {
			// 多组织时的ListView
			DynamicObjectCollection dyns = filterInfo.getDynamicObjectCollection("orgs");
			this.orgs = dyns.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
		} else {
			// 单组织时(账簿余额表)
			this.orgs = new ArrayList<>();
			this.orgs.add(filterInfo.getLong("org"));
		}
		bookType = filterInfo.getLong("booktype");
		periodType = filterInfo.getLong("periodtype");
		// Dates are read only when searchtype is "2"; in any other case startDate and endDate stay
		// null and searchType keeps 1.
		if (filterInfo.containProp("searchtype") && "2".equals(filterInfo.getString("searchtype"))) {
			searchType = 2;
			startDate = filterInfo.getDate("datebegin");
			endDate = filterInfo.getDate("dateend");
		}
		startPeriod = filterInfo.getLong("startperiod");
		endPeriod = filterInfo.getLong("endperiod");
		accountTable = filterInfo.getLong("accounttable");
		// porg must be set here, before the account lookup and the system-parameter reads below
		// that pass it.
		QFilter pOrgF = filterInfo.getCommFilter().get("parentOrg");
		if (pOrgF != null) {
			// The filter value's string form is parsed as a long, so a non-numeric value throws
			// NumberFormatException.
			String s = pOrgF.getValue().toString();
			this.porg = Long.parseLong(s);
		}

		FilterItemInfo itemInfo = filterInfo.getFilterItem("account");
		if (itemInfo != null) {
			@SuppressWarnings("unchecked")
			List<DynamicObject> value = (List<DynamicObject>) itemInfo.getValue();
			if (value != null) {
				accountList = new ArrayList<>(value.size());
				masterIdSet = new HashSet<>(value.size());

				// Selected accounts are matched by number, not id, against the chosen account
				// table. As a result accountList holds ids from that table and masterIdSet their
				// master ids, and duplicate numbers collapse in the set.
				Set<String> numberSet = new HashSet<>(value.size());
				for (DynamicObject dyn : value) {
					numberSet.add(dyn.getString("number"));
				}
				QFilter numberFilter = new QFilter("number", "in", numberSet);
				List<QFilter> filters = new ArrayList<>(1);
				filters.add(numberFilter);
				// try-with-resources closes the queried DataSet once its rows are copied.
				try (DataSet dataSet = AccountUtils.queryAccountDataSet(porg, accountTable, "id,masterid", filters)) {
					for (Row row : dataSet) {
						accountList.add(row.getLong("id"));
						masterIdSet.add(row.getLong("masterid"));
					}
				}
			}
		}
		accountLevel = filterInfo.getInt("accountlevel");

		// The two keywords set a fixed curType; any other value must be a numeric currency id.
		String curStr = filterInfo.getString("currency");
		if ("basecurrency".equals(curStr)) {
			isSynCurrency = true;
			curType = CurType.BASE;
		} else if ("allcurrency".equals(curStr)) {
			isAllCurrency = true;
			curType = CurType.ALL;
		} else {
			// curType stays null on this path, so initBookRef later picks NATIVE or FOREIGN by
			// comparing this id with the local currency.
			currency = Long.parseLong(curStr);
		}
		mulcur = filterInfo.getString("mulcur");
		showRpt = filterInfo.getBoolean("showrpt");
		// curRpt and rateMap are read only when the report currency is shown; otherwise rateMap
		// stays null, which getOrgCurRateMap checks.
		if (showRpt) {
			curRpt = filterInfo.getLong("currencyrpt");
			QFilter rateMapFilter = filterInfo.getCommFilter().get("rateMap");
			rateMap = (Map<Long, RateBean>) rateMapFilter.getValue();
		}
		showSumQty = filterInfo.getBoolean("showsumqty");
		// Showing period quantity sums also turns on quantity display.
		showQty = showSumQty || filterInfo.getBoolean("showqty");
		showLeafAccount = filterInfo.getBoolean("showleafaccount");
		showAssist = filterInfo.getBoolean("showassist");
		noZeroAmount = filterInfo.getBoolean("nodisplayforzero");
		noZeroBalance = filterInfo.getBoolean("balancezero");
		noZeroYearBal = filterInfo.getBoolean("yearbalzero");
		noZeroSumAmount = filterInfo.getBoolean("nodisplayforzeroamount");
		showOrg = filterInfo.getBoolean("showorg");
		isSubstractPL = filterInfo.getBoolean("issubstractpl");
		isShowDailySum = filterInfo.getBoolean("showdailysum");
		isShowOpAccount = filterInfo.getBoolean("showopaccount");
		hideUnused = filterInfo.getBoolean("hideunused");

		// System parameters are looked up for porg, and a missing value counts as false.
		Boolean showDc = (Boolean) GLUtil.getSystemParam("showbyaccountdc", porg);
		isShowDataByDC = showDc == null ? false : showDc.booleanValue();

		Boolean showPrice = (Boolean) GLUtil.getSystemParam("p_showprice", porg);
		this.isShowPrice = showPrice == null ? false : showPrice.booleanValue();

		Boolean showAccountFullName = (Boolean) GLUtil.getSystemParam("showfullname", porg);
		this.isShowAccountFullName = showAccountFullName == null ? false : showAccountFullName.booleanValue();


		this.orgType = OrgType.ENTITY;
		this.showTreeOrg = filterInfo.getString("showtreeorg");
		// 账簿余额表未设置组织树时默认为“否”
		if (StringUtils.isEmpty(this.showTreeOrg) && Objects.equals(entityId, "gl_rpt_accountbalance")) {
			this.showTreeOrg = "0";
		}
		this.orgViewId = 10L; //缺省为管理视图
		if (Objects.nonNull(filterInfo.getDynamicObject("orgview"))) {
			this.orgViewId = filterInfo.getDynamicObject("orgview").getLong("id");
		}

		this.isShowPeriod = filterInfo.getBoolean("showperiod");
		this.isShowComassist = filterInfo.getBoolean("showcomassist");

		// Order matters: initBook needs mulcur and curType set above, and the final bindDescassgrp
		// check needs orgs and accountTable.
		initBook(filterInfo);
		setComassist(filterInfo);
		this.isSubstractReClass = filterInfo.getBoolean("issubstractreclass");
		bindDescassgrp = ReportUtils.isBindDescAssgrp(getAllEntityOrgs(), accountTable);
	}

	/** 根据科目表的核算项目，组装核算项过滤值及对应实体信息 */
	private void setComassist(FilterInfo filterInfo) {
		// Without an account table object the assist lists stay empty and no
		// ComAssistEntityListStr entry is stored.
		DynamicObject acctTableDyn = filterInfo.getDynamicObject("accounttable");
		if (null == acctTableDyn) {
			return;
		}
		DynamicObjectCollection accTableColl = acctTableDyn.getDynamicObjectCollection("comassistentry");
		List<Object[]> entityList = new ArrayList<>(8);
		int index = 1;
		for (DynamicObject row : accTableColl) {
			String valType = row.getString("valuesourcetype");
			// Rows without a value source type add a null placeholder and skip index++, so
			// comassistN numbering counts only typed rows. For rows [typed, untyped, typed], the
			// keys are comassist1 and comassist2, and entityList is [row1, null, row3].
			if(valType == null){
				entityList.add(null);
				continue;
			}
			String entityId = null;
			ILocaleString locaName = row.getLocaleString("comassistname");
			// Assist data uses the shared assistant-data entity; otherwise the linked value
			// source's number is used, and entityId stays null when neither applies.
			if (AssistValueType.isAssistData(valType)) { // 辅助资料
				entityId = "bos_assistantdata_detail";
			} else if (row.getDynamicObject("valuesource") != null) { // 取得关联字段的实体名称
				DynamicObject valTypeObj = row.getDynamicObject("valuesource");
				entityId = valTypeObj.getString("number");
			}

			//根据科目表对应辅助核算项和过滤项，得到字段名称为'key'的所有过滤项
			String fieldKey = "comassist" + index;
			// Only keys present in the filter are recorded, but index still advances, so later
			// keys keep their account-table positions.
			if (filterInfo.containProp(fieldKey)) {
				DynamicObjectCollection coll = filterInfo.getDynamicObjectCollection(fieldKey);
				String fieldKeyId = comAssist_Suffix(fieldKey);
				if (coll != null) {
					Set<Long> ids = coll.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
					comAssistValsList.add(new Tuple2<>(fieldKey, ids));
				}else {
					comAssistValsList.add(new Tuple2<>(fieldKey, new HashSet<>(8)));
				}
				comAssistEntityList.add(new Tuple2<>(fieldKeyId, entityId));
				comAssistList.add(fieldKeyId);
				entityList.add(new Object[] { fieldKeyId, entityId, locaName });
			}
			index++;
		}
		// When assists are hidden, the entity and key lists are cleared and the custom entry set
		// to null. comAssistValsList is kept, so the selected values still filter and
		// getCommonAssistKeys still returns keys.
		if (!filterInfo.getBoolean("showcomassist")) {
			customParam.put("ComAssistEntityListStr", null);
			comAssistEntityList.clear();
			comAssistList.clear();
			return;
		}
		// Stores a JSON array of [id key, entity number, localized name] triples, with null for
		// untyped rows.
		String entityStr = SerializationUtils.toJsonString(entityList);
		customParam.put("ComAssistEntityListStr", entityStr);
	}

	private String comAssist_Suffix(String comAssist) {
		// Example: comassist1 becomes comassist1id.
		return comAssist + "id";
	}

	private void initBook(FilterInfo filterInfo) {
		// Delegates to the protected initBookRef so subclasses can replace the book setup.
		initBookRef(filterInfo);
	}

	public int getSearchType() {
		return searchType;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public QueryParamRpt(FilterInfo filterInfo) {
		this(filterInfo, "");
	}

	protected void initBookRef(FilterInfo filterInfo) {

		Set<Long> orgSet = new HashSet<>(orgs);
		List<AccountBookInfo> books = AccSysUtil.getBookFromAccSys(orgSet, bookType);
		// With no book, curLocal stays 0, curType may stay null, and childOrg, orgCurMap and
		// orgStartPeriodMap stay null; getChildOrg copes with that, while getOrgCurMap returns
		// null.
		if (books.size() == 0) {
			return;
		}
		// Only the first book is used, even when several organizations were selected.
		AccountBookInfo dyn = books.get(0);

		// 获取参考核算账簿本位币
		curLocal = MulCurReportUtil.getMulCurrency(mulcur, orgs.get(0), bookType, dyn.getBaseCurrencyId());
		// 如果币别属于本位币 则默认为本位币,否则为原币
		if (curType == null) {
			// Example: local currency 1 and filter currency 1 give NATIVE, while filter currency 2
			// gives FOREIGN.
			if (curLocal == currency) {
				curType = CurType.NATIVE;
			} else {
				curType = CurType.FOREIGN;
			}
		}

		// All three single-entry structures are keyed by the book's own org id.
		long orgId = dyn.getOrgId();
		childOrg = new HashSet<Long>();
		childOrg.add(orgId);
		this.orgCurMap = new HashMap<>();
		this.orgCurMap.put(orgId, curLocal);
		this.orgStartPeriodMap = new HashMap<>();
		this.orgStartPeriodMap.put(orgId, dyn.getStartPeriodId());
	}

	/**
	 * 添加报告币字段
	 * 
	 * @param ds
	 *            一般是账簿查询取出的数据
	 * @return 添加了 exrate ratetype 及由local结尾字段派生的rpt字段的数据
	 */

	public DataSet addCurRptField(DataSet ds) {
		// Precondition: showrpt must be set, since the rate map and reporting currency are read
		// only then.
		if (!isShowRpt()) {
			throw new BOSException(new Exception(
					ResManager.loadKDString("无法获取报告币字段，需先显示报告币。", "QueryParamRpt_0", "fi-gl-common", new Object[0])));
		}
		DataSet orgCurRateSet = this.getOrgCurRateDS();

		List<String> cols = GLUtil.getDataSetCols(ds);
		// The left join keeps every input row and appends exrate and ratetype; rows whose org has
		// no rate entry get nulls there.
		DataSet finish = ds.join(orgCurRateSet, JoinType.LEFT).on(orgGrpField, orgGrpField)
				.select(cols.toArray(new String[0]), new String[] { "exrate", "ratetype" }).finish();

		/* 以local结尾的字段生成对应的rpt字段，如 debitlocal --> debitrpt. */
		for (String col : cols) {
			// The suffix test ignores case. Example: debitlocal 100 with exrate 7 gives debitrpt
			// 700 when ratetype is true and 100/7 when it is false.
			if (col.toLowerCase(Locale.ENGLISH).endsWith("local")) {
				String exp = "case when ratetype then " + col + "*exrate else " + col + "/exrate end";
				finish = finish.addField(exp, col.replace("local", "rpt"));
			}
		}

		return finish;

	}

	/**
	 * 把组织id 及其对应的报告币币别id及汇率等 转换为dataset
	 */
	public DataSet getOrgCurRateDS() {
		// Schema of one row per organization: org id, its local currency, the rate value and the
		// direct-quote flag.
		String[] fieldNames = new String[] { orgGrpField, "currencylocalid", "exrate", "ratetype" };
		DataType[] dataTypes = new DataType[] { DataType.LongType, DataType.LongType, DataType.BigDecimalType,DateType.BooleanType};
		RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
		DataSetBuilder builder = Algo.create(this.getClass().getName() + "addCurRptField")
				.createDataSetBuilder(rowMeta);
		// Each rate is looked up in rateMap by the org's local currency id.
		for (Map.Entry<Long, Long> entry : this.getOrgCurMap().entrySet()) { // this.getRateMap()有可能为空

			RateBean rate = this.getRateMap().get(entry.getValue());
			builder.append(new Object[] { entry.getKey(), entry.getValue(), rate.getRateVal(),rate.isDirect()});
		}
		return builder.build();

	}


	/**
	 * 该方法和getOrgRateMap相比，直接Map<组织id,RateVO> 而RateVO是可序列化javabean
	 * 
	 * @return 返回 Map<组织id,RateVO>
	 */
	public Map<Long, RateVO> getOrgCurRateMap() {
		// Returns the shared immutable empty map when no rates were loaded.
		if (null == this.getRateMap()) {
			return Collections.EMPTY_MAP;
		}
		// For each org, copies its local currency id and that currency's direct flag and rate
		// value into a RateVO.
		return getOrgCurMap().entrySet().stream().collect(Collectors.toMap(
				// k
				e -> e.getKey(),
				// v
				e -> {
					long currencyId = e.getValue();
					RateBean rate = this.getRateMap().get(currencyId);
					return new RateVO(currencyId, rate.isDirect(), rate.getRateVal());
				}));
	}

	/**
	 * 每个组织的报告币及汇率信息
	 * 
	 * @return Map<组织id,汇率>
	 */
	public Map<Long, RateBean> getOrgRateMap() {
		// Empty unless the report currency is shown; otherwise maps each org to the RateBean of
		// its local currency.
		Map<Long, RateBean> orgRateMap = new HashMap<Long, RateBean>();
		if (isShowRpt()) {
			Map<Long, RateBean> rateMap = this.getRateMap();
			Map<Long, Long> orgCurMap = this.getOrgCurMap();
			for (Map.Entry<Long, Long> entry : orgCurMap.entrySet()) {
				orgRateMap.put(entry.getKey(), rateMap.get(entry.getValue()));
			}
		}
		return orgRateMap;
	}

	public boolean isShowAllAccount() {
		return isShowAllAccount;
	}

	public void setShowAllAccount(boolean showAllAccount) {
		isShowAllAccount = showAllAccount;
	}

	@SdkDeprecated
	public boolean isShowDataByDC() {
		return isShowDataByDC;
	}

	public boolean isShowAccountFullName() {
		return isShowAccountFullName;
	}

	@SdkDeprecated
	public long getPorg() {
		return porg;
	}

	@SdkDeprecated
	public List<Long> getOrgs() {
		return this.orgs;
	}

	@SdkDeprecated
	public List<Long> getAllEntityOrgs() {
		// Returns the same list as getOrgs.
		return this.orgs;
	}

	@SdkDeprecated
	public OrgType getOrgType() {
		return orgType;
	}

	public void setOrgType(OrgType orgType) {
		this.orgType = orgType;
	}

	@SdkDeprecated
	public long getBookType() {
		return bookType;
	}

	@SdkDeprecated
	public long getPeriodType() {
		return periodType;
	}

	@SdkDeprecated
	public long getStartPeriod() {
		return startPeriod;
	}

	@SdkDeprecated
	public long getEndPeriod() {
		return endPeriod;
	}

	@SdkDeprecated
	public long getAccountTable() {
		return accountTable;
	}

	@SdkDeprecated
	public List<Long> getAccountList() {
		return accountList;
	}

	@SdkDeprecated
	public Set<Long> getMasterIdSet() {
		return masterIdSet;
	}

	public int getAccountLevel() {
		return accountLevel;
	}

	@SdkDeprecated
	public long getCurrency() {
		return currency;
	}

	public long getCurLocal() {
		return curLocal;
	}

	public void setCurLocal(long curLocal) {
		this.curLocal = curLocal;
	}

	public String getMulCur() {
		return mulcur;
	}

	public long getCurRpt() {
		return curRpt;
	}

	public Map<Long, RateBean> getRateMap() {
		return rateMap;
	}

	@SdkDeprecated
	public boolean isSynCurrency() {
		return isSynCurrency;
	}

	@SdkDeprecated
	public boolean isAllCurrency() {
		return isAllCurrency;
	}

	@SdkDeprecated
	public boolean isShowRpt() {
		return showRpt;
	}

	@SdkDeprecated
	public boolean isShowQty() {
		return showQty;
	}

	public boolean isShowSumQty() {
		return showSumQty;
	}

	@SdkDeprecated
	public boolean isShowLeafAccount() {
		return showLeafAccount;
	}

	@SdkDeprecated
	public boolean isNoZeroAmount() {
		return noZeroAmount;
	}

	public boolean isNoZeroSumAmount() {
		return noZeroSumAmount;
	}

	@SdkDeprecated
	public boolean isShowAssist() {
		return showAssist;
	}

	public boolean isNoZeroBalance() {
		return noZeroBalance;
	}

	public boolean isNoZeroYearBal() {
		return noZeroYearBal;
	}

	public boolean isShowOrg() {
		return showOrg;
	}

	@SdkDeprecated
	public CurType getCurType() {
		return curType;
	}

	public void setStartPeriod(long startPeriod) {
		this.startPeriod = startPeriod;
	}

	public void setEndPeriod(long endPeriod) {
		this.endPeriod = endPeriod;
	}

	@SdkDeprecated
	public boolean isSubstractPL() {
		return this.isSubstractPL;
	}

	public void setSubstractPL(boolean substractPL) {
		this.isSubstractPL = substractPL;
	}

	public void setNoZeroAmount(boolean noZeroAmount) {
		this.noZeroAmount = noZeroAmount;
	}

	public void setNoZeroBalance(boolean noZeroBalance) {
		this.noZeroBalance = noZeroBalance;
	}

	@SdkDeprecated
	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String key) {
		return (T) customParam.get(key);
	}

	public void setCustomParam(String key, Object value) {
		this.customParam.put(key, value);
	}

	/**
	 * 将过滤项按照某些条件切分，如切分多个组织，多个币别，目的为减少IN 语句的条件的数量
	 */
	public static List<QFilter[]> splitQFilter(QFilter[] filters, String propertyName, int splitSize) {
		// Splits one IN filter into batches and copies the remaining filters unchanged into each
		// batch, sharing them by reference.
		List<QFilter[]> result = new ArrayList<>();
		Object[] values = null;
		// Only the first filter on propertyName supplies the values, and its value must be a Set.
		for (QFilter qf : filters) {
			if (qf.getProperty().equals(propertyName)) {
				values = ((Set<?>) qf.getValue()).toArray();
				break;
			}
		}
		// With no filter on that property, the original array is returned as the only batch.
		if (values == null) {
			result.add(filters);
			return result;
		}
		int len = filters.length;
		int valueLen = values.length;
		// splitSize is the number of batches, not the batch size. Example: 10 values with
		// splitSize 3 give qfSize 3 and batches of values 0-2, 3-5 and 6-9.
		if (splitSize >= 0 && valueLen >= splitSize) {
			int qfSize = valueLen / splitSize;
			for (int i = 0; i < splitSize; i++) {
				QFilter[] qfs = new QFilter[len];
				for (int j = 0; j < len; j++) {
					QFilter qf = filters[j];
					if (qf.getProperty().equals(propertyName)) {
						if (i < splitSize - 1) {
							Object[] qfv = new Object[qfSize];
							for (int s = 0; s < qfSize; s++) {
								qfv[s] = values[i * qfSize + s];
							}
							qfs[j] = new QFilter(propertyName, "in", qfv);
						} else {
							// The last batch takes the remainder: 10 - (3 - 1) * 3 = 4 values in
							// the example.
							int lastSize = valueLen - (splitSize - 1) * qfSize;
							Object[] qfv = new Object[lastSize];
							for (int s = 0; s < lastSize; s++) {
								qfv[s] = values[i * qfSize + s];
							}
							qfs[j] = new QFilter(propertyName, "in", qfv);
						}
					} else
						qfs[j] = qf;
				}
				result.add(qfs);
			}
		} else if (valueLen > 0) {

			// With fewer values than batches, or a negative splitSize, each value gets its own
			// batch; an empty set with a positive splitSize yields an empty list.
			for (int i = 0; i < valueLen; i++) {
				QFilter[] qfs = new QFilter[len];
				for (int j = 0; j < len; j++) {
					QFilter qf = filters[j];
					if (qf.getProperty().equals(propertyName)) {
						qfs[j] = new QFilter(propertyName, "in", new Object[] { values[i] });
					} else
						qfs[j] = qf;
				}
				result.add(qfs);
			}

		}
		return result;
	}

	public void setOrgs(List<Long> orgs) {
		this.orgs = orgs;
	}

	public void setPorg(long porg) {
		this.porg = porg;
	}

	public void setBookType(long bookType) {
		this.bookType = bookType;
	}

	public void setPeriodType(long periodType) {
		this.periodType = periodType;
	}

	public void setAccountTable(long accountTable) {
		this.accountTable = accountTable;
	}

	@SdkDeprecated
	public void setAccountList(List<Long> accountList) {
		this.accountList = accountList;
	}

	public void setAccountLevel(int accountLevel) {
		this.accountLevel = accountLevel;
	}

	public void setCurrency(long currency) {
		this.currency = currency;
	}

	public Boolean isShowComAssistSum() {
		// Reads straight from filterInfo, so it needs an object built from a filter.
		return filterInfo.getBoolean("showsumcomassist");
	}

	/**
	 * 获取需要分组的核算项(如果累计才获取累计需分组的)
	 * @return List<String>
	 */
	public List<String> getCommonAssistsForGroup(){
		// Asks the account table's assist definition which assists to group by, using the sum flag
		// above, and keeps their keys.
		return ComAssistTable.get(getAccountTable()).getComAssistForGroup(isShowComAssistSum()).stream().map(commonAssist ->commonAssist.key).collect(Collectors.toList());
	}
	public List<CommonAssist> getCommonAssists(){
		return ComAssistTable.get(getAccountTable()).getCommonAssists();
	}
	/**
	 * 获取核算项过虑条件，用于查询余额表
	 */
	public List<QFilter> getComAssistFiltersForBal() {
		// Balance queries match assist values by masterid and use the assist keys as property
		// names unchanged.
		return ComAssistTableService.getComAssistFilters(ComAssistTable.get(getAccountTable()), getOrgs(), filterInfo, key -> key, "masterid");
	}

	/**
	 * 获取核算项过虑条件，查询应用分录流水
	 * @param propGetter 核算项key到查询属性名的转换
	 */
	public List<QFilter> getComAssistFiltersForBill(Function<String, String> propGetter) {
		// Entry queries match by id and map each assist key through propGetter to the queried
		// property name.
		return ComAssistTableService.getComAssistFilters(ComAssistTable.get(getAccountTable()), getOrgs(), filterInfo, propGetter, "id");
	}

	/**
	 * 返回核算项字段key，索引从1开始，如 comassist1
	 */
	public List<String> getCommonAssistKeys() {
		// Keys follow the account-table order of the typed rows present in the filter.
		return comAssistValsList.stream().map(comassit -> comassit.t1).collect(Collectors.toList());
	}

	@SdkDeprecated
	public List<Tuple2<String, Set<Long>>> getComAssistValsList() {
		return comAssistValsList;
	}

	public void setComAssistValsList(List<Tuple2<String, Set<Long>>> comAssistValsList) {
		this.comAssistValsList = comAssistValsList;
	}

	public List<Tuple2<String, String>> getComAssistEntityList() {
		return comAssistEntityList;
	}

	public void setComAssistEntityList(List<Tuple2<String, String>> comAssistFieldList) {
		this.comAssistEntityList = comAssistFieldList;
	}

	@SdkDeprecated
	public List<String> getComAssistList() {
		return comAssistList;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	@SdkDeprecated
	public void setShowAssist(boolean showAssist) {
		this.showAssist = showAssist;
	}

	public void setShowLeafAccount(boolean showLeafAccount) {
		this.showLeafAccount = showLeafAccount;
	}

	@SdkDeprecated
	public void setShowOrg(boolean showOrg) {
		this.showOrg = showOrg;
	}

	@SdkDeprecated
	public boolean isQueryCurrency() {
		// True for all-currency and foreign-currency modes; false for BASE, NATIVE and a null
		// curType.
		return this.curType == CurType.ALL || this.curType == CurType.FOREIGN;
	}

	public boolean isShowCurrency() {
		return this.curType == CurType.ALL;
	}

	public DataSet addCurLocal(String orgField, DataSet ds) {
		// Adds curLocal as the literal currencylocalid on every row, whatever each row's org.
		return ds.addField("" + curLocal, "currencylocalid");
	}

	public DataSet addCurOri(DataSet ds) {
		// Adds the filter currency id as a literal currency column on every row; it is 0 for the
		// base and all-currency keywords.
		return ds.addField("" + currency, "currency");
	}

	@SdkDeprecated
	public Set<Long> getChildOrg() {
		// Returns a read-only view, empty when initBookRef found no book or never ran.
		return Collections.unmodifiableSet(childOrg == null ? new HashSet<>() : childOrg);
	}

	public Map<Long, Long> getOrgCurMap() {
		return this.orgCurMap;
	}

	public boolean isShowDailySum() {
		return isShowDailySum;
	}

	public boolean isShowOpAccount() {
		return isShowOpAccount;
	}

	@SdkDeprecated
	public void setMasterIdSet(Set<Long> masterIdSet) {
		this.masterIdSet = masterIdSet;
	}

	public boolean isExportAll() {
		return isExportAll;
	}

	public void setExportAll(boolean exportAll) {
		isExportAll = exportAll;
	}

	public boolean isShowPrice() {
		return isShowPrice;
	}

	public void setShowPrice(boolean showPrice) {
		isShowPrice = showPrice;
	}

	public boolean isOnlyShowDetailData() {
		return onlyShowDetailData;
	}

	public void setOnlyShowDetailData(boolean onlyShowDetailData) {
		this.onlyShowDetailData = onlyShowDetailData;
	}

	public boolean isHideUnused() {
		return hideUnused;
	}

	/**
	 * 是的时候返回true
	 */
	public boolean isShowOrgTree() {
		// True only for "1"; null, "0" and any other value give false.
		return showTreeOrg == null ? false :  Objects.equals(showTreeOrg, "1");
	}

	public String getShowOrgTree() {
		return showTreeOrg;
	}

	public Long getOrgViewId() {
		return orgViewId;
	}

	public void setOrgViewId(Long orgViewId) {
		this.orgViewId = orgViewId;
	}

	public boolean isHyperClick() {
		// openType defaults to "Default", so this is false until the setter passes "HyperClick".
		return Objects.equals(openType, "HyperClick");
	}

	public void setOpenType(String openType) {
		this.openType = openType;
	}

	public void setAllEmptyAssgrp(boolean allEmptyAssgrp) {
		isAllEmptyAssgrp = allEmptyAssgrp;
	}

	public boolean isAllEmptyAssgrp() {
		return isAllEmptyAssgrp;
	}

	public LinkedList<Set<Object>> getFilterAssistValList() {
		return filterAssistValList;
	}

	public void setFilterAssistValList(LinkedList<Set<Object>> filterAssistValList) {
		this.filterAssistValList = filterAssistValList;
	}

	public String getEntityId() {
		return entityId;
	}

	public Map<Long, Boolean> getAcctContainsgrpMap() {
		return acctContainsgrpMap;
	}

	public void setAcctContainsgrpMap(Map<Long, Boolean> acctContainsgrpMap) {
		this.acctContainsgrpMap = acctContainsgrpMap;
	}

	public Set<Long> getFilterAccIds() {
		return this.filterAccIds;
	}

	public void setFilterAccIds(Set<Long> filterAccIds) {
		this.filterAccIds = filterAccIds;
	}

	public boolean isShowPeriod() {
		return isShowPeriod;
	}

	public FilterInfo getFilterInfo() {
		return filterInfo;
	}

	public boolean isShowComassist() {
		return isShowComassist;
	}

	public void setShowComassist(boolean showComassist) {
		this.isShowComassist = showComassist;
	}

	public String getLocaleCurType() {
		// Reads mulcur from filterInfo again rather than from the field, so it needs filterInfo.
		return getFilterInfo().getString("mulcur");
	}

	/**获取是否启用反结转*/
	public boolean isSubstractReClass() { return isSubstractReClass; }

	public void setSubstractReClass(boolean isSubstractReClass) { this.isSubstractReClass = isSubstractReClass; }

	/**取是否绑定描述性辅助核算项**/
	public boolean isBindDescassgrp(){
		return bindDescassgrp;
	}
}
