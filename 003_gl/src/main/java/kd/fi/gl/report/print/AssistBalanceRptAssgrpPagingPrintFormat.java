/*
 * Prints the accounting-dimension balance report one page per contiguous run of rows that share
 * the same dimension combination. Before the main data loads, it caches the report page id in
 * ThreadCache and, when the showcomassist filter is on, collects the combined-assist field list
 * from all rows into instance state. After the main data loads, it groups rows into pages, emits
 * one main row per page keyed by that page's first fseq, and caches each page's row range and
 * combination text. loadCustomData then uses each page key to fill the header and detail data
 * sources, and beforeOutputWidget adds combined-assist grid columns, so the hooks depend on
 * running in that order.
 */
package kd.fi.gl.report.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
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
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.service.dataprovider.utils.DataRowSetHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.ReportPrintHelper;

/**
 * 核算维度余额表分页打印插件
 */
public class AssistBalanceRptAssgrpPagingPrintFormat extends AbstractPrintPlugin {

    /**
     * ThreadCache key under which beforeLoadData stores the report page id, so that
     * beforeOutputWidget can find the list model again.
     */
    private final static String ASSISTBALANCE_PRINT_PAGEID_CACHE = "assistBalancePrintPageIdCache";
    /**
     * Combined-assist field keys derived from all report rows in beforeLoadData. It stays null
     * unless showcomassist is on, and when set it is appended to each page's query fields.
     */
    private List<String> comassistFields;
    /**
     * Filter flag read in beforeLoadData. It decides whether combined-assist fields are collected
     * and whether grid columns are created for them.
     */
    private boolean showcomassist = false;
    private final static String CURRENCYLOCALID = "currencylocalid";
    private final static String CURRENCYID = "currencyid";
    private final static String MEASUREUNIT = "measureunit";
    private final static String NAME = "name";
    /**
     * Header keys filled with base-data names taken from the filter, but only those the header
     * data source actually queries.
     */
    private static final String[] headBaseDataFieldKeys = {"orgview", "booktype", "periodtype", "startperiod", "endperiod", "accounttable", "currencyrpt"};
    private static final String[] headMulBaseDataFieldKeys = {"measureunits"};
    private static final String CURRENCY_HEAD = "currency";
    private static final String PARENT_ORG = "parentorg";
    // page head filed
    private static final String pageHeadCacheKey = "AssistBalanceRptPrintPageHeadCacheKey";
    /**
     * ThreadCache key for a map from page key (the first fseq of the page) to a "start-end"
     * string. Here start is the zero-based first row and end is the exclusive end row. The header
     * map under pageHeadCacheKey uses the same page keys.
     */
    private static final String rowDataCacheKey = "AssistBalanceRptPrintRowDatas";
    /**
     * Index 0 is the page key column of the main data rows, and index 1 is the dimension
     * combination text shown in the page header.
     */
    private static final String[] headFieldKeys = {"id", "assist"};

    /**
     * Fills one page's custom data sources, identified by the pkId that the framework passes,
     * which is a page key emitted by afterLoadData. The header source gets the page's combination
     * text plus filter names, and the detail source gets only the rows in the page's cached range.
     * Nothing is added if no list model exists for the page id.
     */
    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        ReportListModel listModel = ReportPrintHelper.getListModel(pageId);
        if (null == listModel) {
            return;
        }
        ReportQueryParam param = listModel.getReportQueryParam();
        // 加载页头
        if ("reporthead".equals(dataSource.getDsName())) {
            FilterInfo filterInfo = param.getFilter();
            List<String> queryField = dataSource.getQueryField();
            List<DataRowSet> printRows = evt.getCustomDataRows();
            DataRowSet printRow = new DataRowSet();
            Map<Integer, String> pageHeadAccAndAss = (Map<Integer, String>) ThreadCache.get(pageHeadCacheKey);
            // 待分类
            String assist = ResManager.loadKDString("\u5f85\u5206\u7c7b", "AssistBalanceRptAssgrpPagingPrint_0", "fi-gl-formplugin");
            // 核算组合
            String pkId = dataSource.getPkId().toString();
            // A blank pkId keeps the localized default text. Otherwise the combination is looked
            // up by page key; for example, pkId "3" yields the text stored for the page that
            // starts at fseq 3.
            if (null != pkId && pkId.trim().length() > 0) {
                assist = pageHeadAccAndAss.get(Integer.parseInt(pkId));
            }
            printRow.put(headFieldKeys[1], new TextField(assist));
            // 基础资料字段
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(queryField, headBaseDataFieldKeys);
            String[] headMulBaseDataFields = ReportPrintHelper.getExistFileds(queryField, headMulBaseDataFieldKeys);
            // 基础资料转换为名称
            ReportPrintHelper.handleBaseDataFilterInfo(filterInfo, printRow, headBaseDataFields);
            // 多选基础资料
            ReportPrintHelper.handleMulBaseDataFilterInfo(filterInfo, printRow, headMulBaseDataFields);
            // 综合本位币
            ReportPrintHelper.handleCurrencyNameById(filterInfo, printRow, CURRENCY_HEAD);
            ReportPrintHelper.handleMulCur(filterInfo, printRow, queryField);
            // 上级组织
            getParentOrgName(filterInfo, printRow, PARENT_ORG);
            // 添加到页头数据中
            printRows.add(printRow);
        } else if ("reportlistap".equals(dataSource.getDsName())) {
            // 获取缓存中的数据
            Map<Integer, String> rowDatasMap = (Map<Integer, String>) ThreadCache.get(rowDataCacheKey);
            // Nothing is printed when afterLoadData has not cached any page ranges.
            if (null == rowDatasMap || rowDatasMap.isEmpty()) {
                return;
            }
            String pkId = dataSource.getPkId().toString();
            // Defaults to the first page's key, 1, when no pkId is passed.
            int index = 1;
            if (null != pkId && pkId.trim().length() > 0) {
                // 分页主键
                index = Integer.parseInt(pkId);
            }
            // Turns the cached range into an offset and a count. For example, "2-5" gives
            // startIndex 2 and length 3, which are the third to fifth rows of the list model.
            String dataIndexs = rowDatasMap.get(index);
            String[] indexStr = dataIndexs.split("-");
            int startIndex = Integer.parseInt(indexStr[0]);
            int length = Integer.parseInt(indexStr[1]) - startIndex;
            DynamicObjectCollection ds = listModel.getRowData(startIndex, length);
            if (null == ds || ds.isEmpty()) {
                return;
            }
            List<String> commonColFields = getCommonFields();
            boolean showqty = param.getFilter().getBoolean("showqty");
            List<String> queryField = dataSource.getQueryField();
            // Appending the combined-assist keys makes toDataRowSet copy those values into each
            // print row as well.
            if (Objects.nonNull(comassistFields)) {
                queryField.addAll(comassistFields);
            }
            //获取指定的币别名称
            String curStr = param.getFilter().getString("currency");
            String curFor = "";
            // Any other filter value is treated as a currency id. Its name is looked up once here
            // and reused for every row of the page, rather than once per row.
            if (!"allcurrency".equals(curStr) && !"basecurrency".equals(curStr)) {
                DynamicObject curDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(curStr), "bd_currency");
                if (null != curDyn) {
                    curFor = curDyn.getString("name");
                }
            }
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            // Shared across all rows of the page and passed to the helper on each call.
            Map<String, Tuple<String, String>> comassistMap = new HashMap<>(1);
            // The print sequence restarts at 1 on every page and replaces the row's own fseq
            // value.
            int seq = 1;
            DataRowSetHelper dataRowSetHelper = new DataRowSetHelper();
            for (DynamicObject row : ds) {
                DataRowSet printRow = dataRowSetHelper.toDataRowSet(row, queryField);
                // 获取公共字段的数据
                commonFieldHandler(printRow, row, commonColFields, seq++);
                // 货币和本位币、综合本位币
                currencyHandler(printRow, row, param, curFor);
                // 获取核算维度字段数据
                ReportPrintHelper.comassistFieldHandler(printRow, row, comassistMap, comassistFields);
                // 计量单位
                if (showqty) {
                    // In quantity mode the unit name is added. A row without a unit leaves the
                    // field unset.
                    DynamicObject measureunit = row.getDynamicObject(MEASUREUNIT);
                    if (null != measureunit) {
                        printRow.put(MEASUREUNIT, new TextField(measureunit.getString(NAME)));
                    }
                }
                customDataRows.add(printRow);
            }
        }
    }

    /**
     * Splits the full report into pages. A new page begins wherever the dimension combination text
     * differs, ignoring case, from the previous kept row. Trace with fseq 1 to 5 and combinations
     * A, A, B, B, B: row 1 opens page 1 without recording a range, row 3 records page 1 as "0-2"
     * and opens page 3, and after the loop page 3 gets "2-5". The main data source receives one
     * row per page.
     */
    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        super.afterLoadData(evt);
        PrtDataSource dataSource = evt.getDataSource();
        if (dataSource instanceof MainDataSource) {
            String pageId = ((MainDataSource) dataSource).getPageId();
            ReportListModel listModel = ReportPrintHelper.getListModel(pageId);
            if (null == listModel) {
                return;
            }
            // 获取数据
            Map<String, String> keyToCaption = getKeyToCaption(listModel);
            // All rows are loaded at once because page boundaries depend on every row.
            DynamicObjectCollection rowDatas = listModel.getRowData(0, listModel.getRowCount());
            if (null == rowDatas || rowDatas.isEmpty()) {
                return;
            }
            // <页首行号, 起始行-结束行>
            Map<Integer, String> rowIndexsByPage = new HashMap<>(1);
            // <页首行号, 核算维度组合>
            Map<Integer, String> pageToaccAndass = new HashMap<>(1);
            String tempStr = null;
            // 遍历对数据进行分页处理
            int key = 1;
            List<DataRowSet> dataRows = new ArrayList<>(1);
            for (DynamicObject rowData : rowDatas) {
                // 核算维度组合
                String assistVal = getAssistVal(keyToCaption, rowData);
                // Rows with neither a combination nor a number carry nothing to group, so they do
                // not affect page boundaries.
                if (StringUtils.isBlank(assistVal) && StringUtils.isEmpty(rowData.getString("number"))) {
                    continue;
                }
                // The range arithmetic assumes that fseq is the one-based position of the row in
                // the list model.
                int rowNo = rowData.getInt("fseq");
                if (!assistVal.equalsIgnoreCase(tempStr)) {
                    // 一个流水一页不需要记录；页首不需要存储
                    if (rowIndexsByPage.get(key) == null && key != rowNo) {
                        // 纪录处理的行号、组合
                        rowIndexsByPage.put(key, (key - 1) + "-" + (rowNo - 1));
                    }
                    DataRowSet dsRow = new DataRowSet();
                    tempStr = assistVal;
                    key = rowNo;
                    pageToaccAndass.put(key, assistVal);
                    dsRow.put(headFieldKeys[0], new TextField(rowNo + ""));
                    dataRows.add(dsRow);
                }
            }
            evt.setDataRowSets(dataRows);
            // 保存最后一页的行范围
            if (rowDatas.size() > 0) {
                // The last page runs from its first row to the end of the data, with the total row
                // count as its exclusive end.
                rowIndexsByPage.put(key, (key - 1) + "-" + rowDatas.size());
            }
            // Both maps go into ThreadCache so that loadCustomData can read them for each page on
            // the same thread.
            ThreadCache.put(rowDataCacheKey, rowIndexsByPage);
            ThreadCache.put(pageHeadCacheKey, pageToaccAndass);
        }
    }

    /**
     * 获取列集合中动态列的fieldKey和caption的对应关系
     * fieldKey为assval+index， caption为动态列名称
     */
    private Map<String, String> getKeyToCaption(ReportListModel listModel) {
        // Only ReportColumn entries are checked, so other column types are skipped. Every
        // occurrence of "name" is stripped from the key, so "assval1name" and "assval1" map to the
        // same key, and the caption of whichever comes later wins.
        List<AbstractReportColumn> listColumns = listModel.getColumns();
        Map<String, String> keyToCaption = new HashMap<>(listColumns.size());
        for (AbstractReportColumn listColumn : listColumns) {
            if (listColumn instanceof ReportColumn) {
                ReportColumn column = (ReportColumn)listColumn;
                String key = column.getFieldKey();
                if (key.startsWith("assval")) {
                    // 去除name后缀
                    if (key.contains(NAME)) {
                        key = key.replace(NAME,"");
                    }
                    String caption = column.getCaption().getLocaleValue();
                    keyToCaption.put(key, caption);
                }
            }
        }
        return keyToCaption;
    }

    /**
     * 获取核算维度名称
     */
    private String getAssistVal(Map<String, String> keyToCaption, DynamicObject rowData) {
        // Builds one segment per dimension column from its caption, a colon and its value, then
        // joins the segments in the HashMap's iteration order. A base-data value contributes each
        // full-index field followed by a space. Any other non-null value is used only when the row
        // has a number. A null value adds no segment, so a row with no values yields an empty
        // string.
        List<String> allAssistVal = new ArrayList<>(keyToCaption.size());
        for (Map.Entry<String, String> entry : keyToCaption.entrySet()) {
            //核算维度名称+冒号
            StringBuilder sb = new StringBuilder(entry.getValue()).append("\uff1a");
            Object assistObj = rowData.get(entry.getKey());
            if (null != assistObj && assistObj instanceof DynamicObject) {
                DynamicObject assistDyn = (DynamicObject)assistObj;
                Set<String> fullIndexFields = assistDyn.getDataEntityType().getFullIndexFields();
                for (String field : fullIndexFields) {
                    //获取动态列的编码名称组合
                    sb.append(assistDyn.getString(field)).append(" ");
                }
                allAssistVal.add(sb.toString());
                continue;
            }
            if (null != assistObj && StringUtils.isNotEmpty(rowData.getString("number"))) {
                sb.append(assistObj.toString());
                allAssistVal.add(sb.toString());
            }
        }
        return String.join("\uff1b", allAssistVal);
    }

    /**
     * 获取上级组织的名称
     */
    private void getParentOrgName(FilterInfo filterInfo, DataRowSet printRow, final String parentOrg) {
        // Reads the parentOrg filter value as an organization id and caches its name in
        // ThreadCache per id, so repeated headers load it only once per thread. An id with no
        // matching organization yields an empty name.
        Object parentOrgId = filterInfo.getCommFilter("parentOrg").getValue();
        String orgName = (String)ThreadCache.get("AccBalanceRptPrint-getParentOrg-" + parentOrgId, () -> {
            QFilter idFilter = new QFilter("id", "=", Long.valueOf(parentOrgId.toString()));
            DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "name", idFilter.toArray());
            if (null != orgDyn) {
                return orgDyn.getString(NAME);
            }
            return "";
        });
        printRow.put(parentOrg, new TextField(orgName));
    }

    /**
     * 货币和本位币、综合本位币
     */
    public void currencyHandler(DataRowSet printRow, DynamicObject row, ReportQueryParam param, final String currencyFor) {
        // With allcurrency each row prints its own currency, with basecurrency each row prints its
        // local currency, and any other filter value prints the name the caller already looked up.
        // A missing currency object prints an empty name.
        String curStr = param.getFilter().getString("currency");
        String curName = "";
        // 币别、本位币、综合本位币
        if ("allcurrency".equals(curStr)) {
            DynamicObject curDyn = row.getDynamicObject(CURRENCYID);
            if (null != curDyn) {
                curName = curDyn.getString(NAME);
            }
        } else if ("basecurrency".equals(curStr)) {
            DynamicObject curDyn = row.getDynamicObject(CURRENCYLOCALID);
            if (null != curDyn) {
                curName = curDyn.getString(NAME);
            }
        } else {
            curName = currencyFor;
        }
        printRow.put(CURRENCYID, new TextField(curName));
    }

    /**
     * 固定字段handler:序号、编码、名称这些公共字段
     * @param printRow  数据行集
     * @param row  数据行
     * @param commonColFields 固定列
     * @param seq 自增字段
     */
    private void commonFieldHandler(DataRowSet printRow, DynamicObject row, List<String> commonColFields, int seq) {
        // Every field is written as text read from the row, except fseq, which takes the sequence
        // number passed in.
        for (String field : commonColFields) {
            if ("fseq".equals(field)) {
                printRow.put(field, new TextField(seq + ""));
                continue;
            }
            printRow.put(field, new TextField(row.getString(field)));
        }
    }

    /**
     *  一级字段包括:
     *    fseq, number, name
     */
    private List<String> getCommonFields() {
        // A new list is built on each call, so each page gets its own copy.
        List<String> fields = new ArrayList<>();
        // 序号
        fields.add("fseq");
        // 编码
        fields.add("number");
        // 名称
         fields.add(NAME);
        return fields;
    }

    /**
     * Only for the main data source does this cache the page id and set showcomassist and
     * comassistFields, which later hooks read. The combined-assist fields are derived from every
     * row rather than one page, so all pages share the same extra columns.
     */
    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
        super.beforeLoadData(evt);
        PrtDataSource dataSource = evt.getDataSource();
        if (dataSource instanceof MainDataSource) {
            String pageId = ((MainDataSource) dataSource).getPageId();
            ReportListModel model = ReportPrintHelper.getListModel(pageId);
            if (model == null) {
                return;
            }
            ThreadCache.put(ASSISTBALANCE_PRINT_PAGEID_CACHE, pageId);
            FilterInfo filterInfo = model.getReportQueryParam().getFilter();
            showcomassist = filterInfo.getBoolean("showcomassist");
            if (showcomassist) {
                int rowCount = model.getRowCount();
                DynamicObjectCollection rows = model.getRowData(0, rowCount);
                comassistFields = ReportPrintHelper.getComassistFields(rows);
            }
        }
    }

    /**
     * Only the DataGrid widget gets extra columns, built for the reportlistap source from the page
     * id cached in beforeLoadData. At that point the event is cast to BeforeOutputGridEvent.
     */
    @Override
    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
        super.beforeOutputWidget(evt);
        if (evt.getWidgetKey().equals("DataGrid")) {
            String pageId = (String)ThreadCache.get(ASSISTBALANCE_PRINT_PAGEID_CACHE);
            if (showcomassist) {
                ReportPrintHelper.createComassistColumns((BeforeOutputGridEvent)evt, pageId, "reportlistap");
            }
        }
    }
}
