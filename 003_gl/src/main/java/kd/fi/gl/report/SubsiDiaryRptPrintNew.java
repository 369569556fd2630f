/*
 * Prints the subsidiary ledger report by splitting its cached result rows into one printed page
 * per account-and-assist-item group. In beforeLoadData it reads the report filter, stores the
 * report page id in the thread cache and records which property names the assist items display.
 * afterLoadData then walks the rows, builds one main data row per group and caches each group's
 * row range and page-head text in the thread cache. loadCustomData reads those caches back by the
 * page's primary key to fill the page head and the formatted detail lines. beforeOutputWidget can
 * insert extra grid columns for comassist base-data fields.
 */
package kd.fi.gl.report;

import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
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
import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.constant.PrintFieldTypeEnum;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.ReportFieldSettingUtil;

/**
 * 明细账打印插件
 */
public class SubsiDiaryRptPrintNew extends AbstractPrintPlugin {

    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(SubsiDiaryRptPrintNew.class);

    /**
     * ThreadCache keys that carry the page grouping built in afterLoadData to later loadCustomData
     * calls on the same thread; the first constant is not read here.
     */
    private static final String dataCacheKey = "SubsiDiaryRptPrint";
    private static final String rowDataCacheKey = "SubsiDiaryRptPrint_RowDatas";
    private static final String pageHeadCacheKey = "SubsiDiaryRptPrint_pageHead";

    /**
     * Index 0 is the main data row id (the group's first row number), 1 the account text and 2 the
     * joined assist text of the page head.
     */
    private static final String[] headFieldKeys = new String[] { "id", "account", "showassist" };
    /**
     * afterLoadData relies on entries 0 and 1 being the account number and account name columns.
     */
    private static final String[] rowDataStringFieldKeys = new String[] { "accountnumber", "accountname",
            "vouchernumber", "desc", "measureunit.name", "currencycolumn.name", "bookcolumn.name", "basecurrency.name" };
    private static final String[] rowDataDateFieldKeys = new String[] { "datefield", "bizdate" };
    private static final String[] rowDataQtyFieldKeys = new String[] { "debitqty", "creditqty", "endqty" };
    private static final String[] rowDataDcFieldKeys = new String[] { "accountdc", "dc" };
    private static final String[] rowDataAmountLocalFieldKeys = new String[] { "debitlocal", "creditlocal", "endlocal" };
    private static final String[] rowDataAmountForFieldKeys = new String[] { "debitprice", "debitfor", "creditprice", "creditfor", "endprice",
            "endfor" };
    private static final String[] rowDataDecimalFieldKeys = new String[] { "localrate" };
    private static final String SEQ = "fseq";
    private static final String[] headBaseDataFieldKeys = new String[] { "org", "orgview", "booktype", "periodtype", "startperiod",
            "endperiod", "accounttable", "currencyrpt" };
    private static final String[] headMulBaseDataFieldKeys = new String[] { "measureunits" };

    private static final String CURRENCY_HEAD = "currency";
    private static final String CURRENCY_LOCAL = "basecurrency";
    private static final String CURRENCY_FOR = "currencycolumn";
    private static final String MEASUREUNITFIELD = "measureunit";

    /**
     * Reloaded from the current user's settings on each reportlist load, then shared with the
     * amount, rate, quantity and date formatting helpers.
     */
    private FormatObject fobj;
    private Format timeFormat;

    private static final String ACCOUNTBALANCE_PRINT_PAGEID_CACHE = "subsiDiaryRptPrintPageIdCache";
    private boolean showcomassist = false;
    /**
     * Set only by addComAssistFieldPropertys during grid output; while it stays null,
     * loadCustomData prints no comassist cells.
     */
    private List<String> comAssistColFields;
    /**
     * Keyed by flex property name, with the base data name property or the default "name";
     * getAssistVal reads it unless the display style forces longNumber or fullName.
     */
    private Map<String, String> assgrpFieldNameProp = new HashMap<>(8);

    /**
     * Fills both custom data sources per printed page; pkId is the first row number of the group
     * that afterLoadData assigned to that page.
     */
    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();

        ReportListModel model = getListModel(pageId);
        if (model == null) {
            return;
        }

        if ("reporthead".equals(dataSource.getDsName())) {

            DataRowSet dsRow = new DataRowSet();
            // The page-head map comes from afterLoadData; without it, or with an empty pkId,
            // nothing is added and the head stays blank.
            Map<Integer, String[]> pageHeadAccAndAss = (Map<Integer, String[]>) ThreadCache.get(pageHeadCacheKey);
            String pkId = dataSource.getPkId().toString();
            if (Objects.isNull(pageHeadAccAndAss) || pageHeadAccAndAss.isEmpty() || StringUtils.isEmpty(pkId)) {
                return;
            }
            // pkId 对应分页的起始行号
            String[] accAndAss = pageHeadAccAndAss.get(Integer.parseInt(dataSource.getPkId().toString()));
            dsRow.add(headFieldKeys[1], new TextField(accAndAss[0]));
            dsRow.add(headFieldKeys[2], new TextField(accAndAss[1]));

            List<String> field = dataSource.getQueryField();

            // 查询条件
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field, headBaseDataFieldKeys);
            // 多选查询条件

            String[] headMulBaseDataFields = ReportPrintHelper.getExistFileds(field, headMulBaseDataFieldKeys);

            // 基础资料
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();

            // 处理基础资料类型
            ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
            // 处理多字段基础资料类型
            ReportPrintHelper.handleMulBaseDataFilterInfo(filter, dsRow, headMulBaseDataFields);

            // 币别固定头获取名称
            ReportPrintHelper.handleCurrencyNameById(filter, dsRow, CURRENCY_HEAD);

            // 多币别
            ReportPrintHelper.handleMulCur(filter, dsRow, field);

            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            customDataRows.add(dsRow);

        } else if ("reportlist".equals(dataSource.getDsName())) {

            // Each value is a "start-end" string, with start zero-based and end exclusive, built
            // in afterLoadData.
            Map<Integer, String> rowDatasMap = (Map<Integer, String>) ThreadCache.get(rowDataCacheKey);

            String pkId = dataSource.getPkId().toString();
            if (Objects.isNull(rowDatasMap) || rowDatasMap.isEmpty() || StringUtils.isEmpty(pkId)) {
                return;
            }

            int index = Integer.parseInt(dataSource.getPkId().toString());

            String dataIndexs = rowDatasMap.get(index);
            String[] indexStr = dataIndexs.split("-");
            int startIndex = Integer.parseInt(indexStr[0]);

            // For example "3-5" gives startIndex 3 and length 2, so getRowData returns the fourth
            // and fifth result rows.
            int length = Integer.parseInt(indexStr[1]) - startIndex;

            DynamicObjectCollection ds = model.getRowData(startIndex, length);
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();

            List<String> field = dataSource.getQueryField();
            // The comassist field keys are appended to the queried fields so that
            // comAssistFieldHandler and the helper lookups treat them as requested.
            if (Objects.nonNull(this.comAssistColFields)) {
                field.addAll(this.comAssistColFields);
            }
            // 查询条件
            String[] rowDataStringFields = ReportPrintHelper.getExistFileds(field, getFieldByTpye(PrintFieldTypeEnum.STRING.getValue()).toArray(rowDataStringFieldKeys));
            String[] rowDataAmountForFields = ReportPrintHelper.getExistFileds(field, getFieldByTpye(PrintFieldTypeEnum.AMOUNT.getValue()).toArray(rowDataAmountForFieldKeys));
            String[] rowDataAmountLocalFields = ReportPrintHelper.getExistFileds(field, rowDataAmountLocalFieldKeys);
            String[] rowDataQtyFields = ReportPrintHelper.getExistFileds(field, rowDataQtyFieldKeys);
            String[] rowDataDcFields = ReportPrintHelper.getExistFileds(field, rowDataDcFieldKeys);
            String[] rowDataDateFields = ReportPrintHelper.getExistFileds(field, getFieldByTpye(PrintFieldTypeEnum.DATE.getValue()).toArray(rowDataDateFieldKeys));
            String[] rowDataDecimalFields = ReportPrintHelper.getExistFileds(field, rowDataDecimalFieldKeys);

            // 格式化金额
            fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
            timeFormat = FormatFactory.get(FormatTypes.Date).getFormat(fobj);

            // 是否显示数量、当前币别
            boolean showqty = filter.getBoolean("showqty");
            String basecurrency = filter.getString(CURRENCY_HEAD);

            // When the report currency filter is the base currency, foreign amounts are skipped
            // and only local amounts print.
            boolean noForAmount = CURRENCY_LOCAL.equals(basecurrency);
            // 序号
            int temp = 1;
            Map<String, Tuple2<String, String>> comAssistProp = new HashMap<>(2);
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            for (DynamicObject rowData : ds) {
                DataRowSet printRow = new DataRowSet();

                // 序号
                printRow.add(SEQ, new TextField(String.valueOf(temp)));
                temp++;
                // 字符
                ReportPrintHelper.handleStringFields(rowData, printRow, rowDataStringFields);

                // 下拉框
                ReportPrintHelper.handleComboFields(rowData, printRow, rowDataStringFields);

                // 日期
                ReportPrintHelper.handleDateFields(rowData, printRow, timeFormat, rowDataDateFields);

                // 本位币字段
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_LOCAL, false,
                        rowDataAmountLocalFields);

                // 只显示本位币时，原币名称列留空
                if (noForAmount) {
                    if (field.contains(CURRENCY_FOR + ".name")) {
                        printRow.add(CURRENCY_FOR + ".name", new TextField(""));
                    }

                } else {
                    // 原币
                    ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_FOR, false,
                            rowDataAmountForFields);
                }

                // 汇率
                ReportPrintHelper.handleDecimalFields(rowData, printRow, fobj, false, rowDataDecimalFields);

                // 借贷方向
                ReportPrintHelper.handleDcFields(rowData, printRow, rowDataDcFields);

                // 数量字段
                if (showqty) {
                    // Quantity columns are filled only when the showqty filter is set; otherwise
                    // those cells stay absent from the row.
                    ReportPrintHelper.handleQtyFields(rowData, printRow, false, MEASUREUNITFIELD, fobj, rowDataQtyFields);
                }

                // 辅助核算项目
                comAssistFieldHandler(printRow, rowData, comAssistProp);

                // 加入结果行
                customDataRows.add(printRow);
            }
        }
    }

    /**
     * Writes each non-null comassist base-data value as its name text; rows with no value for a
     * field get no cell for it.
     */
    private void comAssistFieldHandler(DataRowSet printRow, DynamicObject row,
                                       Map<String, Tuple2<String, String>> flexProp) {
        if (comAssistColFields != null) {
            for (String field : comAssistColFields) {
                DynamicObject assgrp = row.getDynamicObject(field);
                if (assgrp != null) {
                    // flexProp lives for one page load, so each field's name and number property
                    // names are read from metadata once and reused for later rows.
                    Tuple2<String, String> tuple2 = flexProp.get(field);
                    if (tuple2 == null) {
                        BasedataEntityType entityType = (BasedataEntityType) assgrp.getDataEntityType();
                        String name = entityType.getNameProperty();
                        String number = entityType.getNumberProperty();
                        tuple2 = new Tuple2<>(name, number);
                        flexProp.put(field, tuple2);
                    }
                    // Only the name property (t1) is printed; the number property is stored but
                    // not read here.
                    printRow.add(field, new TextField(assgrp.getString(tuple2.t1)));
                }
            }
        }
    }

    /**
     * Runs for the main data source before afterLoadData and prepares the state that getAssistVal
     * and beforeOutputWidget read later.
     */
    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
        super.beforeLoadData(evt);
        PrtDataSource dataSource = evt.getDataSource();
        if (dataSource instanceof MainDataSource) {

            String pageId = ((MainDataSource) dataSource).getPageId();
            if (Objects.isNull(pageId)) {
                return;
            }
            // beforeOutputWidget has no page id of its own, so it takes this one from the thread
            // cache.
            ThreadCache.put(ACCOUNTBALANCE_PRINT_PAGEID_CACHE, pageId);

            FilterInfo filterInfo = getListModel(pageId).getReportQueryParam().getFilter();

            showcomassist = filterInfo.getBoolean("showcomassist");
            List<FilterItemInfo> filterItemInfos = filterInfo.getFlexFilterItems();
            // 批量获取核算项目属性
            List<String> flexFields = filterItemInfos.stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
            // All flex properties are fetched in one batch call and then looked up by filter item
            // name.
            Map<String, FlexProperty> flexInfoMap = FlexUtils.batchGetFlexProperty(flexFields.toArray(new String[0]));
            for (int i = 0; i < filterItemInfos.size(); i++) {
                String flexName = filterItemInfos.get(i).getPropName();
                // 判断核算项目是否为元数据基础资料辅助项目
                String valueSource = flexInfoMap.get(flexName).getValueSource();
                String nameProp = "name";
                if (StringUtils.isNotEmpty(valueSource)) {
                    // 核算项目对应的基础资料
                    BasedataEntityType entity = (BasedataEntityType) MetadataServiceHelper
                            .getDataEntityType(flexInfoMap.get(flexName).getValueSource());
                    // 基础资料名称
                    nameProp = entity.getNameProperty();
                }
                assgrpFieldNameProp.put(flexName, nameProp);
            }
        }
    }

    @Override
    public void beforeOutputWidget(BeforeOutputWidgetEvent e) {
        super.beforeOutputWidget(e);
        // Only the DataGrid widget gets extra columns, and only when the showcomassist filter is
        // on.
        if (e.getWidgetKey().equals("DataGrid")) {
            String pageId = (String) ThreadCache.get(ACCOUNTBALANCE_PRINT_PAGEID_CACHE);
            if (showcomassist) {
                createComAssistColumns((BeforeOutputGridEvent) e, pageId);
            }
        }
    }

    /**
     * Inserts one column per visible comassist base-data report column, starting at grid column 5
     * and splitting the remaining width evenly.
     */
    private void createComAssistColumns(BeforeOutputGridEvent e, String pageId) {
        ReportListModel model = getListModel(pageId);
        int rowCount = model.getRowCount();
        // All rows are fetched so that the row type's properties can be scanned;
        // addComAssistFieldPropertys also sets the field list loadCustomData uses.
        DynamicObjectCollection rows = model.getRowData(0, rowCount);
        addComAssistFieldPropertys(rows);// 从结果集缓存中获取到选中的辅助核算项目
        List<AbstractReportColumn> columns = model.getColumns();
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
        // Columns are inserted one after another, so with two assist fields they land at indexes 5
        // and 6.
        int curColIndex = 5;
        int totalWidth = e.getRightSpace();
        // No column is added when no comassist basedata column exists.
        if (assgrpFields.isEmpty()) {
            return;
        }
        // Integer division, so for example a right space of 100 shared by 3 fields gives 33 each
        // and leaves 1 unused.
        int width = totalWidth / assgrpFields.size();
        // 每个辅助核算项目增加一列
        for (String assgrpField : assgrpFields) {
            String itemName = colFieldAndNameMap.get(assgrpField);
            createDynamicColumn(e, curColIndex, assgrpField, itemName, width);
            curColIndex++;
        }
    }

    /**
     * The inserted column's first cell shows the caption and its third cell binds to the field in
     * reportlist; cell indexes follow the list order insertColumn returns.
     */
    private void createDynamicColumn(BeforeOutputGridEvent e, int colIndex, String assgrpField, String colTitle,
                                     int width) {
        List<PWGridCellBo> pwGridCellBos = e.insertColumn(colIndex, width);
        int i = 0;
        for (PWGridCellBo po : pwGridCellBos) {
            // 列标题
            if (i == 0) {
                po.setCellValue(colTitle);
            }
            // 第3行单元格
            if (i == 2) {
                po.setCellValue("reportlist", assgrpField);
            }
            i++;
        }
        // 合并第1、2行
        MergeBlock mb = MergeBlock.create(colIndex, colIndex, 0, 1);
        e.addMerge(mb);

    }

    /**
     * Recreates the list on each call, keeping only properties whose name starts with comassist
     * and that are base-data properties.
     */
    private void addComAssistFieldPropertys(DynamicObjectCollection ds) {
        this.comAssistColFields = new ArrayList<>(2);
        DataEntityPropertyCollection propertyCollection = ds.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : propertyCollection) {
            String fieldKey = property.getName();
            if (fieldKey.startsWith("comassist") && property instanceof BasedataProp) {
                this.comAssistColFields.add(fieldKey);
            }
        }
    }

    /**
     * Splits the result into pages: a new page starts whenever the account number, name and assist
     * text differ case-insensitively from the previous row.
     */
    @Override
    public void afterLoadData(AfterLoadDataEvent e) {
        super.afterLoadData(e);
        PrtDataSource dataSource = e.getDataSource();
        if (dataSource instanceof MainDataSource) {
            String pageId = ((MainDataSource) dataSource).getPageId();

            // 从缓存中获取list参数
            ReportListModel model = getListModel(pageId);
            if (model == null) {
                return;
            }

            Map<String, String> keyToCaption = getKeyToCaption(model);

            // At most the configured print limit of rows is read, so rows past it are neither
            // grouped nor printed.
            DynamicObjectCollection rowDatas = model.getRowData(0, ReportConfiguration.SUBSIDIARY_PRINT_LIMIT.getInt());

            Map<Integer, String> rowIndexsByPage = new HashMap<>(1);
            Map<Integer, String[]> pageToaccAndass = new HashMap<>(1);
            String tempStr = "";
            // key holds the first row number of the current group; it starts at 1 to match the
            // first row's fseq.
            int key = 1;
            List<DataRowSet> dataRows = new ArrayList<>(1);

            for (DynamicObject rowData : rowDatas) {

                String acctName = rowData.getString(rowDataStringFieldKeys[1]);
                String acctNumber = rowData.getString(rowDataStringFieldKeys[0]);

                String assistVal = getAssistVal(keyToCaption, rowData);

                String str = String.join("", acctNumber, acctName, assistVal);
                // Rows with no account and no assist text are skipped and never start a group.
                if (StringUtils.isBlank(str)) {
                    continue;
                }
                int rowNo = rowData.getInt(SEQ);
                // Worked trace: fseq 1–3 for one account and 4–5 for another yields page 1 → "0-3"
                // and page 4 → "3-5".
                if (!str.equalsIgnoreCase(tempStr)) {
                    // The range of the group now ending is stored the first time a different row
                    // appears; the check against rowNo stops an empty range when the very first
                    // row opens a group.
                    if (rowIndexsByPage.get(key) == null && key != rowNo) {
                        rowIndexsByPage.put(key, (key - 1) + "-" + (rowNo - 1));
                    }

                    DataRowSet dsRow = new DataRowSet();

                    // id
                    tempStr = str;
                    // fseq is taken as the row's one-based position, so key − 1 becomes the
                    // zero-based start passed to getRowData.
                    key = rowNo;
                    pageToaccAndass.put(key, new String[] { acctNumber + acctName, assistVal });
                    dsRow.add(headFieldKeys[0], new TextField(rowNo + ""));
                    dataRows.add(dsRow);
                }
            }
            e.setDataRowSets(dataRows);
            // The last group never meets a following different row, so its range is closed here at
            // the row count.
            if (rowDatas.size() > 0) {
                rowIndexsByPage.put(key, (key - 1) + "-" + rowDatas.size());
            }
            // Both maps are read back by loadCustomData through the pkId, which equals the main
            // row id set above.
            ThreadCache.put(rowDataCacheKey, rowIndexsByPage);
            ThreadCache.put(pageHeadCacheKey, pageToaccAndass);
        }
    }

    /**
     * Returns the view's list model bound to a print-specific page id, and submits a report query
     * when no cached result exists for that id.
     */
    private ReportListModel getListModel(String pageId) {
        ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            throw new KDBizException(ResManager.loadKDString("当前视图不存在，请刷新重试。", "SubsiDiaryRptPrintNew_0", "fi-gl-formplugin"));
        }
        ReportQueryParam queryParam = view.getQueryParam();
        ReportList list = view.getReportList();
        ReportListModel listModel = (ReportListModel) list.getReportModel();
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();

        Map<String, Object> map = queryParam.getCustomParam();
        // computeIfAbsent stores the new id in the custom parameters, so later calls for the same
        // view reuse the same print page id and cache entry.
        String printPageId = (String) map.computeIfAbsent("printPageId", k -> Uuid16.create().toString());
        ReportTaskResult reportTaskResult = reportCache.getReportTaskResult(printPageId, "reportlistap");
        // With no cached result, the query is resubmitted asynchronously using the print page id;
        // with one, the model is simply bound to it.
        if (reportTaskResult == null) {
            Object selectObj = map.get("selectObj");
            if (Objects.nonNull(selectObj)) {
                selectObj = SerializationUtils.deSerializeFromBase64((String) selectObj);
            }
            String exportFlag = (String) map.getOrDefault("exportFlag", "all");
            FilterInfo filter = queryParam.getFilter();
            // Any earlier exportexcel item is removed first, so the filter always holds exactly
            // one, set to exportFlag or "all" by default.
            List<FilterItemInfo> filterItems = filter.getFilterItems("exportexcel");
            if (Objects.isNull(filterItems)) {
                filter.addFilterItem("exportexcel", exportFlag, "=");
            } else {
                filterItems.clear();
                queryParam.getFilter().getFilterItems().removeIf(filterItemInfo -> "exportexcel".equals(filterItemInfo.getPropName()));
                filter.addFilterItem("exportexcel", exportFlag, "=");
            }
            // The query parameters are cached under the print page id before the task is
            // submitted.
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
     * Builds text such as "Dept：Sales；Project：P1" from caption–value pairs in keyToCaption order;
     * null or empty values are left out.
     */
    private String getAssistVal(Map<String, String> keyToCaption, DynamicObject rowData) {
        List<String> allAssistVal = new ArrayList<>(keyToCaption.size());
        for (Map.Entry<String, String> entry : keyToCaption.entrySet()) {
            StringBuilder sb = new StringBuilder(entry.getValue()).append("：");
            Object assistObj = rowData.get(entry.getKey());
            if (null != assistObj && assistObj instanceof DynamicObject) {
                DynamicObject assistDyn = (DynamicObject) assistObj;

                // 通过字段名拿核算项目的类型对应的字段名
                String flexField = entry.getKey();
                // Keys like "item.name" are reduced to the part before the first dot to find the
                // flex property.
                if (flexField.contains(".")) {
                    flexField = flexField.split("\\.")[0];
                }

                String displayType = FlexUtils.getFlexProperty(flexField).getDisplayStyle()
                        .getDisplayProperty().getValue();
                // 值为name、number、longNumber、fullName
                String displayFields = assgrpFieldNameProp.get(flexField);

                // Display style "4" shows longNumber and "5" shows fullName; any other style uses
                // the property stored in assgrpFieldNameProp.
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
     * Collects the visible columns between the first column and the accountnumber column as assist
     * columns, returned in descending key order so the text is stable.
     */
    private Map<String, String> getKeyToCaption(ReportListModel listModel) {
        List<AbstractReportColumn> listColumns = listModel.getColumns();

        // 取辅助核算
        Map<String, String> keyToCaption = new HashMap<>(listColumns.size());
        // Starts at index 1, so the first report column is never treated as an assist column.
        for (int i = 1; i < listColumns.size(); i++) {
            ReportColumn column = (ReportColumn) listColumns.get(i);
            String key = column.getFieldKey();
            if (column.isHide()) {
                continue;
            }
            // Stops at accountnumber; columns after it are not considered.
            if ("accountnumber".equals(key)) {
                break;
            }
            String caption = column.getCaption().getLocaleValue();
            keyToCaption.put(key, caption);

        }

        // HashMap无序，按照key倒序排序
        return keyToCaption.entrySet().stream().sorted((o1, o2) -> o2.getKey().compareTo(o1.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> newValue, LinkedHashMap::new));
    }

    /**
     * 获取配置中显示的字段并可筛选字段类型
     */
    private static List<String> getFieldByTpye(String type) {
        // The returned list always starts with the fixed defaults for the type, which keeps the
        // arrays callers pass to toArray as a lower bound.
        String[] arr;
        if (PrintFieldTypeEnum.DATE.getValue().equals(type)) {
            arr = rowDataDateFieldKeys;
        } else if (PrintFieldTypeEnum.AMOUNT.getValue().equals(type)) {
            arr = rowDataAmountForFieldKeys;
        } else {
            arr = rowDataStringFieldKeys;
        }
        List<String> list = new ArrayList<>(Arrays.asList(arr));
        // A configured field is added only if a field with the same key exists on gl_voucher;
        // unmatched keys are dropped.
        List<String> fieldConfigs = ReportFieldSettingUtil.getDisplayFieldConfigs("gl_rpt_subsidiaryledger");
        List<String> dateList = new ArrayList<>();
        List<String> amountList = new ArrayList<>();
        List<String> stringList = new ArrayList<>();
        MainEntityType voucherEntity =
                EntityMetadataCache.getDataEntityType("gl_voucher");
        // Fields are classed by their voucher property: DateTimeProp as date, AmountProp as
        // amount, and any other type as string.
        for (String field : fieldConfigs) {
            voucherEntity.getAllFields().entrySet().forEach(e -> {
                if (field.equals(e.getKey())) {
                    if (e.getValue() instanceof DateTimeProp) {
                        dateList.add(field);
                    } else if (e.getValue() instanceof AmountProp) {
                        amountList.add(field);
                    } else {
                        stringList.add(field);
                    }
                }
            });
        }
        if (PrintFieldTypeEnum.DATE.getValue().equals(type)) {
            list.addAll(dateList);
        } else if (PrintFieldTypeEnum.AMOUNT.getValue().equals(type)) {
            list.addAll(amountList);
        } else {
            list.addAll(stringList);
        }
        return list;
    }
}
