/*
 * Supplies print data for the account summary report, taken from the report list open on the page.
 * Before loading, it reads the organization's "showfullname" parameter. After loading, it replaces
 * the main data source with a single placeholder row. The "head" custom source gets the filter's
 * base data and currency, plus the voucher count, attachment count and voucher number text cached
 * for the current user. The "entry" source gets one print row per report row. Only fields that the
 * template queries are filled.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.GLUtil;

/**
 * 科目汇总表打印
 **/
public class AccountSumPrintNew extends AbstractPrintPlugin {
    // 单据体字符型字段
    private static final String[] rowDataStringFieldKeys = {"number.number", "number.name", "curfor.name", "curlocal", "currencyid.name", "currencyid"};

    // 单据体金额字段
    private static final String[] rowDataAmountFieldKeys = {"debit", "credit"};

    // 列表本位币金额字段，固定
    private static final String[] rowDataAmountLocalFieldKeys = {"debitlocal", "creditlocal"};

    // 列表原币金额字段，固定
    private static final String[] rowDataAmountOriFieldKeys = {"debitfor", "creditfor"};

    // 单据头基础资料（核算组织、会计账簿类型、开始期间、结束期间）
    private static final String[] headBaseDataFieldKeys = {"org", "booktype", "startperiod", "endperiod"};

    private static final String CURRENCY_HEAD = "currency";
    private static final String ATTACHNUM = "attachnum";
    private static final String VOUCHERNUM = "vouchernum";
    private static final String SHOWBILLNO = "showbillno";

    /**
     * The user's number format is taken once at construction and applied to every amount field
     * printed.
     */
    private FormatObject fobj;
    /**
     * Starts false and is set for each print from the organization's system parameter in
     * beforeLoadData.
     */
    boolean showAccountFullName;

    public AccountSumPrintNew() {
        this.fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
        // 系统参数：启用科目全名显示
        showAccountFullName = false;
    }

    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
        super.beforeLoadData(evt);
        PrtDataSource dataSource = evt.getDataSource();
        if (dataSource instanceof MainDataSource) {
            String pageId = ((MainDataSource) dataSource).getPageId();
            ReportListModel listModel = getListModel(pageId);
            if (listModel == null) {
                return;
            }

            FilterInfo filterInfo = listModel.getReportQueryParam().getFilter();
            long orgid = filterInfo.getLong("org");
            showAccountFullName = (Boolean) GLUtil.getSystemParam("showfullname", orgid);

        }
    }

    /**
     * The main source's rows are replaced by a single row whose id is "1". Nothing changes if the
     * report view is gone.
     */
    @Override
    public void afterLoadData(AfterLoadDataEvent e) {
        super.afterLoadData(e);
        PrtDataSource dataSource = e.getDataSource();
        if (dataSource instanceof MainDataSource) {
            String pageId = ((MainDataSource) dataSource).getPageId();
            ReportListModel listModel = getListModel(pageId);
            if (listModel == null) {
                return;
            }
            DataRowSet dsRow = new DataRowSet();
            dsRow.put("id", new TextField("1"));
            List<DataRowSet> dataRowSets = new ArrayList(1);
            dataRowSets.add(dsRow);
            e.setDataRowSets(dataRowSets);
        }

    }

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        ReportListModel listModel = getListModel(pageId);
        if (listModel == null) {
            return;
        }

        ReportQueryParam param = listModel.getReportQueryParam();

        // 处理单据头数据
        if ("head".equals(dataSource.getDsName())) {
            FilterInfo filterInfo = param.getFilter();
            List<String> queryField = dataSource.getQueryField();
            List<DataRowSet> printRows = evt.getCustomDataRows();
            DataRowSet printRow = new DataRowSet();
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(queryField, headBaseDataFieldKeys);
            ReportPrintHelper.handleBaseDataFilterInfo(filterInfo, printRow, headBaseDataFields);
            ReportPrintHelper.handleCurrencyNameById(filterInfo, printRow, CURRENCY_HEAD);
            String id = RequestContext.get().getUserId();
            // The three values are read from the distributed report cache under keys made of a
            // fixed prefix, an underscore and the current user id, e.g.
            // "VoucherSummaryQueryRpt_count_" followed by the id. Whatever is stored there is
            // printed as is.
            String vouchernum = new DistributeCache(CacheModule.report).get(String.format("%s_%s", "VoucherSummaryQueryRpt_count", id));
            String attachnum = new DistributeCache(CacheModule.report).get(String.format("%s_%s", "VoucherSummaryQueryRpt_attachNum", id));
            String showbillno = String.format(ResManager.loadKDString("凭证号：%s", "VoucherSummaryFormRpt_3", "fi-gl-formplugin", new Object[]{}), new DistributeCache(CacheModule.report).get(String.format("%s_%s", "VoucherSummaryQueryRpt_showBillno", id)));
            printRow.put(VOUCHERNUM, new TextField(vouchernum));
            printRow.put(ATTACHNUM, new TextField(attachnum));
            printRow.put(SHOWBILLNO, new TextField(showbillno));
            printRows.add(printRow);
        }

        // 处理单据体数据
        else if ("entry".equals(dataSource.getDsName())) {

            int count = listModel.getRowCount();
            // Reads every grid row, from index 0 through the row count.
            DynamicObjectCollection ds = listModel.getRowData(0, count);

            if (ds == null || ds.isEmpty()) {
                return;
            }
            List<String> field = dataSource.getQueryField();

            List<DataRowSet> customDataRows = evt.getCustomDataRows();

            // 范围基础类型字段
            String[] rowDataStringFields = ReportPrintHelper.getExistFileds(field, rowDataStringFieldKeys);

            // 是否含有科目名称
            boolean containsAccountName = Arrays.stream(rowDataStringFields).anyMatch(key -> "number.name".equals(key));

            // 范围金额类型字段
            String[] rowDataAmountFields = ReportPrintHelper.getExistFileds(field, rowDataAmountFieldKeys);
            // 范围金额类型字段（本位币）
            String[] rowDataAmountLocalFields = ReportPrintHelper.getExistFileds(field, rowDataAmountLocalFieldKeys);
            // 范围金额类型字段（原币）
            String[] rowDataAmountOriFields = ReportPrintHelper.getExistFileds(field, rowDataAmountOriFieldKeys);

            int i = 1;
            for (DynamicObject rowData : ds) {
                DataRowSet printRow = new DataRowSet();
                ReportPrintHelper.handleStringFields(rowData, printRow, rowDataStringFields);

                // With full-name display on and the name column printed, the name is replaced by
                // the account's full name, or by an empty string when none is stored.
                if (showAccountFullName && containsAccountName) {
                    printRow.put("number.name", new TextField(null == rowData.getString("number.fullname") ? "" : rowData.getString("number.fullname")));
                }

                // Generic and original-currency amounts are formatted with the row's currencyid,
                // and local amounts with curlocal.
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, "currencyid", false, rowDataAmountFields);
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, "currencyid", false, rowDataAmountOriFields);
                ReportPrintHelper.handleAmountFields(rowData, printRow, fobj, "curlocal", false, rowDataAmountLocalFields);

                // The last row, reached when i equals the row count, is labelled "合计" in the
                // number column, overwriting its account number.
                if (i == count) {
                    printRow.put("number.number", new TextField(ResManager.loadKDString("合计", "DailyFormRptPrint_0", "fi-gl-formplugin")));
                }
                customDataRows.add(printRow);
                i++;
            }
        }
    }

    /**
     * Finds the report view open under the page id in the current session and returns its list
     * model, or null when that view no longer exists. All three load handlers stop when this is
     * null.
     */
    private ReportListModel getListModel(String pageId) {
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
