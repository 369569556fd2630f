/*
 * Prints the general ledger report with one account per page. afterLoadData scans all report rows
 * and starts a page whenever the account number plus name changes. It replaces the main data rows
 * with one row per page, whose id is that page's first fseq, and caches each page's row range,
 * account number and name in ThreadCache. loadCustomData then uses the data source's pkId as the
 * page key. reporthead shows the page's account beside header fields taken from the filter, and
 * reportlistap prints that page's rows stamped with the page's account.
 */
package kd.fi.gl.report.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.service.dataprovider.utils.DataRowSetHelper;
import kd.fi.gl.report.ReportPrintHelper;

/**
 * @Description 总账科目报表打印
 */
public class GeneralLedgerRptActPrintNewFormat extends AbstractPrintPlugin {
    //字符串类型head字段
    private static final String[] headBaseDataFieldKeys = {"org", "orgview", "booktype", "periodtype", "startperiod", "endperiod", "accounttable", "currencyrpt"};
    // 报表币别字段
    private static final String CURRENCY_HEAD = "currency";

    /**
     * Keys filled by afterLoadData; loadCustomData reads them and depends on afterLoadData having
     * stored them first.
     */
    private static final String rowDataCacheKey = "GeneralLedgerRptActPrintNew_RowDatas";
    private static final String pageHeadCacheKey = "GeneralLedgerRptActPrintNew_pageHead";

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        ReportListModel model = ReportPrintHelper.getListModel(pageId);
        if (model == null) {
            return;
        }
        String pkId = dataSource.getPkId().toString();
        // An empty pkId means there is no page key, so nothing is added for this data source.
        if (StringUtils.isEmpty(pkId)) {
            return;
        }
        if ("reporthead".equals(dataSource.getDsName())) {
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();
            List<String> queryField = dataSource.getQueryField();
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            DataRowSet dsRow = new DataRowSet();
            Map<Integer, String[]> pageHeadAcct = (Map<Integer, String[]>) ThreadCache.get(pageHeadCacheKey);
            String[] acct = pageHeadAcct.get(Integer.parseInt(pkId));
            // Number and name are joined with no separator, so 1001 and Cash give "1001Cash".
            dsRow.put("account", new TextField(acct[0] + acct[1]));
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(queryField, headBaseDataFieldKeys);
            ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
            ReportPrintHelper.handleCurrencyNameById(filter, dsRow, CURRENCY_HEAD);
            customDataRows.add(dsRow);
        } else if ("reportlistap".equals(dataSource.getDsName())) {
            List<String> fields = evt.getDataSource().getQueryField();
            Map<Integer, String[]> pageHeadAcct = (Map<Integer, String[]>) ThreadCache.get(pageHeadCacheKey);
            Map<Integer, String> rowDatasMap = (Map<Integer, String>) ThreadCache.get(rowDataCacheKey);
            int index = Integer.parseInt(pkId);
            // The range string holds a 0-based start and an exclusive end, so "3-6" fetches
            // offsets 3, 4 and 5.
            String dataIndexs = rowDatasMap.get(index);
            String[] indexStr = dataIndexs.split("-");
            int startIndex = Integer.parseInt(indexStr[0]);
            int length = Integer.parseInt(indexStr[1]) - startIndex;
            DynamicObjectCollection ds = model.getRowData(startIndex, length);
            int temp = 1;
            String[] acct = pageHeadAcct.get(index);
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            DataRowSetHelper dataRowSetHelper = new DataRowSetHelper();
            for (DynamicObject rowData : ds) {
                DataRowSet printRow = dataRowSetHelper.toDataRowSet(rowData, fields);
                printRow.put("fseq", new TextField(String.valueOf(temp)));
                temp++;
                // Every row on the page carries the page's account, replacing the report row's own
                // values, including the empty ones on rows skipped during paging.
                printRow.put("accountname", new TextField(acct[1]));
                printRow.put("accountnumber", new TextField(acct[0]));
                customDataRows.add(printRow);
            }
        }
    }

    //按科目分页，记录每页数据的索引范围和表头
    @Override
    public void afterLoadData(AfterLoadDataEvent e) {
        super.afterLoadData(e);
        PrtDataSource dataSource = e.getDataSource();
        if (dataSource instanceof MainDataSource) {
            String pageId = ((MainDataSource) dataSource).getPageId();
            ReportListModel model = ReportPrintHelper.getListModel(pageId);
            if (model == null) {
                return;
            }
            Map<String, Object> extParam = getExtParam();
            if (!extParam.isEmpty()) {
                Object param = getExtParam().get("pageID");
                if (param != null) {
                    String pageIDForPrint = param.toString();
                    model.setReportTaskResult(model.getReportCache().getReportTaskResult(pageIDForPrint, "reportlistap"));
                }
            }
            DynamicObjectCollection rowDatas = model.getRowData(0, model.getRowCount());
            Map<Integer, String> rowIndexsByPage = new HashMap<>(1);
            Map<Integer, String[]> pageToaccAndass = new HashMap<>(1);
            // Blank account rows are skipped below, so the first non-blank row always differs from
            // this empty value and opens the first page.
            String tempStr = "";
            int key = 1;
            List<DataRowSet> dataRows = new ArrayList<>(1);
            for (DynamicObject rowData : rowDatas) {
                String acctName = rowData.getString("accountname");
                String acctNumber = rowData.getString("accountnumber");
                String str = String.join("", acctNumber, acctName);
                // Rows with a blank number and name never open a page, but they still fall inside
                // the surrounding page's range because ranges come from fseq.
                if (StringUtils.isBlank(str)) {
                    continue;
                }
                // fseq is treated as the row's 1-based position, since the page ranges built from
                // it are later read as 0-based offsets.
                int rowNo = rowData.getInt("fseq");
                if (!str.equalsIgnoreCase(tempStr)) {
                    //上一页数据的起始索引和终止索引
                    if (rowIndexsByPage.get(key) == null && key != rowNo) {
                        rowIndexsByPage.put(key, (key - 1) + "-" + (rowNo - 1));
                    }
                    DataRowSet dsRow = new DataRowSet();
                    tempStr = str;
                    key = rowNo;
                    pageToaccAndass.put(key, new String[]{acctNumber, acctName});
                    // Each page row carries only its id, the page key that loadCustomData expects
                    // back as pkId.
                    dsRow.put("id", new TextField(rowNo + ""));
                    dataRows.add(dsRow);
                }
            }
            e.setDataRowSets(dataRows);
            //最后一页数据的起始索引和终止索引
            if (rowDatas.size() > 0) {
                rowIndexsByPage.put(key, (key - 1) + "-" + rowDatas.size());
            }
            ThreadCache.put(rowDataCacheKey, rowIndexsByPage);
            ThreadCache.put(pageHeadCacheKey, pageToaccAndass);
        }

    }
}
