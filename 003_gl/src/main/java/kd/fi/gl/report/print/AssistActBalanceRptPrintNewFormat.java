/*
 * Prints the assist balance report from the open report page: header values come from the report
 * filter, body rows from the list model, and the comassist base data columns are added to the grid
 * at print time. beforeLoadData stores the page id in the thread cache and reads the showcomassist
 * flag. beforeOutputWidget uses both to build one grid column per comassist report column.
 * Building those columns also fills comAssistColFields, which loadCustomData uses to add those
 * keys to the body's query fields and to print each such cell as the referenced record's name.
 * Until then the list is null, and body rows carry only the template's own fields.
 */
package kd.fi.gl.report.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.util.Tuple2;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.service.dataprovider.utils.DataRowSetHelper;
import kd.fi.gl.report.ReportPrintHelper;

public class AssistActBalanceRptPrintNewFormat extends AbstractPrintPlugin {

	private static final Log LOG = LogFactory.getLog(AssistActBalanceRptPrintNewFormat.class);
	/**
	 * Header keys resolved as single-value base data; only keys that are also among the template's
	 * query fields are used.
	 */
	private static final String[] headBaseDataFieldKeys = new String[] { "org",
			"orgview", "booktype", "periodtype", "startperiod",
			"endperiod", "accounttable", "currencyrpt" };
	/**
	 * Header keys resolved as multi-select base data, subject to the same presence check.
	 */
	private static final String[] headMulBaseDataFieldKeys = new String[] { "measureunits" };
	private static final String CURRENCY_HEAD = "currency";
	/**
	 * Thread cache key that carries the page id from beforeLoadData to beforeOutputWidget on the
	 * same thread.
	 */
	private static final String ACCOUNTBALANCE_PRINT_PAGEID_CACHE = "assistActBalanceRptPrintPageIdCache";

	/**
	 * 是否展示辅助核算列
	 */
	private boolean showcomassist = false;
	/**
	 * 报表数据中辅助核算列的字段
	 */
	private List<String> comAssistColFields;

	@Override
	public void loadCustomData(CustomDataLoadEvent evt) {
		CustomDataSource dataSource = evt.getDataSource();
		String pageId = dataSource.getPageId();
		ReportListModel modelList = ReportPrintHelper.getListModel(pageId);
		// Without a list model, neither the header nor the body receives any rows.
		if (modelList == null) {
			return;
		}
		ReportQueryParam param = modelList.getReportQueryParam();
		FilterInfo filterInfo = param.getFilter();

		// 填单数据
		if ("reporthead".equals(dataSource.getDsName())) {
			List<String> field = dataSource.getQueryField();
			// 注册查询字段类型字符串：基础资料
			String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field, headBaseDataFieldKeys);
			String[] headMulBaseDataFields = ReportPrintHelper.getExistFileds(field, headMulBaseDataFieldKeys);

			DataRowSet printRow=new DataRowSet();
			// 填写基础资料，转换basedata.key为basedata.name
			ReportPrintHelper.handleBaseDataFilterInfo(filterInfo,printRow,headBaseDataFields);
			// 填写多选基础资料，转换basedata.key为basedata.name
			ReportPrintHelper.handleMulBaseDataFilterInfo(filterInfo,printRow,headMulBaseDataFields);
			// 填单币别名称
			ReportPrintHelper.handleCurrencyNameById(filterInfo, printRow, CURRENCY_HEAD);

			List<DataRowSet> customDataRows = evt.getCustomDataRows();
			customDataRows.add(printRow);
		}
		// 接收表体数据
		else {
			// Any data source not named "reporthead" is filled as the body, using every row of the
			// model from index 0 up to its row count.
			int count = modelList.getRowCount();
			DynamicObjectCollection ds = modelList.getRowData(0, count);
			if (ds == null || ds.isEmpty()) {
				return;
			}
			List<String> field = dataSource.getQueryField();
			// comAssistColFields is null until createComAssistColumns has run. Once it is set, its
			// keys are appended to the data source's own query field list.
			if(Objects.nonNull(comAssistColFields)){
				field.addAll(comAssistColFields);
			}
			List<DataRowSet> customDataRows = evt.getCustomDataRows();
			// 用于缓存辅助核算列的数据项和类型
			Map<String, Tuple2<String,String>> comAssistProp = new HashMap<>(2);
			// comAssistProp is shared by all rows, so each field's name and number property names
			// are looked up once, on the first row where that field holds a record.
			DataRowSetHelper dataRowSetHelper = new DataRowSetHelper();
			for(DynamicObject rowData : ds){
				DataRowSet printRow = dataRowSetHelper.toDataRowSet(rowData, field);
				// 处理辅助核算列的数据展示问题
				comAssistFieldHandler(printRow,rowData,comAssistProp);
				customDataRows.add(printRow);
			}
		}
	}

	@Override
	public void beforeOutputWidget(BeforeOutputWidgetEvent e) {
		super.beforeOutputWidget(e);
		// 需要动态创建辅助核算列
		if (e.getWidgetKey().equals("DataGrid")) {
			// If beforeLoadData returned early, showcomassist is still false and no columns are
			// made.
			String pageId = (String) ThreadCache.get(ACCOUNTBALANCE_PRINT_PAGEID_CACHE);
			if(showcomassist){
				createComAssistColumns((BeforeOutputGridEvent) e,pageId);
			}
		}
	}

	/**
	 * 增加辅助核算列
	 *
	 * @param e 事件
	 */
	private void createComAssistColumns(BeforeOutputGridEvent e,String pageId) {
		// The model is read again by page id; if it is missing, no columns are added and
		// comAssistColFields stays unset.
		ReportListModel model = ReportPrintHelper.getListModel(pageId);
		if (model == null) {
			return;
		}
		int rowCount = model.getRowCount();
		DynamicObjectCollection rows = model.getRowData(0, rowCount);
		// As a side effect, this fills comAssistColFields from the row type, so a later
		// loadCustomData can use it for body rows.
		addComAssistFieldPropertys(rows);

		List<AbstractReportColumn> columns = model.getColumns();
		//调用动态字段key和展示字段的映射
		Map<String,String> colFieldAndNameMap=new HashMap<>(1);
		//辅助核算列字段
		List<String> assgrpFields=new ArrayList<>(2);

		for(AbstractReportColumn column:columns){
			if(!(column instanceof ReportColumn)){
				continue;
			}

			ReportColumn reportColumn = (ReportColumn)column;
			//筛选出辅助核算列
			if(reportColumn.getFieldKey().startsWith("comassist") && ("basedata".equals(reportColumn.getFieldType()))){

				assgrpFields.add(reportColumn.getFieldKey());
				colFieldAndNameMap.put(reportColumn.getFieldKey(),reportColumn.getCaption().getLocaleValue());
			}

		}
		// 没有辅助核算列时无需创建
		if (assgrpFields.isEmpty()) {
			// Returning here also keeps the width division below from dividing by zero.
			return;
		}
		//当前坐标位置
		int curColIndex=10;
		//获取右侧可用空间
		int totalWidth=e.getRightSpace();
		//计算每个辅助核算列宽
		int width=totalWidth/assgrpFields.size();
		// The right space is split evenly with integer division: 310 across 3 columns gives a
		// width of 103 each, and the remaining 1 goes unused. The columns are placed at indexes
		// 10, 11 and 12, in report column order.
		LOG.info(getClass().getName()+" rightSpace:{},dynamick column width:{}",totalWidth,width);
		//设置辅助核算列 字段和展示名称和宽度
		for(String assgrpField:assgrpFields){
			String itemName = colFieldAndNameMap.get(assgrpField);

			ReportPrintHelper.createDynamicColumn(e,curColIndex,assgrpField,itemName,width, "reportlist");
			curColIndex++;
		}
	}


	/**
	 * 增加辅助核算列字段定义属性
	 *
	 * @param ds 报表数据DynamicObjectCollection
	 */
	private void addComAssistFieldPropertys(DynamicObjectCollection ds) {
		//初始化后台存储的辅助核算列的字段和展示字段
		this.comAssistColFields = new ArrayList<>(2);

		// Keeps property names that start with "comassist" and whose property is base data. The
		// list is rebuilt on every call, so a row type with no such property leaves it empty, not
		// null.
		DataEntityPropertyCollection propertyCollection = ds.getDynamicObjectType().getProperties();
		for (IDataEntityProperty property : propertyCollection) {
			String fieldKey = property.getName();
			if (fieldKey.startsWith("comassist") && property instanceof BasedataProp) {
				this.comAssistColFields.add(fieldKey);
			}
		}
	}



	/**
	 * 处理辅助核算列的数据展示问题
	 *
	 * @param printRow 单行打印数据
	 * @param row      单行打印DynamicObject
	 */
	private void comAssistFieldHandler(DataRowSet printRow, DynamicObject row, Map<String, Tuple2<String,String>> flexProp) {
		// Without a field list, the row stays exactly as toDataRowSet built it.
		if (this.comAssistColFields != null) {
			for (String field : this.comAssistColFields) {
				DynamicObject assgrp = row.getDynamicObject(field);
				// When the field holds no referenced record, the cell keeps whatever toDataRowSet
				// produced.
				if (assgrp != null) {
					Tuple2<String, String> tuple2 = flexProp.get(field);
					if (tuple2 == null) {
						// The cast assumes the record's type is a BasedataEntityType; the property
						// names are read from it once per field and then reused.
						BasedataEntityType entityType = (BasedataEntityType) assgrp.getDataEntityType();
						String name = entityType.getNameProperty();
						String number = entityType.getNumberProperty();
						tuple2 = new Tuple2(name, number);
						flexProp.put(field, tuple2);

					}
					// t1 holds the name property, so the printed text is the record's name, not
					// its number.
					printRow.put(field, new TextField(assgrp.getString(tuple2.t1)));
				}
			}
		}
	}

	@Override
	public void beforeLoadData(BeforeLoadDataEvent evt) {
		// Only the main data source caches the page id and reads the flag. With no list model,
		// showcomassist keeps its prior value, which is false initially.
		super.beforeLoadData(evt);
		// 获取报表列表模型，缓存页面id并读取是否展示辅助核算列
		PrtDataSource dataSource = evt.getDataSource();
		if (!(dataSource instanceof MainDataSource)) {
			return;
		}

		String pageId = ((MainDataSource) dataSource).getPageId();
		ReportListModel listModel = ReportPrintHelper.getListModel(pageId);
		if (listModel == null) {
			return;
		}

		ThreadCache.put(ACCOUNTBALANCE_PRINT_PAGEID_CACHE, pageId);
		FilterInfo filterInfo = listModel.getReportQueryParam().getFilter();
		//初始化辅助核算列
		this.showcomassist = filterInfo.getBoolean("showcomassist");
	}
}
