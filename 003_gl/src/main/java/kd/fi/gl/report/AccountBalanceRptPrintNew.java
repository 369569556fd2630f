/*
 * Fills the account balance report's print data sources from the open report view and can add grid
 * columns for "comassist" basedata fields. beforeLoadData runs for the main data source: it finds
 * the report model for the page, stores the page id in ThreadCache and reads the showcomassist
 * flag. For the "DataGrid" widget, when that flag is set, beforeOutputWidget reloads the rows and
 * columns, records the comassist field keys in assgrpColFields and inserts one column per key.
 * loadCustomData builds one head row from the filter, or one print row per report row. Instance
 * fields set by one callback (parentOrgId, nameCtrlDate, assgrpColFields) are read by later
 * callbacks on the same instance.
 */
package kd.fi.gl.report;

import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;

public class AccountBalanceRptPrintNew extends AbstractPrintPlugin {

    private static final Log log = LogFactory.getLog(AccountBalanceRptPrintNew.class);

    /**
     * Key under which beforeLoadData leaves the page id in ThreadCache so that beforeOutputWidget,
     * whose event carries no page id, can find the same report model.
     */
    private static final String ACCOUNTBALANCE_PRINT_PAGEID_CACHE = "accountBalancePrintPageIdCache";

    /**
     * 科目余额导出添加辅助核算列
     */
    private List<String> assgrpColFields;
    /**
     * Set from the "showcomassist" filter in beforeLoadData; when it is false, beforeOutputWidget
     * inserts no assist columns.
     */
    private boolean showcomassist = false;
    private static final String BOS_ORG = "bos_org";

    /**
     * 需要打印的字符串字段，映射report属性
     */
    private static final String[] rowDataStringFieldKeys = new String[] { "fseq", "number.number", "name",
            "currencylocalid.name", "curfor.name", "currencyrptid.name", "orgid.name", "measureunit.name" };

    /**
     * 需要打印的辅助项字段，映射report属性
     */
    private static final String[] rowDataFlexFieldKeys = new String[] { "assgrp" };

    /**
     * 需要打印的本币金额字段，映射report属性
     */
    private static final String[] rowDataAmountLocalFieldKeys =
            new String[] { "yearbdebitlocal", "begindebitlocal", "debitlocal", "yeardebitlocal", "enddebitlocal",
                    "yearbcreditlocal", "begincreditlocal", "creditlocal", "yearcreditlocal", "endcreditlocal" };

    /**
     * 需要打印的原币金额字段，映射report属性
     */
    private static final String[] rowDataAmountForFieldKeys =
            new String[] { "yearbdebitfor", "begindebitfor", "debitfor", "yeardebitfor", "enddebitfor", "yearbcreditfor",
                    "begincreditfor", "creditfor", "yearcreditfor", "endcreditfor" };

    /**
     * 需要打印的本位币金额字段，映射report属性
     */
    private static final String[] rowDataAmountRptFieldKeys =
            new String[] { "yearbdebitrpt", "begindebitrpt", "debitrpt", "yeardebitrpt", "enddebitrpt",
                    "yearbcreditrpt", "begincreditrpt", "creditrpt", "yearcreditrpt", "endcreditrpt" };

    /**
     * 需要打印的数量字段，映射report属性
     */
    private static final String[] rowDataQtyFieldKeys = new String[] { "yearbdebitqty", "begindebitqty", "debitqty",
            "yeardebitqty", "enddebitqty", "yearbcreditqty", "begincreditqty", "creditqty", "yearcreditqty",
            "endcreditqty" };

    /**
     * 需要打印的基础资料字段，映射report属性
     */
    private static final String[] headBaseDataFieldKeys =
            new String[] { "orgview", "booktype", "periodtype", "startperiod", "endperiod", "accounttable",
                    "currencyrpt" };

    private static final String CURRENCY_HEAD = "currency";
    private static final String CURRENCY_LOCAL = "currencylocalid";
    private static final String CURRENCY_FOR = "curfor";
    private static final String CURRENCY_RPT = "currencyrptid";
    private static final String MEASUREUNITFIELD = "measureunit";
    private static final String CURRENCYID = "currencyid";

    private static final String PARENT_ORG = "parentorg";

    /**
     * Both fields are set by getParentOrgName during the head load, and the list branch later
     * passes them to the flex-to-string conversion.
     */
    private Date nameCtrlDate;
    private Long parentOrgId;

    /**
     * 本地数据格式
     */
    private FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
    /**
     * 日期格式化
     */
    private Format timeFormat = FormatFactory.get(FormatTypes.Date).getFormat(fobj);

    /**
     * Created anew on each list load, and only when enableBOSFormatter is true; while non-null it
     * overwrites every row's assgrp cell.
     */
    private FlexPrintFormatter flexPrintFormatter = null;

    /**
     * Read once per plugin instance from a bill parameter, with "true" passed as the default
     * value.
     */
    private final Boolean enableBOSFormatter = Boolean.parseBoolean(BillParamUtil.getBillParamValue("83bfebc8000017ac",
            "fi.gl.report.print.enablebosflexformatter", Boolean.TRUE.toString()));

    /**
     * Handles the two custom sources: "reporthead" gets a single row of filter values, and
     * "reportlist" gets one row per model row, in model order.
     */
    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();// 报表页面id
        // A null model means the page is not an open ReportView, so nothing is added to either
        // data source.
        ReportListModel listModel =getListModel(pageId);
        if(listModel ==null){
            return;
        }
        ReportQueryParam reportQueryParam = listModel.getReportQueryParam();// 获取查询条件
        FilterInfo filter = reportQueryParam.getFilter();
        // 表头数据
        if ("reporthead".equals(dataSource.getDsName())) {
            List<String> queryField = dataSource.getQueryField();
            List<DataRowSet> printRowDataList = evt.getCustomDataRows();// 自定义打印行数据
            DynamicObjectType customDT = new DynamicObjectType();
            // Only the head keys that the template actually queries are registered and filled.
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(queryField, headBaseDataFieldKeys);
            ReportPrintHelper.registerStringProperty(customDT, headBaseDataFields);
            // 本位币、上级组织
            ReportPrintHelper.registerStringProperty(customDT, CURRENCY_HEAD, PARENT_ORG);
            DataRowSet printDyn = new DataRowSet();

            // 基础资料
            ReportPrintHelper.handleBaseDataFilterInfo(filter, printDyn, headBaseDataFields);
            // 本位币特殊处理
            ReportPrintHelper.handleCurrencyNameById(filter, printDyn, CURRENCY_HEAD);
            // 是否双本位币
            ReportPrintHelper.handleMulCur(filter, printDyn, queryField);
            // 上级组织
            getParentOrgName(filter, printDyn, PARENT_ORG);
            // The head source always receives exactly one row.
            printRowDataList.add(printDyn);
        } else if ("reportlist".equals(dataSource.getDsName())) {
            // 数据集数据
            int rowCount = listModel.getRowCount();
            // Fetches every row in one call, from index 0 through rowCount; the last one is
            // treated as the total row below.
            DynamicObjectCollection ds = listModel.getRowData(0, rowCount);
            if (ds == null || ds.isEmpty()) {
                return;
            }

            if (enableBOSFormatter) {
                flexPrintFormatter = new FlexPrintFormatter(listModel,ds);
            }

            DynamicObjectType customDt = new DynamicObjectType("reportlist");
            List<String> queryField = evt.getDataSource().getQueryField();
            String[] rowDataStringFields = ReportPrintHelper.getExistFileds(queryField, rowDataStringFieldKeys);
            String[] rowDataFlexFields = ReportPrintHelper.getExistFileds(queryField, rowDataFlexFieldKeys);
            String[] rowDataAmountForFields = ReportPrintHelper.getExistFileds(queryField, rowDataAmountForFieldKeys);

            String[] rowDataAmountLocalFields = ReportPrintHelper.getExistFileds(queryField, rowDataAmountLocalFieldKeys);
            String[] rowDataAmountRptFields = ReportPrintHelper.getExistFileds(queryField, rowDataAmountRptFieldKeys);
            String[] rowDataQtyFields = ReportPrintHelper.getExistFileds(queryField, rowDataQtyFieldKeys);
            ReportPrintHelper.registerStringProperty(customDt, rowDataAmountLocalFields, rowDataAmountForFields,
                    rowDataAmountRptFields, rowDataStringFields, rowDataFlexFields, rowDataQtyFields);

            // Appends the comassist keys collected in createAssgrpColumns to the data source's own
            // query field list, so the inserted grid columns can bind to them; this happens only
            // if that callback ran first.
            if(Objects.nonNull(assgrpColFields)){
                queryField.addAll(assgrpColFields);
            }

            boolean isShowAssgrp = filter.getBoolean("showassist");
            boolean showrpt = filter.getBoolean("showrpt");
            boolean showqty = filter.getBoolean("showqty");
            // Collects assist values from all rows so that they can be converted to text in one
            // batch after the loop.
            Set<String> hgValueSet = new HashSet<>(ds.size());
            List<DataRowSet> dataRows = evt.getCustomDataRows();// 自定义打印行数据

            // Per-load cache of each comassist field's basedata name and number properties, filled
            // on first use by assgrpFieldHandler.
            Map<String, Tuple2<String, String>> flexProp = new HashMap<>(1);

            for (DynamicObject rowData : ds) {
                DataRowSet printRow = new DataRowSet();
                // 打印字符串字段(会计主体、编号、名称)
                ReportPrintHelper.handleStringFields(rowData, printRow, rowDataStringFields);
                // 处理合计行
                if (rowData.getInt("fseq") == rowCount) {
                    printRow.add("name", new TextField(
                            ResManager.loadKDString("合计", "AccBalanceRptPrint_0", "fi-gl-formplugin")));
                }
                // 本币金额字段
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_LOCAL, false,
                        rowDataAmountLocalFields);
                // 原币金额字段
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_FOR, false, rowDataAmountForFields);
                // 是否勾选双本位币
                if (showrpt) {
                    // 本位币金额字段
                    ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_RPT, false, rowDataAmountRptFields);
                }
                // 是否勾选数量
                if (showqty) {
                    // 数量字段
                    ReportPrintHelper.handleQtyFields(rowData, printRow, false, MEASUREUNITFIELD, fobj, rowDataQtyFields);
                }
                // 是否勾选辅助项自成列
                if (isShowAssgrp) {
                    ReportPrintHelper.handleFlexFields(rowData, printRow, hgValueSet, rowDataFlexFields);
                }

                assgrpFieldHandler(printRow, rowData, flexProp);

                // Uses put after the other handlers, so the formatter's text replaces any assgrp
                // value already placed in the row.
                if(flexPrintFormatter != null){
                    printRow.put("assgrp",new TextField(flexPrintFormatter.getFlexString(rowData)));
                }

                dataRows.add(printRow);// 未自行构建 printRow 时，需要最后 add 到打印行数据集中。
            }
            // Converts all collected assist values in one batch, keyed by the single name control
            // date of the end period; skipped when the BOS formatter has already produced the
            // text.
            if (isShowAssgrp) {
                Map<Date, Set<String>> bookedDateHgMap = new HashMap<>(64);
                bookedDateHgMap.put(nameCtrlDate, hgValueSet);
                if(!enableBOSFormatter){
                    ReportPrintHelper.handleFlexIntoToStrNew(parentOrgId, dataRows, timeFormat, bookedDateHgMap, rowDataFlexFields);
                }
            }
        }
    }

    /**
     * For each comassist field with a value, prints the name property of the referenced basedata;
     * rows where the field is null get no cell for it.
     */
    private void assgrpFieldHandler(DataRowSet printRow, DynamicObject row, Map<String, Tuple2<String, String>> flexProp) {
        if(assgrpColFields !=null){
            for (String field : assgrpColFields) {
                DynamicObject assgrp = row.getDynamicObject(field);
                if (assgrp != null) {
                    Tuple2<String, String> tuple2 = flexProp.get(field);
                    if(tuple2 == null){
                        // The entity type's name and number property keys are resolved once per
                        // field and reused from flexProp for later rows; t1 holds the name key
                        // that is printed.
                        BasedataEntityType entityType = (BasedataEntityType) assgrp.getDataEntityType();
                        String name = entityType.getNameProperty();
                        String number = entityType.getNumberProperty();
                        tuple2 = new Tuple2(name,number);
                        flexProp.put(field,tuple2);
                    }
                    printRow.add(field, new TextField(assgrp.getString(tuple2.t1)));
                }
            }
        }
    }

    /**
     * Returns null unless the session view for the page id exists and is a ReportView.
     */
    private ReportListModel getListModel(String pageId) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view != null && view instanceof ReportView) {
            ReportView reportView = (ReportView) view;
            ReportList list = reportView.getReportList();
            ReportListModel listModel = (ReportListModel) list.getReportModel();
            return listModel;
        }
        return null;
    }

    /***
     * 获取上级组织
     */
    private void getParentOrgName(FilterInfo filterInfo, DataRowSet printDyn, String parentOrg) {
        // Also stores the parent org id and the end period's end date in fields that the list
        // branch uses later.
        parentOrgId = Long.valueOf(filterInfo.getCommFilter("parentOrg").getValue().toString());
        Long endperiod = filterInfo.getLong("endperiod");
        // Builds a period map for the single period endperiod to endperiod; that period's end date
        // becomes the name control date for assist values.
        Map<Long, SubsidiaryPeriod> periodMap = SubsidiaryReportDatasetBuilder.initPeriodMap(endperiod, endperiod);
        nameCtrlDate = periodMap.get(endperiod).getEnddate();
        // Caches the name per org id in ThreadCache, so repeated lookups within the same thread
        // reuse it; an org that is not found prints as an empty string.
        String orgName = (String) ThreadCache.get("AccBalanceRptPrint-getParentOrg-" + parentOrgId, () -> {
            QFilter idFilter = new QFilter("id", "=", Long.valueOf(parentOrgId.toString()));
            DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG, "name", idFilter.toArray());
            if (orgDyn != null) {
                return orgDyn.getString("name");
            }
            return "";
        });
        printDyn.add(parentOrg, new TextField(orgName));
    }

    /**
     * Runs only for the main data source; it prepares the page id and the assist-column flag for
     * beforeOutputWidget.
     */
    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
        super.beforeLoadData(evt);
        PrtDataSource dataSource = evt.getDataSource();
        if (dataSource instanceof MainDataSource) {
            String pageId = ((MainDataSource)dataSource).getPageId();
            ReportListModel model = getListModel(pageId);
            if(model == null){
                return;
            }
            // Stored only after a model is found, so beforeOutputWidget's later lookup fails
            // quietly when the page is not a report view.
            ThreadCache.put(ACCOUNTBALANCE_PRINT_PAGEID_CACHE, pageId);
            FilterInfo filterInfo = model.getReportQueryParam().getFilter();
            showcomassist = filterInfo.getBoolean("showcomassist");
        }
    }

    @Override
    public void beforeOutputWidget(BeforeOutputWidgetEvent e) {
        super.beforeOutputWidget(e);
        // Only the grid widget is changed, and the event is then cast to BeforeOutputGridEvent to
        // insert columns.
        if (e.getWidgetKey().equals("DataGrid")) {
            String pageId = (String) ThreadCache.get(ACCOUNTBALANCE_PRINT_PAGEID_CACHE);
            if (showcomassist) {
                createAssgrpColumns((BeforeOutputGridEvent) e,pageId);
            }
        }
    }

    /**
     * Finds the report's comassist basedata columns and inserts one print column per field, next
     * to each other, splitting the grid's remaining width between them.
     */
    private void createAssgrpColumns(BeforeOutputGridEvent e ,String pageId) {
        ReportListModel model = getListModel(pageId);
        if(model == null){
            return;
        }
        int rowCount = model.getRowCount();
        DynamicObjectCollection rows = model.getRowData(0, rowCount);
        // Must run before the column loop returns early, because it also fills assgrpColFields,
        // which loadCustomData relies on.
        addAssgrpFieldPropertys(rows);
        List<AbstractReportColumn> columns = model.getColumns();
        Map<String, String> colFieldAndNameMap = new HashMap<>(1);
        List<String> assgrpFields = new ArrayList<>(2);
        for (AbstractReportColumn column : columns) {
            if(!(column instanceof  ReportColumn)){
                continue;
            }
            ReportColumn reportColumn = (ReportColumn) column;
            // Only ReportColumn entries whose key starts with "comassist" and whose type is
            // "basedata" are kept, in the model's column order.
            if(reportColumn.getFieldKey().startsWith("comassist") && "basedata".equals(reportColumn.getFieldType())  ){
                assgrpFields.add(reportColumn.getFieldKey());
                colFieldAndNameMap.put(reportColumn.getFieldKey(),reportColumn.getCaption().getLocaleValue());
            }
        }
        if (assgrpFields.isEmpty()) {
            return;
        }
        // The first inserted column goes at grid index 4, and each further field follows at the
        // next index.
        int curColIndex = 4;
        int totalWidth = e.getRightSpace();
        // Integer division splits the right space evenly: with 300 and three fields each column is
        // 100 wide, and with 301 the extra unit is dropped.
        int width = totalWidth/assgrpFields.size();
        for(String assgrpField : assgrpFields){
            String itemName = colFieldAndNameMap.get(assgrpField);
            createDynamicColumn(e,curColIndex,assgrpField,itemName,width);
            curColIndex++;
        }
    }

    /**
     * Takes the keys from the row type's properties rather than the columns, so they match fields
     * that exist on every row; the list is rebuilt on each call.
     */
    private void addAssgrpFieldPropertys(DynamicObjectCollection ds) {
        assgrpColFields = new ArrayList<>(2);
        DataEntityPropertyCollection propertyCollection = ds.getDynamicObjectType().getProperties();
        for(IDataEntityProperty property :propertyCollection){
            String fieldKey = property.getName();
            if(fieldKey.startsWith("comassist") && property instanceof BasedataProp){
                assgrpColFields.add(fieldKey);
            }
        }
    }

    /**
     * Inserts one grid column, sets its header text, binds its data cell to the reportlist field,
     * and then merges the header cells.
     */
    private void createDynamicColumn(BeforeOutputGridEvent e,int colIndex,String assgrpField ,String colTitle,int width) {
        List<PWGridCellBo> pwGridCellBos = e.insertColumn(colIndex, width, true);
        int i =0;
        // The returned cells are walked by position: cell 0 takes the caption, and cell 2 becomes
        // the data cell bound to the reportlist field.
        for (PWGridCellBo po:pwGridCellBos ){
            if(i ==0){
                po.setCellValue(colTitle);
            }
            if(i ==2){
                po.setCellValue("reportlist",assgrpField);
            }
            i++;
        }
        // Merges cells 0 and 1 of the new column, so the caption fills the header area instead of
        // leaving an empty cell under it.
        MergeBlock mb = MergeBlock.create(colIndex, colIndex, 0, 1);
        //合并单元格
        e.addMerge(mb);
    }

}
