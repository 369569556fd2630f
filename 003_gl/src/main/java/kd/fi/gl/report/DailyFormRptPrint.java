/*
 * Turns the live report list model of a print page into print rows made only of string fields,
 * with one set of rows for each data source the template asks for. The main source gets a single
 * placeholder row. The "reporthead" source gets one row filled from the query filter: base data
 * names, dates in the user's format and the currency name. Any other source gets one row per
 * report row, with amounts, quantities and assist dimensions formatted through ReportPrintHelper.
 * A bill parameter read at construction decides whether assist dimensions come from
 * FlexPrintFormatter or from the helper's two-pass flex handling.
 */
package kd.fi.gl.report;

import java.text.Format;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.bd.util.BillParamUtil;

/**
 * 账簿打印
 */
public class DailyFormRptPrint extends AbstractPrintServicePlugin {

    /**
     * Body columns copied as plain strings; getExistFileds keeps only the keys the print template
     * actually contains, so absent columns are never registered or filled.
     */
    private static final String[] rowDataStringFieldKeys = new String[] {"fseq", "number.number", "number.name",
        "currencylocalid.name", "curfor.name", "currencyrptid.name", "measureunit.name", "debitcount", "creditcount"};

    /**
     * Assist-dimension column, filled only when the filter's showassist flag is on.
     */
    private static final String[] rowDataFlexFieldKeys = new String[] {"assgrp"};

    /**
     * Each amount group has six columns; local ones are formatted with the currency found in the
     * row's currencylocalid field.
     */
    private static final String[] rowDataAmountLocalFieldKeys = new String[] {"predebitlocal", "precreditlocal", "debitlocal", "creditlocal", "todebitlocal", "tocreditlocal"};
    /**
     * Formatted with the row's curfor currency.
     */
    private static final String[] rowDataAmountForFieldKeys = new String[] {"predebitfor", "precreditfor", "debitfor", "creditfor", "todebitfor", "tocreditfor"};
    /**
     * Filled only when the filter's showrpt flag is on, using the row's currencyrptid currency.
     */
    private static final String[] rowDataAmountRptFieldKeys = new String[] {"predebitrpt", "precreditrpt", "debitrpt", "creditrpt", "todebitrpt", "tocreditrpt"};
    /**
     * Filled only when the filter's showqty flag is on, formatted using the row's measureunit.
     */
    private static final String[] rowDataQtyFieldKeys = new String[] {"predebitqty", "precreditqty", "debitqty", "creditqty", "todebitqty", "tocreditqty"};

    /**
     * Header values resolved from base data held in the filter.
     */
    private static final String[] headBaseDataFieldKeys = new String[] {"org", "orgview", "booktype", "periodtype", "accounttable", "currencyrpt"};
    /**
     * Header dates rendered with timeFormat.
     */
    private static final String[] headDateFieldKeys = new String[] {"datebegin", "dateend"};



    /*
     * 币别
     */
    private static final String CURRENCY_HEAD = "currency";
    /**
     * Currency field keys tell handleAmountFields which row field supplies the currency for each
     * amount group.
     */
    private static final String CURRENCY_LOCAL = "currencylocalid";
    private static final String CURRENCY_FOR = "curfor";
    private static final String CURRENCY_RPT = "currencyrptid";
    private static final String MEASUREUNITFIELD = "measureunit";

    /**
     * Resolved once per plugin instance from the current request's user; used both for the date
     * format and for amount and quantity formatting.
     */
    private FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
    private Format timeFormat = FormatFactory.get(FormatTypes.Date).getFormat(fobj);
    /**
     * Built only during a body pass with enableBOSFormatter on; otherwise it stays null.
     */
    private FlexPrintFormatter flexPrintFormatter = null;
    /**
     * Defaults to "true" when the parameter is unset; Boolean.parseBoolean treats any value other
     * than a case-insensitive "true" as false.
     */
    private final Boolean enableBOSFormatter = Boolean.parseBoolean(BillParamUtil.getBillParamValue("83bfebc8000017ac",
        "fi.gl.report.print.enablebosflexformatter", Boolean.TRUE.toString()));

    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        super.customPrintDataEntities(e);
        List<DynamicObject> dyns = new ArrayList<>();
        String pageId = e.getPageId();
        // Without a list model for the page, nothing is set for this data source.
        ReportListModel listModel = ReportPrintHelper.getListModel(pageId);
        if (listModel == null) {
            return;
        }
        ReportQueryParam param = listModel.getReportQueryParam();
        FilterInfo filterInfo = param.getFilter();
        // The main source gets exactly one row with id "1", so the template renders a single
        // document.
        if (e.isMainDs()) {
            DynamicObjectType customDT = new DynamicObjectType();
            customDT.registerProperty("id", String.class, "", false);
            DynamicObject printDyn = new DynamicObject(customDT);
            printDyn.set("id", "1");
            dyns.add(printDyn);
            e.setDataEntities(dyns);
        } else if ("reporthead".equals(e.getDataSourceName())) {
            DynamicObjectType customDT = new DynamicObjectType();
            // Only header fields present in the template are registered and later filled.
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(e,headBaseDataFieldKeys);
            String[] headDateFields = ReportPrintHelper.getExistFileds(e,headDateFieldKeys);
            ReportPrintHelper.registerStringProperty(customDT,headBaseDataFields,headDateFields);
            ReportPrintHelper.registerStringProperty(customDT,CURRENCY_HEAD);
            DynamicObject printDyn = new DynamicObject(customDT);
            ReportPrintHelper.handleBaseDataFilterInfo(filterInfo, printDyn, headBaseDataFields);
            ReportPrintHelper.handleDateFilterInfo(filterInfo, printDyn, timeFormat, headDateFields);
            // The currency header is looked up by the currency id held in the filter.
            ReportPrintHelper.handleCurrencyNameById(filterInfo, printDyn, CURRENCY_HEAD);
            dyns.add(printDyn);
            e.setDataEntities(dyns);
        } else { // 体
            // All rows are read in one call, from index 0 up to the row count.
            int count = listModel.getRowCount();
            DynamicObjectCollection ds = listModel.getRowData(0, count);
            // An empty report sets no data entities for the body.
            if (ds == null || ds.isEmpty()) {
                return;
            }
            if (enableBOSFormatter) {
                // The formatter is built over the whole row set before any getFlexString call.
                flexPrintFormatter = new FlexPrintFormatter(listModel, ds);
            }

            DynamicObjectType customDt = new DynamicObjectType("reportlist");
            //科目 币别 核算项目
            String[] rowDataStringFields = ReportPrintHelper.getExistFileds(e,rowDataStringFieldKeys);
            String[] rowDataFlexFields = ReportPrintHelper.getExistFileds(e,rowDataFlexFieldKeys);
            //金额
            String[] rowDataAmountForFields = ReportPrintHelper.getExistFileds(e,rowDataAmountForFieldKeys);
            String[] rowDataAmountLocalFields = ReportPrintHelper.getExistFileds(e,rowDataAmountLocalFieldKeys);
            String[] rowDataAmountRptFields = ReportPrintHelper.getExistFileds(e,rowDataAmountRptFieldKeys);
            String[] rowDataQtyFields = ReportPrintHelper.getExistFileds(e,rowDataQtyFieldKeys);
            // Every column is registered as a string, so amounts and quantities are stored as
            // already formatted text.
            ReportPrintHelper.registerStringProperty(customDt, rowDataAmountLocalFields, rowDataAmountForFields, rowDataAmountRptFields);
            ReportPrintHelper.registerStringProperty(customDt,rowDataStringFields);
            ReportPrintHelper.registerStringProperty(customDt,rowDataFlexFields);
            ReportPrintHelper.registerStringProperty(customDt,rowDataQtyFields);

            boolean isShowAssgrp = filterInfo.getBoolean("showassist");
            boolean showrpt = filterInfo.getBoolean("showrpt");
            boolean showqty = filterInfo.getBoolean("showqty");

            // Collects assist values across all rows for the second pass in handleFlexIntoToStr;
            // its initial capacity is the row count.
            Set<String> hgValueSet = new HashSet<>( ds.size());

            for (DynamicObject rowData : ds) {
                DynamicObject printRow = new DynamicObject(customDt);
                // 科目 币别
                ReportPrintHelper.handleStringFields( rowData, printRow, rowDataStringFields);
                // The row whose fseq equals the row count, for example fseq 20 of 20 rows, gets
                // the localized total label as its name, but only when the template has a
                // number.name column.
                if (rowData.getInt("fseq") == count && customDt.getProperty("number.name") != null) {
                    printRow.set("number.name", ResManager.loadKDString("合计", "DailyFormRptPrint_0", "fi-gl-formplugin", new Object[0]));
                }
                // 本位币 原币 报告币
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_LOCAL, Boolean.FALSE, rowDataAmountLocalFields);
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_FOR, Boolean.FALSE, rowDataAmountForFields);
                if (showrpt) {
                    ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_RPT, Boolean.FALSE, rowDataAmountRptFields);
                }
                // 数量
                if (showqty) {
                    ReportPrintHelper.handleQtyFields(rowData, printRow, Boolean.FALSE, MEASUREUNITFIELD, fobj, rowDataQtyFields);
                }
                // 核算
                if (isShowAssgrp) {
                    // Without the BOS formatter, the helper gathers each row's flex values into
                    // hgValueSet, and the strings are finished after the loop.
                    if (!this.enableBOSFormatter) {
                        ReportPrintHelper.handleFlexFields(rowData,printRow,hgValueSet,rowDataFlexFields);
                    } else {
                        // 打印模板中没有核算维度列时customDt不含assgrp属性
                    	if (flexPrintFormatter != null && customDt.getProperty("assgrp") != null) {
                    		printRow.set("assgrp", flexPrintFormatter.getFlexString(rowData));
                    	}
                    }
                }
                dyns.add(printRow);
            }

            // The second pass needs every row collected, so it runs after the loop over the same
            // dyns list.
            if (!this.enableBOSFormatter && isShowAssgrp) {
                ReportPrintHelper.handleFlexIntoToStr(dyns,hgValueSet,rowDataFlexFields);
            }

            e.setDataEntities(dyns);

        }
    }

}
