/*
 * Fills the print data for an assist balance report and adds columns to its print grid, using the
 * report list model found by page id. beforeLoadData stores the page id in ThreadCache, reads the
 * showcomassist flag and builds column captions for the assist values from the flex filter items.
 * beforeOutputWidget then adds the dynamic grid columns. While doing so it fills the instance
 * lists of assval and comassist field keys from the row type of the report data. loadCustomData
 * fills two data sources: one header row built from filter values, and one print row per report
 * row for "reportlistap". The list branch relies on those field lists, so it expects the grid
 * columns to have been built first.
 */
package kd.fi.gl.report.print;

import java.util.ArrayList;
import java.util.HashMap;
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
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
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
import kd.bos.util.StringUtils;
import kd.fi.gl.report.ReportPrintHelper;
import kd.fi.gl.util.FlexUtils;

/**
 * desc:辅助余额表新打印插件
 */
public class AssistBalanceRptPrintNewFormat extends AbstractPrintPlugin {

    // 本位币字段
    private static final String CURRENCYLOCALID = "currencylocalid";
    // 原币字段
    private static final String CURRENCYID = "currencyid";
    // 计量单位
    private static final String MEASUREUNIT = "measureunit";
    // 公共字段特殊处理：名称
    private static final String NAME = "name";
    // 页面id的cache key
    private static final String ASSISTBALANCE_PRINT_PAGEID_CACHE = "assistBalancePrintPageIdCache";
    /**
     * Holds two keys for each basedata-typed assval property of the report rows: first the key
     * with "_num" appended, then the plain key. The list is rebuilt by addAssgrpFieldPropertys
     * each time the grid columns are created.
     */
    private List<String> assgrpColFields;
    /**
     * Holds the keys of assval properties that are plain text. Their values are copied to the
     * print row as they are, not looked up as basedata.
     */
    private List<String> assgrpTxtColFields;
    // 参数需要加入基础资料的字段
    private static final String[] headBaseDataFieldKeys = {"orgview", "booktype", "periodtype", "startperiod", "endperiod", "accounttable", "currencyrpt"};
    // 参数需要加入基础资料的辅助计量的字段
    private static final String[] headMulBaseDataFieldKeys = {"measureunits"};
    // 表头币别字段
    private static final String CURRENCY_HEAD = "currency";
    // 所属组织
    private static final String PARENT_ORG = "parentorg";
    // 是否显示核算项目
    private boolean showcomassist = false;
    // 核算项目字段集合
    private List<String> comAssistColFields;
    // 辅助核算项目显示名称
    private Map<String, String> assgrpFieldName = new HashMap<>(8);
    /**
     * Runs once per custom data source. Only the "reporthead" and "reportlistap" names are
     * handled; any other data source is left unchanged.
     */
    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        // 获取不同的data source
        CustomDataSource dataSource = evt.getDataSource();

        // The page id ties this print job to the open report. When no list model is found for it,
        // no rows are added.
        String pageId = dataSource.getPageId();
        ReportListModel listModel = ReportPrintHelper.getListModel(pageId);
        if (listModel == null) {
            return;
        }

        // Both branches read the same report query parameters: the header takes its captions from
        // them, and the list uses them for currency and quantity display.
        ReportQueryParam param = listModel.getReportQueryParam();
        // 如果是打印表头信息，根据参数设置显示数据源和数据
        if ("reporthead".equals(dataSource.getDsName())) {
            FilterInfo filterInfo = param.getFilter();
            List<String> queryField = dataSource.getQueryField();
            List<DataRowSet> printRows = evt.getCustomDataRows();
            DataRowSet printRow = new DataRowSet();
            // 筛选有效字段
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(queryField, headBaseDataFieldKeys);
            String[] headMulBaseDataFields = ReportPrintHelper.getExistFileds(queryField, headMulBaseDataFieldKeys);
            //根据字段循环处理基础资料名称
            ReportPrintHelper.handleBaseDataFilterInfo(filterInfo, printRow, headBaseDataFields);
            // 处理多选的基础资料
            ReportPrintHelper.handleMulBaseDataFilterInfo(filterInfo, printRow, headMulBaseDataFields);
            // 处理币别
            ReportPrintHelper.handleCurrencyNameById(filterInfo, printRow, CURRENCY_HEAD);
            // 处理段落的多币别
            ReportPrintHelper.handleMulCur(filterInfo, printRow, queryField);
            // 处理所属组织
            getParentOrgName(filterInfo, printRow, PARENT_ORG);
            // The header data source always gets exactly one row, whatever filters are set.
            printRows.add(printRow);
        }else if ("reportlistap".equals(dataSource.getDsName())) {
            // Fetches every report row in one call, from index 0 up to the row count. An empty or
            // null result leaves the list data source with no rows.
            int count = listModel.getRowCount();
            DynamicObjectCollection ds = listModel.getRowData(0, count);
            if (ds == null || ds.isEmpty()) {
                return;
            }

            // When this filter flag is set, each row's unit of measure is printed by name further
            // down.
            boolean showqty = param.getFilter().getBoolean("showqty");
            List<String> queryField = dataSource.getQueryField();
            // 添加需要处理的辅助核算列表
            addAssgrpField(queryField);
            // 核算项目字段
            if (Objects.nonNull(comAssistColFields)) {
                // comAssistColFields is set only when createComAssistColumns ran, which happens
                // only when showcomassist is true. Otherwise no accounting-item keys are queried.
                queryField.addAll(comAssistColFields);
            }

            // The currency filter is "allcurrency", "basecurrency" or a currency id. For an id,
            // the currency name is loaded once here and reused for every row.
            String curStr = param.getFilter().getString("currency");
            String curFor = "";

            if (!"allcurrency".equals(curStr) && !"basecurrency".equals(curStr)) {
                DynamicObject curDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(curStr), "bd_currency");
                if (curDyn != null) {
                    curFor = curDyn.getString(NAME);
                }
            }

            List<DataRowSet> customDataRows = evt.getCustomDataRows();

            // Caches, per assval field, the name and number property keys of its basedata type.
            // The type is then inspected only once per field across all rows.
            Map<String, Tuple2<String, String>> flexProp = new HashMap<>(1);
            // A separate cache of the same kind, used for the comassist fields.
            Map<String, Tuple2<String, String>> comAssistProp = new HashMap<>(2);
            DataRowSetHelper dataRowSetHelper = new DataRowSetHelper();
            // 处理公共字段、基础资料字段和文本字段
            for (DynamicObject row : ds) {
                // Copies the queried fields into the print row. The handlers below then overwrite
                // the currency, assist and accounting-item entries with readable text.
                DataRowSet printRow = dataRowSetHelper.toDataRowSet(row, queryField);
                //处理币别
                currencyHandler(printRow, row, param, curFor);
                //处理辅助核算字段
                assgrpFieldHandler(printRow, row, flexProp);
                //处理核算项目
                comAssistFieldHandler(printRow, row, comAssistProp);

                if (showqty) {
                    DynamicObject measureunit = row.getDynamicObject("measureunit");
                    if (measureunit != null) {
                        // Replaces the unit of measure with its name. When the row has no unit,
                        // the copied value is kept.
                        printRow.put("measureunit", new TextField(measureunit.getString(NAME)));
                    }
                }

                customDataRows.add(printRow);
            }
        }
    }

    /**
     * For each comassist field that has a value in the row, prints the value of its name property.
     * Fields with no value keep whatever toDataRowSet put there.
     */
    private void comAssistFieldHandler(DataRowSet printRow, DynamicObject row, Map<String, Tuple2<String, String>> flexProp) {
        if (comAssistColFields != null) {
            for (String field : comAssistColFields) {
                DynamicObject assgrp = row.getDynamicObject(field);
                if (assgrp != null) {
                    Tuple2<String, String> tuple2 = flexProp.get(field);
                    if (tuple2 == null) {
                        BasedataEntityType entityType = (BasedataEntityType)assgrp.getDataEntityType();
                        String name = entityType.getNameProperty();
                        String number = entityType.getNumberProperty();
                        tuple2 = new Tuple2<>(name, number);
                        flexProp.put(field, tuple2);
                    }
                    printRow.put(field, new TextField(assgrp.getString(tuple2.t1)));
                }
            }
        }
    }

    /**
     * Changes the template's query field list in place. The added keys match the column keys
     * created in createAssgrpColumns, so each dynamic column finds its data.
     */
    private void addAssgrpField(List<String> queryField) {
        queryField.addAll(assgrpColFields);
        queryField.addAll(assgrpTxtColFields);
    }

    /**
     * Only the main data source is handled here. Its page id is stored in ThreadCache, where
     * beforeOutputWidget later looks it up.
     */
    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt){
        super.beforeLoadData(evt);
        PrtDataSource dataSource = evt.getDataSource();
        if (dataSource instanceof MainDataSource) {
            String pageId = ((MainDataSource) dataSource).getPageId();
            ReportListModel listModel = ReportPrintHelper.getListModel(pageId);
            if (listModel == null) {
                return;
            }
            // 缓存pageId，后续获取动态列使用
            ThreadCache.put(ASSISTBALANCE_PRINT_PAGEID_CACHE, pageId);
            FilterInfo filterInfo = listModel.getReportQueryParam().getFilter();
            // Stored on the instance so that beforeOutputWidget can decide whether to add
            // accounting-item columns.
            this.showcomassist = filterInfo.getBoolean("showcomassist");
            ReportQueryParam param = listModel.getReportQueryParam();
            List<FilterItemInfo> filterItemInfos = param.getFilter().getFlexFilterItems();
            // Collects the property names of all flex filter items so their flex properties can be
            // fetched in one batch call.
            List<String> flexFields = filterItemInfos.stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
            Map<String, FlexProperty> flexInfoMap = FlexUtils.batchGetFlexProperty(flexFields.toArray(new String[0]));

            for (int i = 0; i < filterItemInfos.size(); i++) {
                // The filter item at index i maps to column key "assval" for i = 0 and to "assval"
                // plus i otherwise. For example, three items give assval, assval1 and assval2. The
                // captions therefore follow the order of the filter items.
                String assValKey = i == 0 ? "assval" : "assval" + i;
                String flexName = filterItemInfos.get(i).getPropName();
                assgrpFieldName.put(assValKey, flexInfoMap.get(flexName).getName().getLocaleValue());
            }
        }
    }
    /**
     * Acts only on the "DataGrid" widget, and casts the event to the grid event to add columns to
     * it.
     */
    @Override
    public void beforeOutputWidget(BeforeOutputWidgetEvent e){
        super.beforeOutputWidget(e);
        if(e.getWidgetKey().equals("DataGrid")){
            // The page id is present only if beforeLoadData found a list model; without it no
            // columns are added.
            String pageId = (String)ThreadCache.get(ASSISTBALANCE_PRINT_PAGEID_CACHE);
            if (Objects.isNull(pageId)) {
                return;
            }
            // The accounting-item columns are collected first because their count is part of the
            // divisor that sets the shared column width.
            List<Tuple2<String, String>> comAssistFields = new ArrayList<>(8);
            // 是否显示核算项目
            if (this.showcomassist){
                // 创建核算项目动态列
                comAssistFields = createComAssistColumns(pageId);
            }
            List<String> assgrpList = new ArrayList<>(8);
            // Adds the assist columns starting at index 1 and returns the width of each column.
            // The same width is then used for the accounting-item columns. assgrpList is filled
            // with the code-and-name assist keys, and its size sets where the accounting-item
            // columns begin.
            int colWidth = createAssgrpColumns((BeforeOutputGridEvent)e, pageId,comAssistFields.size(),assgrpList);
            // 是否显示核算项目
            if (this.showcomassist){
                // 创建核算项目动态列
                createComAssistColumnsAndWidth((BeforeOutputGridEvent) e, colWidth, comAssistFields,assgrpList.size());
            }

        }
    }
    /**
     * 处理所属组织
     * @param filterInfo
     * @param printRow
     * @param parentOrg
     */
    private void getParentOrgName(FilterInfo filterInfo, DataRowSet printRow, String parentOrg) {
        // Reads the org id from the "parentOrg" common filter. The name is cached in ThreadCache
        // under a key built from that id, so later lookups of the same org in this thread reuse
        // it. An org that cannot be found gives an empty name.
        Object parentOrgId = filterInfo.getCommFilter("parentOrg").getValue();
        String orgName = (String) ThreadCache.get("AccBalanceRptPrint-getParentOrg-" + parentOrgId, () -> {
            // The filter value is turned into a Long through its string form before it is used as
            // the id filter.
            QFilter idFilter = new QFilter("id", "=", Long.valueOf(parentOrgId.toString()));
            DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "name", idFilter.toArray());
            if (orgDyn != null) {
                return orgDyn.getString(NAME);
            }
            return "";
        });

        printRow.put(parentOrg, new TextField(orgName));
    }

    /**
     * 核算项目列字段
     * @param pageId
     */
    private List<Tuple2<String, String>> createComAssistColumns(String pageId){
        // Returns key and caption pairs for report columns whose key starts with "comassist" and
        // whose type is basedata. As a side effect it resets comAssistColFields from the row type.
        // With no model it returns an empty list.
        ReportListModel model = ReportPrintHelper.getListModel(pageId);
        // <字段key,字段标题>
        List<Tuple2<String, String>> comAssistFields = new ArrayList<>(8);
        if (model == null) {
            return comAssistFields;
        }
        int rowCount = model.getRowCount();
        // The rows are read only so their dynamic object type can be used to find the comassist
        // properties.
        DynamicObjectCollection rows = model.getRowData(0, rowCount);
        // 核算项目字段
        addComAssistFieldPropertys(rows);
        List<AbstractReportColumn> columns = model.getColumns();
        for (AbstractReportColumn column : columns) {
            if (!(column instanceof ReportColumn)) {
                continue;
            }
            ReportColumn reportColumn = (ReportColumn) column;
            if (reportColumn.getFieldKey().startsWith("comassist") && "basedata".equals(reportColumn.getFieldType())) {
                comAssistFields.add(new Tuple2<>(reportColumn.getFieldKey(), reportColumn.getCaption().getLocaleValue()));
            }
        }
        return comAssistFields;
    }

    /**
     * 核算项目列字段及宽度
     * @param e
     * @param width
     * @param comAssistFields
     */
    private void createComAssistColumnsAndWidth(BeforeOutputGridEvent e, int width, List<Tuple2<String, String>> comAssistFields, int assgrpSize){
        // Starts after the assist code and name pairs. For example, with two such assist fields
        // the first accounting-item column goes at index 9, and the ones after it at 10, 11 and so
        // on.
        int curColIndex = assgrpSize * 2 + 5;
        for(Tuple2<String, String> comAssistField: comAssistFields){
            ReportPrintHelper.createDynamicColumn(e, curColIndex, comAssistField.t1, comAssistField.t2, width, "reportlistap");
            curColIndex++;
        }
    }


    /**
     * Also refreshes assgrpColFields and assgrpTxtColFields from the row type. loadCustomData
     * depends on these lists.
     */
    private int createAssgrpColumns(BeforeOutputGridEvent e, String pageId, int comAssistSize, List<String> assgrpFields){
        ReportListModel model = ReportPrintHelper.getListModel(pageId);
        int rowCount = model.getRowCount();
        DynamicObjectCollection rows = model.getRowData(0, rowCount);
        // 辅助核算项目字段
        addAssgrpFieldPropertys(rows);

        List<AbstractReportColumn> columns = model.getColumns();
        Map<String, String> assistTextMap = new HashMap<>(1);
        for (AbstractReportColumn column : columns) {
            if (!(column instanceof ReportColumn)) {
                continue;
            }
            ReportColumn reportColumn = (ReportColumn) column;
            // Of the assval columns, basedata and assistant types each get a code column and a
            // name column, and text types get one column. Columns of any other type get no dynamic
            // column.
            if (reportColumn.getFieldKey().startsWith("assval")) {
                if ("basedata".equals(reportColumn.getFieldType())) {
                    assgrpFields.add(reportColumn.getFieldKey());
                    continue;
                }
                if ("assistant".equals(reportColumn.getFieldType())) {
                    assgrpFields.add(reportColumn.getFieldKey());
                    continue;
                }
                if ("text".equals(reportColumn.getFieldType())) {
                    assistTextMap.put(reportColumn.getFieldKey(), reportColumn.getCaption().getLocaleValue());
                    continue;
                }
            }
        }
        int curColIndex = 1;
        int totalWidth = e.getRightSpace();
        // Divides the space on the right evenly among all new columns, using integer division. For
        // example, a right space of 900 with two code-and-name fields, one text field and one
        // accounting item gives 900 / (4 + 1 + 1) = 150.
        int width = totalWidth / (assgrpFields.size() * 2 + assistTextMap.size() + comAssistSize);
        for(String assgrpField: assgrpFields){
            // With no caption from beforeLoadData, generic resource captions are used for both
            // columns. Otherwise the code caption is the resource format filled in with the item
            // name.
            String itemName = assgrpFieldName.get(assgrpField);
            String itemCode = ResManager.loadKDString("项目编码", "AssistBalanceRptPrint_0", "fi-gl-formplugin", new Object[0]);
            if (StringUtils.isEmpty(itemName)) {
                itemName = ResManager.loadKDString("项目名称", "AssistBalanceRptPrint_1", "fi-gl-formplugin", new Object[0]);
            } else {
                itemCode = String.format(ResManager.loadKDString("%s编码", "AssistBalanceRptPrintNew_0", "fi-gl-formplugin", new Object[0]), itemName);
            }
            // The code column uses the key with "_num" appended and sits just before the name
            // column of the same field.
            ReportPrintHelper.createDynamicColumn(e, curColIndex, assgrpField + "_num", itemCode, width, "reportlistap");
            curColIndex++;
            ReportPrintHelper.createDynamicColumn(e, curColIndex, assgrpField, itemName, width, "reportlistap");
            curColIndex++;
        }
        // Text columns come after all code and name pairs. Their order among themselves follows
        // HashMap iteration, so it is not fixed.
        for (Map.Entry<String, String>  entry : assistTextMap.entrySet()) {
            ReportPrintHelper.createDynamicColumn(e, curColIndex, entry.getKey(), entry.getValue(), width, "reportlistap");
            curColIndex++;
        }
        return width;
    }

    /**
     * 添加核算项目字段
     * @param ds
     */
    private void addComAssistFieldPropertys(DynamicObjectCollection ds) {
        // Rebuilt on every call, and it keeps only comassist properties of basedata type.
        comAssistColFields = new ArrayList<>(2);
        DataEntityPropertyCollection propertyCollection = ds.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : propertyCollection) {
            String fieldKey = property.getName();
            if (fieldKey.startsWith("comassist")) {
                if (property instanceof BasedataProp) {
                    comAssistColFields.add(fieldKey);
                }
            }
        }
    }

    /**
     * 处理本位币、原币
     * @param printRow
     * @param row
     * @param param
     * @param currencyFor
     */
    public void currencyHandler(DataRowSet printRow, DynamicObject row, ReportQueryParam param , String currencyFor){
        // 币别过滤条件
        String curStr = param.getFilter().getString("currency");
        // The name defaults to empty, so a row with no currency prints a blank.
        String curName = "";
        // For "allcurrency" the row's original currency is printed, and for "basecurrency" its
        // local currency. For a specific currency the name loaded earlier is used. The result is
        // always written under the currencyid key, whichever case applies.
        if ("allcurrency".equals(curStr)) {
            //原币
            DynamicObject curDyn = row.getDynamicObject(CURRENCYID);
            if (curDyn != null) {
                curName = curDyn.getString(NAME);
            }

        } else if ("basecurrency".equals(curStr)) {
            //本位币
            DynamicObject curDyn = row.getDynamicObject(CURRENCYLOCALID);
            if (curDyn != null) {
                curName = curDyn.getString(NAME);
            }

        } else {
            //指定币别
            curName = currencyFor;
        }
        printRow.put(CURRENCYID, new TextField(curName));
    }
    /**
     * Writes the string value of each given field into the print row as text.
     */
    private void commonFieldHandler(DataRowSet printRow, DynamicObject row, List<String> commonColFields) {
        for (String field : commonColFields) {
            printRow.put(field, new TextField(row.getString(field)));
        }
    }

    private void assgrpFieldHandler(DataRowSet printRow, DynamicObject row, Map<String, Tuple2<String, String>> flexProp) {
        if (assgrpColFields != null) {
            for (String field : assgrpColFields) {
                boolean isNumber = false;
                // A "_num" key is cut back by its four characters to read the same basedata value.
                // For example, "assval1_num" reads assval1 and prints its number property under
                // "assval1_num". The plain key prints the name property.
                if (field.endsWith("_num")) {
                    field = field.substring(0, field.length() - 4);
                    isNumber = true;
                }
                DynamicObject assgrp = row.getDynamicObject(field);
                if (assgrp != null) {
                    // The cache is keyed by the shortened key, so the code entry and the name
                    // entry of a field share one type lookup.
                    Tuple2<String, String> tuple2 = flexProp.get(field);
                    if (tuple2 == null) {
                        BasedataEntityType entityType = (BasedataEntityType)assgrp.getDataEntityType();
                        String name = entityType.getNameProperty();
                        String number = entityType.getNumberProperty();
                        tuple2 = new Tuple2<>(name, number);
                        flexProp.put(field, tuple2);
                    }
                    if (isNumber) {
                        printRow.put(field + "_num", new TextField(assgrp.getString(tuple2.t2)));
                    } else {
                        printRow.put(field, new TextField(assgrp.getString(tuple2.t1)));
                    }
                }
            }
        }

        // Text-typed assist values are copied as plain strings.
        if (assgrpTxtColFields != null) {
            for (String field : assgrpTxtColFields) {
                printRow.put(field, new TextField(row.getString(field)));
            }
        }
    }
    /**
     * Builds a new list with the keys fseq, number and name on each call.
     */
    private List<String> getCommonFields() {
        List<String> fields = new ArrayList<>();
        fields.add("fseq");
        fields.add("number");
        fields.add("name");
        return fields;
    }

    /**
     * For each assval property of the row type, basedata ones add the "_num" key and then the
     * plain key, and text ones go to the text list. For example, properties assval (basedata) and
     * assval1 (text) give [assval_num, assval] and [assval1].
     */
    private void addAssgrpFieldPropertys(DynamicObjectCollection ds) {
        assgrpColFields = new ArrayList<>(2);
        assgrpTxtColFields = new ArrayList<>(1);
        DataEntityPropertyCollection propertyCollection = ds.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : propertyCollection) {
            String fieldKey = property.getName();
            if (fieldKey.startsWith("assval")) {
                if (property instanceof BasedataProp) {
                    assgrpColFields.add(fieldKey + "_num");
                    assgrpColFields.add(fieldKey);
                }
                if (property instanceof TextProp) {
                    assgrpTxtColFields.add(fieldKey);
                }

            }
        }
    }

}
