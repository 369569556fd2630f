/*
 * Drives an assist-account balance report: it rewrites the rows shown for base-data dimensions,
 * opens the subsidiary ledger from a clicked account number, and shows or hides columns. Before
 * each query, beforeQuery stores a "name,number" property pair in the page cache for each selected
 * dimension that is not manual text. The pair is stored under both the dimension's value source
 * and its flex field. processRowData later reads those keys to choose which fields to query and
 * which to copy into each row. When beforeQuery has not cached a dimension, processRowData falls
 * back to the "number" and "name" properties.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.FlexUtils;

/**
 * 辅助账余额表
 *
 */
public class AssistActBalanceReport extends AbstractReportFormPlugin {

	/**
	 * Entry field holding the selected assist dimension; changing it refreshes the manual
	 * text-input column.
	 */
	private static final String FIELD_NAME = "fieldname";

	@Override
	public void initialize() {
		super.initialize();
		// Registered once at initialization so account-number hyperlinks work for every query the
		// form runs.
		addGridClickListners();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		if (FIELD_NAME.equals(propName)) {
			setVisibleAssistEntry();
		}
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		// Rows are only rewritten when personal flex is enabled; otherwise they are shown as
		// queried.
		if (!BillParamService.flexPersonalEnable()) {
			return;
		}
		// flexfields maps flex field, then period id, then assist master id, to the resolved
		// base-data row, which stays null until looked up; periodMap gives each period id the end
		// date used as the lookup date.
		Map<String, Map<Long, Map<Long, DynamicObject>>> flexfields = new HashMap<>(16);
		Map<Long, Date> periodMap = new HashMap<>(16);
		Map<String, String> flexFieldToValueSource = new HashMap<>(16);
		for (DynamicObject dyn : rowData) {
			long assid = dyn.getLong("assid");
			if (assid == 0) {
				continue;
			}
			DynamicObject period = dyn.getDynamicObject("period");
			if (period == null) {
				continue;
			}
			boolean isBaseData = false;
			String flexfield = dyn.getString("flexfield");
			if (flexfield == null) {
				continue;
			}
			// Once a flex field is known to be base data, its value source is kept here, so later
			// rows skip the FlexUtils check.
			if (flexFieldToValueSource.containsKey(flexfield)) {
				isBaseData = true;
			} else if (FlexUtils.isBaseDataAndMasteridProperty(flexfield)) {
				isBaseData = true;
				flexFieldToValueSource.put(flexfield, FlexUtils.getFlexProperty(flexfield).getValueSource());
			}
			if (isBaseData) {
				Date enddate = period.getDate("enddate");
				flexfields.computeIfAbsent(flexfield, (k) -> new HashMap<>(16))
						.computeIfAbsent(dyn.getLong("period_id"), (k) -> new HashMap<>(16)).put(assid, null);
				periodMap.put(dyn.getLong("period_id"), enddate);
			}
		}
		// No base-data dimension in these rows, so there is nothing to look up.
		if (flexfields.isEmpty()) {
			return;
		}
		// 默认查账簿的组织
		long orgid = ((DynamicObject) getModel().getValue("org")).getLong("id");
		for (Map.Entry<String, Map<Long, Map<Long, DynamicObject>>> entry : flexfields.entrySet()) {
			String flexfield = entry.getKey();
			Map<Long, Map<Long, DynamicObject>> periodEntryMap = flexfields.get(flexfield);
			for (Map.Entry<Long, Map<Long, DynamicObject>> periodEntry : periodEntryMap.entrySet()) {
				Long periodId = periodEntry.getKey();
				Date enddate = periodMap.get(periodId);
				Map<Long, DynamicObject> assistMap = periodEntry.getValue();
				// The ids collected from "assid" are master ids, so the lookup filters on
				// masterid.
				QFilter qFilter = new QFilter("masterid", "in", assistMap.keySet());
				String valueSource = flexFieldToValueSource.get(flexfield);
				String nameNumberField = "number,name";
				// The cache holds "name,number" from beforeQuery, e.g. "name,number" selects
				// "id,masterid,name,number"; if both entries are equal, e.g. "name,name", only one
				// copy is selected so the field list has no duplicate.
				String nameFieldCache = this.getPageCache().get(valueSource);
				if (StringUtils.isNotEmpty(nameFieldCache)) {
					nameNumberField = nameFieldCache;
					String[] fieldArr = nameFieldCache.split(",");
					if (Objects.equals(fieldArr[0], fieldArr[1])) {
						nameNumberField = fieldArr[0];
					}
				}
				// Fetches the base-data rows for this org that apply at the period's end date, one
				// query per flex field and period.
				DynamicObjectCollection assistObjs = BaseDataServiceHelper.queryBaseDataByDate(valueSource, orgid, qFilter,
						"id,masterid," + nameNumberField, enddate);
				for (DynamicObject assistObj : assistObjs) {
					long masterid = assistObj.getLong("masterid");
					// Only requested master ids are filled; if several rows share a master id, the
					// last one returned is kept.
					if (assistMap.containsKey(masterid)) {
						assistMap.put(masterid, assistObj);
					}
				}
			}
		}
		// 赋值辅助对象
		for (DynamicObject dyn : rowData) {
			long assid = dyn.getLong("assid");
			if (assid == 0) {
				continue;
			}
			long periodId = dyn.getLong("period_id");
			if (periodId == 0) {
				continue;
			}
			String flexfield = dyn.getString("flexfield");
			// Rows of non-base-data dimensions keep their queried values.
			if (!flexfields.containsKey(flexfield)) {
				continue;
			}
			Map<Long, Map<Long, DynamicObject>> periodidAssidAssistObj = flexfields.get(dyn.getString("flexfield"));
			Map<Long, DynamicObject> assistMap = periodidAssidAssistObj.get(periodId);
			// A master id with no match at this date stays null, and the row is left unchanged.
			if (assistMap == null || assistMap.isEmpty()) {
				continue;
			}
			DynamicObject dynamicObject = assistMap.get(assid);
			if (dynamicObject == null) {
				continue;
			}
			String nameField = "name";
			String numberField = "number";
			// Read by flex field, the first entry is the name property and the second the number
			// property.
			String nameFieldCache = this.getPageCache().get(flexfield);
			if (StringUtils.isNotEmpty(nameFieldCache)) {
				String[] fields = nameFieldCache.split(",");
				nameField = fields[0];
				numberField = fields[1];
			}
			// assid now holds the matched row's id as a string; getSubsiDiaryQueryParam later
			// parses it as a long for non-manual dimensions.
			dyn.set("assid", dynamicObject.getString("id"));
			dyn.set("assvalnumber", dynamicObject.getString(numberField));
			dyn.set("assvalname", dynamicObject.getString(nameField));
			
		}
	}

	private void addGridClickListners() {
		ReportList control = (ReportList) getControl("reportlistap");
		control.addHyperClickListener(e -> {
			String name = e.getFieldName();
			int rowIndex = getModel().getEntryCurrentRowIndex("reportlistap");
			DynamicObject rowDyn = control.getReportModel().getRowData(rowIndex);
			// Only the account-number column drills down, and rows with a blank number are
			// ignored.
			if ("accountnumber".equals(name)) {
				String number = rowDyn.getString("accountnumber");
				if (number == null || "".equals(number.trim())) {
					return;
				}
				showSubsiDiaryRpt(rowDyn);
			}
		});
	}

	/**
	 * 联查明细账
	 * 
	 * @param rowDyn
	 */
	private void showSubsiDiaryRpt(DynamicObject rowDyn) {
		ReportShowParameter parameter = new ReportShowParameter();
		parameter.setFormId("gl_rpt_subsidiaryledger");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		ReportQueryParam queryParam = getSubsiDiaryQueryParam(rowDyn);
		// A null parameter means a check failed and a tip was already shown, so no form opens.
		if (queryParam != null) {
			parameter.setQueryParam(queryParam);
			parameter.setCustomParam("accounttable",
					((DynamicObject) getModel().getValue("accounttable")).getString("id"));
			getView().showForm(parameter);
		}
	}

	/**
	 * 取得明细账的查询参数
	 * 
	 * @param rowDyn
	 * @return 查询参数，校验不通过时为null
	 */
	private ReportQueryParam getSubsiDiaryQueryParam(DynamicObject rowDyn) {
		// 明细账过滤条件
		FilterInfo filter = new FilterInfo();
		// 设置基本属性
		List<FilterItemInfo> items = this.getQueryParam().getFilter().getFilterItems();
		// Copies every current filter item so the ledger starts with the same org, book, periods
		// and other conditions.
		for (FilterItemInfo item : items) {
			filter.addFilterItem(item.getPropName(), item.getValue(), item.getCompareType());
		}
		// 增加辅助核算维度查询条件
		List<FilterItemInfo> flexFilter = filter.getFlexFilterItems();
		// The dimension condition is added only when the row carries an assist value name.
		if (rowDyn.get("assvalname") != null) {
			String flexField = rowDyn.getString("flexfield");
			DynamicObject fieldDyn = getDynByFlex(flexField);
			if (fieldDyn == null) {
				getView().showTipNotification(ResManager.loadKDString("当前行维度与过滤条件维度不匹配，无法进行联查。",
						"AssistActBalanceReport_0", "fi-gl-formplugin"));
				return null;
			}
			// Value type "3" is the same manual-text type that setVisibleAssistEntry checks, so it
			// filters on the text itself; other types filter on the id in "assid", and an empty id
			// gives a null value set.
			if ("3".equals(fieldDyn.getString("valuetype"))) {
				String ass = (String) rowDyn.get("assvalname");
				Set<Object> vals = new HashSet<>();
				vals.add(ass);
				flexFilter.add(new FilterItemInfo(flexField, vals, "in"));
			} else {
				String ass = (String) rowDyn.get("assid");
				Set<Long> vals = new HashSet<>();
				if (ass != null && !ass.isEmpty()) {
					vals.add(Long.parseLong(ass));
				} else {
					vals = null;
				}
				flexFilter.add(new FilterItemInfo(flexField, vals, "in"));
			}
		}
		filter.setFlexFilterItems(flexFilter);
		// The account is looked up by number within the report org and the filter's account table,
		// and the first id returned is used.
		if (rowDyn.get("accountid") != null) {
			QFilter faccountNumber = new QFilter("number", "=", rowDyn.getString("accountnumber"));
			long orgId = (long) getModel().getValue("org_id");
			DynamicObject accountTableDyn = (DynamicObject) filter.getValue("accounttable");
			if (accountTableDyn == null) {
				getView().showTipNotification(ResManager.loadKDString("科目表不能为空。", "AssistActBalanceReport_1",
						"fi-gl-formplugin"));
				return null;
			}
			List<QFilter> otherFilters = new ArrayList<QFilter>(10);
			otherFilters.add(faccountNumber);
			Set<Long> id = AccountUtils.queryAccountIds(orgId, accountTableDyn.getLong("id"), otherFilters);
			filter.addFilterItem("account", id.iterator().next());
		}
		if (rowDyn.get("currencyid") != null) {
			DynamicObject currencyDyn = (DynamicObject) rowDyn.get("currencyid");
			filter.addFilterItem("currency", currencyDyn.getLong("id"));
		}
		ReportQueryParam queryParam = new ReportQueryParam();
		queryParam.setFilter(filter);

		// Common assist hyperlink parameters from the current query and the row are added after
		// the filter is set on the returned parameter.
		CommonAssistUtil.addComassitHyperParam(this.getQueryParam(), rowDyn, filter);

		return queryParam;
	}

	private DynamicObject getDynByFlex(String flexField) {
		// Looks through the dimension entry rows for the one with this flex field; null means the
		// clicked row's dimension is not among the report's filters.
		DynamicObjectCollection coll = getModel().getEntryEntity("entryentity");
		for (DynamicObject row : coll) {
			DynamicObject fieldDyn = row.getDynamicObject("fieldname");
			if (Objects.isNull(fieldDyn)) {
				continue;
			}
			String rowFlex = fieldDyn.getString("flexfield");
			if (flexField.equals(rowFlex)) {
				return fieldDyn;
			}
		}
		return null;

	}

	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
		// 所选的币别
		FilterInfo filter = event.getQueryParam().getFilter();
		// A currency of "basecurrency", or one equal to the book's base currency id, counts as
		// base currency, e.g. base id 1 with filter "1". That hides the currency column and the
		// foreign-currency columns; a null currency leaves them shown.
		String currency = filter.getString("currency");
		AccountBookInfo book = AccSysUtil.getBookFromAccSys(filter.getLong("org"), filter.getLong("booktype"));
		// 账簿中的币别
		Long baseCurrency = book.getBaseCurrencyId();
		boolean isBaseCurrency = false;
		if (currency != null) {
			isBaseCurrency = "basecurrency".equals(currency) || currency.equals(baseCurrency.toString());
		}
		setColumnVisible(event.getColumns(), isBaseCurrency, isBaseCurrency, filter.getBoolean("showqty"));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Sets the text-input column for the default dimension rows of a new form.
		setVisibleAssistEntry();
	}

	/**
	 * 根据选中行去更新手工输入列的可见性
	 */
	private void setVisibleAssistEntry() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		int size = model.getEntryRowCount("entryentity");
		boolean isManualAssist = false;
		// Each manual-text row gets its text input enabled, and the column is shown if any row is
		// manual.
		for (int i = 0; i < size; i++) {
			DynamicObject fieldNameDyn = (DynamicObject) model.getValue("fieldname", i);
			if (fieldNameDyn != null && "3".equals(fieldNameDyn.getString("valuetype"))) {
				isManualAssist = true;
				view.setEnable(Boolean.valueOf(true), i, new String[] { "textinput" });
			}
		}
		view.setVisible(isManualAssist, new String[] { "textinput" });
	}

	/**
	 * Quantity columns, hidden together when the quantity flag is off.
	 */
	private final static String[] Qty_List = { "measureunit", "yearbeginqty", "periodbeginqty", "debitqty", "creditqty", "yeardebitqty",
			"yearcreditqty", "endqty" };

	/**
	 * 根据所选币别设置数量或原币的可见性
	 * 
	 * @param columns
	 * @param showCurrencyColumn
	 *            是否隐藏币别列
	 * @param isBaseCurrency
	 *            是否所选本位币
	 * @param showQty
	 *            是否显示数量
	 */
	private void setColumnVisible(List<AbstractReportColumn> columns, boolean showCurrencyColumn, boolean isBaseCurrency,
			boolean showQty) {
		for (AbstractReportColumn column : columns) {
			if (column instanceof ReportColumn) {
				ReportColumn col = (ReportColumn) column;
				String key = col.getFieldKey();
				// The currency column is set to hidden or shown either way; the later branches
				// only ever hide. A key ending in "for" is tested before the quantity check.
				if (key.equals("currencyid")) {
					col.setHide(showCurrencyColumn);
				} else if (isBaseCurrency && key.endsWith("for")) {
					col.setHide(isBaseCurrency);
				} else if (!showQty && (key.endsWith("qty") || key.equals("measureunit")) && Arrays.asList(Qty_List).contains(key)) {
					col.setHide(!showQty);
				}
			} else if (column instanceof ReportColumnGroup) {
				ReportColumnGroup colGroup = (ReportColumnGroup) column;
				// Column groups are walked recursively so nested columns get the same rules.
				setColumnVisible(colGroup.getChildren(), showCurrencyColumn, isBaseCurrency, showQty);
			}
		}
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		EntryGrid entryGrid = this.getControl("entryentity");
		// Only the selected dimension rows are cached, so processRowData falls back to defaults
		// for any others.
		int[] selectRows = entryGrid.getSelectRows();
		
		for (int idx = 0; idx < selectRows.length; idx++) {
			int i = selectRows[idx];
			DynamicObject assisType = (DynamicObject) this.getModel().getValue("fieldname", i);
			if (Objects.isNull(assisType)) {
				continue;
			}
			String valueType = assisType.getString("valuetype");
			// Manual text values have no base-data entity, so there is no name or number property
			// to cache.
			if (AssistValueType.isManualTxt(valueType)) {
				// 手工录入的辅助字段无需缓存名称编码属性
				continue;
			}
			String valueSource = assisType.getString("valuesource_id");
			String flexField = assisType.getString("flexfield");
			BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper
					.getDataEntityType(valueSource);
			// The same pair goes under the value source, which processRowData uses for the query
			// field list, and under the flex field, which it uses for reading the values back.
			this.getPageCache().put(valueSource,
					String.join(",", entityType.getNameProperty(), entityType.getNumberProperty()));
			this.getPageCache().put(flexField,
					String.join(",", entityType.getNameProperty(), entityType.getNumberProperty()));
		}
	}
}
