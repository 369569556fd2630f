/*
 * Prints the account balance report by feeding the open report page's data into a print template
 * through three callbacks. beforeLoadData handles the main data source: it stores the page id in
 * the thread cache and reads the showcomassist filter flag. When the flag is set, it also derives
 * the comassist field keys from the full row data. loadCustomData then gives the "reporthead"
 * source one row of header values taken from the filter, and the "reportlist" source one print row
 * per report row. beforeOutputWidget reads the cached page id back and, when the flag is on, adds
 * dynamic columns to the "DataGrid" widget.
 */
package kd.fi.gl.report.print;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.query.QFilter;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.ReportPrintHelper;

public class AccountBalanceRptPrintNewFormat extends AbstractPrintPlugin{

	/**
	 * Thread cache key that carries the page id from beforeLoadData to beforeOutputWidget; the
	 * value is only found when both callbacks run on the same thread.
	 */
	private static final String ACCOUNTBALANCE_PRINT_PAGEID_CACHE = "accountBalancePrintPageIdCache";

	/**
	 * 是否展示辅助核算列
	 */
	private boolean showcomassist = false;
	/**
	 * 报表数据中辅助核算列的字段
	 */
	private List<String> comassistFields;
	/**
	 * 基础资料部分字段
	 */
	private static final String[] headBaseDataFieldKeys = new String[] {
			"orgview", "booktype", "periodtype",
			"startperiod", "endperiod", "accounttable",
			"currencyrpt" };

	/**
	 * 币别字段
	 */
	private static final String CURRENCY_HEAD = "currency";

	private static final String PARENT_ORG = "parentorg";

	private static final String BOS_ORG = "bos_org";

	/**
	 * Overwritten each time the header row is built, so it holds the parent org id read last.
	 */
	private Long parentOrgId;

	@Override
	public void loadCustomData(CustomDataLoadEvent evt) {
		super.loadCustomData(evt);

		CustomDataSource dataSource = evt.getDataSource();
		String pageId = dataSource.getPageId();
		ReportListModel listModel = ReportPrintHelper.getListModel(pageId);
		// When the page's list model can no longer be found, neither data source receives any
		// rows.
		if (listModel == null) {
			return;
		}
		ReportQueryParam reportQueryParam = listModel.getReportQueryParam();
		FilterInfo filter = reportQueryParam.getFilter();

		// 填单数据
		if ("reporthead".equals(dataSource.getDsName())) {
			List<String> queryField = dataSource.getQueryField();
			List<DataRowSet> printRowDataList = evt.getCustomDataRows();
			DynamicObjectType customDT = new DynamicObjectType();
			// 注册查询字段类型字符串：基础资料
			String[] headBaseDataFields = ReportPrintHelper.getExistFileds(queryField, headBaseDataFieldKeys);
			ReportPrintHelper.registerStringProperty(customDT, headBaseDataFields);
			// 注册查询字段类型字符串:币别名称,上级组织
			ReportPrintHelper.registerStringProperty(customDT, CURRENCY_HEAD, PARENT_ORG);

			DataRowSet printDyn = new DataRowSet();
			// 填写基础资料，转换basedata.key为basedata.name
			ReportPrintHelper.handleBaseDataFilterInfo(filter, printDyn, headBaseDataFields);
			// 币别名称
			ReportPrintHelper.handleCurrencyNameById(filter, printDyn, CURRENCY_HEAD);
			// 由多选框显示为单选框的value设置
			ReportPrintHelper.handleMulCur(filter, printDyn, queryField);

			// 上级组织
			getParentOrgName(filter, printDyn, PARENT_ORG);

			// The header source gets exactly one row, which holds every header value.
			printRowDataList.add(printDyn);
		}
		// 接收表体数据
		else if ("reportlist".equals(dataSource.getDsName())) {
			// 从ReportListModel中获取报表表体数据
			int rowCount = listModel.getRowCount();
			// Rows are fetched in one call, from index 0 up to the model's full row count, so
			// every report row is printed.
			DynamicObjectCollection ds = listModel.getRowData(0, rowCount);
			if (ds == null || ds.isEmpty()) {
				return;
			}
			List<String> queryField = evt.getDataSource().getQueryField();
			// comassistFields is only set when beforeLoadData saw showcomassist true; otherwise it
			// stays null and only the template's fields are copied. The keys are appended to the
			// data source's own query field list, so toDataRowSet copies those columns too.
			if(Objects.nonNull(comassistFields)) {
				queryField.addAll(comassistFields);
			}
			List<DataRowSet> dataRows = evt.getCustomDataRows();
			// 用于缓存辅助核算列的数据项和类型
			Map<String, Tuple<String, String>> comassistMap = new HashMap<>(1);
			// One helper and one comassistMap serve every row, so what the map holds after earlier
			// rows is available to later ones.
			DataRowSetHelper dataRowSetHelper = new DataRowSetHelper();
			// 组装报表表体数据
			for (DynamicObject rowData : ds) {
				DataRowSet printRow = dataRowSetHelper.toDataRowSet(rowData, queryField);
				// 处理辅助核算列的数据格式问题
				ReportPrintHelper.comassistFieldHandler(printRow, rowData, comassistMap, comassistFields);
				dataRows.add(printRow);
			}
		}

	}

	/**
	 * Reads the parent org id from the "parentOrg" common filter, looks up that bos_org record's
	 * name and writes it into the header row under the given key. The filter value's toString must
	 * parse as a long, or Long.valueOf throws NumberFormatException.
	 */
	private void getParentOrgName(FilterInfo filterInfo, DataRowSet printDyn, String parentOrg) {
		parentOrgId = Long.valueOf(filterInfo.getCommFilter("parentOrg").getValue().toString());
		// The name is cached per thread under a key ending in the id, so printing org 100 twice on
		// one thread loads the bos_org record only once.
		String orgName = (String) ThreadCache.get("AccBalanceRptPrint-getParentOrg-" + parentOrgId, () -> {
			QFilter idFilter = new QFilter("id", "=", Long.valueOf(parentOrgId.toString()));
			DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG, "name",
					idFilter.toArray());
			if (orgDyn != null) {
				return orgDyn.getString("name");
			}
			// An unknown id yields an empty name rather than null, so the header cell prints
			// blank.
			return "";
		});
		printDyn.put(parentOrg, new TextField(orgName));
	}

	/**
	 * Only the main data source sets up state. Without a list model nothing is cached, and
	 * showcomassist keeps its previous value (false initially).
	 */
	@Override
	public void beforeLoadData(BeforeLoadDataEvent evt) {
		super.beforeLoadData(evt);
		// 获取报表列表模型，缓存页面id并初始化辅助核算列
		PrtDataSource dataSource = evt.getDataSource();
		if (!(dataSource instanceof MainDataSource)) {
			return;
		}
		String pageId = ((MainDataSource) dataSource).getPageId();
		ReportListModel model = ReportPrintHelper.getListModel(pageId);
		if (model == null) {
			return;
		}
		ThreadCache.put(ACCOUNTBALANCE_PRINT_PAGEID_CACHE, pageId);
		// 初始化辅助核算列
		FilterInfo filterInfo = model.getReportQueryParam().getFilter();
		this.showcomassist = filterInfo.getBoolean("showcomassist");
		if (this.showcomassist) {
			// All rows are read so that the comassist keys reflect every row before loadCustomData
			// appends them to the body's query fields.
			int rowCount = model.getRowCount();
			DynamicObjectCollection rows = model.getRowData(0, rowCount);
			this.comassistFields = ReportPrintHelper.getComassistFields(rows);
		}
	}

	@Override
	public void beforeOutputWidget(BeforeOutputWidgetEvent e) {
		super.beforeOutputWidget(e);
		// 需要动态创建辅助核算列
		if (e.getWidgetKey().equals("DataGrid")) {
			String pageId = (String) ThreadCache.get(ACCOUNTBALANCE_PRINT_PAGEID_CACHE);

			// If beforeLoadData returned early, showcomassist is still false and no columns are
			// added to the grid.
			if(showcomassist){
				ReportPrintHelper.createComassistColumns((BeforeOutputGridEvent) e,pageId,"reportlist");
			}
		}
	}
}
