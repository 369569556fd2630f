/*
 * Fills the custom data sources of a general ledger report print from the report list model open
 * on the print page. For the "reporthead" source it builds one header row from the query filter,
 * taking only the base data fields the template asks for plus the currency name. For the
 * "reportlistap" source it copies every row of the model into print rows. Other source names, or a
 * page with no list model, add no rows.
 */
package kd.fi.gl.report.print;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.service.dataprovider.utils.DataRowSetHelper;
import kd.fi.gl.report.ReportPrintHelper;

public class GeneralLedgerRptPrintNewFormat extends AbstractPrintPlugin {
    // 表头基础资料字段列表
    private static final String[] headBaseDataFieldKeys =
            {"org", "orgview", "booktype", "periodtype", "startperiod", "endperiod", "accounttable", "currencyrpt"};
    //表单上币别字段名称
    private static final String CURRENCY_HEAD = "currency";

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        // No list model for the page means nothing can be read, so the event is left without
        // custom rows.
        ReportListModel model = ReportPrintHelper.getListModel(pageId);
        if (model == null) {
            return;
        }
        // 报表表头字段处理
        if ("reporthead".equals(dataSource.getDsName())) {
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();

            List<String> queryField = dataSource.getQueryField();

            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            DataRowSet dsRow = new DataRowSet();

            //基础资料类型的字段
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(queryField, headBaseDataFieldKeys);

            //客制化基础资料字段过滤器信息转换
            ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
            //币别名称处理
            ReportPrintHelper.handleCurrencyNameById(filter, dsRow, CURRENCY_HEAD);

            // The header source always gets exactly one row.
            customDataRows.add(dsRow);
        }//报表
        else if ("reportlistap".equals(dataSource.getDsName())) {
            int count = model.getRowCount();
            List<String> fields = evt.getDataSource().getQueryField();
            // Asking for rows from index 0 up to the row count returns the whole result, so the
            // print covers every row and not just the page shown on screen.
            DynamicObjectCollection ds = model.getRowData(0, count);
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            DataRowSetHelper dataRowSetHelper = new DataRowSetHelper();
            for (DynamicObject rowData : ds) {
                // Only the template's query fields are copied into each print row.
                DataRowSet printRow = dataRowSetHelper.toDataRowSet(rowData, fields);
                customDataRows.add(printRow);
            }
        }
    }
}
