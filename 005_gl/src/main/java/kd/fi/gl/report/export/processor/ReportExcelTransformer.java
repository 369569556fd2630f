/*
 * Streams report rows, batch by batch, into Excel workbooks for download. The constructor resolves
 * the report's columns once. It applies stored user settings, extra columns for some reports,
 * group collapsing, field blacklists and the user's grid configuration, and from these it builds
 * the ordered export columns plus full and visible flat column lists. process() needs reset() to
 * have created the exporter and workbook first. Each batch becomes dynamic objects over the full
 * column list and is written by a reflectively loaded exporter. When the rows counted into a
 * workbook reach the sheet row limit, that workbook is saved as a numbered part and a new one
 * starts; fireFinished() saves the last one and publishes all download URLs to the chain context.
 */
package kd.fi.gl.report.export.processor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.format.CurrencyFormatObject;
import kd.bos.entity.format.DateFormatObject;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.NumberFormatObject;
import kd.bos.entity.format.TimeFormatObject;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.MulBasedataReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.KDBizException;
import kd.bos.export.IExporter;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportPropUtil;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.product.ProductSettingService;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportOperationColumn;
import kd.bos.report.plugin.ReportViewPluginProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.userconfig.GridConfigDAO;
import kd.bos.util.FileNameUtils;
import kd.fi.bd.util.POIUtils;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.report.export.RecyclableRowStorage;
import kd.fi.gl.report.export.ReportRowSet;
import kd.fi.gl.util.SubsiDiaryHelper;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.util.DefaultTempFileCreationStrategy;
import org.apache.poi.util.TempFile;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Consumes rows and produces no output items: process() always returns an empty list, and its
 * effect is the rows written into the current workbook.
 */
public class ReportExcelTransformer extends AbstractBatchTransformer<Row, Void> {
    private static final Log logger = LogFactory.getLog(ReportExcelTransformer.class);
    /**
     * Loaded by name in initExporter(), so this class must be on the classpath and have a public
     * no-argument constructor.
     */
    private static final String EXPORTER_INSTANCE = "kd.bos.mvc.export.GridExcelExporter";
    private ReportList reportList;
    private AbstractReportListModel reportModel;
    private IReportView reportView;

    /**
     * Read by getExportColumn() to match grid configuration keys against columns that
     * mergeColumn() lifted out of their groups.
     */
    public Map<String, String> getMergeMap() {
        return mergeMap;
    }
    /**
     * Maps the field key of a column lifted out of a collapsed group to that group's field key;
     * getColumnList() rebuilds it before calling mergeColumn().
     */
    private Map<String,String> mergeMap = new HashMap<>();
    /**
     * Control key of the report list; it is part of the user-setting key, the grid-configuration
     * lookup and the plugin events, so it must match the page's list control.
     */
    private String ctrlKey = "reportlistap";
    // 导出的列
    private List<AbstractReportColumn> exportColumns = new ArrayList<>(10);
    // 虚拟动态对象包含的所有字段
    private List<ReportColumn> allCols;
    // 虚拟动态对象只包含的可见字段
    private List<ReportColumn> visibleCols;
    /**
     * Created in initExporter(); a new instance replaces it each time a split starts a new
     * workbook.
     */
    private IExporter<AbstractReportColumn> exporter;

    /**
     * Workbook that receives the current batches; it is saved and replaced on split, and saved for
     * the last time in fireFinished().
     */
    private SXSSFWorkbook curWorkbook;
    /**
     * Rows handed to the current workbook so far; it is compared to the sheet row limit before
     * each batch is written, so a file can run past the limit by up to one batch.
     */
    private int cntWroteRowCurSheet;
    /**
     * Set to 1 by initExporter(); the sheet name built from it must be the one process() flushes.
     */
    private int curSheetIndex = 0;

    /**
     * Sequence number passed to the exporter for each batch; it restarts at 0 for every new
     * workbook.
     */
    private int loopTimes = 0;
    /**
     * Count of part files already saved; it numbers part names, and fireFinished() uses it to
     * decide whether the last file also gets a part suffix.
     */
    private int index = 0;

    private String fileName;
    private String zipFileName;
    ZipOutputStream zipOut;
    /**
     * Download URLs in save order, one per workbook; fireFinished() registers this list under
     * "downloadUrl".
     */
    private List<String> urls = new LinkedList<>();
    // 记录列是否隐藏
    private Map<String, Boolean> configMap = new HashMap<>(8);
    /**
     * Reused for each batch so the progress feedback carries the current batch sequence.
     */
    Map<String, Object> progressCusData = new HashMap<>(8);
    private final String entityID;

    /**
     * Only consulted when building the extra columns of the subsidiary ledger; null when the
     * two-argument constructor is used.
     */
    private FilterInfo filterInfo;

    /**
     * Same as the full constructor with no filter info.
     */
    public ReportExcelTransformer(ReportList reportList, int batchSize) {
        this(reportList, batchSize, null);
    }

    /**
     * All column resolution happens here through initModel(), so later changes to the report
     * model's columns do not reach the export.
     */
    public ReportExcelTransformer(ReportList reportList, int batchSize, FilterInfo filterInfo) {
        super(batchSize);
        this.reportList = reportList;
        this.reportView = (IReportView) reportList.getView();
        this.entityID = reportView.getEntityId();
        this.filterInfo = filterInfo;
        initModel();
    }

    /**
     * Passing false keeps an existing exporter and workbook; only a split in process() forces new
     * ones.
     */
    @Override
    public void reset() {
        initExporter(false);
    }
    /**
     * 初始化报表模型及导出列
     */
    private void initModel() {
        // allCols and visibleCols are taken before getExportColumn() removes hidden children from
        // groups, so the row objects keep every field even when a column is not exported.
        this.reportModel = (AbstractReportListModel) reportList.getReportModel();
        List<AbstractReportColumn> columns = getColumnList(reportModel);
        this.allCols = getReportColumnList(columns, false);
        this.visibleCols = getReportColumnList(columns, true);
        getExportColumn(columns);
        // The view's entity type is set on the model only when the view has a data model;
        // otherwise the model keeps its own type.
        IDataModel model = this.reportView.getModel();
        if (model != null) {
            MainEntityType itemType = model.getDataEntityType();
            reportModel.setEntityType(itemType);
        }
        // Done after export columns are fixed, so the split acts on the final export list.
        if ("gl_rpt_subledger".equals(entityID)) {
            //辅助资料列展开
            reportList.getFlexColumnSplitService().splitFlextColumn(exportColumns);
        }
    }

    /**
     * Builds exportColumns in this order: top-level columns named by the user's grid configuration
     * rows, in row order, then the remaining original columns in their own order. It also applies
     * the user's number/date format to each exported leaf column and removes hidden children from
     * groups in place.
     */
    private void getExportColumn(List<AbstractReportColumn> columns) {
        FormatObject format = getFormat();
        List<AbstractReportColumn> originColumns = new ArrayList<>();
        // 原始字段columns<filedKey, Column>
        Map<String, AbstractReportColumn> originColumnMap = new HashMap<>();
        // 读取用户自定义的列表配置
        List<GridConfigurationRow> configRows = getUserGridConfigRows();

        // 没有用户列表配置时，按初始字段的可见性移除列
        if(CollectionUtils.isEmpty(configRows)){
            // With no grid configuration, initial-field visibility is the only source of hiding;
            // any field it marks with a value other than "true" is removed, including inside
            // groups.
            Map<String, String> initFieldMap = new HashMap<>();
            List<Map<String, String>> initFieldList = this.reportList.getInitField();
            if(!CollectionUtils.isEmpty(initFieldList)){
                initFieldMap = initFieldListToMap(initFieldList);
            }
            if(!CollectionUtils.isEmpty(initFieldMap)) {
                removeByInitField(columns, initFieldMap);
            }
        }
        // 取出所有原始列
        for (AbstractReportColumn abstractReportColumn : columns) {
            // 1.如果是导出Excel单独处理操作栏，不处理
            if (abstractReportColumn instanceof ReportOperationColumn) {
                // Operation columns are never exported, neither at the top level nor as direct
                // children of a group.
                continue;
            }else {
                // 2.分组列
                String filedKey = null;
                if (abstractReportColumn instanceof ReportColumnGroup) {
                    // Only top-level keys go into originColumnMap; nested children are reached
                    // later through allColumnMap.
                    filedKey = ((ReportColumnGroup) abstractReportColumn).getFieldKey();
                    // 列表是分组需要取到下级的字段
                    List<AbstractReportColumn> childrens = ((ReportColumnGroup) abstractReportColumn).getChildren();
                    for (AbstractReportColumn child : childrens) {
                        if (child instanceof ReportOperationColumn)
                            continue;
                        if (child instanceof ReportColumnGroup) {
                            recurGroupColumnUserFormat((ReportColumnGroup) child, format);
                        } else {
                            child.setUserFormat(format);
                        }
                    }
                }else {
                    // 3.非分组列
                    if (abstractReportColumn instanceof ReportColumn)
                        filedKey = ((ReportColumn) abstractReportColumn).getFieldKey();
                    abstractReportColumn.setUserFormat(format);
                }

                // 记录有字段标识的列
                if (!StringUtils.isBlank(filedKey)) {
                    // A column with a blank key is still exported but can never be matched by a
                    // grid configuration row.
                    originColumnMap.put(filedKey, abstractReportColumn);
                }

                // 处理行号问题，需要删除行号列
                if(!StringUtils.isBlank(filedKey) && filedKey.toLowerCase().equals("fseq"))
                    continue;

                // 暂时先原始字段Columns一一对应放入exportColumns
                originColumns.add(abstractReportColumn);
            }
        }

        // 所有的字段
        Map<String,AbstractReportColumn> allColumnMap =  new HashMap<>();

        // Child field key to its direct parent group, across all nesting levels; used by
        // removeGroupChild() to find which children list to edit.
        Map<String,AbstractReportColumn> parentColumnMap =  new HashMap<>();

        //无分组字段也放到所有字段集合中，因为需要从中删除需要隐藏的字段
        allColumnMap(originColumnMap,allColumnMap,parentColumnMap);

        // The configuration is a tree in which each row carries a field key, a hide flag and child
        // rows. Here it is applied to top-level columns in row order.
        if (configRows != null && !configRows.isEmpty()) {
            Iterator<GridConfigurationRow> configRowsIterator = configRows.iterator();
            while(configRowsIterator.hasNext()) {
                GridConfigurationRow row = configRowsIterator.next();
                // Every row's flag is recorded, hidden or not, so the exporter receives the full
                // hide map.
                configMap.put(row.getFieldKey(),row.isHide());

                // Hidden rows with children are not handled here. Their column is still placed in
                // configuration order below.
                if(!row.isHide()&&!CollectionUtils.isEmpty(row.getChildren())){
                    //隐藏分组下级的字段
                    AbstractReportColumn abstractReportColumn = originColumnMap.get(row.getFieldKey());
                    if(abstractReportColumn instanceof ReportColumnGroup){
                        ReportColumnGroup reportColumnGroup = (ReportColumnGroup) abstractReportColumn;
                        if(CollectionUtils.isEmpty(reportColumnGroup.getChildren())){
                            // This skips the rest of this row, including placing the column in
                            // configuration order, so such a group keeps its original position
                            // among the leftover columns.
                            continue;
                        }
                    }
                    List<GridConfigurationRow> rowChildrenList = row.getChildren();
                    // Position in the group's children list as it shrinks. It only advances past
                    // kept children, which assumes the configuration lists children in the same
                    // order as the group. Example: children a, b, c with b hidden: a keeps 0 and
                    // moves to 1, b is removed at 1 without advancing, c is then found at 1.
                    int index =0;
                    for(GridConfigurationRow gridConfigurationRow :rowChildrenList){
                        if(gridConfigurationRow.getChildren().size() ==0 &&gridConfigurationRow.isHide()){
                            abstractReportColumn = originColumnMap.get(row.getFieldKey());
                            if(abstractReportColumn instanceof ReportColumnGroup){
                                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) abstractReportColumn;
                                // Removing by position, not by key, is why index must not advance
                                // here.
                                reportColumnGroup.getChildren().remove(index);
                                continue;
                            }
                        }else if(gridConfigurationRow.getChildren().size()>0){
                            // A child that has its own children is handled by key, not position,
                            // through the flattened maps.
                            dealMulGroup(gridConfigurationRow,allColumnMap,parentColumnMap);
                            if(gridConfigurationRow.isHide()){
                                // A hidden subgroup has been taken out of its parent by
                                // dealMulGroup(), so the position does not advance.
                                continue;
                            }
                        }
                        index++;
                    }
                }

                // 根据用户自定义列表查询导出列字段，即根据FieldKey确认列对象后取出
                AbstractReportColumn column = null;

                //origin key => merge key map
                for(Map.Entry<String,AbstractReportColumn> columnEntry : originColumnMap.entrySet()){
                    // A configuration key can name a collapsed group. Example: group "amount"
                    // collapsed to its one visible child "credit" gives mergeMap {credit=amount},
                    // so the row "amount" selects the "credit" column.
                    Object fieldKey = getMergeMap().get(columnEntry.getKey())==null? columnEntry.getKey() : getMergeMap().get(columnEntry.getKey());
                    if(Objects.equals(fieldKey,row.getFieldKey())){
                        column = columnEntry.getValue();
                        break;
                    }
                }

                if (column != null) {
                    exportColumns.add(column);
                    // Removing it here keeps the column from being added a second time by the
                    // addAll below.
                    originColumns.remove(column);
                }
            }
        }
        // 列表可能为空
        exportColumns.addAll(originColumns);
        // The plugin gets a last chance to change the export columns; this runs whether or not a
        // grid configuration existed.
        FormViewPluginProxy pluginProxy = reportList.getView().getService(FormViewPluginProxy.class);
        if (pluginProxy instanceof ReportViewPluginProxy) {
            // set export columns visible
            ((ReportViewPluginProxy) pluginProxy).fireResetColumns(exportColumns);
        }

    }
    /**
     * Each entry map supplies a "fieldkey" and an "isvisible" string; a later duplicate key
     * overwrites an earlier one.
     */
    private Map<String, String> initFieldListToMap(List<Map<String, String>> initFieldList) {

        Map<String, String> resMap = new HashMap<>(initFieldList.size());
        for(Map<String, String> map : initFieldList) {
            resMap.put(map.get("fieldkey"), map.get("isvisible"));
        }

        return resMap;
    }
    /**
     * Recurses into groups, but never removes a group itself, even when all its children go.
     */
    private void removeByInitField(List<AbstractReportColumn> columns, Map<String, String> initFieldMap){

        Iterator<AbstractReportColumn> iterator = columns.iterator();
        while(iterator.hasNext()){

            AbstractReportColumn column = iterator.next();
            if(column instanceof ReportColumnGroup){

                removeByInitField(((ReportColumnGroup) column).getChildren(), initFieldMap);
            }else if(column instanceof ReportColumn){

                String fieldKey = ((ReportColumn) column).getFieldKey();
                // Fields missing from the map are kept; "false", or any value that does not parse
                // as true, removes the column.
                if(initFieldMap.containsKey(fieldKey) && !Boolean.parseBoolean(initFieldMap.get(fieldKey))){
                    iterator.remove();
                }
            }
        }
    }
    //处理多维分组用户自定义展示列
    private void dealMulGroup( GridConfigurationRow gridConfigurationRow
            ,Map<String,AbstractReportColumn> originColumnMap,Map<String,AbstractReportColumn> parentColumnMap) {

        // Hiding a group with children removes the whole group from its own parent, and its
        // children are then not visited.
        if(gridConfigurationRow.isHide() && gridConfigurationRow.getChildren().size()>0){
            //隐藏了父分组，所有字段隐藏
            removeGroupChild(parentColumnMap,originColumnMap.get(gridConfigurationRow.getFieldKey()),gridConfigurationRow);
            return;
        }
        // Hidden leaf rows are removed from their parent by key; rows with children are removed
        // when hidden and are still descended into afterwards.
        Iterator<GridConfigurationRow> iterator = gridConfigurationRow.getChildren().iterator();
        while(iterator.hasNext()){
            GridConfigurationRow row = iterator.next();
            if (row.getChildren().size() == 0 && row.isHide()) {
                AbstractReportColumn abstractReportColumn = originColumnMap.get(row.getFieldKey());
                if(abstractReportColumn instanceof ReportColumnGroup){
                    //隐藏分组
                    removeGroupChild(parentColumnMap,abstractReportColumn,row);
                }else if(abstractReportColumn instanceof ReportColumn){
                    removeGroupChild(parentColumnMap,abstractReportColumn,row);
                }
            } else if(row.getChildren().size()>0){

                if(row.isHide()){
                    //删除分组下面维分组
                    AbstractReportColumn abstractReportColumn = originColumnMap.get(gridConfigurationRow.getFieldKey());
                    if (abstractReportColumn instanceof ReportColumnGroup) {
                        removeGroupChild(parentColumnMap, abstractReportColumn,row);
                    } else if(abstractReportColumn instanceof ReportColumn){
                        removeGroupChild(parentColumnMap, abstractReportColumn,row);
                    }
                }
                //多维分组递归处理
                dealMulGroup(row,originColumnMap,parentColumnMap);
            }
        }

    }

    /**
     * Removes from the parent group every direct child whose field key equals the row's key. The
     * parent is found in parentColumnMap by the column's own key when given a leaf column, and by
     * the row's key when given a group. Nothing happens when no parent is recorded, for example
     * for a top-level column.
     */
    private void removeGroupChild(Map<String,AbstractReportColumn> parentColumnMap,AbstractReportColumn abstractReportColumn,GridConfigurationRow row){
        String fieldKey = "";
        if(abstractReportColumn instanceof ReportColumn){
            fieldKey = ((ReportColumn) abstractReportColumn).getFieldKey();
        }else if(abstractReportColumn instanceof ReportColumnGroup){
            fieldKey = row.getFieldKey();
        }

        ReportColumnGroup reportColumnGroup = (ReportColumnGroup) parentColumnMap.get(fieldKey);

        if(reportColumnGroup == null){
            return;
        }

        List<AbstractReportColumn> columnList = reportColumnGroup.getChildren();
        Iterator<AbstractReportColumn> iterator = columnList.iterator();
        while (iterator.hasNext()){
            AbstractReportColumn abstractReportColumn1 = iterator.next();

            if(abstractReportColumn1 instanceof ReportColumn){
                ReportColumn column = (ReportColumn) abstractReportColumn1;
                if(column.getFieldKey().equals(row.getFieldKey())){
                    iterator.remove();
                }
            }else if (abstractReportColumn1 instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup1 = (ReportColumnGroup) abstractReportColumn1;

                if(reportColumnGroup1.getFieldKey().equals(row.getFieldKey())){
                    iterator.remove();
                }
            }

        }
    }
    /**
     * Flattens the column tree. map receives every column by key, top-level or nested, and
     * parentColumnMap records each nested column's direct parent. Duplicate keys overwrite earlier
     * entries in both maps.
     */
    private void allColumnMap(Map<String,AbstractReportColumn> originColumnMap,Map<String,AbstractReportColumn> map,Map<String,AbstractReportColumn> parentColumnMap){

        for(Map.Entry<String,AbstractReportColumn> entry : originColumnMap.entrySet()){

            if(entry.getValue() instanceof ReportColumn){
                map.put(entry.getKey(), entry.getValue());
            }else if(entry.getValue() instanceof ReportColumnGroup){
                map.put(entry.getKey(), entry.getValue());
                //key=>column map
                Map<String,AbstractReportColumn> groupMap = new HashMap<>();
                for(AbstractReportColumn column : ((ReportColumnGroup)(entry).getValue()).getChildren()){

                    if(column instanceof ReportColumn){
                        groupMap.put(((ReportColumn)column).getFieldKey(),column);
                        parentColumnMap.put(((ReportColumn)column).getFieldKey(),entry.getValue());
                    }else if(column instanceof ReportColumnGroup){
                        groupMap.put(((ReportColumnGroup)column).getFieldKey(),column);
                        parentColumnMap.put(((ReportColumnGroup)column).getFieldKey(),entry.getValue());
                    }
                }
                // Recursion uses the children of the group just handled, so each level records its
                // own parent.
                allColumnMap(groupMap,map,parentColumnMap);
            }
        }
    }
    @Override
    protected List<Void> process(List<Row> batchRows) {
        // The timer is optional; when the chain context has none, every timing step is skipped.
        TimerFactory.Timer timer = (TimerFactory.Timer) getOwnedChain().getContext().query("timer");
        if (timer != null) {
            timer.time("begin transformer excel on single batch");
        }
        // The check runs before writing, so a full workbook is saved only when the next batch
        // arrives. With a limit of 100 and batches of 30, four batches (120 rows) go into the
        // first file, and the fifth batch starts the next. A batch after the last split does not
        // create an empty file.
        if (this.cntWroteRowCurSheet >= getExportOption().getSheetRowLimit()) {
            cntWroteRowCurSheet = 0;
            try {
                if (timer != null) {
                    timer.time("begin save split file");
                }
                String formName = reportView.getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
                String currDateTime = dateFormat.format(new Date());
                RequestContext ctx = RequestContext.getOrCreate();
                String userName = ctx.getUserName();
                // Part numbers start at 1 because index is incremented before use.
                String fileName = formName + "-" + currDateTime + "-" + userName + "_part" + ++index +".xlsx";
                long tick = System.currentTimeMillis();
                String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(),
                        this.reportView.getServiceAppId(this.reportView.getPageId()), UUID.randomUUID().toString(),
                        fileName);
                // The workbook is written out and stored at path; the returned URL gets the form
                // id and app id appended.
                String downloadUrl = POIUtils.getAttachmentDownloadUrl(curWorkbook,
                        fileName, path);
                downloadUrl = downloadUrl + "&fId=" + this.reportView.getEntityId() + "&appId=" + this.reportView.getServiceAppId(this.reportView.getPageId());
                logger.info("subsidiary_multiorg export getAttachmentDownloadUrl.fileName:{} cost:{}ms",fileName,System.currentTimeMillis()-tick);
                this.urls.add(downloadUrl);
                if (timer != null) {
                    timer.time("done save split file");
                }
            }catch (Exception e) {
                logger.error("failed to close workbook:" + e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
            // The new workbook replaces the saved one. loopTimes is reset so the first batch of
            // each file is passed sequence 0.
            this.initExporter(true);
            loopTimes = 0;
        }
        // The batch is counted before it is written, so an export failure below still leaves it
        // counted.
        this.cntWroteRowCurSheet += batchRows.size();
        exporter.setLoopTimes(loopTimes++);
        
        // Both values come from the chain context; ReportRowSet reads the rows by column name
        // through the index map.
        RowMeta rowMeta = (RowMeta)getOwnedChain().getContextProp("rowMeta");
        Map<String, Integer> colIndexMap = (Map<String, Integer>)getOwnedChain().getContextProp("colIndexMap");
        ReportRowSet rowSet = new ReportRowSet(rowMeta, batchRows, colIndexMap);
        if (timer != null) {
            timer.time("done row set create");
        }
        // Objects are built over all columns, hidden ones included, so later processing can read
        // every field.
        DynamicObjectCollection rowDatas = toDynamicObjectCollection(rowSet, allCols);
        if (timer != null) {
            timer.time("done DynamicObjectCollection create");
        }
        // Only this report lets the plugin rework the row data before formatting.
        if ("gl_rpt_assistbalance".equals(this.entityID)) {
            FormViewPluginProxy pluginProxy = reportView.getService(FormViewPluginProxy.class);
            if (pluginProxy instanceof ReportViewPluginProxy) {
                // handle data in page and export
                ((ReportViewPluginProxy) pluginProxy).fireProcessRowData(ctrlKey, rowDatas, reportModel.getReportQueryParam());
            }
        }
        // The number format provider is derived from the visible columns and the current batch, so
        // it is rebuilt for each batch.
        NumberFormatProvider numberFormatProvider = ReportColumn.initNumberFormatProvider(rowDatas, visibleCols);
        if (timer != null) {
            timer.time("done format provider");
        }
        reportModel.preProcessExportData(exportColumns, rowDatas, numberFormatProvider);
        if (timer != null) {
            timer.time("done preProcessExportData");
        }
        exporter.export(exportColumns, rowDatas, numberFormatProvider);
        if (timer != null) {
            timer.time("done exporter.export");
        }
        try {
            // Because the workbook is created with an unlimited row window, rows stay in memory
            // until this flush; flushing after each batch keeps memory bounded by one batch.
            curWorkbook.getSheet(String.format("sheet%s", this.curSheetIndex)).flushRows();
            if (timer != null) {
                timer.time("done flushRows");
            }
            progressCusData.put("batchSeq", getBatchSeq());
            getExportOption().getExportProgress().feedbackCustData(progressCusData);
            getOwnedChain().registerContext("totalCount", getTotalItemCnt());
            // The total item count is also stored in the chain context under "totalCount" for
            // later stages.
            getExportOption().getExportProgress().feedbackProgress(getTotalItemCnt() * 2, getTotalItemCnt());
        } catch (IOException e) {
            logger.error("failed to flush sheet :" + e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
        // Rows are returned to the shared storage only after export, since the dynamic objects
        // have already copied their values.
        if (getExportOption().isRecycleRowStorage()) {
            RecyclableRowStorage rowStorage = (RecyclableRowStorage)getOwnedChain().getContext().query("rowStorage");
            batchRows.stream().map(AbstractRow.class::cast).forEach(rowStorage::recycleOne);
            if (timer != null) {
                timer.time("done RecyclableRowStorage");
            }
        }
        return Collections.emptyList();
    }

    @Override
    public void fireFinished() throws Exception {
        // The base class finishes first. A transformer that never created a workbook publishes no
        // URL.
        super.fireFinished();
        if (Objects.isNull(curWorkbook)){
            return;
        }
        try {
            String formName = reportView.getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
            String currDateTime = dateFormat.format(new Date());
            RequestContext ctx = RequestContext.getOrCreate();
            String userName = ctx.getUserName();
            String fileName = "";
            // A part suffix appears only when earlier parts exist. After two splits (index 2), the
            // last file is named "-part3".
            if(index != 0){
                fileName = formName + "-" + currDateTime + "-" + userName + "-part" + ++index + ".xlsx";
            }else {
                fileName = formName + "-" + currDateTime + "-" + userName + ".xlsx";
            }
            long tick = System.currentTimeMillis();
            String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(),
                    this.reportView.getServiceAppId(this.reportView.getPageId()), UUID.randomUUID().toString(),
                    fileName);
            String downloadUrl = POIUtils.getAttachmentDownloadUrl(curWorkbook, fileName, path);
            downloadUrl = downloadUrl + "&fId=" + this.reportView.getEntityId() + "&appId=" + this.reportView.getServiceAppId(this.reportView.getPageId());
            logger.info("subsidiary_multiorg export getAttachmentDownloadUrl.fileName:{} cost:{}ms",fileName,System.currentTimeMillis()-tick);
            this.urls.add(downloadUrl);
            // Registered only here, so the URL list is available to the chain only after the final
            // file is saved.
            getOwnedChain().registerContext("downloadUrl", urls);
        }catch (Exception e) {
            logger.error("failed to close workbook:" + e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Creates the exporter, workbook and single sheet, and configures the exporter with the report
     * list, search condition, caption, hide map and batch size. Pass true to replace an existing
     * exporter.
     */
    private void initExporter(boolean forceinit) {
        if(Objects.nonNull(exporter)&&!forceinit){
            return;
        }
        try {
            this.exporter = (IExporter<AbstractReportColumn>)Class.forName(EXPORTER_INSTANCE).newInstance();
            ((IExporter)this.exporter).setReportList(this.reportList);
            // A window of -1 turns off automatic row flushing; process() flushes explicitly after
            // each batch.
            this.curWorkbook = new SXSSFWorkbook(-1);
            // This strategy is a static POI setting, so it affects temp files for every workbook
            // in the process. Only the base names of prefix and suffix are kept, so temp files go
            // to the default temp directory.
            TempFile.setTempFileCreationStrategy(new DefaultTempFileCreationStrategy() {
                public File createTempFile(String prefix, String suffix) throws IOException {
                    return File
                            .createTempFile(FilenameUtils.getName(prefix), FilenameUtils.getName(suffix));
                }
            });
            this.curSheetIndex = 1;
            this.curWorkbook.createSheet(String.format("sheet%s", this.curSheetIndex));
            // The page cache must hold "searchCondition"; it becomes the exporter's condition
            // text.
            String searchCondition = this.reportView.getPageCache().get("searchCondition");
            StringBuilder searchConditionBuilder = new StringBuilder(searchCondition);
            if (!"gl_rpt_assistbalance".equals(this.entityID) && !this.entityID.startsWith("gl_rpt_accountbalance")) {
                // 将全角冒号与分号之间的组织名替换为导出选项中的组织名
                int colonIndex = searchCondition.indexOf('：');
                int semicolonIndex = searchCondition.indexOf(';');
                // For reports other than the assist balance and account balance reports, the text
                // between the first full-width colon and the first semicolon is replaced. For
                // example "X：OrgA;Y" becomes "X：" followed by the option's organization name, then
                // ";Y".
                searchConditionBuilder.replace(colonIndex + 1, semicolonIndex, getExportOption().getConditionOrgName());
            }
            ((IExporter)this.exporter).setSearchCondition(searchConditionBuilder.toString());
            ((IExporter)this.exporter).setWb(this.curWorkbook);
            ((IExporter)this.exporter).setCaption(this.reportView.getFormShowParameter().getFormConfig().getCaption().getLocaleValue());
            ((IExporter)this.exporter).setMap(this.configMap);
            ((IExporter)this.exporter).setSize(this.getBatchSize());
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            logger.error("failed to create exporter:" + e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Builds a per-batch dynamic type from the report item type and the given columns, fills one
     * object per row, then loads referenced basedata in a single call for all objects.
     */
    private DynamicObjectCollection toDynamicObjectCollection(ReportRowSet rowSet, List<ReportColumn> columns) {
        DynamicObjectType itemType = ReportPropUtil.createReportType(this.reportModel.getItemType(), columns);
        DynamicObjectCollection rowData = new DynamicObjectCollection(itemType, null);
        while (rowSet.next()) {
            DynamicObject obj = toDynamicObject(rowSet, itemType, columns);
            rowData.add(obj);
        }
        BusinessDataReader.loadRefence(rowData.toArray(new DynamicObject[0]), itemType);
        return rowData;
    }

    /**
     * Reads the value by data index when set, else by field key; multi-basedata columns read
     * "<key>.fbasedataid". Columns missing from the row or from the type are skipped.
     */
    private DynamicObject toDynamicObject(ReportRowSet rowSet, DynamicObjectType itemType, List<ReportColumn> columns) {
        DynamicObject obj = new DynamicObject(itemType);
        for (ReportColumn column : columns) {
            String key = (column.getDateIndex() == null) ? column.getFieldKey() : column.getDateIndex();
            if (column instanceof MulBasedataReportColumn)
                key = key + ".fbasedataid";
            if (!rowSet.containsColumn(key))
                continue;
            DynamicProperty property = itemType.getProperty(column.getFieldKey());
            if (property == null)
                continue;
            if (property instanceof ICollectionProperty) {
                if (property instanceof MulBasedataProp) {
                    DynamicObjectCollection objs = (DynamicObjectCollection)obj.get(property);
                    // Each row carries at most one id for a multi-basedata field, so one entry is
                    // added per row.
                    DynamicObject col = objs.addNew();
                    col.set("fbasedataid_id", rowSet.getObject(key));
                }
                // Collection properties other than multi-basedata receive no value.
                continue;
            }
            if (property instanceof BasedataProp) {
                ((BasedataProp)property).getRefIdProp().setValue(obj, rowSet.getObject(key));
                continue;
            }
            property.setValue(obj, rowSet.getObject(key));
        }
        return obj;
    }


    /**
     * Resolves the report's column tree in this order: stored hide flags, stored widths, extra
     * columns for specific reports, plugin additions, subledger account columns, group collapsing,
     * single-org context, then blacklist hiding. Later steps see the results of earlier ones.
     */
    @SuppressWarnings("unchecked")
    private List<AbstractReportColumn> getColumnList(IReportListModel reportModel) {
        String key = this.reportView.getEntityId() + "_" + ctrlKey + "_reportcolumnsmap";
        String columnsSetting = (String) this.reportList.getModel().getCurrUserSetting(key);
        String json = (String) this.reportList.getModel().getCurrUserSetting(reportView.getFormShowParameter().getSettingKey());
        List<AbstractReportColumn> columns = reportModel.getColumns();
        if (columnsSetting != null) {
            // The stored map holds hide flags by field key and is applied to top-level leaf
            // columns only; keys with no entry keep their current flag.
            Map<String, Boolean> map = (Map<String, Boolean>) SerializationUtils.deSerializeFromBase64(columnsSetting);
            for (AbstractReportColumn column : columns) {
                if (column instanceof ReportColumn) {
                    ReportColumn c = (ReportColumn) column;
                    if (map.get(c.getFieldKey()) != null)
                        c.setHide(map.get(c.getFieldKey()));
                }
            }
        }
        if (json != null) {
            for (AbstractReportColumn column : columns) {
                resovleColumn(column, json);
            }
        }
        // The subsidiary ledger gets an organization-name column in front of all others.
        // Accountancy type columns are added too, unless the filter marks this as an export.
        if ("gl_rpt_subsidiaryledger".equals(this.entityID)) {
            List<AbstractReportColumn> leftColumns = new ArrayList<>();
            ReportColumn orgcolumn = new ReportColumn();
            orgcolumn.setFieldType("text");
            orgcolumn.setCaption(new LocaleString(ResManager.loadKDString("核算组织", "ReportExport_0", "fi-gl-common", new Object[0])));
            orgcolumn.setFieldKey("orgname");
            leftColumns.add(orgcolumn);
            if(!SubsiDiaryHelper.isExport(filterInfo))
                SubsiDiaryHelper.createAccountancyTypeColumns2(leftColumns, reportModel.getReportQueryParam().getFilter());
            columns.addAll(0, leftColumns);
        }
        FormViewPluginProxy pluginProxy = this.reportView.getService(FormViewPluginProxy.class);
        if (pluginProxy instanceof ReportViewPluginProxy) {
            // add fire after create custom additional cols
            ((ReportViewPluginProxy) pluginProxy).fireAfterCreateColumn(ctrlKey, columns,
                    reportModel.getReportQueryParam(), reportModel.getOtherQueryParam());
        }
        if ("gl_rpt_subledger".equals(this.entityID)) {
            // For the subledger, the account name columns are filtered out and rebuilt below; with
            // no data index, the base currency column is read by its field key.
            columns = columns.stream().peek(column -> {
                // 辅助资料平铺后默认显示辅助资料，币别字段不使用数据索引
                if (column instanceof ReportColumn){
                    switch (((ReportColumn)column).getFieldKey()){
                        case "assgrp":
                            ((ReportColumn)column).setHide(false);
                            break;
                        case "basecurrency":
                            ((ReportColumn) column).setDateIndex(null);
                            break;
                        default:
                            break;
                    }
                }
            }).filter(column -> !(column instanceof ReportColumn) || (!"accountname".equals(((ReportColumn)column).getFieldKey()) && !"accountcloumn".equals(((ReportColumn)column).getFieldKey()))).collect(Collectors.toList());
            // Stays 0 when there is no top-level "org" or "comassist" column, so the account
            // columns then go first.
            int acctIndex = 0;
            // 科目列插入到最后一个组织或辅助资料列之后
            for(int i=0;i<columns.size();i++){
                AbstractReportColumn reportColumn = columns.get(i);
                if (reportColumn instanceof ReportColumn){
                    String fieldKey = ((ReportColumn)reportColumn).getFieldKey();
                    if (fieldKey.equals("org") || fieldKey.startsWith("comassist")){
                        acctIndex = i + 1;
                    }
                }
            }
            ReportColumn column = new ReportColumn();
            column.setFieldType("text");
            column.setCaption(new LocaleString(ResManager.loadKDString("科目名称", "ReportExport_3", "fi-gl-common", new Object[0])));
            column.setFieldKey("accountname");
            columns.add(acctIndex, column);
            column = new ReportColumn();
            column.setFieldType("text");
            column.setCaption(new LocaleString(ResManager.loadKDString("科目编码", "ReportExport_2", "fi-gl-common", new Object[0])));
            column.setFieldKey("accountnumber");
            columns.add(acctIndex, column);
            column = new ReportColumn();
            column.setFieldType("basedata");
            column.setCaption(new LocaleString(ResManager.loadKDString("科目", "ReportExport_1", "fi-gl-common", new Object[0])));
            column.setFieldKey("account1");
            column.setEntityId("bd_accountview");
            column.setHide(true);
            // All three are inserted at the same position, so the final order is account1 (hidden
            // basedata), account number, account name.
            columns.add(acctIndex, column);

        }
        // Reset before merging so keys from an earlier build cannot remain.
        this.mergeMap = new HashMap<>();
        mergeColumn(columns);
        SingleOrgContextHelper.createReportSingleOrgContext(columns);

        // 界面字段权限设置控制
        filterBlackList(reportView.getEntityId(),columns);
        return columns;
    }
    /**
     * 界面字段权限设置控制
     */
    private void filterBlackList(String entityId,List<AbstractReportColumn> columns){

        if(StringUtils.isBlank(entityId)||columns==null){
            return;
        }

        ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
        List<String> ctrls = service.getFormDisVistCtl(entityId);
        if(ctrls==null||ctrls.isEmpty()){
            return;
        }
        setBlackListColumn(ctrls,columns);
    }
    private void setBlackListColumn(List<String> ctrls,List<AbstractReportColumn> columns){

        for(AbstractReportColumn column : columns){

            if(column instanceof ReportColumn){

                if(ctrls.contains(((ReportColumn) column).getFieldKey())){

                    ((ReportColumn) column).setHide(true);
                }
            }else if(column instanceof ReportColumnGroup){

                List<AbstractReportColumn> children = ((ReportColumnGroup) column).getChildren();
                //父分组隐藏的子节点依旧需要处理，保证配置参数和界面保持一致
                setBlackListColumn(ctrls,children);
            }
        }
    }

    /**
     * Applies a stored integer width from the "reportlistap"."cw" object to the matching leaf
     * column; non-integer or missing entries are ignored. The JSON is parsed again for every
     * column visited.
     */
    private void resovleColumn(AbstractReportColumn column, String json) {
        JSONObject settings = JSON.parseObject(json);
        if (column instanceof ReportColumn) {
            ReportColumn c = (ReportColumn) column;
            if (settings != null && settings.getJSONObject("reportlistap") != null) {
                JSONObject colObject = settings.getJSONObject("reportlistap").getJSONObject("cw");
                if (colObject != null && colObject.get(c.getFieldKey()) != null && colObject.get(c.getFieldKey()) instanceof Integer) {
                    int widthObj = ((Integer) colObject.get(c.getFieldKey())).intValue();
                    c.setWidth(new LocaleString(widthObj + ""));
                }
            }
        } else if (column instanceof ReportColumnGroup) {
            ReportColumnGroup g = (ReportColumnGroup) column;
            for (AbstractReportColumn r : g.getChildren()) {
                resovleColumn(r, json);
            }
        }
    }

    /**
     * Flattens the tree into leaf columns in display order. With isOnlyVisible, hidden leaves are
     * skipped, but groups are always descended into.
     */
    private List<ReportColumn> getReportColumnList(List<AbstractReportColumn> reportColumns, boolean isOnlyVisible) {
        List<ReportColumn> cols = new ArrayList<>();
        setReportColumns(reportColumns, cols, isOnlyVisible);
        return cols;
    }

    private void setReportColumns(List<AbstractReportColumn> acols, List<ReportColumn> cols, boolean isOnlyVisible) {
        for (AbstractReportColumn acol : acols) {
            if (acol instanceof ReportColumn && (!isOnlyVisible || !((ReportColumn) acol).isHide())) {
                cols.add((ReportColumn) acol);
            } else if (acol instanceof ReportColumnGroup) {
                setReportColumns(((ReportColumnGroup) acol).getChildren(), cols, isOnlyVisible);
            }
        }
    }

    /**
     * 分组下如果只有一列可见，隐藏分组合并为单列，否则不合并
     */
    private void mergeColumn(List<AbstractReportColumn> columns) {
        // Children are merged first, so nested groups collapse bottom-up before the parent is
        // tested. After a collapse, i points to the first lifted child, and the loop continues
        // over the lifted columns.
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn column = columns.get(i);
            if (column instanceof ReportColumnGroup) {
                List<AbstractReportColumn> cols = ((ReportColumnGroup) column).getChildren();
                mergeColumn(cols);
                if (isOnlyOneVisibleColumn(cols)) {
                    // A group with no visible children also passes the check; it is replaced by
                    // its hidden children, and no caption or mapping is added.
                    columns.remove(i);
                    for (AbstractReportColumn col : cols) {
                        if (isVisible(col)) {
                            // The single visible child takes the group's caption, and mergeMap
                            // records child key to group key so configuration rows naming the
                            // group still match.
                            col.setCaption(column.getCaption());
                            if(col instanceof ReportColumn){
                                mergeMap.put(((ReportColumn) col).getFieldKey(),((ReportColumnGroup) column).getFieldKey());
                            }else if(col instanceof ReportColumnGroup){
                                mergeMap.put(((ReportColumnGroup) col).getFieldKey(),((ReportColumnGroup) column).getFieldKey());
                            }
                        }
                    }
                    columns.addAll(i, cols);
                }
            }
        }
    }

    /*判断当前分组是否可合并：没有可见列，或只有一列可见且该列的HideSingleColumnRow为true*/
    private boolean isOnlyOneVisibleColumn(List<AbstractReportColumn> columns) {
        // Stops at the second visible column. A group with exactly one visible child can be merged
        // only when that child has its single-column-row hiding flag set.
        List<AbstractReportColumn> cols = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn column = columns.get(i);
            if (isVisible(column)) {
                cols.add(column);
                if (cols.size() > 1)
                    return false;
            }
        }
        if (cols.size() == 1 && cols.get(0) != null && !cols.get(0).isHideSingleColumnRow()) {
            return false;
        }
        return true;
    }

    /**
     * A leaf is visible when not hidden. A group is visible when any descendant leaf is, and its
     * own state is ignored.
     */
    private boolean isVisible(AbstractReportColumn column) {
        if (column instanceof ReportColumn && !((ReportColumn) column).isHide()) {
            return true;
        } else if (column instanceof ReportColumnGroup) {
            List<AbstractReportColumn> columns = ((ReportColumnGroup) column).getChildren();
            for (int i = 0; i < columns.size(); i++) {
                if (isVisible(columns.get(i)))
                    return true;
            }
            return false;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private FormatObject getFormat() {
        // Expects the user format map to contain number, time and currency format maps and a date
        // format value. Empty maps leave that part of the result unset.
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        Map<String, Object> userFormat = inteService
                .getUserFormat(Long.parseLong(RequestContext.get().getUserId()));
        FormatObject result = new FormatObject();
        String fmt;
        Map<String, Object> numberFormat = (Map<String, Object>) userFormat.get("numberFormat");
        Map<String, Object> timeFormat = (Map<String, Object>) userFormat.get("timeFormat");
        Map<String, Object> currencyFormat = (Map<String, Object>) userFormat.get("currencyFormat");
        if (!numberFormat.isEmpty()) {
            fmt = SerializationUtils.toJsonString(numberFormat);
            result.setNumberFormat(
                    SerializationUtils.fromJsonString(fmt, NumberFormatObject.class));
        }
        if (!timeFormat.isEmpty()) {
            fmt = SerializationUtils.toJsonString(timeFormat);
            result.setTimeFormat(
                    SerializationUtils.fromJsonString(fmt, TimeFormatObject.class));
        }
        if (!currencyFormat.isEmpty()) {
            fmt = SerializationUtils.toJsonString(currencyFormat);
            result.setCurrencyFormat(
                    SerializationUtils.fromJsonString(fmt, CurrencyFormatObject.class));
        }
        result.setDateFormat(new DateFormatObject(userFormat.get("dateFormat").toString()));
        return result;
    }

    /**
     * Sets the format on every leaf under the group at any depth; operation columns in nested
     * groups get it too, unlike top-level children.
     */
    private void recurGroupColumnUserFormat(ReportColumnGroup column, FormatObject format) {
        List<AbstractReportColumn> children = column.getChildren();
        if (children == null || children.isEmpty())
            return;
        for (AbstractReportColumn col : children) {
            if (col instanceof ReportColumnGroup) {
                recurGroupColumnUserFormat((ReportColumnGroup) col, format);
                continue;
            }
            col.setUserFormat(format);
        }
    }

    /**
     * Configuration is looked up by form id and control key; getExportColumn() treats null and an
     * empty list alike.
     */
    private List<GridConfigurationRow> getUserGridConfigRows() {
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        return gridConfigDAO.getGridConfig(reportView.getFormShowParameter().getFormId(), ctrlKey);
    }

    private boolean isOver() {
        return (getOwnedChain().isFinalDataSetFlag() && isLastBatchFlag());
    }
}
