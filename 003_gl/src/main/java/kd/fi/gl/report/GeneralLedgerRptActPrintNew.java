/*
 * Builds the print data for the general ledger report so that each account prints as its own page.
 * afterLoadData runs over all report rows once, starts a new page whenever the account number plus
 * name changes, and returns one main row per page whose id is the first row's fseq. It puts two
 * maps into ThreadCache: page key to a "start-end" row range, and page key to the account number
 * and name. loadCustomData later reads both maps on the same thread to fill the page header and
 * the detail rows, so afterLoadData must have run first.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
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

public class GeneralLedgerRptActPrintNew extends AbstractPrintPlugin {

    /**
     * Candidate field keys grouped by how ReportPrintHelper formats them; each group is passed
     * with the template's query fields through getExistFileds before use.
     */
    private static final String[] rowDataStringFieldKeys = {"currencylocalid.name", "period.name", "measureunit.name", "description", "currencyid.name", "direction"};
    private static final String[] rowDataQtyFieldKeys = {"debitqty", "creditqty", "endqty"};
    private static final String[] rowDataAmountLocalFieldKeys = {"debitlocal", "creditlocal", "endlocal"};
    private static final String[] rowDataAmountForFieldKeys = {"debitfor", "creditfor", "endfor"};
    private static final String[] headBaseDataFieldKeys = {"org", "orgview", "booktype", "periodtype", "startperiod", "endperiod", "accounttable", "currencyrpt"};
    private static final String CURRENCY_HEAD = "currency";
    private static final String CURRENCY_LOCAL = "currencylocalid";
    private static final String CURRENCY_FOR = "currencyid";
    private static final String MEASUREUNITFIELD = "measureunit";
    /**
     * User number format, fetched again on every detail load and shared with the amount and
     * quantity helpers.
     */
    private FormatObject fobj;

    /**
     * ThreadCache key for the map of page key to "start-end", where start is the zero-based first
     * row and end is the exclusive row bound.
     */
    private static final String rowDataCacheKey = "GeneralLedgerRptActPrintNew_RowDatas";
    /**
     * ThreadCache key for the map of page key to {account number, account name}.
     */
    private static final String pageHeadCacheKey = "GeneralLedgerRptActPrintNew_pageHead";

    /**
     * 加载自定义数据源（表头、明细）数据
     */
    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        ReportListModel model = getListModel(pageId);
        if (null == model) {
            return;
        }
        // pkId is the page key written as "id" in afterLoadData, i.e. the fseq of the page's first
        // row.
        String pkId = dataSource.getPkId().toString();
        if (StringUtils.isEmpty(pkId)) {
            return;
        }
        if ("reporthead".equals(dataSource.getDsName())) {
            //固定数据
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();
            List<String> queryField = dataSource.getQueryField();
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            DataRowSet dsRow = new DataRowSet();
            Map<Integer, String[]> pageHeadAcct = (Map<Integer, String[]>) ThreadCache.get(pageHeadCacheKey);
            String[] acct = pageHeadAcct.get(Integer.parseInt(pkId));
            // The header shows the account number followed directly by the name, with no
            // separator.
            dsRow.add("account", new TextField(acct[0] + acct[1]));

            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(queryField, headBaseDataFieldKeys);
            ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
            ReportPrintHelper.handleCurrencyNameById(filter, dsRow, CURRENCY_HEAD);
            customDataRows.add(dsRow);
        } else if ("reportlistap".equals(dataSource.getDsName())) {
            List<String> fields = evt.getDataSource().getQueryField();
            String[] rowDataStringFields = ReportPrintHelper.getExistFileds(fields, rowDataStringFieldKeys);
            String[] rowDataAmountForFields = ReportPrintHelper.getExistFileds(fields, rowDataAmountForFieldKeys);
            String[] rowDataAmountLocalFields = ReportPrintHelper.getExistFileds(fields, rowDataAmountLocalFieldKeys);
            String[] rowDataQtyFields = ReportPrintHelper.getExistFileds(fields, rowDataQtyFieldKeys);
            fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
            Map<Integer, String[]> pageHeadAcct = (Map<Integer, String[]>) ThreadCache.get(pageHeadCacheKey);
            Map<Integer, String> rowDatasMap = (Map<Integer, String>) ThreadCache.get(rowDataCacheKey);
            // Trace with pages keyed 1 and 4 over 5 rows: key 4 maps to "3-5", giving startIndex 3
            // and length 2, so rows 3 and 4 (zero-based) are fetched.
            int index = Integer.parseInt(pkId);
            String dataIndexs = rowDatasMap.get(index);
            String[] indexStr = dataIndexs.split("-");
            int startIndex = Integer.parseInt(indexStr[0]);
            int length = Integer.parseInt(indexStr[1]) - startIndex;
            DynamicObjectCollection ds = model.getRowData(startIndex, length);
            // The sequence number restarts at 1 on each page and does not reuse the report's fseq.
            int temp = 1;
            String[] acct = pageHeadAcct.get(index);
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            for (DynamicObject rowData : ds) {
                DataRowSet printRow = new DataRowSet();
                //自增序号
                printRow.add("fseq", new TextField(String.valueOf(temp)));
                temp++;
                printRow.add("accountname", new TextField(acct[1]));
                printRow.add("accountnumber", new TextField(acct[0]));
                ReportPrintHelper.handleStringFields(rowData, printRow, rowDataStringFields);
                // The local-currency and original-currency amounts are formatted against their own
                // currency fields, and quantities against the measure unit.
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_LOCAL, Boolean.FALSE.booleanValue(), rowDataAmountLocalFields);
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, CURRENCY_FOR, Boolean.FALSE.booleanValue(), rowDataAmountForFields);
                ReportPrintHelper.handleQtyFields(rowData, printRow, Boolean.FALSE.booleanValue(), MEASUREUNITFIELD, fobj, rowDataQtyFields);
                customDataRows.add(printRow);
            }
        }


    }

    /**
     * 取得ReportListModel
     */
    private ReportListModel getListModel(String pageId) {
        ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            return null;
        }
        ReportList list = view.getReportList();
        ReportListModel listModel = (ReportListModel) list.getReportModel();
        return listModel;
    }

    /**
     * 插件加载完主数据源后事件
     */
    @Override
    public void afterLoadData(AfterLoadDataEvent e) {
        super.afterLoadData(e);
        PrtDataSource dataSource = e.getDataSource();
        if (dataSource instanceof MainDataSource) {
            String pageId = ((MainDataSource) dataSource).getPageId();
            ReportListModel model = getListModel(pageId);
            if (null == model) {
                return;
            }
            // When a print pageID is passed, the model takes the cached "reportlistap" task result
            // of that page before any rows are read.
            Map<String, Object> extParam = getExtParam();
            if (!(extParam.isEmpty())) {
                Object param = getExtParam().get("pageID");
                if (param != null) {
                    String pageIDForPrint = param.toString();
                    model.setReportTaskResult(model.getReportCache().getReportTaskResult(pageIDForPrint, "reportlistap"));
                }
            }
            // All rows are loaded at once because page boundaries depend on where consecutive
            // account changes fall.
            DynamicObjectCollection rowDatas = model.getRowData(0, model.getRowCount());
            Map<Integer, String> rowIndexsByPage = new HashMap<Integer, String>(1);
            Map<Integer, String[]> pageToaccAndass = new HashMap<Integer, String[]>(1);
            String tempStr = "";
            String acctKey;
            // key holds the fseq of the current page's first row; it starts at 1, which assumes
            // fseq is a one-based row position.
            int key = 1;
            List<DataRowSet> dataRows = new ArrayList<>(1);
            for (DynamicObject rowData : rowDatas) {
                String acctName = rowData.getString("accountname");
                String acctNumber = rowData.getString("accountnumber");
                acctKey = String.join("", acctNumber, acctName);
                if (StringUtils.isBlank(acctKey)) {
                    continue;
                }
                int rowNo = rowData.getInt("fseq");
                //当前账号和上一个的账号不同，则标识开始新的一页
                if (!acctKey.equalsIgnoreCase(tempStr)) {

                    // This closes the previous page on an account change. Example: rows 1-3 are
                    // account A and rows 4-5 are B. At row 1 the condition 1 != 1 is false, so
                    // nothing is stored. At row 4, key 1 gets "0-3". The first page is skipped
                    // here because it has no previous page.
                    if (rowIndexsByPage.get(key) == null && key != rowNo) {
                        rowIndexsByPage.put(key, (key - 1) + "-" + (rowNo - 1));
                    }
                    DataRowSet dsRow = new DataRowSet();
                    tempStr = acctKey;
                    key = rowNo;
                    pageToaccAndass.put(key, new String[]{acctNumber, acctName});
                    dsRow.add("id", new TextField(rowNo + ""));
                    dataRows.add(dsRow);
                }
            }
            e.setDataRowSets(dataRows);
            // The last page ends at the total row count, so key 4 gets "3-5" in the example.
            // Skipped rows with a blank account still count toward that total.
            if (rowDatas.size() > 0) {
                rowIndexsByPage.put(key, (key - 1) + "-" + rowDatas.size());
            }
            ThreadCache.put(rowDataCacheKey, rowIndexsByPage);
            ThreadCache.put(pageHeadCacheKey, pageToaccAndass);
        }
    }
}
