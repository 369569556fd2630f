/*
 * Fills the two custom data sources of the daily report print. reporthead gets org, book, period
 * and currency names from the report filter, plus the date range formatted with the current user's
 * settings. reportlistap gets every report row with its own sequence number. Both add nothing when
 * no list model exists for the page.
 */
package kd.fi.gl.report.print;

import java.text.Format;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.service.dataprovider.utils.DataRowSetHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.gl.report.ReportMulLang;
import kd.fi.gl.report.ReportPrintHelper;

/**
 * @describe 新版日报表打印
 */
public class DailyFormRptPrintNewFormat extends AbstractPrintPlugin {
    //报表head字段
    private static final String[] headFieldKeys = {"org", "orgview", "booktype", "periodtype", "accounttable", "currencyrpt"};
    //报表head日期字段
    private static final String[] headDateFieldKeys = {"datebegin", "dateend"};
    //初始化用户设置格式
    private FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
    /**
     * Built once per plugin instance from the format settings of the current request's user, and
     * used only for the datebegin and dateend header fields.
     */
    private Format timeFormat = FormatFactory.get(FormatTypes.Date).getFormat(fobj);

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        ReportListModel listModel = ReportPrintHelper.getListModel(pageId);
        if (listModel == null) {
            return;
        }
        ReportQueryParam param = listModel.getReportQueryParam();
        FilterInfo filter = param.getFilter();
        if ("reporthead".equals(dataSource.getDsName())) {
            //获取打印数据行集合
            List<DataRowSet> printRowDataList = evt.getCustomDataRows();
            //创建打印行
            DataRowSet printDyn = new DataRowSet();
            List<String> queryField = dataSource.getQueryField();
            String[] headFields = ReportPrintHelper.getExistFileds(queryField, headFieldKeys);
            String[] headDateFields = ReportPrintHelper.getExistFileds(queryField, headDateFieldKeys);
            ReportPrintHelper.handleBaseDataFilterInfo(filter, printDyn, headFields);
            ReportPrintHelper.handleDateFilterInfo(filter, printDyn, timeFormat, headDateFields);
            ReportPrintHelper.handleCurrencyNameById(filter, printDyn, "currency");
            printRowDataList.add(printDyn);
        } else if ("reportlistap".equals(dataSource.getDsName())) {
            // All rows are printed in one pass with no paging; a null or empty result adds no
            // rows.
            int rowCount = listModel.getRowCount();
            DynamicObjectCollection ds = listModel.getRowData(0, rowCount);
            if (ds == null || ds.isEmpty()) {
                return;
            }
            List<String> queryField = dataSource.getQueryField();
            List<DataRowSet> dataRows = evt.getCustomDataRows();
            int tempSeq = 1;
            DataRowSetHelper dataRowSetHelper = new DataRowSetHelper();
            for (DynamicObject rowData : ds) {
                DataRowSet printRow = dataRowSetHelper.toDataRowSet(rowData, queryField);
                // The sequence restarts at 1 and overwrites the row's own fseq value.
                printRow.put("fseq", new TextField(tempSeq++ + ""));
                // Rows whose name equals the localized total label also get that label in
                // number.name, so the total line shows it there too.
                if (Objects.equals(rowData.getString("name"), ReportMulLang.getHeJi())) {
                    printRow.put("number.name", new TextField(ReportMulLang.getHeJi()));
                }
                dataRows.add(printRow);
            }
        }
    }
}
