/*
 * Fills a print-center template for an assist balance report using the data of the report view
 * that is still open. beforeLoadData finds the report model through the main data source's page id
 * and puts that id in ThreadCache. It also reads the showcomassist flag and maps each flex filter
 * item to an assval column caption. beforeOutputWidget reads the page id back and inserts grid
 * columns for the assist items, text assist fields and common assist fields. While doing so it
 * fills assgrpColFields, assgrpTxtColFields and comAssistColFields from the row data type.
 * loadCustomData then builds the "reporthead" row from the filter, and one formatted row per
 * report row for "reportlistap". That second branch reads assgrpColFields and assgrpTxtColFields,
 * which are set only inside createAssgrpColumns, so the grid widget must be output before that
 * data source loads.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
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
import kd.bos.util.StringUtils;
import kd.fi.gl.util.FlexUtils;

public class AssistBalanceRptPrintNew extends AbstractPrintPlugin {

    private static final String CURRENCYLOCALID = "currencylocalid";
    private static final String CURRENCYID = "currencyid";
    private static final String MEASUREUNIT = "measureunit";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String ASSISTBALANCE_PRINT_PAGEID_CACHE = "assistBalancePrintPageIdCache";
    /**
     * User format settings loaded once per plugin instance; amountFieldHandler overwrites its
     * currency symbol and minimum fraction digits before every use, so they always reflect the
     * last currency that was formatted.
     */
    private FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));

    /**
     * For each basedata property whose name starts with assval, holds "<key>_num" followed by
     * "<key>", so one source field feeds a code column and a name column; rebuilt by
     * addAssgrpFieldPropertys.
     */
    private List<String> assgrpColFields;
    /**
     * Text properties whose name starts with assval, printed as raw strings without any basedata
     * lookup.
     */
    private List<String> assgrpTxtColFields;
    // 报表头：需要转化名称的 基础资料字段集合
    private static final String[] headBaseDataFieldKeys = new String[] { "orgview", "booktype", "periodtype",
            "startperiod", "endperiod", "accounttable", "currencyrpt" };
    // 报表头：需要转化名称的 多选基础资料字段集合
    private static final String[] headMulBaseDataFieldKeys = new String[] { "measureunits" };
    private static final String CURRENCY_HEAD = "currency";
    private static final String PARENT_ORG = "parentorg";
    /**
     * Set from the filter in beforeLoadData and read in beforeOutputWidget to decide whether
     * common assist columns are built.
     */
    private boolean showcomassist = false;
    /**
     * Stays null unless createComAssistColumns ran, which happens only when showcomassist is true;
     * readers therefore check for null first.
     */
    private List<String>    comAssistColFields;
    /**
     * Maps assval, assval1, assval2 … to the display name of the flex filter item at the same
     * position, used as column captions.
     */
    private Map<String, String> assgrpFieldName = new HashMap<String, String>(8);

    /**
     * Runs once per custom data source; the two names handled here are "reporthead" and
     * "reportlistap", and any other name is left with only what the parent class adds.
     */
    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {

        super.loadCustomData(evt);

        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        // Null when the report page is no longer open in the session, in which case no rows are
        // added.
        ReportListModel listModel = this.getListModel(pageId);
        if (listModel == null) {
            return;
        }
        ReportQueryParam param = listModel.getReportQueryParam();
        // 报表头：将过滤条件中的 基础资料字段 和 多选基础资料字段 转换为名称
        if ("reporthead".equals(dataSource.getDsName())) {
            FilterInfo filterInfo = param.getFilter();
            List<String> queryField = dataSource.getQueryField();
            List<DataRowSet> printRows = evt.getCustomDataRows();
            DataRowSet printRow = new DataRowSet();
            // Only the head fields the template actually queries are converted, so unused keys
            // cost no lookups.
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(queryField, headBaseDataFieldKeys);
            String[] headMulBaseDataFields = ReportPrintHelper.getExistFileds(queryField, headMulBaseDataFieldKeys);
            ReportPrintHelper.handleBaseDataFilterInfo(filterInfo, printRow, headBaseDataFields);
            ReportPrintHelper.handleMulBaseDataFilterInfo(filterInfo, printRow, headMulBaseDataFields);
            ReportPrintHelper.handleCurrencyNameById(filterInfo, printRow, CURRENCY_HEAD);
            ReportPrintHelper.handleMulCur(filterInfo, printRow, queryField);
            this.getParentOrgName(filterInfo, printRow, PARENT_ORG);
            printRows.add(printRow);
        } else if ("reportlistap".equals(dataSource.getDsName())) {
            // All rows are fetched in one call from index 0 to the row count, so the printed list
            // matches the whole report rather than one page of it.
            int count = listModel.getRowCount();
            DynamicObjectCollection ds = listModel.getRowData(0, count);
            if (ds == null || ds.isEmpty()) {
                return;
            }
            // The type only collects string property registrations; getCommonFields and
            // getAmountFields return plain base names, and the per-row handlers add the suffixes.
            DynamicObjectType customDt = new DynamicObjectType("reportlist");
            List<String> commonColFields = this.getCommonFields(customDt);
            boolean showqty = param.getFilter().getBoolean("showqty");
            // Amount types come from which begindebit* properties the row type has, e.g. a
            // local-only report yields just ["local"].
            List<String> amountTypes = this.getAmountTypes(ds.getDynamicObjectType().getProperties());
            List<String> amountColFields = this.getAmountFields(amountTypes, customDt, showqty);
            Map<String, String> typeAndCurrencyField = this.getCurrencyField();
            List<String> queryField = dataSource.getQueryField();
            // The assist field keys are appended to the template's query fields so the engine
            // accepts values under those keys.
            addAssgrpField(queryField);
            if (Objects.nonNull(comAssistColFields)) {

                queryField.addAll(comAssistColFields);
            }   
            // A specific currency id is resolved to its name once here; "allcurrency" and
            // "basecurrency" are instead resolved per row in currencyHandler.
            String curStr = param.getFilter().getString("currency");
            String curFor = "";
            if (!"allcurrency".equals(curStr) && !"basecurrency".equals(curStr)) {
                DynamicObject curDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(curStr),
                        "bd_currency");
                if (curDyn != null) {
                    curFor = curDyn.getString("name");
                }
            }
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            // These caches map a field key to its basedata type's (name property, number property)
            // pair and are shared across all rows, so each type is inspected once.
            Map<String, Tuple2<String, String>> flexProp = new HashMap<>(1);
            Map<String, Tuple2<String, String>> comAssistProp = new HashMap<>(2);
            // 开始打印数据准备
            for (DynamicObject row : ds) {
                DataRowSet printRow = new DataRowSet();
                this.commonFieldHandler(printRow, row, commonColFields);
                this.currencyHandler(printRow, row, param, curFor);
                this.amountFieldHandler(printRow, row, amountColFields, amountTypes, typeAndCurrencyField, param);
                this.assgrpFieldHandler(printRow, row, flexProp);
                this.comAssistFieldHandler(printRow, row, comAssistProp);
                if (showqty) {
                    this.qtyFieldHandler(printRow, row, amountColFields);
                }
                customDataRows.add(printRow);
            }
        }
    }

    /**
     * For each common assist field the row's basedata value is printed by its name property; a
     * null value adds nothing, leaving the cell blank.
     */
    private void comAssistFieldHandler(DataRowSet printRow, DynamicObject row,
            Map<String, Tuple2<String, String>> flexProp) {
        if (comAssistColFields != null) {
            for (String field : comAssistColFields) {
                DynamicObject assgrp = row.getDynamicObject(field);
                if (assgrp != null) {
                    Tuple2<String, String> tuple2 = flexProp.get(field);
                    if (tuple2 == null) {
                        BasedataEntityType entityType = (BasedataEntityType) assgrp.getDataEntityType();
                        String name = entityType.getNameProperty();
                        String number = entityType.getNumberProperty();
                        tuple2 = new Tuple2<>(name, number);
                        flexProp.put(field, tuple2);
                    }
                    printRow.add(field, new TextField(assgrp.getString(tuple2.t1)));
                }
            }
        }
    }

    /**
     * Dereferences both lists directly, so createAssgrpColumns must already have filled them.
     */
    private void addAssgrpField(List<String> queryField) {
        queryField.addAll(this.assgrpColFields);
        queryField.addAll(this.assgrpTxtColFields);
    }

    /**
     * Only the main data source is handled. Its page id is put in ThreadCache because
     * beforeOutputWidget gets no data source to read it from.
     */
    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {

        super.beforeLoadData(evt);
        PrtDataSource dataSource = evt.getDataSource();
        if (dataSource instanceof MainDataSource) {
            String pageId = ((MainDataSource) dataSource).getPageId();
            ReportListModel listModel = this.getListModel(pageId);
            if (listModel == null) {
                return;
            }
            ThreadCache.put(ASSISTBALANCE_PRINT_PAGEID_CACHE, pageId);
            FilterInfo filterInfo = listModel.getReportQueryParam().getFilter();
            this.showcomassist = filterInfo.getBoolean("showcomassist");

            ReportQueryParam param = listModel.getReportQueryParam();
            List<FilterItemInfo> filterItemInfos = param.getFilter().getFlexFilterItems();
            List<String> flexFields = filterItemInfos.stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
            Map<String, FlexProperty> flexInfoMap = FlexUtils.batchGetFlexProperty(flexFields.toArray(new String[0]));
            // The first filter item maps to "assval" and later ones to "assval" plus their index,
            // e.g. items [A, B, C] give assval, assval1, assval2. Every prop name must be present
            // in flexInfoMap, otherwise getName is called on null.
            for (int i = 0; i < filterItemInfos.size(); i++) {
                String assValKey = (i == 0) ? ("assval"): "assval" + i;
                String flexName = filterItemInfos.get(i).getPropName();
                assgrpFieldName.put(assValKey, flexInfoMap.get(flexName).getName().getLocaleValue());
            }
        }
    }

    /**
     * Acts only on the "DataGrid" widget. It builds common assist columns first because their
     * count is part of the width divisor in createAssgrpColumns. The widget event is cast to
     * BeforeOutputGridEvent for column insertion.
     */
    @Override
    public void beforeOutputWidget(BeforeOutputWidgetEvent e) {
        super.beforeOutputWidget(e);
        if (e.getWidgetKey().equals("DataGrid")) {
            String pageId = (String) ThreadCache.get(ASSISTBALANCE_PRINT_PAGEID_CACHE);
            if (Objects.isNull(pageId)) {
                return;
            }
            List<Tuple2<String, String>> comAssistFields = new ArrayList<>(8);
            if(this.showcomassist) {
            	comAssistFields = this.createComAssistColumns(pageId);
            }
            List<String> assgrpList = new ArrayList<>(8);
            // assgrpList receives the basedata and assistant assist keys; its size positions the
            // common assist columns after them.
            int colWidth = this.createAssgrpColumns((BeforeOutputGridEvent) e, pageId, comAssistFields.size(), assgrpList);
            if(this.showcomassist) {
            	this.createComAssistColumnsAndWidth((BeforeOutputGridEvent)e, colWidth, comAssistFields, assgrpList.size());
            }
        }
    }

    /**
     * 报表头：上级组织名称
     */
    private void getParentOrgName(FilterInfo filterInfo, DataRowSet printRow, String parentOrg) {
        // The org name is cached in ThreadCache under a key that includes the id, so repeated head
        // loads in the same thread reuse it; an unknown org prints as an empty string.
        Object parentOrgId = filterInfo.getCommFilter("parentOrg").getValue();
        String orgName = (String) ThreadCache.get("AccBalanceRptPrint-getParentOrg-" + parentOrgId, () -> {
            QFilter idFilter = new QFilter("id", "=", Long.valueOf(parentOrgId.toString()));
            DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "name", idFilter.toArray());
            if (orgDyn != null) {
                return orgDyn.getString(NAME);
            }
            return "";
        });
        printRow.add(parentOrg, new TextField(orgName));
    }

    /**
     * 获取报表列表中所有公共辅助核算字段及其列标题
     */
    private List<Tuple2<String, String>> createComAssistColumns(String pageId) {
        // Besides returning (field key, caption) pairs for comassist basedata report columns, this
        // resets comAssistColFields from the row type, which loadCustomData later uses. A null
        // model returns an empty list and leaves that field untouched.
        ReportListModel model = this.getListModel(pageId);
        List<Tuple2<String, String>> comAssistFields = new ArrayList<>(8);
        if (model == null) {
            return comAssistFields;
        }
        int rowCount = model.getRowCount();
        DynamicObjectCollection rows = model.getRowData(0, rowCount);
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
     * @description 在打印中心生成公共辅助核算列
     * @param e 打印中心事件
     * @param width 列宽
     * @param comAssistFields 公共辅助核算字段及列标题
     * @param assgrpSize 辅助核算项目字段数量
     */
    private void createComAssistColumnsAndWidth(BeforeOutputGridEvent e, int width,
    		List<Tuple2<String, String>> comAssistFields, int assgrpSize) {
    	// Example: with two assist items, assgrpSize * 2 + 4 + 1 gives 9, so the common assist
    	// columns are inserted at 9, 10 and so on.
    	int curColIndex = assgrpSize * 2 + 4 + 1;
        for (Tuple2<String, String> comAssistField : comAssistFields) {
            this.createDynamicColumn(e, curColIndex, comAssistField.t1, comAssistField.t2, width);
            curColIndex++;
        }
	}

    /**
     * 拼接辅助账余额表头
     */
    private int createAssgrpColumns(BeforeOutputGridEvent e, String pageId, int comAssistSize, List<String> assgrpFields) {
        // Report columns whose key starts with assval are split by field type. Basedata and
        // assistant columns each get a code column and a name column. Text columns get one column
        // that keeps its report caption.
        ReportListModel model = this.getListModel(pageId);
        int rowCount = model.getRowCount();
        DynamicObjectCollection rows = model.getRowData(0, rowCount);
        // Called before the columns are read so that the assist field lists used by loadCustomData
        // match the current row type.
        addAssgrpFieldPropertys(rows);
        List<AbstractReportColumn> columns = model.getColumns();
        Map<String, String> assistTextMap = new HashMap<>(1);
        for (AbstractReportColumn column : columns) {
            if (!(column instanceof ReportColumn)) {
                continue;
            }
            ReportColumn reportColumn = (ReportColumn) column;
            if (reportColumn.getFieldKey().startsWith("assval")) {
                if ("basedata".equals(reportColumn.getFieldType())) {
                    assgrpFields.add(reportColumn.getFieldKey());
                } else if("assistant".equals(reportColumn.getFieldType())){
                    assgrpFields.add(reportColumn.getFieldKey());
                }else if ("text".equals(reportColumn.getFieldType())) {
                    assistTextMap.put(reportColumn.getFieldKey(), reportColumn.getCaption().getLocaleValue());
                }
            }
        }
        int curColIndex = 1;
        int totalWidth = e.getRightSpace();
        // Every new column gets the same width. For example, a right space of 1200 with two paired
        // items, one text field and one common field gives 1200 / (4 + 1 + 1) = 200.
        int width = totalWidth / (assgrpFields.size() * 2 + assistTextMap.size() + comAssistSize);
        for (String assgrpField : assgrpFields) {
        	String itemName = assgrpFieldName.get(assgrpField);
            // 如果辅助核算项目字段名称为空，使用默认列标题
            String itemCode = ResManager.loadKDString("项目编码", "AssistBalanceRptPrint_0", "fi-gl-formplugin");
        	// Without a flex name both captions use generic resource texts; with a name the code
        	// caption is that name inserted into the "%s编码" resource format.
        	if(StringUtils.isEmpty(itemName)) {
        		itemName = ResManager.loadKDString("项目名称", "AssistBalanceRptPrint_1", "fi-gl-formplugin");
        	} else {
        		itemCode = String.format(ResManager.loadKDString("%s编码", "AssistBalanceRptPrintNew_0", "fi-gl-formplugin"), itemName);
        	}
            // The "_num" key matches what assgrpFieldHandler writes for the code value, and the
            // plain key matches the name value.
            this.createDynamicColumn(e, curColIndex, assgrpField + "_num", itemCode, width);
            curColIndex++;
            this.createDynamicColumn(e, curColIndex, assgrpField, itemName, width);
            curColIndex++;
        }
        // Text columns come after all paired columns, in HashMap iteration order rather than
        // report column order.
        for(Map.Entry<String, String> entry : assistTextMap.entrySet()) {
            this.createDynamicColumn(e, curColIndex, entry.getKey(), entry.getValue(), width);
            curColIndex++;
        }
        return width;
    }

    /**
     * @description 指定公共辅助核算项目字段
     * @param ds 报表列表数据模型
     */
    private void addComAssistFieldPropertys(DynamicObjectCollection ds) {
        // Starts a fresh list on each call, so keys from an earlier print do not carry over.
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
     * 创建打印列，并设置列标题和关联字段
     */
    private void createDynamicColumn(BeforeOutputGridEvent e, int colIndex, String assgrpField, String colTitle,
                                     int width) {
        // insertColumn returns the new column's cells from top to bottom. The first cell gets the
        // caption, the third is bound to the field in the "reportlistap" data source, and the
        // second is left unchanged.
        List<PWGridCellBo> pwGridCellBos = e.insertColumn(colIndex, width);
        int i = 0;
        for (PWGridCellBo po : pwGridCellBos) {
            if (i == 0) {
                po.setCellValue(colTitle);
            }
            if (i == 2) {
                po.setCellValue("reportlistap", assgrpField);
            }
            i++;
        }
        // Each inserted column also registers a merge block; createMergeBlock passes its arguments
        // in the order top, bottom, left, right.
        MergeBlock mb = createMergeBlock(colIndex, colIndex, 0, 1);
        e.addMerge(mb);
    }

    private MergeBlock createMergeBlock(int top, int bottom, int left, int right) {
        MergeBlock mb = MergeBlock.create(top, bottom, left, right);
        return mb;
    }

    /**
     * 拼接辅助账余额表体：币别
     */
    public void currencyHandler(DataRowSet printRow, DynamicObject row, ReportQueryParam param, String currencyFor) {
        // The value is always written under the currencyid key, even when it is empty, e.g. when
        // the row's currency object is null.
        String curStr = param.getFilter().getString("currency");
        String curName = "";
        if ("allcurrency".equals(curStr)) {
            DynamicObject curDyn = row.getDynamicObject(CURRENCYID);
            if (curDyn != null) {
                curName = curDyn.getString(NAME);
            }
        } else if ("basecurrency".equals(curStr)) {
            DynamicObject curDyn = row.getDynamicObject(CURRENCYLOCALID);
            if (curDyn != null) {
                curName = curDyn.getString(NAME);
            }
        } else {
            curName = currencyFor;
        }
        printRow.add(CURRENCYID, new TextField(curName));
    }

    /**
     * 拼接辅助账余额表体：共用字段
     */
    private void commonFieldHandler(DataRowSet printRow, DynamicObject row, List<String> commonColFields) {
        // Covers fseq, number and name, copied as strings with no formatting.
        for (String field : commonColFields) {
            printRow.add(field, new TextField(row.getString(field)));
        }
    }

    /**
     * 拼接辅助账余额表体：金额字段
     */
    private void amountFieldHandler(DataRowSet printRow, DynamicObject row, List<String> amountColFields,
                                    List<String> amountTypes, Map<String, String> typeAndCurrencyField, ReportQueryParam param) {
        // Each amount type is formatted in the currency of its own field from getCurrencyField. A
        // row without that currency object skips the type, so none of its amounts print.
        for (String amountType : amountTypes) {
            String curField = typeAndCurrencyField.get(amountType);
            DynamicObject curDyn = row.getDynamicObject(curField);
            if (curDyn == null) {
                continue;
            }
            // The currency's amtprecision becomes the minimum number of decimals, e.g. 2 prints
            // 1234.5 with two decimals, together with the currency's sign or no sign when sign is
            // null.
            int amtprecision = curDyn.getInt("amtprecision");
            String signStr = curDyn.getString("sign") == null ? "" : curDyn.getString("sign");
            fobj.getCurrencyFormat().setCurrencySymbols(signStr);
            fobj.getCurrencyFormat().setMinimumFractionDigits(amtprecision);
            Format format = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
            for (String field : amountColFields) {
                // Keys join the base name and the type, e.g. "debit" plus "local" gives
                // "debitlocal". Null and zero amounts add nothing, so those cells print blank.
                BigDecimal amount = row.getBigDecimal(field + amountType);
                if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                    printRow.add(field + amountType, new TextField(format.format(amount)));
                }
            }
        }
    }

    /**
     * 拼接辅助账余额表体：辅助核算项目
     */
    private void assgrpFieldHandler(DataRowSet printRow, DynamicObject row, Map<String, Tuple2<String, String>> flexProp) {
        // An entry ending in "_num" has those four characters removed to find the source property,
        // e.g. "assval1_num" reads "assval1". Its number property is written under "assval1_num"
        // and the name property under "assval1". Both entries share one cache slot keyed by the
        // stripped field.
        if (this.assgrpColFields != null) {
            for (String field : this.assgrpColFields) {
            	boolean isNumber = false;
            	if(field.endsWith("_num")) {
            		//是“编码”列
            		isNumber = true;
            		field = field.substring(0, field.length()-4);
            	}
                DynamicObject assgrp = row.getDynamicObject(field);
                if (assgrp != null) {
                    Tuple2<String, String> tuple2 = flexProp.get(field);
                    if (tuple2 == null) {
                        BasedataEntityType entityType = (BasedataEntityType) assgrp.getDataEntityType();
                        String name = entityType.getNameProperty();
                        String number = entityType.getNumberProperty();
                        tuple2 = new Tuple2<>(name, number);
                        flexProp.put(field, tuple2);
                    }
                    if(isNumber) {
                        printRow.add(field + "_num", new TextField(assgrp.getString(tuple2.t2)));
                    }else {
                        printRow.add(field, new TextField(assgrp.getString(tuple2.t1)));
                    }
                }
            }
        }
        // Text assist values are copied as the row's string value under their own key.
        if (this.assgrpTxtColFields != null) {
            for (String field : this.assgrpTxtColFields) {
                printRow.add(field, new TextField(row.getString(field)));
            }
        }
    }

    /**
     * 拼接辅助账余额表：数量字段
     */
    private void qtyFieldHandler(DataRowSet printRow, DynamicObject row, List<String> amountColFields) {
        // The unit's name is printed only when the row has a unit, and its precision feeds the
        // rounding below.
        DynamicObject measureunit = row.getDynamicObject(MEASUREUNIT);
        int precision = 0;
        if (measureunit != null) {
            printRow.add(MEASUREUNIT, new TextField(measureunit.getString(NAME)));
            precision = measureunit.getInt("precision");
        }
        for (String field : amountColFields) {
            BigDecimal qtyBigDecimal = row.getBigDecimal(field + "qty");
            // Quantities are rounded half up to the unit's precision, or to 0 when the row has no
            // unit; a null quantity throws here.
            qtyBigDecimal = qtyBigDecimal.setScale(precision, RoundingMode.HALF_UP);
            // Keys are base name plus "qty", e.g. "endcreditqty"; quantities that round to zero
            // add nothing.
            if (qtyBigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                printRow.add(field + "qty", new TextField(qtyBigDecimal + ""));
            }
        }
    }

    /**
     * 注册辅助账余额表：共用字段
     */
    private List<String> getCommonFields(DynamicObjectType customDt) {
        // Registers and returns fseq, number and name, the columns printed unchanged for every
        // row.
        List<String> fields = new ArrayList<>();
        fields.add("fseq");
        fields.add(NUMBER);
        fields.add(NAME);
        for (String field : fields) {
            customDt.registerProperty(field, String.class, "", false);
        }
        return fields;
    }

    /**
     * 辅助账余额表：原币、报告币、本位币金额类型对应的币别字段
     */
    private Map<String, String> getCurrencyField() {
        // Maps each amount-type suffix to the row property holding its currency: "for" to curfor,
        // "rpt" to currencyrptid, "local" to currencylocalid.
        Map<String, String> map = new HashMap<>();
        map.put("for", "curfor");
        map.put("rpt", "currencyrptid");
        map.put("local", CURRENCYLOCALID);
        return map;
    }

    /**
     * 注册辅助账余额表：金额字段
     */
    private List<String> getAmountFields(List<String> amountTypes, DynamicObjectType customDt, boolean showqty) {
        // Registers one string property per base field and amount type, plus the "qty" variants
        // and measureunit when quantities are shown. For example, eight base fields with types
        // [local, for] register sixteen amount properties plus currencyid. It returns only the
        // eight base names.
        List<String> fields = new ArrayList<>();
        fields.add("begindebit");
        fields.add("begincredit");
        fields.add("debit");
        fields.add("credit");
        fields.add("yeardebit");
        fields.add("yearcredit");
        fields.add("enddebit");
        fields.add("endcredit");
        customDt.registerProperty(CURRENCYID, String.class, "", false);
        for (String field : fields) {
            for (String amountType : amountTypes) {
                customDt.registerProperty(field + amountType, String.class, "", false);
            }
            if (showqty) {
                customDt.registerProperty(field + "qty", String.class, "", false);
            }
        }
        if (showqty) {
            customDt.registerProperty(MEASUREUNIT, String.class, "", false);
        }
        return fields;
    }

    /**
     * 辅助账余额表：获取报表数据中存在的金额类型
     */
    private List<String> getAmountTypes(DataEntityPropertyCollection propertys) {
        // Only the begindebit variant of each type is checked, and types are returned in the order
        // local, for, rpt; an empty list means no amounts are formatted.
        List<String> fields = new ArrayList<>();
        if (propertys.containsKey("begindebitlocal")) {
            fields.add("local");
        }
        if (propertys.containsKey("begindebitfor")) {
            fields.add("for");
        }
        if (propertys.containsKey("begindebitrpt")) {
            fields.add("rpt");
        }
        return fields;
    }

    /**
     * @description 指定辅助核算项目字段
     * @param ds 报表列表数据模型
     */
    private void addAssgrpFieldPropertys(DynamicObjectCollection ds) {

        // Example: a basedata property assval and a text property assval1 give assgrpColFields
        // [assval_num, assval] and assgrpTxtColFields [assval1]. Properties of any other kind are
        // ignored even when their name starts with assval.
        this.assgrpColFields = new ArrayList<>(2);
        this.assgrpTxtColFields = new ArrayList<>(1);
        DataEntityPropertyCollection propertyCollection = ds.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : propertyCollection) {
            String fieldKey = property.getName();
            if (fieldKey.startsWith("assval")) {
                if (property instanceof BasedataProp) {
                    this.assgrpColFields.add(fieldKey + "_num");
                    this.assgrpColFields.add(fieldKey);
                }
                if (property instanceof TextProp) {
                    this.assgrpTxtColFields.add(fieldKey);
                }
            }
        }
    }

    /**
     * 获取报表列表数据模型
     */
    private ReportListModel getListModel(String pageId) {
        // Looks up the view for the page id in the current session. It returns null when the page
        // is closed and otherwise returns the report list's model cast to ReportListModel.
        ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            return null;
        } else {
            ReportList list = view.getReportList();
            ReportListModel listModel = (ReportListModel) list.getReportModel();
            return listModel;
        }
    }

}
