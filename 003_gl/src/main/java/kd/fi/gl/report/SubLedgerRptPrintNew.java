/*
 * Turns a general-ledger subledger report's on-screen rows into print pages, splitting a page
 * wherever the page key built from a row and the account table's common assists changes.
 * afterLoadData runs first: it reads every report row, emits one main-source row per page and
 * stores two thread-cached maps keyed by each page's first sequence number. loadCustomData then
 * reads those maps back: "reporthead" rebuilds that page's header fields from its stored key plus
 * the filter, and "reportlist" formats the page's detail rows. Both hooks locate the live report
 * model through the session view.
 */
package kd.fi.gl.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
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
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.PrintFieldTypeEnum;
import kd.fi.gl.report.subledger.print.SLPrintPageKey;
import kd.fi.gl.util.ReportFieldSettingUtil;

/**
 * 明细账打印类
 */
public class SubLedgerRptPrintNew extends AbstractPrintPlugin {

	private static final Log log = LogFactory.getLog(SubsiDiaryRptPrint.class);


	private static final String dataCacheKey = "SubLedgerRptPrint";

	// 列表数据缓存key前缀
	private static final String rowDataCacheKey = dataCacheKey + "_RowDatas";
	// 信息表头缓存key前缀
	private static final String pageHeadCacheKey = dataCacheKey + "_PageHead";

	// 列表数据列定义
	private String[] rowDataStringFieldKeys = new String[] { "voucherno", "desc",
			"measureunit.name", "currencycolumn.name", "currencyrptid.name", "basecurrency.name" };


	/**
	 * Assist-group columns, formatted by FlexPrintFormatter when the BOS formatter is enabled,
	 * otherwise by the date/flex helpers.
	 */
	private static final String[] rowDataFlexFieldKeys = new String[] {
			"assgrp", "opassgrp"};

	/**
	 * Opposite-account number and name, joined with a space into "opaccount" when the filter's
	 * showopaccount flag is set.
	 */
	private static final String[] opAccountStringJointFields = new String[] { "opaccount.number",
			"opaccount.name"};


	private static final String[] rowDataDateFieldKeys = new String[] { "bizdate", "bookeddate" };

	/**
	 * Local-currency amounts, formatted using each row's "basecurrency" currency.
	 */
	private static final String[] rowDataAmountLocalFieldKeys = new String[] { "debitlocal", "creditlocal", "endlocal" };

	/**
	 * Amount and price columns formatted with the row's "currencycolumn" currency; getFieldByTpye
	 * extends this list with configured voucher amount fields.
	 */
	private static final String[] rowDataAmountForFieldKeys = new String[] { "debitfor", "creditfor",
			"endfor", "debitprice", "creditprice", "endprice" };

	private static final String[] rowDataAmountRptFieldKeys = new String[] { "debitrpt", "creditrpt", "endrpt" };

	private static final String[] rowDataQtyFieldKeys = new String[] { "debitqty", "creditqty", "endqty" };

	private static final String[] rowDataDecimalFieldKeys = new String[] { "localrate" };


	/**
	 * Header keys resolved to base-data names from the filter; only those the print template
	 * requests are filled.
	 */
	private static final String[] headFieldKeys = new String[] {"org","orgview","booktype","periodtype",
			"startperiod", "endperiod","accounttable", "currencyrpt" };

	private static final String[] headDateFieldKeys = new String[] { "datebegin","dateend" };

	private static final String DC = "dc";

	private static final String SEQ = "fseq";

	private static final String CURRENCY_LOCAL = "basecurrency";

	private static final String CURRENCY_FOR = "currencycolumn";

	private static final String CURRENCY_RPT = "currencyrptid";

	/**
	 * Number format of the current user, shared by all amount, quantity and decimal formatting in
	 * this plugin.
	 */
	private FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));

	/**
	 * Date format derived from the user's format, used for detail dates and the header's begin and
	 * end dates.
	 */
	private Format timeFormat = FormatFactory.get(FormatTypes.Date).getFormat(fobj);

	// 检查是否需要启用格式化辅助类
	private FlexPrintFormatter flexPrintFormatter = null;

	/**
	 * Bill parameter with a default of true. When true, afterLoadData builds a FlexPrintFormatter
	 * for assgrp. When false, assist groups go through the collected org/date table instead.
	 */
	private final Boolean enableBOSFormatter = Boolean.parseBoolean(
			BillParamUtil.getBillParamValue("83bfebc8000017ac", "fi.gl.report.print.enablebosflexformatter",
					Boolean.TRUE.toString()));

	@Override
	public void afterLoadData(AfterLoadDataEvent e) {
		super.afterLoadData(e);
		PrtDataSource dataSource = e.getDataSource();
		if (!(dataSource instanceof MainDataSource)) {
			return;
		}
		// The print page id identifies the report view in the session; getListModel returns null
		// when that view is gone, and nothing is printed then.
		String pageId = ((MainDataSource) dataSource).getPageId();
		ReportListModel listModel = getListModel(pageId);
		if (listModel == null) {
			return;
		}

		// 当前缓存页面key
		String tempPageKey = "";

		// Reads every row of the report, not just the visible page, so the printout covers the
		// whole result.
		DynamicObjectCollection ds = listModel.getRowData(0, listModel.getRowCount());

		if (enableBOSFormatter) {
			// The formatter is kept on the instance so loadCustomData can use it later for the
			// assgrp column.
			flexPrintFormatter = new FlexPrintFormatter(listModel, ds);
		}

		// key: 序号, value：列表数据
		Map<Integer, List<DynamicObject>> rowDatas = new HashMap<>(1);

		// key: 序号, value：表头数据 key
		Map<Integer, String> pageHeadAccount = new HashMap<>(1);

		// Current page id, set to the sequence number of the row that opens each page.
		int key = 1;

		FilterInfo filter = listModel.getReportQueryParam().getFilter();
		// The chosen account table decides which common assists exist; each one adds a
		// "<key>id.name" string column below.
		ComAssistTable comAssistService = ComAssistTable.get(filter.getLong("accounttable"));

		// The instance field is replaced with the extended list, so the later reportlist pass sees
		// the assist name columns too.
		List<String> keys = new ArrayList<>(Arrays.asList(SubLedgerRptPrintNew.this.rowDataStringFieldKeys));
		comAssistService.getCommonAssists().forEach(commonAssist -> {
			keys.add(commonAssist.key + "id.name");
		});
		this.rowDataStringFieldKeys = keys.toArray(new String[0]);

		// Assists used in the page key; the showsumcomassist flag decides which are grouped into
		// pages.
		List<CommonAssist> commonAssists = comAssistService.getComAssistForGroup(filter.getBoolean("showsumcomassist"));


		// 交给打印引擎处理
		List<DataRowSet> dataRows = new ArrayList<>(1);


		// Pages are contiguous runs of rows. Example: fseq 1–3 share key A and 4–5 share key B.
		// That gives main rows with id "1" and "4", pageHeadAccount {1:A, 4:B} and rowDatas
		// {1:[r1,r2,r3], 4:[r4,r5]}. If key A comes back later, it opens a new page at that row's
		// fseq.
		for (DynamicObject dyo : ds) {


			DataRowSet printRow = new DataRowSet();

			Optional<SLPrintPageKey> optionalPageKey = SLPrintPageKey.createPK(dyo,commonAssists);
			// Rows for which no page key can be built are left out of the printout entirely.
			if(!optionalPageKey.isPresent()){
				continue;
			}

			SLPrintPageKey printPageKey =optionalPageKey.get();

			String pageKey = printPageKey.toString();

			// 序号
			int rowNo = dyo.getInt(SEQ);

			// 以下信息按页展示 以pageKey为基准分页 若是创建新页则刷新信息表头缓存
			// 刷新主数据缓存
			if (!pageKey.equals(tempPageKey)) {
				// The new page's id is the row's fseq, written as text into "id". loadCustomData
				// gets it back as the data source pkId and uses it as the lookup key in both
				// cached maps.
				tempPageKey = pageKey;
				key = rowNo;
				printRow.add("id", new TextField(rowNo + ""));
				pageHeadAccount.put(key, pageKey);
				dataRows.add(printRow);
			}

			// 列表信息按序号缓存
			if (rowDatas.get(key) == null) {
				List<DynamicObject> datas = new ArrayList<>(1);
				datas.add(dyo);
				rowDatas.put(key, datas);
			} else {
				rowDatas.get(key).add(dyo);
			}
		}
		// One DataRowSet per page makes the engine print each page's header and list as a separate
		// section.
		e.setDataRowSets(dataRows);
		// 缓存信息
		ThreadCache.put(rowDataCacheKey, rowDatas);
		// Both maps go into the thread cache under fixed keys, so loadCustomData must run later on
		// the same thread to find them.
		ThreadCache.put(pageHeadCacheKey, pageHeadAccount);
	}

	/**
	 * @Description 加载打印动态数据源
	 * @param evt 动态数据源加载事件
	 */
	@Override
	public void loadCustomData(CustomDataLoadEvent evt) {
		// Called once per custom data source of each printed page; the pkId ties the call to a
		// page created in afterLoadData.
		super.loadCustomData(evt);
		CustomDataSource dataSource = evt.getDataSource();
		String pageId = dataSource.getPageId();
		ReportListModel model = getListModel(pageId);
		if (model == null) {
			return;
		}
		ReportQueryParam param = model.getReportQueryParam();
		FilterInfo filter = param.getFilter();
		//表头数据源数据填充
		if ("reporthead".equals(dataSource.getDsName())) {

			// 缓存中的信息表头数据数据
			Map<Integer, String> pageHeadAccounts = (Map<Integer, String>) ThreadCache.get(pageHeadCacheKey);
			// 最终需要返回的动态数据源
			List<DataRowSet> customDataRows = evt.getCustomDataRows();
			// Header row: page-key fields decoded from the stored string come first, then
			// filter-derived values.
			DataRowSet dsRow = new DataRowSet();

			// 通过缓存key反解为页面表头信息，设置添加到数据源
			SLPrintPageKey.fromStr(
					pageHeadAccounts.get(Integer.parseInt(dataSource.getPkId().toString())))
					.addPageField((key, value) ->
					{dsRow.add(key, new TextField(value)); });
			// 取表头对象信息设置到打印
			List<String> field = dataSource.getQueryField();
			// Only fields both requested by the template and listed here are filled.
			String[] headFields = ReportPrintHelper.getExistFileds(field, headFieldKeys);
			String[] headDateFields = ReportPrintHelper.getExistFileds(field, headDateFieldKeys);

			// 基础资料名称处理
			ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headFields);
			// 币别设置处理
			ReportPrintHelper.handleMulCur(filter, dsRow, field);
			// 设置起始日期、截止日期
			ReportPrintHelper.handleDateFilterInfo(filter, dsRow, timeFormat, headDateFields);
			// 币别名称处理
			ReportPrintHelper.handleCurrencyNameById(filter, dsRow, "currency");

			customDataRows.add(dsRow);
		}
		//动态表格数据源
		else if ("reportlist".equals(dataSource.getDsName())) {
			// 缓存中的列表数据
			Map<Integer, List<DynamicObject>> rowDatas = (Map<Integer, List<DynamicObject>>) ThreadCache.get(rowDataCacheKey);

			// 当前交给打印引擎处理的表头序号
			int index = Integer.parseInt(dataSource.getPkId().toString());
			// 和index对应的动态数据源数据
			List<DynamicObject> datas = rowDatas.get(index);
			// 所需要的字段
			List<String> field = dataSource.getQueryField();

			// getFieldByTpye always returns the default keys plus configured extras. When there
			// are no extras, toArray reuses and refills the passed array with the same values;
			// otherwise it allocates a larger one.
			String[] rowDataStringFields = ReportPrintHelper.getExistFileds(field,
					getFieldByTpye(PrintFieldTypeEnum.STRING.getValue()).toArray(SubLedgerRptPrintNew.this.rowDataStringFieldKeys));
			String[] rowDataFlexFields = ReportPrintHelper.getExistFileds(field, rowDataFlexFieldKeys);
			String[] rowDataAmountForFields = ReportPrintHelper.getExistFileds(field,
					getFieldByTpye(PrintFieldTypeEnum.AMOUNT.getValue()).toArray(SubLedgerRptPrintNew.this.rowDataAmountForFieldKeys));
			String[] rowDataAmountLocalFields = ReportPrintHelper.getExistFileds(field, rowDataAmountLocalFieldKeys);
			String[] rowDataAmountRptFields = ReportPrintHelper.getExistFileds(field, rowDataAmountRptFieldKeys);
			String[] rowDataQtyFields = ReportPrintHelper.getExistFileds(field, rowDataQtyFieldKeys);
			String[] rowDataDateFields = ReportPrintHelper.getExistFileds(field,
					getFieldByTpye(PrintFieldTypeEnum.DATE.getValue()).toArray(rowDataDateFieldKeys));
			String[] rowDataDecimalFields = ReportPrintHelper.getExistFileds(field, rowDataDecimalFieldKeys);

			// Report-currency amounts are output only when the filter's showrpt flag is set.
			boolean showrpt = filter.getBoolean("showrpt");
			// Quantities print when either the detail or the summary quantity option is on.
			boolean showqty = filter.getBoolean("showqty") || filter.getBoolean("showsumqty");

			boolean showopaccount = filter.getBoolean("showopaccount");


			// Registers every selected column on one ad-hoc type before rows are filled.
			DynamicObjectType customDT = new DynamicObjectType();
			// 注册基础数据字段
			ReportPrintHelper.registerStringProperty(customDT, rowDataStringFields, rowDataFlexFields,
					rowDataAmountForFields, rowDataAmountLocalFields, rowDataAmountRptFields, rowDataQtyFields,
					rowDataDateFields, rowDataDecimalFields);


			// 将值设置到动态数据源对象里
			List<DataRowSet> customDataRows = evt.getCustomDataRows();

			// Collects org, booked date and assist-group values across the page's rows, so they
			// can be turned into text after the loop when the BOS formatter is off.
			Table<Long, Date, Set<String>> orgBookedDateAssgrp = HashBasedTable.create();

			// Row numbers restart at 1 on every page instead of reusing the report's fseq.
			int tempSeq = 1;
			for (DynamicObject rowData : datas) {

				DataRowSet printRow = new DataRowSet();

				// 添加序号
				printRow.add(SEQ, new TextField(tempSeq++ + ""));

				// 输出字符串字段
				ReportPrintHelper.handleStringFields(rowData, printRow, rowDataStringFields);

				// 输出下拉字段
				ReportPrintHelper.handleComboFields(rowData, printRow, rowDataStringFields);

				// 输出日期字段
				ReportPrintHelper.handleDateFields(rowData, printRow, timeFormat, rowDataDateFields);

				//处理辅助核算项
				ReportPrintHelper.handleDateFlexFields(rowData, printRow, orgBookedDateAssgrp, rowDataFlexFields);

				// 输出本币字段
				ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_LOCAL , Boolean.FALSE, rowDataAmountLocalFields);

				// Foreign-currency amounts and prices, formatted with the row's "currencycolumn"
				// currency.
				ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_FOR , Boolean.FALSE, rowDataAmountForFields);

				ReportPrintHelper.handleDecimalFields(rowData, printRow, fobj , Boolean.FALSE, rowDataDecimalFields);

				// Debit/credit direction taken from the row's "dc" field.
				ReportPrintHelper.handleDcFields(rowData,printRow,"dc");

				if (showopaccount) {
					ReportPrintHelper.handleStringJointField(rowData, printRow, "opaccount"," ", opAccountStringJointFields);
				}


				// 输出报告币字段
				if (showrpt) {
					ReportPrintHelper.handleAmountFields(rowData, printRow, fobj,CURRENCY_RPT, Boolean.FALSE,rowDataAmountRptFields);
				}

				// 输出数量字段
				if (showqty) {
					ReportPrintHelper.handleQtyFields(rowData, printRow, Boolean.FALSE, "measureunit", fobj, rowDataQtyFields);
				}

				if (flexPrintFormatter != null) {
					// put replaces any assgrp value the flex helper added for this row with the
					// formatter's text.
					printRow.put("assgrp", new TextField(flexPrintFormatter.getFlexString(rowData)));
				}
				// "org" carries the organisation id as text, not its name.
				printRow.add("org", new TextField(String.valueOf(rowData.getLong("orgname_id"))));
				customDataRows.add(printRow);
			}

			//处理orgBookedDateAssgrp数据
			if(!enableBOSFormatter){
				//转换为字符串
				ReportPrintHelper.handleDateFlexIntoToStr(customDataRows, timeFormat, orgBookedDateAssgrp,rowDataFlexFields);

			}
		}
	}

	private ReportListModel getListModel(String pageId) {
		// Returns null when the session no longer holds the view, and both callers then skip
		// printing.
		ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
		if (view == null) {
			return null;
		}
		ReportList list = view.getReportList();
		ReportListModel listModel = (ReportListModel) list.getReportModel();
		// When a print page id is passed, the model's task result and page id are switched to that
		// page's cached "reportlistap" result, so the rows printed come from that page.
		Object param = getExtParam().get("pageIDForPrint");
		if (param != null) {
			String pageIDForPrint = param.toString();
			listModel.setReportTaskResult(listModel.getReportCache().getReportTaskResult(pageIDForPrint, "reportlistap"));
			listModel.setPageId(pageIDForPrint);
		}
		return listModel;
	}

	/**
	 * Returns the default keys for a type plus configured display fields of the same kind. Unknown
	 * types fall back to string keys.
	 */
	private List<String> getFieldByTpye(String type) {
		String[] arr ;
		if(PrintFieldTypeEnum.DATE.getValue().equals(type)){
			arr = SubLedgerRptPrintNew.this.rowDataDateFieldKeys;
		}else if(PrintFieldTypeEnum.AMOUNT.getValue().equals(type)){
			arr = SubLedgerRptPrintNew.this.rowDataAmountForFieldKeys;
		}else {
			arr = SubLedgerRptPrintNew.this.rowDataStringFieldKeys;
		}
		List<String> list = new ArrayList<>(Arrays.asList(arr));
		// Display fields configured for the subledger report, classified below by their property
		// type on the voucher entity.
		List<String> fieldConfigs = ReportFieldSettingUtil.getDisplayFieldConfigs("gl_rpt_subledger");
		List<String> dateList = new ArrayList<>();
		List<String> amountList = new ArrayList<>();
		List<String> stringList = new ArrayList<>();
		MainEntityType voucherEntity = EntityMetadataCache.getDataEntityType("gl_voucher");
		// Each configured field is matched against every voucher field by name. Config entries
		// with no voucher field of that name are dropped.
		for (String field : fieldConfigs) {
			voucherEntity.getAllFields().entrySet().forEach(entry -> {
				if(field.equals(entry.getKey())){
					// DateTimeProp goes to date and AmountProp to amount; every other matched
					// property counts as a string.
					if (entry.getValue() instanceof DateTimeProp) {
						dateList.add(field);
					} else if (entry.getValue() instanceof AmountProp) {
						amountList.add(field);
					} else {
						stringList.add(field);
					}
				}
			});
		}
		// Only the bucket matching the requested type is added after the defaults, so a configured
		// field may repeat a default key.
		if(PrintFieldTypeEnum.DATE.getValue().equals(type)){
			list.addAll(dateList);
		}else if(PrintFieldTypeEnum.AMOUNT.getValue().equals(type)){
			list.addAll(amountList);
		}else {
			list.addAll(stringList);
		}
		return list;
	}

}
