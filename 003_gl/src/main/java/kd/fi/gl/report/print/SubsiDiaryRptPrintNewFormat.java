/*
 * Prints a subsidiary ledger report as one printed section per account and assist-value
 * combination, with the rows taken from the live report model of the page being printed.
 * afterLoadData walks the report rows and starts a new group whenever the account number, name or
 * assist text changes. For each group it emits one main data row keyed by the group's starting
 * seq, and it stores two maps in ThreadCache: the row range of each group and its head texts.
 * loadCustomData later reads those maps by the main row's pk to fill the "reporthead" and
 * "reportlist" data sources, so it depends on afterLoadData having run earlier on the same thread.
 * beforeLoadData records the page id and the name property of each flex field, and
 * beforeOutputWidget uses them to add dynamic assist columns when showcomassist is on.
 */
package kd.fi.gl.report.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.service.dataprovider.utils.DataRowSetHelper;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.report.ReportPrintHelper;
import kd.fi.gl.util.FlexUtils;

/**
 * 明细账报告打印（新样式）
 */
@SuppressWarnings({"Unchecked","unused"})
public class SubsiDiaryRptPrintNewFormat extends AbstractPrintPlugin {

	private static final Log LOG = LogFactory.getLog(SubsiDiaryRptPrintNewFormat.class);
	/**
	 * 跳页标识
	 */
	private static final String rowDataCacheKey = "SubsiDiaryRptPrint_RowDatas";
	/**
	 * 跳页标识(已加载到报表后才缓存)
	 */
	private static final String pageHeadCacheKey = "SubsiDiaryRptPrint_pageHead";
	/**
	 * 页头字段
	 */
	private static final String[] headFieldKeys = {"id", "account", "showassist"};
	/**
	 * 行序号（每个科目开始行）
	 */
	private static final String SEQ = "fseq";
	/**
	 * 页头基础字段
	 */
	private static final String[] headBaseDataFieldKeys = {"org", "orgview", "booktype", "periodtype", "startperiod", "endperiod", "accounttable", "currencyrpt"};
	/**
	 * 页头多选基础字段
	 */
	private static final String[] headMulBaseDataFieldKeys = {"measureunits"};
	/**
	 * 币别单选字段
	 */
	private static final String CURRENCY_HEAD = "currency";
	
	/**
	 * 打印分页缓存变量
	 */
	private static final String ACCOUNTBALANCE_PRINT_PAGEID_CACHE = "subsiDiaryRptPrintPageIdCache";
	/**
	 * 是否显示辅助项分列
	 */
	private boolean showcomassist = false;
	/**
	 * 核算维动态列字段
	 */
	private List<String> comAssistColFields;
	/**
	 * 缓存维字段对应的基础资料显示字段
	 */
	private Map<String, String> assgrpFieldNameProp = new HashMap<>(8);
	
	// Builds one custom data source per call, selected by its dsName; pkId is the starting seq
	// that afterLoadData wrote into the main row's "id" field. It returns without rows when either
	// cached map is missing or empty.
	@Override
	public void loadCustomData(CustomDataLoadEvent evt) {
		CustomDataSource dataSource = evt.getDataSource();
		String pageId = dataSource.getPageId();
		ReportListModel model = getListModel(pageId);
		if (model == null) {
			return;
		}
		if ("reporthead".equals(dataSource.getDsName())) { // 组装页头数据源
			DataRowSet dsRow = new DataRowSet();
			Map<Integer, String[]> pageHeadAccAndAss = (Map<Integer, String[]>) ThreadCache.get(pageHeadCacheKey);
			String pkId = dataSource.getPkId().toString();
			if (Objects.isNull(pageHeadAccAndAss) || pageHeadAccAndAss.isEmpty() || StringUtils.isEmpty(pkId)) {
				return;
			}
			// 科目和辅助项值
			String[] accAndAss = pageHeadAccAndAss.get(Integer.parseInt(dataSource.getPkId().toString()));
			// Index 0 holds account number+name and index 1 holds the assist text, as stored by
			// afterLoadData.
			dsRow.put(headFieldKeys[1], new TextField(accAndAss[0]));
			dsRow.put(headFieldKeys[2], new TextField(accAndAss[1]));
			List<String> field = dataSource.getQueryField();
			// 基础资料字段
			String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field, headBaseDataFieldKeys);
			// 多选基础资料字段
			String[] headMulBaseDataFields = ReportPrintHelper.getExistFileds(field, headMulBaseDataFieldKeys);
			// Org, book, period, currency and unit head values are copied from the report's own
			// filter, not from the row data.
			ReportQueryParam param = model.getReportQueryParam();
			FilterInfo filter = param.getFilter();
			// 处理基础数据数据
			ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
			// 处理多选基础数据数据
			ReportPrintHelper.handleMulBaseDataFilterInfo(filter, dsRow, headMulBaseDataFields);
			// 处理币别
			ReportPrintHelper.handleCurrencyNameById(filter, dsRow, CURRENCY_HEAD);
			// 处理多币别
			ReportPrintHelper.handleMulCur(filter, dsRow, field);

			List<DataRowSet> customDataRows = evt.getCustomDataRows();
			customDataRows.add(dsRow);
		} else if ("reportlist".equals(dataSource.getDsName())) { // 组装表格数据源
			Map<Integer, String> rowDatasMap = (Map<Integer, String>) ThreadCache.get(rowDataCacheKey);
			String pkId = dataSource.getPkId().toString();
			if (Objects.isNull(rowDatasMap) || rowDatasMap.isEmpty() || StringUtils.isEmpty(pkId)) {
				return;
			}
			// Example: with seq 1–10 split at seq 6, pk 1 maps to "0-5", giving startIndex 0 and
			// length 5, and pk 6 maps to "5-10", giving startIndex 5 and length 5.
			int index = Integer.parseInt(dataSource.getPkId().toString());
			String dataIndexs = rowDatasMap.get(index);
			String[] indexStr = dataIndexs.split("-");
			int startIndex = Integer.parseInt(indexStr[0]);
			int length = Integer.parseInt(indexStr[1]) - startIndex;
			DynamicObjectCollection ds = model.getRowData(startIndex, length);
			model.getReportQueryParam();
			List<String> field = dataSource.getQueryField();
			// The comassist fields are appended so that toDataRowSet copies them;
			// comAssistFieldHandler then replaces each one with its name text.
			if (Objects.nonNull(this.comAssistColFields)) {
				field.addAll(this.comAssistColFields);
			}
			// 增加序号
			int temp = 1;
			// Shared by all rows of this call, so each field's entity type is inspected only once
			// per group.
			Map<String, Tuple2<String, String>> comAssistProp = new HashMap<>(2);
			List<DataRowSet> customDataRows = evt.getCustomDataRows();
			DataRowSetHelper dataRowSetHelper = new DataRowSetHelper();
			for (DynamicObject rowData : ds) {
				DataRowSet printRow = dataRowSetHelper.toDataRowSet(rowData, field);
				printRow.put(SEQ, new TextField(String.valueOf(temp)));
				++temp;
				this.comAssistFieldHandler(printRow, rowData, comAssistProp);
				customDataRows.add(printRow);
			}
		}
	}
	
	/**
	 * 填充核算维动态列的值
	 */
	private void comAssistFieldHandler(DataRowSet printRow, DynamicObject row, Map<String, Tuple2<String, String>> flexProp) {
		// Puts into printRow the name-property value of each comassist base data field, and skips
		// fields that are null on this row. The property names are taken from the value's
		// BasedataEntityType and cached in flexProp under the field key.
		if (comAssistColFields == null) {
			return;
		}
		for (String field : comAssistColFields) {
			DynamicObject assgrp = row.getDynamicObject(field);
			if (assgrp == null) {
				continue;
			}
			Tuple2<String, String> tuple2 = flexProp.get(field);
			if (tuple2 == null) {
				BasedataEntityType entityType = (BasedataEntityType) assgrp.getDataEntityType();
				String name = entityType.getNameProperty();
				String number = entityType.getNumberProperty();
				// 缓存起来，下次无需再判断类型
				tuple2 = new Tuple2<>(name, number);
				flexProp.put(field, tuple2);
			}
			// 展示名称文本
			printRow.put(field, new TextField(assgrp.getString(tuple2.t1)));
		}
	}
	
	// Acts only for the main data source with a non-null page id. The page id is saved in
	// ThreadCache because beforeOutputWidget receives no data source.
	@Override
	public void beforeLoadData(BeforeLoadDataEvent evt) {
		super.beforeLoadData(evt);
		PrtDataSource dataSource = evt.getDataSource();
		if (dataSource instanceof MainDataSource) {
			String pageId = ((MainDataSource) dataSource).getPageId();
			if (Objects.isNull(pageId)) {
				return;
			}
			ThreadCache.put(ACCOUNTBALANCE_PRINT_PAGEID_CACHE, pageId);
			FilterInfo filterInfo = getListModel(pageId).getReportQueryParam().getFilter();
			// 是否显示辅助项分列
			this.showcomassist = filterInfo.getBoolean("showcomassist");
			// 核算维字段名、名称维度字段
			List<FilterItemInfo> filterItemInfos = filterInfo.getFlexFilterItems();
			List<String> flexFields = filterItemInfos.stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
			Map<String, FlexProperty> flexInfoMap = FlexUtils.batchGetFlexProperty(flexFields.toArray(new String[0]));
			// Maps each flex filter field to the name property of its base data entity, or to
			// "name" when the flex property has no value source; getAssistVal reads this map.
			for (int i = 0; i < filterItemInfos.size(); i++) {
				String flexName = filterItemInfos.get(i).getPropName();
				String valueSource = flexInfoMap.get(flexName).getValueSource();
				String nameProp = "name";
				if (StringUtils.isNotEmpty(valueSource)) {
					BasedataEntityType entity = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(flexInfoMap.get(flexName).getValueSource());
					nameProp = entity.getNameProperty();
				}
				assgrpFieldNameProp.put(flexName, nameProp);
			}
		}
	}
	
	// Acts only on the widget keyed "DataGrid", and casts the event to BeforeOutputGridEvent
	// there.
	@Override
	public void beforeOutputWidget(BeforeOutputWidgetEvent e) {
		super.beforeOutputWidget(e);
		if (e.getWidgetKey().equals("DataGrid")) {
			String pageId = (String) ThreadCache.get(ACCOUNTBALANCE_PRINT_PAGEID_CACHE);
			// 辅助项动态列
			if (showcomassist) {
				this.createComAssistColumns((BeforeOutputGridEvent) e, pageId);
			}
		}
	}
	
	/**
	 * 创建辅助项动态列
	 */
	private void createComAssistColumns(BeforeOutputGridEvent e, String pageId) {
		// Loads every report row from 0 to rowCount so that the row type's properties can be read
		// to fill comAssistColFields, then adds one print column per comassist base data report
		// column.
		ReportListModel model = getListModel(pageId);
		int rowCount = model.getRowCount();
		// 取全部分录数据以获取核算维字段
		DynamicObjectCollection rows = model.getRowData(0, rowCount);
		this.addComAssistFieldPropertys(rows);
		List<AbstractReportColumn> columns = model.getColumns();
		// 收集核算维基础资料列及其标题
		Map<String, String> colFieldAndNameMap = new HashMap<>(1);
		List<String> assgrpFields = new ArrayList<>(2);
		for (AbstractReportColumn column : columns) {
			if (!(column instanceof ReportColumn)) {
				continue;
			}
			ReportColumn reportColumn = (ReportColumn) column;
			if (reportColumn.getFieldKey().startsWith("comassist") && "basedata".equals(reportColumn.getFieldType())) {
				assgrpFields.add(reportColumn.getFieldKey());
				colFieldAndNameMap.put(reportColumn.getFieldKey(), reportColumn.getCaption().getLocaleValue());
			}
		}
		if (assgrpFields.isEmpty()) {
			return;
		}
		// 动态列起始列位置
		int curColIndex = 5;
		int totalWidth = e.getRightSpace();
		// Integer division spreads the remaining right space evenly; for example, 300 with two
		// fields gives width 150 each, and any remainder is dropped.
		int width = totalWidth / assgrpFields.size();
		LOG.info(this.getClass().getName() + " rightSpace:{},dynamick column width:{}", totalWidth, width);
		// Columns are inserted one after another from index 5, in the order the report lists them.
		for (String assgrpField : assgrpFields) {
			String itemName = colFieldAndNameMap.get(assgrpField);
			ReportPrintHelper.createDynamicColumn(e, curColIndex, assgrpField, itemName, width, "reportlist");
			curColIndex++;
		}
	}
	
	/**
	 * 收集分录中的核算维动态列字段
	 */
	private void addComAssistFieldPropertys(DynamicObjectCollection ds) {
		// Replaced on every call rather than appended to, so repeated grid output does not
		// duplicate the fields.
		this.comAssistColFields = new ArrayList<>(2);
		DataEntityPropertyCollection propertyCollection = ds.getDynamicObjectType().getProperties();
		for (IDataEntityProperty property : propertyCollection) {
			String fieldKey = property.getName();
			// 核算维字段名以comassist开头
			if (fieldKey.startsWith("comassist") && property instanceof BasedataProp) {
				this.comAssistColFields.add(fieldKey);
			}
		}
	}
	
	// Groups the main data source's rows into print sections. At most SUBSIDIARY_PRINT_LIMIT rows
	// are read, and the section key is each row's fseq value.
	@Override
	public void afterLoadData(AfterLoadDataEvent e) {
		super.afterLoadData(e);
		PrtDataSource dataSource = e.getDataSource();
		if (dataSource instanceof MainDataSource) {
			String pageId = ((MainDataSource) dataSource).getPageId();
			ReportListModel model = getListModel(pageId);
			if (model == null) {
				return;
			}
			Map<String, String> keyToCaption = getKeyToCaption(model);
			DynamicObjectCollection rowDatas = model.getRowData(0, ReportConfiguration.SUBSIDIARY_PRINT_LIMIT.getInt());
			Map<Integer, String> rowIndexsByPage = new HashMap<>(1);
			Map<Integer, String[]> pageToaccAndass = new HashMap<>(1);
			String tempStr = "";
			int key = 1;
			List<DataRowSet> dataRows = new ArrayList<>(1);
			for (DynamicObject rowData : rowDatas) {
				String acctName = rowData.getString("accountname");
				String acctNumber = rowData.getString("accountnumber");
				// 获取科目和辅助项值
				String assistVal = getAssistVal(keyToCaption, rowData);
				// The account number, name and assist text together make the grouping key; rows
				// where all three are blank are skipped and do not start or close a group.
				String str = String.join("", acctNumber, acctName, assistVal);
				if (StringUtils.isBlank(str)) {
					continue;
				}
				int rowNo = rowData.getInt(SEQ);
				// 科目或辅助项变化时另起一页
				if (!str.equalsIgnoreCase(tempStr)) {
					// Closes the previous group at rowNo-1 unless this is the very first group,
					// where key is still 1 and equals rowNo. Example: key 1 and rowNo 6 store
					// "0-5".
					if (rowIndexsByPage.get(key) == null && key != rowNo) { // 不是第一页
						rowIndexsByPage.put(key, (key - 1) + "-" + (rowNo - 1));
					}
					DataRowSet dsRow = new DataRowSet();
					tempStr = str;
					key = rowNo;
					pageToaccAndass.put(key, new String[] {acctNumber + acctName, assistVal});
					// This id becomes the pkId that loadCustomData uses to look up both cached
					// maps.
					dsRow.put(headFieldKeys[0], new TextField(rowNo + ""));
					dataRows.add(dsRow);
				}
			}
			e.setDataRowSets(dataRows);
			// The last group always ends at the number of rows read, because no later key change
			// closes it.
			if (rowDatas.size() > 0) {
				rowIndexsByPage.put(key, (key - 1) + "-" + rowDatas.size());
			}
			ThreadCache.put(rowDataCacheKey, rowIndexsByPage);
			ThreadCache.put(pageHeadCacheKey, pageToaccAndass);
		}
	}
	
	/**
	 * 获取报表对象，通过pageid
	 *
	 * @param pageId pageId
	 * @return ReportListModel
	 */
	private ReportListModel getListModel(String pageId) {
		// Returns the report model of the given page view, and throws KDBizException when the view
		// is gone. The print page id is created once through computeIfAbsent and kept in the
		// custom params, so later calls reuse it. When no task result is cached under that id, the
		// "exportexcel" filter is reset to exportFlag, defaulting to "all", and an asynchronous
		// query is submitted. Otherwise the cached result is attached to the model.
		ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
		if (view == null) {
			throw new KDBizException(ResManager.loadKDString("当前视图不存在，请刷新重试。",
				"SubsiDiaryRptPrintNew_0", "fi-gl-formplugin"));
		}
		ReportQueryParam queryParam = view.getQueryParam();
		ReportList list = view.getReportList();
		ReportListModel listModel = (ReportListModel) list.getReportModel();
		IReportCache reportCache = ReportCacheManager.getInstance().getCache();
		Map<String, Object> map = queryParam.getCustomParam();
		String printPageId = (String) map.computeIfAbsent("printPageId", k -> Uuid16.create().toString());
		ReportTaskResult reportTaskResult = reportCache.getReportTaskResult(printPageId, "reportlistap");
		if (reportTaskResult == null) {
			Object selectObj = map.get("selectObj");
			if (Objects.nonNull(selectObj)) {
				selectObj = SerializationUtils.deSerializeFromBase64((String) selectObj);
			}
			// 需要设置过滤参数
			String exportFlag = (String) map.getOrDefault("exportFlag", "all");
			FilterInfo filter = queryParam.getFilter();
			// Any existing "exportexcel" items are removed before the new one is added, so the
			// filter always ends with exactly one such item.
			List<FilterItemInfo> filterItems = filter.getFilterItems("exportexcel");
			if (Objects.isNull(filterItems)) {
				filter.addFilterItem("exportexcel", exportFlag, "=");
			} else {
				filterItems.clear();
				queryParam.getFilter().getFilterItems().removeIf(filterItemInfo -> "exportexcel".equals(filterItemInfo.getPropName()));
				filter.addFilterItem("exportexcel", exportFlag, "=");
			}
			// 缓存当前的查询参数
			reportCache.setReportQueryParam(printPageId, queryParam);
			AbstractReportListModel reportModel = (AbstractReportListModel) list.getReportModel();
			reportModel.setPageId(printPageId);
			list.setAsynQuery(true);
			list.submitTask(queryParam, selectObj);
		} else {
			listModel.setPageId(printPageId);
			listModel.setReportTaskResult(reportTaskResult);
		}
		return listModel;
	}
	
	/**
	 * 拼装辅助项值
	 *
	 * @param keyToCaption 辅助标题
	 * @param rowData      行数据
	 * @return result 以；分割
	 */
	private String getAssistVal(Map<String, String> keyToCaption, DynamicObject rowData) {
		// 辅助项显示格式：标题：值，多个以；分隔
		List<String> allAssistVal = new ArrayList<>(keyToCaption.size());
		// Entries follow keyToCaption's order, and entries with a null value or an empty-string
		// value are left out entirely. For example, two filled entries yield "A：x；B：y".
		for (Map.Entry<String, String> entry : keyToCaption.entrySet()) {
			StringBuilder sb = new StringBuilder(entry.getValue()).append("：");
			Object assistObj = rowData.get(entry.getKey());
			if (null != assistObj && assistObj instanceof DynamicObject) { // 基础资料
				DynamicObject assistDyn = (DynamicObject) assistObj;
				String flexField = entry.getKey();
				// Only the part before the first "." identifies the flex property, for both the
				// display-style lookup and the name-property map.
				if (flexField.contains(".")) {
					flexField = flexField.split("\\.")[0];
				}
				String displayType = FlexUtils.getFlexProperty(flexField).getDisplayStyle().getDisplayProperty().getValue();
				String displayFields = assgrpFieldNameProp.get(flexField);
				// Display style "4" selects longNumber and "5" selects fullName; any other style
				// uses the name property recorded in beforeLoadData.
				if ("4".equals(displayType)) {
					displayFields = "longNumber";
				} else if ("5".equals(displayType)) {
					displayFields = "fullName";
				}
				sb.append(assistDyn.getString(displayFields));
				allAssistVal.add(sb.toString());
			} else if (null != assistObj && !"".equals(assistObj)) {
				sb.append(assistObj);
				allAssistVal.add(sb.toString());
			}
		}
		return String.join("；", allAssistVal);
	}
	
	/**
	 * 获取栏位标题
	 *
	 * @param listModel listModel
	 * @return Map
	 */
	private Map<String, String> getKeyToCaption(ReportListModel listModel) {
		// Gathers the captions of the visible columns from index 1 up to, and not including, the
		// first visible "accountnumber" column; hidden columns are skipped, and every column is
		// cast to ReportColumn.
		List<AbstractReportColumn> listColumns = listModel.getColumns();
		Map<String, String> keyToCaption = new HashMap<>(listColumns.size());
		for (int i = 1; i < listColumns.size(); i++) {
			ReportColumn column = (ReportColumn) listColumns.get(i);
			String key = column.getFieldKey();
			if (!column.isHide()) {
				if ("accountnumber".equals(key)) {
					break;
				}
				String caption = column.getCaption().getLocaleValue();
				keyToCaption.put(key, caption);
			}
		}
		// Sorting by key in descending order into a LinkedHashMap fixes the order of the assist
		// text; for example, keys "b" and "a" produce "b" first.
		return keyToCaption.entrySet()
			.stream()
			.sorted((o1, o2) -> o2.getKey().compareTo(o1.getKey()))
			.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> newValue,
				LinkedHashMap::new));
	}
}
