/*
 * Prints a subsidiary ledger report split into one printed page per group of rows that share a
 * page key built from the row and its assist dimensions. afterLoadData runs first on the main data
 * source: it groups the list model's rows, emits one main row per group, and puts the groups and
 * their page keys in the thread cache. loadCustomData then reads that cache on the same thread,
 * using the data source's pkId, which is the group's first fseq, to fill the page header and the
 * detail rows of each page. getListModel can switch the model over to another page's cached report
 * result.
 */
package kd.fi.gl.report.print;

import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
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
import kd.bos.print.service.dataprovider.utils.DataRowSetHelper;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.report.ReportPrintHelper;
import kd.fi.gl.report.subledger.print.SLPrintPageKey;

/**
 * 明细账-打印插件
 */
public class SubLedgerRptPrintNewFormat extends AbstractPrintPlugin {
    /* 缓存key-行数据 */
    private static final String rowDataCacheKey = "SubLedgerRptPrint_RowDatas";
    /* 缓存key-页头核算维度信息 */
    private static final String pageHeadCacheKey = "SubLedgerRptPrint_PageHead";
    //行数据字符串类型字段列表
    private String[] rowDataStringFieldKeys =
            {"voucherno", "desc", "measureunit.name", "currencycolumn.name", "currencyrptid.name", "basecurrency.name"};

    /**
     * Number and name of the opposite account, joined with a space when the filter asks to show
     * it.
     */
    private static final String[] opAccountStringJointFields = new String[]{"opaccount.number", "opaccount.name"};
    // 表头基础资料字段列表
    private static final String[] headFieldKeys =
            {"org", "orgview", "booktype", "periodtype", "startperiod", "endperiod", "accounttable", "currencyrpt"};
    /**
     * These header dates are rendered with the user's date format, not as raw values.
     */
    private static final String[] headDateFieldKeys = {"datebegin", "dateend"};
    private static final String DC = "dc";
    private static final String SEQ = "fseq";
    /**
     * Date format of the current request user, resolved once when the plugin instance is created.
     */
    private FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
    private Format timeFormat = FormatFactory.get(FormatTypes.Date).getFormat(fobj);

    @Override
    public void afterLoadData(AfterLoadDataEvent e) {
        super.afterLoadData(e);
        PrtDataSource dataSource = e.getDataSource();
        if (dataSource instanceof MainDataSource) {
            MainDataSource mainDataSource = (MainDataSource) dataSource;
            ReportListModel listModel = getListModel(mainDataSource.getPageId());
            if (listModel == null) {
                return;
            }
            String tempPageKey = "";
            // Reads every row of the report, from index 0 up to the row count.
            DynamicObjectCollection ds = listModel.getRowData(0, listModel.getRowCount());
            Map<Integer, List<DynamicObject>> rowDatas = new HashMap<>(1);
            Map<Integer, String> pageHeadAccount = new HashMap<>(1);
            int key = 1;
            FilterInfo filter = listModel.getReportQueryParam().getFilter();
            // 动态取出核算维度，动态设置打印分组，再做插入
            ComAssistTable comAssistService = ComAssistTable.get(filter.getLong("accounttable"));
            List<String> keys = new ArrayList<>(Arrays.asList(rowDataStringFieldKeys));
            // Each call appends one "<assist key>id.name" entry per common assist to this
            // instance's field array.
            comAssistService.getCommonAssists().forEach(commonAssist -> keys.add(commonAssist.key + "id.name"));
            rowDataStringFieldKeys = keys.toArray(new String[0]);
            // The "showsumcomassist" flag decides which assists go into the page key, and so where
            // one printed page ends and the next begins.
            List<CommonAssist> commonAssists = comAssistService.getComAssistForGroup(filter.getBoolean(
                    "showsumcomassist"));

            List<DataRowSet> dataRows = new ArrayList<>(1);
            for (DynamicObject dyo : ds) {
                DataRowSet printRow = new DataRowSet();
                // 判断页号和页头数据
                Optional<SLPrintPageKey> optionalPageKey = SLPrintPageKey.createPK(dyo, commonAssists);
                // A row that yields no page key belongs to no group and is left out of the print.
                if (!optionalPageKey.isPresent()) {
                    continue;
                }
                SLPrintPageKey printPageKey = optionalPageKey.get();
                String pageKey = printPageKey.toString();
                int rowNo = dyo.getInt(SEQ);
                // A new group starts only when the key differs from the previous row's key. For
                // example, rows with fseq 1, 2, 3 and keys A, A, B give groups {1:[r1, r2],
                // 3:[r3]} and main rows with ids "1" and "3". If key A shows up again later, it
                // opens a separate group.
                if (!pageKey.equals(tempPageKey)) {
                    tempPageKey = pageKey;
                    key = rowNo;
                    // This id becomes the pkId that loadCustomData parses to find the group.
                    printRow.put("id", new TextField(String.valueOf(rowNo)));
                    pageHeadAccount.put(key, pageKey);
                    dataRows.add(printRow);
                }
                if (rowDatas.get(key) == null) {
                    List<DynamicObject> datas = new ArrayList<>(1);
                    datas.add(dyo);
                    rowDatas.put(key, datas);
                } else {
                    rowDatas.get(key).add(dyo);
                }
            }
            // The main data source now holds one row per page instead of one per report line.
            e.setDataRowSets(dataRows);
            // Both maps stay in the thread cache so that loadCustomData, running later on the same
            // thread, can read them.
            ThreadCache.put(rowDataCacheKey, rowDatas);
            ThreadCache.put(pageHeadCacheKey, pageHeadAccount);
        }
    }

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        // Both branches below depend on the maps that afterLoadData cached for this thread.
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        ReportListModel model = getListModel(pageId);
        if (model == null) {
            return;
        }
        ReportQueryParam param = model.getReportQueryParam();
        FilterInfo filter = param.getFilter();
        // 页眉
        if ("reporthead".equals(dataSource.getDsName())) {
            Map<Integer, String> pageHeadAccounts = (Map<Integer, String>) ThreadCache.get(pageHeadCacheKey);
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            DataRowSet dsRow = new DataRowSet();
            // 页头核算维度信息集合
            SLPrintPageKey.fromStr(
                    pageHeadAccounts.get(Integer.parseInt(dataSource.getPkId().toString()))).addPageField(
                    ((key, value) -> {
                        dsRow.put(key, new TextField(value));
                    }));

            List<String> field = dataSource.getQueryField();
            //基础资料字段
            String[] headFields = ReportPrintHelper.getExistFileds(field, headFieldKeys);
            // 日期类型
            String[] headDateFields = ReportPrintHelper.getExistFileds(field, headDateFieldKeys);

            //客制化基础资料字段过滤器信息转换
            ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headFields);

            // Gets the full query field list, not a filtered subset.
            ReportPrintHelper.handleMulCur(filter, dsRow, field);

            // Fills only the date fields the template requests, using the user's format.
            ReportPrintHelper.handleDateFilterInfo(filter, dsRow, timeFormat, headDateFields);
            //币别名称处理
            ReportPrintHelper.handleCurrencyNameById(filter, dsRow, "currency");

            customDataRows.add(dsRow);
            // 表体
        } else if ("reportlist".equals(dataSource.getDsName())) {
            Map<Integer, List<DynamicObject>> rowDatas = (Map<Integer, List<DynamicObject>>) ThreadCache.get(
                    rowDataCacheKey);
            // pkId is the first fseq of the group, as set when the main row was created.
            int pk = Integer.parseInt(dataSource.getPkId().toString());
            List<DynamicObject> datas = rowDatas.get(pk);
            List<String> field = dataSource.getQueryField();

            // 是否显示对方科目
            boolean showopaccount = filter.getBoolean("showopaccount");

            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            // Numbering restarts at 1 on every printed page.
            int tempSeq = 1;
            DataRowSetHelper dataRowSetHelper = new DataRowSetHelper();
            Iterator<DynamicObject> iterator = datas.iterator();
            while (iterator.hasNext()) {
                DynamicObject rowData = iterator.next();
                DataRowSet printRow = dataRowSetHelper.toDataRowSet(rowData, field);
                // Replaces the report's own fseq with the sequence number within the page.
                printRow.put("fseq", new TextField(String.valueOf(tempSeq++)));
                if (showopaccount) {
                    ReportPrintHelper.handleStringJointField(rowData, printRow, "opaccount", " ",
                            opAccountStringJointFields);
                }
                // The org column prints the org id read from "orgname_id" as text, overwriting any
                // value copied for "org".
                printRow.put("org", new TextField(""+rowData.getLong("orgname_id")));
                customDataRows.add(printRow);
            }
        }
    }

    /*
    *   获取reportlist与数据模型
    * */
    private ReportListModel getListModel(final String pageId) {
        // With no report view for the page id there is no model, and callers return without adding
        // rows.
        ReportView view = ((ReportView) SessionManager.getCurrent().getView(pageId));
        if (view == null) {
            return null;
        }
        ReportList list = view.getReportList();
        ReportListModel listModel = (ReportListModel) list.getReportModel();
        // 扩展参数中带有打印用的pageId时，改用该pageId对应的报表数据
        Object param = getExtParam().get("pageIDForPrint");
        if (param != null) {
            String pageIDForPrint = param.toString();
            // This changes the view's shared list model, so later reads through this model also
            // see the other page's result and page id.
            listModel.setReportTaskResult(
                    listModel.getReportCache().getReportTaskResult(pageIDForPrint, "reportlistap"));
            listModel.setPageId(pageIDForPrint);
        }
        return listModel;
    }

}
