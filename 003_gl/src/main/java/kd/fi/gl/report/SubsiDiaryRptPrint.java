/*
 * Supplies print data for a subsidiary ledger report from the list model of an open report page.
 * The main data source yields one head row per distinct account and assist-value group, and stores
 * in ThreadCache the row range each head covers. The entry data source reads that map back, keyed
 * by the head's id, to load and format only that range, so the main source must run first on the
 * same thread. A "reporthead" source yields a single row of filter values. getListModel binds the
 * page's list model to a print page id, either reusing a cached task result or submitting a new
 * asynchronous query.
 */
package kd.fi.gl.report;

import java.io.Serializable;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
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
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReportFieldSettingUtil;

public class SubsiDiaryRptPrint extends AbstractPrintServicePlugin implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private static final Log log = LogFactory.getLog(SubsiDiaryRptPrint.class);

	/**
	 * ThreadCache key under which the main data source stores the map from head id to a
	 * "start-end" row range, read back by each entry data source call.
	 */
	private static final String rowDataCacheKey = "SubsiDiaryRptPrint_RowDatas";
	
	/***head***/
	private static final String[] headFieldKeys = new String[] { "id", "account", "showassist" };
	
	/***rowData***/
	private static final String[] rowDataStringFieldKeys = new String[] {
			"accountnumber", "accountname", "vouchernumber", "desc", "measureunit.name"
			, "currencycolumn.name", "bookcolumn.name", "basecurrency.name"
	};
	private static final String[] rowDataDateFieldKeys = new String[] { "datefield", "bizdate" };
	private static final String[] rowDataQtyFieldKeys = new String[] { "debitqty", "creditqty", "endqty" };
	private static final String[] rowDataDcFieldKeys = new String[] { "accountdc", "dc" };
	private static final String[] rowDataAmountLocalFieldKeys = new String[] { "debitlocal", "creditlocal", "endlocal" };
	private static final String[] rowDataAmountForFieldKeys = new String[] { "debitprice", "debitfor", "creditprice", "creditfor", "endprice", "endfor" };
    private static final String[] rowDataDecimalFieldKeys = new String[] { "localrate" };
	
	private static final String SEQ = "fseq";
	
	private FormatObject fobj;
	private Format timeFormat;
	
	/***head basedata***/
	private static final String[] headBaseDataFieldKeys = new String[] { "org", "orgview", "booktype", "periodtype", "startperiod", "endperiod", "accounttable", "currencyrpt" };
	private static final String[] headMulBaseDataFieldKeys = new String[] { "measureunits" };
	
	private static final String CURRENCY_HEAD = "currency";
	private static final String CURRENCY_LOCAL = "basecurrency";
	
	private static final String CURRENCY_FOR = "currencycolumn";
	
	private static final String MEASUREUNITFIELD = "measureunit";
	
	/**
	 * Dispatches on the data source: main source builds group heads and the range map,
	 * "reporthead" builds one filter row, any other source builds formatted ledger rows for one
	 * head. Any exception is only logged, so dyns is not handed to the print args.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
		
		try {
			// 获取报表分录页面
			ReportListModel listModel = getListModel(e.getPageId());
			// getListModel throws when the view is missing; a null model here ends the call
			// without setting data entities.
			if(listModel == null) {
				return;
			}
			List<DynamicObject> dyns = new ArrayList<>();
			listModel.getRowCount();
			ReportQueryParam param = listModel.getReportQueryParam();
			FilterInfo filterInfo = param.getFilter();
			
			/**获取打印数据*/
			if (e.isMainDs()) {
				//head
				DynamicObjectType dt = new DynamicObjectType("head");
				ReportPrintHelper.registerStringProperty(dt, headFieldKeys);

				//获取辅助项fieldkey和名称
				Map<String, String> keyToCaption = getKeyToCaption(listModel);

				// Only the first SUBSIDIARY_PRINT_LIMIT rows are grouped into heads, and the last
				// range ends at the size of this capped result.
				DynamicObjectCollection rowDatas = listModel.getRowData(0, ReportConfiguration.SUBSIDIARY_PRINT_LIMIT.getInt());
				Map<Integer, String> rowIndexsByPage = new HashMap<>();

				// Account number, name and assist text of the previous row; a row whose joined
				// text matches it (ignoring case) belongs to the same group and adds no head.
				String tempStr = "";
				// Seq of the row that opened the current group; starts at 1 so the first group is
				// keyed by 1 even before any row is read.
				int key = 1;

				for (DynamicObject rowData : rowDatas) {
					String acctName = rowData.getString("accountname");
					String acctNumber = rowData.getString("accountnumber");
					String assistVal = getAssistVal(keyToCaption, rowData);

					String str = String.join("",acctNumber,acctName,assistVal);
					// Blank keys are skipped too, so rows with no account and no assist values
					// never start a group.
					if (StringUtils.isBlank(str) || str.equalsIgnoreCase(tempStr)) {
						continue;
					}
					int rowNo = rowData.getInt(SEQ);
					// Closes the previous group as the 0-based range [key-1, rowNo-1): with groups
					// opening at seq 1 and 5, this stores 1 -> "0-4". The key != rowNo check stops
					// a zero-length entry when the first group opens at seq 1.
					if(rowIndexsByPage.get(key) == null && key != rowNo) {
						rowIndexsByPage.put(key, (key - 1) + "-" + (rowNo - 1));
					}
					tempStr = str;
					key = rowNo;
					DynamicObject head = new DynamicObject(dt);
					head.set(headFieldKeys[0], rowNo);
					head.set(headFieldKeys[1],acctNumber + acctName);
					head.set(headFieldKeys[2],assistVal);
					dyns.add(head);

				}
				if(!rowDatas.isEmpty()) {
					// Closes the last open group up to the row count: with 8 rows and the last
					// group at seq 5 this stores 5 -> "4-8".
					rowIndexsByPage.put(key, (key - 1) + "-" + rowDatas.size());
				}
				// Must happen before any entry data source call on this thread, which reads the
				// map back with this key.
				ThreadCache.put(rowDataCacheKey, rowIndexsByPage);
			} else if ("reporthead".equals(e.getDataSourceName())) {//分录头部
				DynamicObjectType customDT = new DynamicObjectType();
				
				// Only fields present in the print template are registered and filled.
				String[] headBaseDataFields = ReportPrintHelper.getExistFileds(e, headBaseDataFieldKeys);
				String[] headMulBaseDataFields = ReportPrintHelper.getExistFileds(e, headMulBaseDataFieldKeys);
				//基础资料
				ReportPrintHelper.registerStringProperty(customDT, headBaseDataFields, headMulBaseDataFields);
				// The currency name is filled from the filter's currency id rather than from the
				// base data field list.
				ReportPrintHelper.registerStringProperty(customDT, CURRENCY_HEAD);
				
				DynamicObject printDyn = new DynamicObject(customDT);
				
				//基础资料
				ReportPrintHelper.handleBaseDataFilterInfo(filterInfo, printDyn, headBaseDataFields);
				//多选基础资料
				ReportPrintHelper.handleMulBaseDataFilterInfo(filterInfo, printDyn, headMulBaseDataFields);
				//币别名称
				ReportPrintHelper.handleCurrencyNameById(filterInfo, printDyn, CURRENCY_HEAD);
				
				dyns.add(printDyn);
				e.setDataEntities(dyns);
			} else {//分录行
				//获取rowData
				Map<Integer,String> rowDatasMap = (Map<Integer,String>)ThreadCache.get(rowDataCacheKey);
				// The filter value is the head's id, i.e. the seq that opened the group, which is
				// the key stored by the main data source.
				int index = Integer.parseInt(e.getFilter().getValue().toString());
				String dataIndexs = rowDatasMap.get(index);
				// Turns the stored range into an offset and count: "4-8" gives startIndex 4 and
				// length 4.
				String[] indexStr = dataIndexs.split("-");
				int startIndex = Integer.parseInt(indexStr[0]);
				int length = Integer.parseInt(indexStr[1]) - startIndex;
				DynamicObjectCollection datas = listModel.getRowData(startIndex,length);
				
				DynamicObjectType dt = new DynamicObjectType();
				List<String> list = new ArrayList<>(Arrays.asList(rowDataStringFieldKeys));
				// Adds the fields configured for display on the subsidiary ledger report, all
				// printed as plain strings.
				list.addAll(ReportFieldSettingUtil.getDisplayFieldConfigs("gl_rpt_subsidiaryledger"));
				String[] rowDataStringFields = ReportPrintHelper.getExistFileds(e, list.toArray(rowDataStringFieldKeys));
				String[] rowDataAmountForFields = ReportPrintHelper.getExistFileds(e, rowDataAmountForFieldKeys);
				String[] rowDataAmountLocalFields = ReportPrintHelper.getExistFileds(e, rowDataAmountLocalFieldKeys);
				String[] rowDataQtyFields = ReportPrintHelper.getExistFileds(e, rowDataQtyFieldKeys);
				String[] rowDataDcFields = ReportPrintHelper.getExistFileds(e, rowDataDcFieldKeys);
				String[] rowDataDateFields = ReportPrintHelper.getExistFileds(e, rowDataDateFieldKeys);
				String[] rowDataDecimalFields = ReportPrintHelper.getExistFileds(e, rowDataDecimalFieldKeys);
				ReportPrintHelper.registerStringProperty(dt, rowDataStringFields ,rowDataDateFields ,rowDataAmountLocalFields ,rowDataAmountForFields ,rowDataDcFields ,rowDataQtyFields,rowDataDecimalFields);
				
				// Registered separately because fseq is rewritten with a per-head counter, not
				// copied from the row.
				ReportPrintHelper.registerStringProperty(dt, SEQ);
				
				// Dates and amounts are formatted with the current user's format settings.
				fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
				timeFormat = FormatFactory.get(FormatTypes.Date).getFormat(fobj);
				
				//币别为本位币时，不输出原币金额字段
				boolean showqty = filterInfo.getBoolean("showqty");
				String basecurrency = filterInfo.getString("currency");
				// The filter's currency holds the literal "basecurrency" when the report is shown
				// in base currency only.
				boolean noForAmount = CURRENCY_LOCAL.equals(basecurrency);


				int temp=1;
				for (DynamicObject rowData : datas) {
					DynamicObject printRow = new DynamicObject(dt);
					
					// Rows are renumbered from 1 within each head, not by their seq in the whole
					// report.
					printRow.set(SEQ, temp++);
					//字符串
					ReportPrintHelper.handleStringFields(rowData, printRow, rowDataStringFields);
					//时间
					ReportPrintHelper.handleDateFields(rowData,printRow, this.timeFormat, rowDataDateFields);
					//本位币金额
					ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_LOCAL, Boolean.FALSE, rowDataAmountLocalFields);
					// In base-currency mode the foreign currency column is blanked, when the
					// template has it, and foreign amounts and prices are not filled.
					if (noForAmount){
						if (e.getCustomFields().contains("currencycolumn.name")){
							printRow.set("currencycolumn.name","");
						}
					} else {
						ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_FOR, Boolean.FALSE, rowDataAmountForFields);
					}
					//加入汇率精度
					ReportPrintHelper.handleDecimalFields(rowData, printRow, fobj, Boolean.FALSE, rowDataDecimalFields);

					//借贷方向
					ReportPrintHelper.handleDcFields(rowData, printRow, rowDataDcFields);
					//数量
					if (showqty){
						// Quantities are filled only when the showqty filter is set; otherwise
						// these fields stay unset.
						ReportPrintHelper.handleQtyFields(rowData, printRow, Boolean.FALSE, MEASUREUNITFIELD ,fobj, rowDataQtyFields);
					}
					dyns.add(printRow);
				}
				
			}
			e.setDataEntities(dyns);
			
		} catch (Exception exp) {
			// Failures are logged and swallowed so the print job itself is not aborted by this
			// plugin.
			log.error(GLUtil.printError(exp));
		}
		
	}
	
	/**
	* <pre>获取辅助项值</pre>
	*/
	private String getAssistVal(Map<String, String> keyToCaption, DynamicObject rowData) {
		// Builds "caption：value" parts for each assist column, in the descending key order of
		// keyToCaption, and joins them with "；". A base data value prints its name, and null or
		// empty values are left out.
		List<String> allAssistVal = new ArrayList<>();

		for(Map.Entry<String, String> entry : keyToCaption.entrySet()) {
			StringBuilder sb = new StringBuilder(entry.getValue()).append("：");
			Object assistObj = rowData.get(entry.getKey());

			if(assistObj instanceof DynamicObject) {
				DynamicObject assistDyn = (DynamicObject) assistObj;
				sb.append(assistDyn.getString("name"));
				allAssistVal.add(sb.toString());
			} else if(null == assistObj || StringUtils.isEmpty(assistObj.toString())) {
				continue;
			} else {
				sb.append(assistObj);
				allAssistVal.add(sb.toString());
			}

		}

		return String.join("；", allAssistVal);
	}

	/**
	* <pre>获取辅助项对应key Map <br/>
	* key：fieldkey，value：字段caption
	* </pre>
	*/
	private Map<String,String> getKeyToCaption(ReportListModel listModel){
		// Assist columns are those from the second column up to, but not including, the
		// "accountnumber" column; each one must be a ReportColumn for the cast to hold.
		Map<String, String> keyToCaption = new HashMap<>();
		List<AbstractReportColumn> listColumns = listModel.getColumns();
		//从第二列开始
		for(int i = 1; i < listColumns.size(); i++) {
			ReportColumn column = (ReportColumn) listColumns.get(i);
			String key = column.getFieldKey();
			// 遇到科目编码列时停止
			if ("accountnumber".equals(key)){
				break;
			}
			String caption = column.getCaption().getLocaleValue();
			keyToCaption.put(key, caption);
		}

		//map 根据key降序排序
		return keyToCaption.entrySet().stream()
				.sorted((o1,o2) ->o2.getKey().compareTo(o1.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey , Map.Entry::getValue, (oldValue, newValue) -> newValue, LinkedHashMap::new));
	}
	
	private ReportListModel getListModel(String pageId) {
		// The view must be a ReportView; a missing view raises a business error asking the user to
		// refresh.
		ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
		if(view == null) {
			throw new KDBizException(ResManager.loadKDString("当前视图不存在，请刷新重试。", "SubsiDiaryRptPrintNew_0", "fi-gl-formplugin", new Object[0]));
		} else {
			ReportQueryParam queryParam = view.getQueryParam();
			ReportList list = view.getReportList();
			ReportListModel listModel = (ReportListModel)list.getReportModel();
			IReportCache reportCache = ReportCacheManager.getInstance().getCache();
			// 当前分录的参数
			Map<String, Object> map = queryParam.getCustomParam();
			// 分录生成新的pageId
			String printPageId = (String)map.computeIfAbsent("printPageId", (k)-> Uuid16.create().toString());
			// 获取分录的taskResult
			ReportTaskResult reportTaskResult = reportCache.getReportTaskResult(printPageId, "reportlistap");
			// No cached result for the print page id means this print has not queried yet. The
			// query is re-run with the "exportexcel" filter set to exportFlag, defaulting to
			// "all", and with the selection deserialized from Base64.
			if (reportTaskResult == null) {
				// 获取勾选项
				Object selectObj = map.get("selectObj");
				if (Objects.nonNull(selectObj)) {
					selectObj = SerializationUtils.deSerializeFromBase64((String)selectObj);
				}
				// 设置默认查询范围：全部
				String exportFlag = (String)map.getOrDefault("exportFlag", "all");
				// 添加查询参数
				FilterInfo filter = queryParam.getFilter();
				// Any existing "exportexcel" item is cleared and removed first so that only one
				// such item with the new flag remains.
				List<FilterItemInfo> filterItems = filter.getFilterItems("exportexcel");
				if (Objects.isNull(filterItems)) {
					filter.addFilterItem("exportexcel", exportFlag, "=");
				} else {
					filterItems.clear();
					queryParam.getFilter().getFilterItems().removeIf(filterItemInfo ->
							"exportexcel".equals(filterItemInfo.getPropName())
					);
					filter.addFilterItem("exportexcel", exportFlag, "=");
				}
				// The parameters are cached under the print page id, and the model is switched to
				// that id, so the task result of the new query is found there next time.
				reportCache.setReportQueryParam(printPageId, queryParam);
				AbstractReportListModel reportModel = (AbstractReportListModel)list.getReportModel();
				// 修改reportList的pageId
				reportModel.setPageId(printPageId);
				// 异步查询
				list.setAsynQuery(true);
				// 根据查询参数新起任务进行查询
				list.submitTask(queryParam, selectObj);
			} else {
				// 修改reportList的pageId
				listModel.setPageId(printPageId);
				// Reusing the cached result avoids running the query again for later data sources
				// of the same print.
				listModel.setReportTaskResult(reportTaskResult);
			}
			// The returned model is the same one the report list holds, now pointed at the print
			// page id.
			return listModel;
		}
	}
}
