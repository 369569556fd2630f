/*
 * Builds the print data for the account balance report from the report list model that backs the
 * printing page. customPrintDataEntities is called once for each data source of the template. The
 * main source gets one placeholder row. The "reporthead" source gets one row of query filter
 * values rendered as text. Any other source gets one row per report grid row, with string, amount,
 * quantity and assistant values formatted with the user's number format in fobj. Each dynamic type
 * registers only the keys returned by ReportPrintHelper.getExistFileds for the event, and most of
 * the per-field work goes through ReportPrintHelper.
 */
package kd.fi.gl.report;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.bd.util.BillParamUtil;

public class AccBalanceRptPrint extends AbstractPrintServicePlugin {

    /**
     * Candidate keys for the body and head rows. Each array is narrowed by getExistFileds before
     * properties are registered, so a key listed here may still be left out of the printed row.
     */
    private static final String[] rowDataStringFieldKeys = {"fseq", "number.number", "name", "currencylocalid.name", "curfor.name", "currencyrptid.name",
            "orgid.name", "measureunit.name"};
    private static final String[] rowDataFlexFieldKeys = {"assgrp"};
    private static final String[] rowDataAmountLocalFieldKeys = {"yearbdebitlocal", "begindebitlocal", "debitlocal", "yeardebitlocal", "enddebitlocal", "yearbcreditlocal",
            "begincreditlocal", "creditlocal", "yearcreditlocal", "endcreditlocal"};
    private static final String[] rowDataAmountForFieldKeys = {"yearbdebitfor", "begindebitfor", "debitfor", "yeardebitfor", "enddebitfor", "yearbcreditfor",
            "begincreditfor", "creditfor", "yearcreditfor", "endcreditfor"};
    private static final String[] rowDataAmountRptFieldKeys = {"yearbdebitrpt", "begindebitrpt", "debitrpt", "yeardebitrpt", "enddebitrpt", "yearbcreditrpt",
            "begincreditrpt", "creditrpt", "yearcreditrpt", "endcreditrpt"};
    private static final String[] rowDataQtyFieldKeys = {"yearbdebitqty", "begindebitqty", "debitqty", "yeardebitqty", "enddebitqty", "yearbcreditqty", "begincreditqty",
            "creditqty", "yearcreditqty", "endcreditqty"};
    private static final String[] headBaseDataFieldKeys = {"orgview", "booktype", "periodtype", "startperiod", "endperiod", "accounttable", "currencyrpt"};
    private static final String CURRENCY_HEAD = "currency";
    private static final String CURRENCY_LOCAL = "currencylocalid";
    private static final String CURRENCY_FOR = "curfor";
    private static final String CURRENCY_RPT = "currencyrptid";
    private static final String MEASUREUNITFIELD = "measureunit";
    private static final String PARENT_ORG = "parentorg";
    /**
     * Resolved once per plugin instance from the current request's user id. It is then shared by
     * every amount and quantity conversion in the body loop.
     */
    private FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));

    /**
     * Writes the name of the organization in the "parentOrg" filter into printDyn under the given
     * property. The query result is kept in ThreadCache, keyed by the organization id, so repeated
     * prints in the same thread do not reload it.
     */
    private void getParentOrgName(FilterInfo filterInfo, DynamicObject printDyn, String parentOrg) {
        // 父级组织名格式化显示
        Object parentOrgId = filterInfo.getCommFilter("parentOrg").getValue();

        String orgName = (String) ThreadCache.get("AccBalanceRptPrint-getParentOrg-" + parentOrgId, () -> {
            QFilter idFilter = new QFilter("id", "=", Long.valueOf(parentOrgId.toString()));
            DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "name", idFilter.toArray());
            if (orgDyn != null) {
                return orgDyn.getString("name");
            } else {
                // An id with no matching bos_org record prints as an empty string rather than
                // failing.
                return "";
            }
        });

        printDyn.set(parentOrg, orgName);
    }

    /**
     * Set only while a body data source is processed with enableBOSFormatter on, and rebuilt on
     * each such call from that call's list model and rows.
     */
    private FlexPrintFormatter flexPrintFormatter = null;
    /**
     * Boolean.parseBoolean returns true only for the text "true", ignoring case. Any other
     * parameter value turns off the BOS flex formatter and switches to the ReportPrintHelper flex
     * path.
     */
    private final Boolean enableBOSFormatter = Boolean.parseBoolean(BillParamUtil.getBillParamValue("83bfebc8000017ac", "fi.gl.report.print.enablebosflexformatter", Boolean.TRUE.toString()));

    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        // The base handling runs first, and its entity list is then extended rather than replaced.
        super.customPrintDataEntities(e);
        //报表模板打印
        List<DynamicObject> dyns = e.getDataEntities();
        String pageId = e.getPageId();
        ReportListModel listModel = ReportPrintHelper.getListModel(pageId);
        // Without a list model there are no report rows or filters to read, so the data entities
        // are left exactly as the base class set them.
        if (listModel == null) {
            // listModel 为空时不处理打印数据
            return;
        }
        ReportQueryParam param = listModel.getReportQueryParam();
        FilterInfo filterInfo = param.getFilter();
        //主数据集
        if (e.isMainDs()) {
            // The main source needs exactly one record to drive the layout, so a single row
            // carrying only id "1" is added.
            DynamicObjectType customDT = new DynamicObjectType();
            customDT.registerProperty("id", String.class, "", false);
            DynamicObject printDyn = new DynamicObject(customDT);
            //无实质语义字段
            printDyn.set("id", "1");
            dyns.add(printDyn);
            e.setDataEntities(dyns);
        } else if ("reporthead".equals(e.getDataSourceName())) {  //表头数据
            DynamicObjectType customDT = new DynamicObjectType();
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(e, headBaseDataFieldKeys);
            ReportPrintHelper.registerStringProperty(customDT, headBaseDataFields);
            ReportPrintHelper.registerStringProperty(customDT, CURRENCY_HEAD, PARENT_ORG);
            DynamicObject printDyn = new DynamicObject(customDT);
            //表头的查询过滤条件获取，转化为字符串
            ReportPrintHelper.handleBaseDataFilterInfo(filterInfo, printDyn, headBaseDataFields);
            ReportPrintHelper.handleCurrencyNameById(filterInfo, printDyn, CURRENCY_HEAD);
            // Runs last so the parent organization name is set after the head properties,
            // including PARENT_ORG, are registered.
            getParentOrgName(filterInfo, printDyn, PARENT_ORG);
            dyns.add(printDyn);
            e.setDataEntities(dyns);
        } else {
            //表体数据
            int count = listModel.getRowCount();
            // Reads every row from index 0 up to getRowCount, so the printout contains the whole
            // report and not just the visible page.
            DynamicObjectCollection ds = listModel.getRowData(0, count);
            if (ds == null || ds.isEmpty()) {
                return;
            }

            if (enableBOSFormatter) {
                flexPrintFormatter = new FlexPrintFormatter(listModel, ds);
            }

            DynamicObjectType customDt = new DynamicObjectType("reportlist");
            String[] rowDataStringFields = ReportPrintHelper.getExistFileds(e, rowDataStringFieldKeys);
            String[] rowDataFlexFields = ReportPrintHelper.getExistFileds(e, rowDataFlexFieldKeys);
            String[] rowDataAmountForFields = ReportPrintHelper.getExistFileds(e, rowDataAmountForFieldKeys);
            String[] rowDataAmountLocalFields = ReportPrintHelper.getExistFileds(e, rowDataAmountLocalFieldKeys);
            String[] rowDataAmountRptFields = ReportPrintHelper.getExistFileds(e, rowDataAmountRptFieldKeys);
            String[] rowDataQtyFields = ReportPrintHelper.getExistFileds(e, rowDataQtyFieldKeys);
            ReportPrintHelper.registerStringProperty(customDt, rowDataAmountLocalFields, rowDataAmountForFields, rowDataAmountRptFields, rowDataStringFields,
                    rowDataFlexFields, rowDataQtyFields);
            // These three filter flags decide which optional column groups are filled. Columns
            // that are registered but not filled stay unset in the print row.
            boolean isShowAssgrp = filterInfo.getBoolean("showassist");
            boolean showrpt = filterInfo.getBoolean("showrpt");
            boolean showqty = filterInfo.getBoolean("showqty");
            // Collects assistant values across all rows for the non-BOS path. They are converted
            // into text only after the loop, in handleFlexIntoToStr.
            Set<String> hgValueSet = new HashSet<>(ds.size());
            for (DynamicObject rowData : ds) {
                DynamicObject printRow = new DynamicObject(customDt);
                ReportPrintHelper.handleStringFields(rowData, printRow, rowDataStringFields);
                // The row whose fseq equals the row count is treated as the total line. For
                // example, with 12 rows, the row with fseq 12 prints "合计" as its name. This
                // happens only when "name" is a registered property.
                if (rowData.getInt("fseq") == count && customDt.getProperty("name") != null) {
                    printRow.set("name", ResManager.loadKDString("合计", "AccBalanceRptPrint_0", "fi-gl-formplugin"));
                }
                // Local and foreign amounts are always formatted, each using its own currency
                // field. Report-currency amounts are formatted only when showrpt is set.
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_LOCAL, Boolean.FALSE, rowDataAmountLocalFields);
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_FOR, Boolean.FALSE, rowDataAmountForFields);
                if (showrpt) {
                    ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_RPT, Boolean.FALSE, rowDataAmountRptFields);
                }
                if (showqty) {
                    ReportPrintHelper.handleQtyFields(rowData, printRow, Boolean.FALSE, MEASUREUNITFIELD, fobj, rowDataQtyFields);
                }

                if (isShowAssgrp) {
                    if (!enableBOSFormatter) {
                        ReportPrintHelper.handleFlexFields(rowData, printRow, hgValueSet, rowDataFlexFields);
                    } else {
                        // The getProperty check keeps set from failing when the template does not
                        // include the assgrp column.
                        if (flexPrintFormatter != null && customDt.getProperty("assgrp") != null) {
                            printRow.set("assgrp", flexPrintFormatter.getFlexString(rowData));
                        }
                    }
                }


                dyns.add(printRow);
            }
            // This step is needed only on the non-BOS path, where handleFlexFields filled
            // hgValueSet. In BOS mode the assgrp value was already set on each row.
            if (isShowAssgrp && !enableBOSFormatter) {
                ReportPrintHelper.handleFlexIntoToStr(dyns, hgValueSet, rowDataFlexFields);
            }
            e.setDataEntities(dyns);
        }

    }
}
