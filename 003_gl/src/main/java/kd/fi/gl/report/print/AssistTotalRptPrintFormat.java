/*
 * Splits an assist-item summary report into printed pages, one for each run of consecutive rows
 * that share the same assist-item values. It then fills each page's header and body.
 * beforeLoadData records, for each flex filter field, which property holds a readable base-data
 * name. afterLoadData reads every report row, builds each row's assist text with that map, and
 * replaces the main data rows with one row per page. It also stores each page's row range and
 * header text in ThreadCache under the page's first fseq. loadCustomData reads them back by the
 * data source's pkId, so it relies on afterLoadData having stored them first.
 */
package kd.fi.gl.report.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.service.dataprovider.utils.DataRowSetHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.gl.report.ReportPrintHelper;
import kd.fi.gl.util.FlexUtils;

/**
 * @Description 核算项目汇总表打印插件
 */
public class AssistTotalRptPrintFormat extends AbstractPrintPlugin {

    /**
     * ThreadCache keys written by afterLoadData and read by loadCustomData: the first holds each
     * page's row range and the second its header text.
     */
    private static final String ROW_DATA_CACHE_KEY = "SubsiDiaryRptPrint_RowDatas";
    private static final String PAGE_HEAD_CACHE_KEY = "SubsiDiaryRptPrint_pageHead";

    //报表head字段
    private static final String[] headFieldKeys = {"id", "showassist"};
    //报表数据行借贷字段
    private static final String[] rowDataDcFieldKeys = {"begindc", "enddc"};
    //行数据序号字段
    private static final String SEQ = "fseq";
    //字符串类型head字段
    private static final String[] headBaseDataFieldKeys = {"org", "orgview", "booktype", "periodtype", "startperiod", "endperiod", "accounttable", "currencyrpt"};
    //字符串类型多选head字段
    private static final String[] headMulBaseDataFieldKeys = {"measureunits"};
    // 报表币别字段
    private static final String CURRENCY_HEAD = "currency";

    /**
     * Maps each flex filter field name to the property that holds a readable name on its base-data
     * value. It is filled by beforeLoadData and read in getAssistVal when a row's assist value is
     * a DynamicObject; fields without a value source map to "name".
     */
    private Map<String, String> assgrpFieldNameProp = new HashMap<>(8);

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        ReportListModel model = ReportPrintHelper.getListModel(pageId);
        if (model == null) {
            return;
        }
        //头字段
        if ("reporthead".equals(dataSource.getDsName())) {
            // 创建打印
            DataRowSet dsRow = new DataRowSet();
            // Header text stored by afterLoadData under each page's first fseq. The pkId is
            // expected to be that page key, which comes from the id field of the page row.
            Map<Integer, String[]> pageHeadAccAndAss = (Map<Integer, String[]>) ThreadCache.get(PAGE_HEAD_CACHE_KEY);
            String[] accAndAss = pageHeadAccAndAss.get(Integer.parseInt(dataSource.getPkId().toString()));
            // Only the first element is ever set for this report, so the header shows the joined
            // assist text, for example "Project：P1；Customer：C1".
            dsRow.put(headFieldKeys[1], new TextField(accAndAss[0]));
            //prtdatasource获取queryfield字段
            List<String> field = dataSource.getQueryField();
            //字符串类型head字段
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field, headBaseDataFieldKeys);
            //字符串类型多选head字段
            String[] headMulBaseDataFields = ReportPrintHelper.getExistFileds(field, headMulBaseDataFieldKeys);
            //获取listmodel过滤条件
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();
            //根据字段返回过滤条件
            ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
            ReportPrintHelper.handleMulBaseDataFilterInfo(filter, dsRow, headMulBaseDataFields);
            ReportPrintHelper.handleCurrencyNameById(filter, dsRow, CURRENCY_HEAD);
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            //添加打印对象
            customDataRows.add(dsRow);

            //明细表字段
        } else if ("reportlist".equals(dataSource.getDsName())) {
            // The range string from afterLoadData, such as "2-5", holds a 0-based start offset and
            // an exclusive end. The length is 5 - 2 = 3, so rows at offsets 2, 3 and 4 are fetched
            // for this page.
            Map<Integer, String> rowDatasMap = (Map<Integer, String>) ThreadCache.get(ROW_DATA_CACHE_KEY);
            int index = Integer.parseInt(dataSource.getPkId().toString());
            String dataIndexs = rowDatasMap.get(index);
            String[] indexStr = dataIndexs.split("-");
            int startIndex = Integer.parseInt(indexStr[0]);
            int length = Integer.parseInt(indexStr[1]) - startIndex;
            DynamicObjectCollection ds = model.getRowData(startIndex, length);
            List<String> field = dataSource.getQueryField();
            //借贷字段
            String[] rowDataDcFields = ReportPrintHelper.getExistFileds(field, rowDataDcFieldKeys);
            // The sequence restarts at 1 on every page and overwrites the report row's own fseq in
            // the printed row.
            int temp = 1;
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            DataRowSetHelper dataRowSetHelper = new DataRowSetHelper();
            for (DynamicObject rowData : ds) {
                DataRowSet printRow = dataRowSetHelper.toDataRowSet(rowData, field);
                // Only the begindc and enddc fields present in the template's query list are
                // passed to the helper.
                ReportPrintHelper.handleDcFields(rowData, printRow, rowDataDcFields);
                printRow.put(SEQ, new TextField(String.valueOf(temp)));
                temp++;
                customDataRows.add(printRow);
            }
        }
    }

    /**
     * For the main data source, fills assgrpFieldNameProp from the report filter's flex items.
     * Each field's flex property names a value-source entity, and that base-data entity's name
     * property is what getAssistVal later reads from a row's DynamicObject value.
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
            FilterInfo filterInfo = model.getReportQueryParam().getFilter();
            List<FilterItemInfo> filterItemInfos = filterInfo.getFlexFilterItems();
            List<String> flexFields = filterItemInfos.stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
            Map<String, FlexProperty> flexInfoMap = FlexUtils.batchGetFlexProperty(flexFields.toArray(new String[0]));
            for (int i = 0; i < filterItemInfos.size(); i++) {
                String flexName = filterItemInfos.get(i).getPropName();
                // Expects every flex filter item to have a flex property in the batch result; an
                // empty value source keeps the default "name".
                String valueSource = flexInfoMap.get(flexName).getValueSource();
                String nameProp = "name";
                if (StringUtils.isNotEmpty(valueSource)) {
                    BasedataEntityType entity = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(flexInfoMap.get(flexName).getValueSource());
                    nameProp = entity.getNameProperty();
                }
                assgrpFieldNameProp.put(flexName, nameProp);
            }
        }
    }

    //按核算项目分页，记录每页数据的索引范围和表头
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
            // When the print request carries a pageID, the model switches to the task result
            // cached for that page and the reportlistap list, so the rows read below come from it.
            Map<String, Object> extParam = getExtParam();
            if (!extParam.isEmpty()) {
                Object param = getExtParam().get("pageID");
                if (param != null) {
                    String pageIDForPrint = param.toString();
                    model.setReportTaskResult(model.getReportCache().getReportTaskResult(pageIDForPrint, "reportlistap"));
                }
            }
            // Visible assist columns in descending key order; each row's joined values decide
            // where a new page starts.
            Map<String, String> keyToCaption = getKeyToCaption(model);
            DynamicObjectCollection rowDatas = model.getRowData(0, model.getRowCount());
            Map<Integer, String> rowIndexsByPage = new HashMap<>(1);
            Map<Integer, String[]> pageToaccAndass = new HashMap<>(1);
            // Holds the previous row's assist text; a row whose text differs, compared
            // case-insensitively, opens a new page.
            String tempStr = "null";
            // The fseq of the current page's first row, which becomes the page's cache key and id.
            int key = 1;
            // The first main row the engine loaded, if any, is deep-copied for every page so that
            // its other header fields repeat on each page.
            DataRowSet oldDsRow = null;
            List<DataRowSet> dataRowSets = e.getDataRowSets();
            if (dataRowSets != null && dataRowSets.size() > 0) {
                oldDsRow = dataRowSets.get(0);
            }
            List<DataRowSet> dataRows = new ArrayList<>(1);
            for (DynamicObject rowData : rowDatas) {
                String assistVal = getAssistVal(keyToCaption, rowData);
                // Page ranges are built from fseq and later used as 0-based offsets into
                // getRowData, so they line up only when fseq equals the row's 1-based position.
                int rowNo = rowData.getInt(SEQ);
                if (!assistVal.equalsIgnoreCase(tempStr)) {
                    //上一页数据的起始索引和终止索引
                    if (rowIndexsByPage.get(key) == null && key != rowNo) {
                        rowIndexsByPage.put(key, (key - 1) + "-" + (rowNo - 1));
                    }
                    DataRowSet dsRow = null;
                    if (oldDsRow == null) {
                        dsRow = new DataRowSet();
                    } else {
                        dsRow = oldDsRow.deepCopy();
                    }
                    tempStr = assistVal;
                    key = rowNo;
                    pageToaccAndass.put(key, new String[]{assistVal});
                    // The page row's id carries the page key, which loadCustomData expects back as
                    // the data source's pkId.
                    dsRow.put(headFieldKeys[0], new TextField(rowNo + ""));
                    dataRows.add(dsRow);
                }
            }
            // The main data set now holds one row per page instead of the rows the engine loaded.
            e.setDataRowSets(dataRows);
            //最后一页数据的起始索引和终止索引
            if (!rowDatas.isEmpty()) {
                rowIndexsByPage.put(key, (key - 1) + "-" + rowDatas.size());
            }
            // loadCustomData reads both maps back under these keys, one entry per page.
            ThreadCache.put(ROW_DATA_CACHE_KEY, rowIndexsByPage);
            ThreadCache.put(PAGE_HEAD_CACHE_KEY, pageToaccAndass);
        }
    }

    //拼接行数据的核算项目显示值
    private String getAssistVal(Map<String, String> keyToCaption, DynamicObject rowData) {
        List<String> allAssistVal = new ArrayList<>(keyToCaption.size());
        for (Map.Entry<String, String> entry : keyToCaption.entrySet()) {
            // Each part has the form "caption：value".
            StringBuilder sb = new StringBuilder(entry.getValue()).append("：");
            Object assistObj = rowData.get(entry.getKey());
            if (assistObj instanceof DynamicObject) {
                DynamicObject assistDyn = (DynamicObject) assistObj;
                String flexField = entry.getKey();
                // assgrpFieldNameProp is keyed by flex field name, so a column key such as x.y is
                // looked up as x.
                if (flexField.contains(".")) {
                    flexField = flexField.split("\\.")[0];
                }
                //取基础资料的名称字段
                sb.append(assistDyn.getString(assgrpFieldNameProp.get(flexField)));
                allAssistVal.add(sb.toString());
            } else {
                // Plain values that are null or empty are left out along with their caption, while
                // base-data values are always added.
                if (null == assistObj || "".equals(assistObj)) {
                    continue;
                }
                sb.append(assistObj);
                allAssistVal.add(sb.toString());
            }
        }
        // For example, captions Project and Customer with values P1 and C1 give
        // "Project：P1；Customer：C1".
        return String.join("；", allAssistVal);
    }

    //找出需要获取的核算项目字段列
    private Map<String, String> getKeyToCaption(ReportListModel listModel) {
        List<AbstractReportColumn> listColumns = listModel.getColumns();
        Map<String, String> keyToCaption = new HashMap<>(listColumns.size());
        // Starts at index 1, so the first column is never an assist column. The loop stops at the
        // accountnumber column, so only the visible columns before it count; if there is no
        // accountnumber column, every later visible column is taken.
        for (int i = 1; i < listColumns.size(); i++) {
            ReportColumn column = (ReportColumn) listColumns.get(i);
            String key = column.getFieldKey();
            //跳过隐藏列
            if (column.isHide()) {
                continue;
            }
            if ("accountnumber".equals(key)) {
                break;
            }
            String caption = column.getCaption().getLocaleValue();
            keyToCaption.put(key, caption);
        }
        // Keys are re-sorted in descending string order into a LinkedHashMap that keeps that
        // order, so keys a and b yield b then a. The merge function never runs because the keys
        // come from a map and are unique.
        return keyToCaption.entrySet().stream().sorted(((o1, o2) -> o2.getKey().compareTo(o1.getKey())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> newValue, LinkedHashMap::new));
    }

}
