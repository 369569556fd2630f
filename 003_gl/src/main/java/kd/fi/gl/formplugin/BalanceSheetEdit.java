/*
 * Drives a bill form that edits a balance-sheet rule template made of two entry grids, assets and
 * equity, where each row holds a report item and two expression cells, one for the begin amount
 * and one for the close amount. When new data is created, it loads the saved rows and expression
 * records for the org, account table and book type passed as show parameters, or seeds default
 * rows and preset total-row expressions. Each cell's expression record is kept as JSON in the page
 * cache under the key entry&rowId&column. Clicking a cell button opens a modal expression form,
 * and the returned record is rendered to text and cached. Saving deletes and re-saves the
 * template, then rebuilds the expression records from the cache inside one new transaction.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.ManageItemUtils;
import kd.fi.gl.util.ReportClearUtil;
import kd.fi.gl.util.TaxReportFormHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 资产负债表规则表模板
 */
public class BalanceSheetEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener {


    //表达式界面f7 数据源参数：列key
    private static final String COLUMNKEY = "columnkey";
    //缓存界面上一次选中的单元格
    private static final String PRETOTALROWCELL = "preTotalRowCell";
    //表达式分录：报表项目字段名
    private static final String RPTITEM = "rptitem";
    //是否是合计行
    private static final String ISTOTALROW = "istotalrow";
    //组织
    private static final String org = "org";
    //组织视图
    private static final String orgView = "orgview";
    //账簿类型
    private static final String bookType = "booktype";
    //科目表
    private static final String accTable = "accounttable";

    /**
     * Key of the save toolbar item and of the save button. It is registered in initialize and
     * matched in itemClick.
     */
    private static final String save = "save";
    //表达式分录
    private static final String entryKey = "entryentity";

    /**
     * Entry key of the asset grid. Its item field is asset and its row-id field is assetrowid.
     */
    private static final String assetEntryKey = "assetentryentity";

    /**
     * Entry key of the equity grid. Its item field is equity and its row-id field is equityrowid.
     */
    private static final String equityEntryKey = "equityentryentity";
    //资产字段
    private static final String asset = "asset";
    //权益字段
    private static final String equity = "equity";
    //行id
    private static final String balrowId = "balrowid";

    //序号
    private static final String seq = "seq";

    /**
     * Same text as the browid alias given to row ids in the union query of afterCreateNewData. The
     * same text is also passed literally to ReportClearUtil in propertyChanged.
     */
    private static final String rowid = "browid";
    /**
     * Asset begin-amount cell. Its expression records use column key 1.
     */
    private static final String assetBegin = "assetbegin";
    /**
     * Asset close-amount cell. Its expression records use column key 2.
     */
    private static final String assetClose = "assetclose";
    /**
     * Asset row-id field holding a UUID string from getRowId. It identifies a row apart from its
     * position and is stored as rowtag on expression records.
     */
    private static final String assetRowId = "assetrowid";
    /**
     * Equity begin-amount cell. Its expression records use column key 3.
     */
    private static final String equityBegin = "equitybegin";
    /**
     * Equity close-amount cell. Its expression records use column key 4.
     */
    private static final String equityClose = "equityclose";
    /**
     * Equity row-id field. It plays the same role for the equity grid as assetrowid does for
     * assets.
     */
    private static final String equityRowId = "equityrowid";
    //表达式form标识
    private static final String expressionFormId = "gl_balancesheetexpression";

    /**
     * Item field of an expression entry line for detail rows. Total rows reference rptitem
     * instead, as chosen in batchSetValue and analysisExp.
     */
    private static final String project = "project";

    /**
     * Background colour passed to addCellStyle by setPreTotalRowCellColor to reset previously
     * highlighted cells.
     */
    private static final String commonColor = "#ffffff";

    /**
     * Highlight colour that setTotalRowCellColor applies to rows listed by a total-row cell.
     */
    private static final String focusColor = "#FEF3D1";

    /**
     * Index 0 is the begin column and index 1 the close column. batchLoadExpObjsToCache turns an
     * index into a column key by adding 1, giving keys 1 and 2.
     */
    private static final String[] assetColumn = {"assetbegin", "assetclose"};

    /**
     * Equity counterpart of assetColumn. Adding 3 to the index gives column keys 3 and 4.
     */
    private static final String[] equityColumn = {"equitybegin", "equityclose"};

    /**
     * Maps each amount column to the item field on the same row. setCellBGColor returns early for
     * any focused field missing from this static map, which is filled once in the static block
     * below.
     */
    private static Map<String,String> amountColAndItemNameMap = new HashMap<>();

    //期初列取数规则 -> 期末列取数规则
    private static final List<Pair<String, String>> lstPair;

    static {
        // Both asset columns map to the asset item field, and both equity columns to the equity
        // field.
        amountColAndItemNameMap.put(assetBegin, asset);
        amountColAndItemNameMap.put(assetClose, asset);
        amountColAndItemNameMap.put(equityBegin, equity);
        amountColAndItemNameMap.put(equityClose, equity);
        // Each pair maps the fetch rule of a begin-cell expression line to the rule written into
        // the derived close cell. closedCallBack uses the first pair whose left side matches.
        lstPair = new ArrayList<>();
        // A begin rule "1" becomes "2".
        lstPair.add(Pair.of("1", "2"));
        lstPair.add(Pair.of("2", "1"));
        // Both "7" and "2" in a begin cell lead to "1" or "2" as listed. Any rule with no pair,
        // for example "3", becomes an empty string in the close cell.
        lstPair.add(Pair.of("7", "2"));
    }

    /**
     * Wiring for the form's controls. The four expression text fields get button-click listeners
     * so that click() opens the editor. Both grids report row clicks so highlighting can follow
     * the focused cell, and both the toolbar and the save button route to itemClick or click.
     */
    @Override
    public void initialize(){
        super.initialize();
        TextEdit assetB = getControl(assetBegin);
        assetB.addButtonClickListener(this);
        TextEdit assetC = getControl(assetClose);
        assetC.addButtonClickListener(this);
        TextEdit equityB = getControl(equityBegin);
        equityB.addButtonClickListener(this);
        TextEdit equityC = getControl(equityClose);
        equityC.addButtonClickListener(this);
        EntryGrid assetEntryGrid = getControl(assetEntryKey);
        assetEntryGrid.addRowClickListener(this);
        EntryGrid equityEntryGrid = getControl(equityEntryKey);
        equityEntryGrid.addRowClickListener(this);
        addItemClickListeners("toolbarap");
        addClickListeners(save);

    }

    /**
     * Adds an identical pre-F7 hook to both item fields. Before the item list opens,
     * TaxReportFormHelper.filterTaxProject receives the current org id, the list parameters and
     * the "type" custom parameter of this form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit assetEdit = getControl(asset);
        assetEdit.addBeforeF7SelectListener(evt ->{
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            FormShowParameter  formShowParameter = this.getView().getFormShowParameter();
            String taxType = (String)formShowParameter.getCustomParam("type");
            Long orgId = (Long)this.getModel().getValue("org_id");
            TaxReportFormHelper.filterTaxProject(orgId,param,taxType);
        });
        BasedataEdit equityEdit = getControl(equity);
        equityEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String taxType = (String)formShowParameter.getCustomParam("type");
            Long orgId = (Long)this.getModel().getValue("org_id");
            TaxReportFormHelper.filterTaxProject(orgId,param,taxType);
        });

    }

    /**
     * Reacts to edits inside the two entry grids; header changes leave through the entity-type
     * check. Only the first element of the change set is read, so further rows changed in the same
     * event are not handled here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData data = e.getChangeSet()[0];
        Object oldVal = data.getOldValue();
        Object newVal = data.getNewValue();
        int rowIdx = data.getRowIndex();
        String entityType = data.getDataEntity().getDataEntityType().getName();
        if (!assetEntryKey.equals(entityType) && !equityEntryKey.equals(entityType)) {
            return;
        }
        // The row id and seq are read from the live data entity for the changed row. They become
        // the rowtag and balrowid of any reset expression records.
        String rowidField = assetEntryKey.equals(entityType) ? assetRowId : equityRowId;
        String rowId = getModel().getDataEntity(true).getDynamicObjectCollection(entityType).get(rowIdx).getString(rowidField);
        Integer balrowIdValue = getModel().getDataEntity(true).getDynamicObjectCollection(entityType).get(rowIdx).getInt(seq);
        // When a field is set to exactly an empty string, that field's cell key is handed to
        // ReportClearUtil.doCacheClear together with the row index and the browid field name.
        if (e.getProperty().getName() != null && "".equals(data.getNewValue())) {
            new ReportClearUtil(getModel().getDataEntityType().getName()).doCacheClear(rowIdx, getCellKey(entityType, rowId, e.getProperty().getName()), this, "browid");
        }
        String propertyName = e.getProperty().getName();
        // Only a change of a row's report item resets expressions. Edits to the amount columns or
        // other fields fall through to the default branch.
        switch (propertyName){
            case asset:
                updateExpressionInfo(oldVal, newVal, rowIdx, balrowIdValue, rowId, assetEntryKey);
                break;
            case equity:
                updateExpressionInfo(oldVal, newVal, rowIdx, balrowIdValue, rowId, equityEntryKey);
                break;
            default:break;
        }
    }

    /**
     * Decides whether changing a row's item invalidates both expression cells. If it does, both
     * cells are blanked and their cached records are replaced with empty records that carry only
     * header fields.
     */
    private void updateExpressionInfo(Object oldVal, Object newVal, int rowIdx, Integer balrowIdValue, String rowTag, String entryKey){
        DynamicObject oldItem = (DynamicObject)oldVal;
        DynamicObject newItem = (DynamicObject)newVal;
        Boolean isChanged = Boolean.FALSE;
        // Clearing the item, or a total-row item as the old or the new one, makes the old
        // expression meaningless, so both cells of the row are reset.
        if (newItem == null) {
            isChanged = Boolean.TRUE;
        } else {
            Boolean oldTotalRow = oldItem == null ? Boolean.FALSE : oldItem.getBoolean(ISTOTALROW);
            Boolean newTotalRow = newItem.getBoolean(ISTOTALROW);
            // A total row's expression sums the items of its total, so either item being a total
            // row triggers a reset; switching between two detail items keeps the existing expressions.
            if (oldTotalRow || newTotalRow) {
                isChanged = Boolean.TRUE;
            }
        }
        if (isChanged) {
            // 期初列
            Long orgId = (Long) getModel().getValue("org_id");
            Long acctTableId = (Long) getModel().getValue("accounttable_id");
            // A cleared item leaves the reset records marked as detail rows.
            Boolean isTotalRow = newItem == null ? Boolean.FALSE : newItem.getBoolean(ISTOTALROW);
            String beginType = assetEntryKey.equals(entryKey) ? assetBegin : equityBegin;
            String closeType = assetEntryKey.equals(entryKey) ? assetClose : equityClose;
            // The begin column key is 1 for assets and 3 for equity. The increment further down
            // gives 2 or 4, so an equity row resets keys 3 and 4.
            int columnKey = assetEntryKey.equals(entryKey) ? 1 : 3;
            getModel().setValue(beginType, null, rowIdx);
            DynamicObject nullExpObj = newNullExpDyn(orgId, acctTableId, balrowIdValue, columnKey, rowTag, isTotalRow);
            // saveExpre later finds this record with no entry lines. It deletes the stored record
            // for this rowtag and column, and because newExpDyn returns null for an empty record,
            // it saves nothing in its place.
            getPageCache().put(getCellKey(entryKey, rowTag, beginType), GlFormUtil.toDynamicObjectJson(nullExpObj));
            removeTotalRowDetailItemId(rowTag, closeType, entryKey);
            // 期末余额
            columnKey += 1;
            getModel().setValue(closeType, null, rowIdx);
            nullExpObj = newNullExpDyn(orgId, acctTableId, balrowIdValue, columnKey, rowTag, isTotalRow);
            // Removing the close cell key just before the put below means that key ends up holding
            // the new empty record.
            removeTotalRowDetailItemId(rowTag, closeType, entryKey);
            getPageCache().put(getCellKey(entryKey, rowTag, closeType), GlFormUtil.toDynamicObjectJson(nullExpObj));
        }
    }

    /**
     * Builds the form from four show parameters. Each missing parameter shows a tip and returns at
     * once, leaving both grids empty. Otherwise it queries the saved template rows and expression
     * records for the same org, account table and book type, then fills the grids and the page
     * cache.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        IDataModel model = this.getModel();
        Long orgId = 0L;
        if (formShowParameter.getCustomParam("orgId") != null) {
            // The parameter is read through toString, so both numeric and string values are
            // accepted; a non-numeric string throws NumberFormatException.
            orgId = Long.valueOf(formShowParameter.getCustomParam("orgId").toString());
            model.setValue(org,orgId);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。","BalanceSheetEdit_0","fi-gl-formplugin",new Object[0]), 5000);
            return;
        }
        Long orgViewId = 0L;
        if (formShowParameter.getCustomParam("orgViewId") != null) {
            orgViewId = Long.valueOf(formShowParameter.getCustomParam("orgViewId").toString());
            model.setValue(orgView,orgViewId);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("组织视图不能为空。","BalanceSheetEdit_1","fi-gl-formplugin",new Object[0]), 5000);
            return;
        }

        Long bookTypeId = 0L;
        if (formShowParameter.getCustomParam("bookTypeId") != null) {
            bookTypeId = Long.valueOf(formShowParameter.getCustomParam("bookTypeId").toString());
            model.setValue(bookType,bookTypeId);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("账簿类型不可为空。","BalanceSheetEdit_2","fi-gl-formplugin",new Object[0]), 5000);
            return;
        }

        Long accTableId = 0L;
        if (formShowParameter.getCustomParam("accTableId") != null) {
            accTableId = Long.valueOf(formShowParameter.getCustomParam("accTableId").toString());
            model.setValue(accTable,accTableId);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("科目表不能为空。","BalanceSheetEdit_3","fi-gl-formplugin",new Object[0]), 5000);
            return;
        }

        // The constant type column (1 for assets, 2 for equity) keeps each row's origin after the
        // two result sets are unioned. The aliases browid and entryentity give both halves the
        // same column names.
        String assetSelectFields = "assetentryentity.seq seq,assetentryentity.assetrowid browid, assetentryentity.asset entryentity, assetentryentity.asset.istotalrow istotalrow, 1 as type";
        String equitySelectFields = "equityentryentity.seq seq,equityentryentity.equityrowid browid, equityentryentity.equity entryentity,equityentryentity.equity.istotalrow istotalrow, 2 as type";

        QFilter forg = new QFilter(org, "=", orgId);
        QFilter faccTable = new QFilter(accTable, "=", accTableId);
        QFilter bookTypeFilter = new QFilter(bookType, "=", bookTypeId);
        QFilter[] filters = {forg, faccTable, bookTypeFilter};
        String formId = this.getView().getFormShowParameter().getFormId();
        // Try-with-resources closes all three data sets once the grids and cache are filled.
        try (DataSet assetDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), formId, assetSelectFields, filters,"assetentryentity.seq asc");
             DataSet equityDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), formId, equitySelectFields,filters,"equityentryentity.seq asc");
             DataSet dataSet = assetDataSet.union(equityDataSet);
        ) {

            String expSelectField = "org,booktype,accounttable,balrowid, columnkey,rowtag, entryentity.project, entryentity.sign, entryentity.fetchrule, entryentity.rptitem, istotalrow";
            //查询表达式数据
            DynamicObject[] expCollection = BusinessDataServiceHelper.load(expressionFormId, expSelectField, filters);
            batchSetValue(dataSet, expCollection);
            //填充预置公式
            presetTotalExpression(orgId, bookTypeId, accTableId, dataSet, assetEntryKey);
            presetTotalExpression(orgId, bookTypeId, accTableId, dataSet, equityEntryKey);
        }
    }

    /**
     * Fills both grids inside beginInit and endInit, then refreshes their views. Saved rows are
     * copied from the data set, and their expression records are rendered to text and cached per
     * cell. With no saved rows, default items are seeded instead.
     */
    private void batchSetValue(DataSet dataSet, DynamicObject[]  expCollection) {
        AbstractFormDataModel model  = (AbstractFormDataModel)getModel();
        model.beginInit();
        TableValueSetter assetVs = new TableValueSetter();
        TableValueSetter equityVs = new TableValueSetter();
        if (dataSet != null && !dataSet.isEmpty()) {
            // Fields are added in the order item, seq, row id, so each addRow call below must pass
            // its values in that same order.
            assetVs.addField(asset);
            assetVs.addField(seq);
            assetVs.addField(assetRowId);
            equityVs.addField(equity);
            equityVs.addField(seq);
            equityVs.addField(equityRowId);
            dataSet.print(true);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long entryEntity = row.getLong("entryentity");
                int seq = row.getInteger("seq");
                String type = row.getString("type");
                String rowId = row.getString("browid");
                String entityType = "";
                // A row whose item id is null or not positive is added to neither grid.
                if (entryEntity != null && entryEntity > 0) {
                    if ("1".equals(type)) {
                        assetVs.addRow(entryEntity, seq, rowId);
                        entityType = assetEntryKey;
                    } else {
                        equityVs.addRow(entryEntity, seq, rowId);
                        entityType = equityEntryKey;
                    }
                }
                // The four texts restart empty for every data-set row so that one row's
                // expressions never leak into the next.
                String assetBeginExp = "";
                String assetCloseExp = "";
                String equityBeginExp = "";
                String equityCloseExp = "";
                if (expCollection != null && expCollection.length > 0) {
                    for (DynamicObject expDyn : expCollection) {
                        // For each expression record belonging to this row, the grid type and
                        // column key together pick one of the four cells. Each line is appended to
                        // that cell's text, and the record's JSON is cached under the cell key, so
                        // type "1" with key "2" fills the asset close cell.
                        if (rowId != null && rowId.equals(expDyn.get("rowtag"))) {
                            // 设置表达式
                            Boolean isTotalRow = expDyn.getBoolean(ISTOTALROW);
                            // Total-row lines reference report items, while detail lines reference
                            // projects with a fetch rule.
                            String itemFieldName = isTotalRow ? "rptitem" : project;
                            DynamicObjectCollection expDynColl = expDyn.getDynamicObjectCollection(entryKey);
                            for (DynamicObject expRowDyn : expDynColl) {
                                String name = expRowDyn.getString(itemFieldName + ".name");
                                String number = expRowDyn.getString(itemFieldName + ".number");
                                String sign = (String) expRowDyn.get("sign");
                                String fetchName = getNameByVal(expRowDyn, "fetchrule");
                                if ("1".equals(type) && "1".equals(expDyn.get(COLUMNKEY))) {
                                    assetBeginExp = setRowExpression(assetBeginExp, isTotalRow, name, number, sign, fetchName);
                                    getPageCache().put(getCellKey(entityType, rowId, assetBegin), GlFormUtil.toDynamicObjectJson(expDyn));
                                } else if ("1".equals(type) && "2".equals(expDyn.get(COLUMNKEY))) {
                                    assetCloseExp = setRowExpression(assetCloseExp, isTotalRow, name, number, sign, fetchName);
                                    getPageCache().put(getCellKey(entityType, rowId, assetClose), GlFormUtil.toDynamicObjectJson(expDyn));
                                } else if ("2".equals(type) && "3".equals(expDyn.get(COLUMNKEY))) {
                                    equityBeginExp = setRowExpression(equityBeginExp, isTotalRow, name, number, sign, fetchName);
                                    getPageCache().put(getCellKey(entityType, rowId, equityBegin), GlFormUtil.toDynamicObjectJson(expDyn));
                                } else if ("2".equals(type) && "4".equals(expDyn.get(COLUMNKEY))) {
                                    equityCloseExp = setRowExpression(equityCloseExp, isTotalRow, name, number, sign, fetchName);
                                    getPageCache().put(getCellKey(entityType, rowId, equityClose), GlFormUtil.toDynamicObjectJson(expDyn));
                                }
                            }
                        }
                    }
                    // Each addField call with a value appends one value for that column, so the
                    // texts line up with the rows appended by addRow in the same order.
                    // subLastChart drops the last character of each built text.
                    if ("1".equals(type)) {
                        assetVs.addField(assetBegin, subLastChart(assetBeginExp));
                        assetVs.addField(assetClose, subLastChart(assetCloseExp));
                    } else {
                        equityVs.addField(equityBegin, subLastChart(equityBeginExp));
                        equityVs.addField(equityClose, subLastChart(equityCloseExp));
                    }
                }
            }
        } else {
            // 模板没有生成，第一次初始化数据
            List<Long> projects_asset = new ArrayList<>();
            int indexRow = 1;
            // The range 100001 to 100039 is inclusive, which gives 100039 − 100001 + 1 = 39 rows.
            for(long i = 100001;i<=100039;i++){
                assetVs.addField(seq,indexRow);
                indexRow++;
                projects_asset.add(i);
            }
            for (Long id:projects_asset
            ) {
                assetVs.addField(asset,id);
                assetVs.addField(assetRowId,getRowId());
            }
             indexRow = 1;
            List<Long> projects_equity = new ArrayList<>();
            // Equity rows repeat the asset pattern with ids 100040 through 100078, so equity seq 1
            // gets item 100040.
            for(long i = 100040;i<=100078;i++){
                equityVs.addField(seq,indexRow);
                indexRow++;
                projects_equity.add(i);
            }
            for (Long id:projects_equity
            ) {
                equityVs.addField(equity,id);
                equityVs.addField(equityRowId,getRowId());
            }

        }
        // Rows are created from the value setters while the model is in init mode. The views are
        // refreshed only after endInit.
        model.batchCreateNewEntryRow(assetEntryKey, assetVs);
        model.batchCreateNewEntryRow(equityEntryKey, equityVs);
        model.endInit();
        getView().updateView(assetEntryKey);
        getView().updateView(equityEntryKey);
    }

    /**
     * 填充预置合计行公式
     */
    private void presetTotalExpression(Long orgId, Long bookTypeId, Long accTableId, DataSet dataSet, String entryKey) {
        if (dataSet.isEmpty()) {
            Map<Long, List<String>> totalRowExpMap = ManageItemUtils.getBalanceSheetPresetExpressions();
            DynamicObjectCollection entryCollection = getModel().getEntryEntity(entryKey);
            DynamicObjectType expressionType = EntityMetadataCache.getDataEntityType(expressionFormId);
            // Report items of the gl_balancesheet unit, keyed by id. They supply the names used to
            // render the preset expression text.
            Map<Object, DynamicObject> itemIdAndNameMap = BusinessDataServiceHelper.loadFromCache("gl_manage_rptitem", "name", new QFilter[]{new QFilter("rptunit", "=", "gl_balancesheet")});
            // idx tracks the row position, which is needed so createExpObject can set the cell
            // text on the right row.
            int idx = 0;
            for (DynamicObject entry : entryCollection) {
                String rowId = entry.getString(assetEntryKey.equals(entryKey) ? assetRowId : equityRowId);
                int rowSeq = entry.getInt(seq);
                String item = assetEntryKey.equals(entryKey) ? asset : equity;
                String[] column = assetEntryKey.equals(entryKey) ? assetColumn : equityColumn;
                Long itemId = entry.getLong(item + "_id");
                batchLoadExpObjsToCache(orgId, bookTypeId, accTableId, totalRowExpMap, itemIdAndNameMap, expressionType, itemId, rowId, column, rowSeq, idx,entryKey);
                idx++;
            }
        }
    }

    /**
     * Rows whose item has no preset expressions are skipped. Otherwise one total-row record is
     * built per column, with keys 1 and 2 for assets or 3 and 4 for equity, and its JSON is cached
     * under that cell's key for saveExpre to persist.
     */
    private void batchLoadExpObjsToCache(Long orgId, Long bookTypeId, Long accTableId, Map<Long, List<String>> totalRowExpMap, Map<Object, DynamicObject> itemIdAndNameMap, DynamicObjectType expressionType, Long itemId, String rowId, String[] column, Integer rowSeq, int idx,String entryKey) {
        List<String> expressions = totalRowExpMap.get(itemId);
        if (expressions != null && !expressions.isEmpty()) {
            for (int colKey = 0; colKey < column.length; colKey++) {
                int columnKey = assetEntryKey.equals(entryKey) ? (colKey + 1) : (colKey+3);
                DynamicObject expObject = createExpObject(orgId, bookTypeId, accTableId, expressionType, rowSeq, columnKey, rowId, expressions, itemIdAndNameMap, idx, column[colKey],entryKey);
                getPageCache().put(getCellKey(entryKey,rowId, column[colKey]), GlFormUtil.toDynamicObjectJson(expObject));
            }
        }
    }

    /**
     * Builds one total-row expression record from preset strings and sets the matching cell text
     * on row idx. Each string must split on commas into exactly two parts, item id then sign:
     * "12,x" yields item 12 and sign "x", while "12" or "12,x,y" is skipped. A non-numeric id
     * makes Long.valueOf throw.
     */
    private DynamicObject createExpObject(Long orgId, Long bookTypeId, Long accTableId, DynamicObjectType expressionType, Integer rowSeq, Integer colKey, String balRowId, List<String> expressions, Map<Object, DynamicObject> itemIdAndNameMap, int idx, String itemFieldName, String entryKey) {
        DynamicObject expObject = new DynamicObject(expressionType);
        expObject.set(org, orgId);
        expObject.set("accounttable_id", accTableId);
        expObject.set("booktype_id", bookTypeId);
        expObject.set(balrowId, rowSeq);
        expObject.set("rowtag", balRowId);
        expObject.set(COLUMNKEY, colKey);
        // Marking the record as a total row makes later readers take item references from rptitem
        // rather than project.
        expObject.set(ISTOTALROW, Boolean.TRUE);
        DynamicObjectCollection entries = expObject.getDynamicObjectCollection("entryentity");
        String cellExpression = "";
        Set<Long> itemIds = new HashSet<>(expressions.size());
        for (String expression : expressions) {
            DynamicObject expEntryObject = new DynamicObject(entries.getDynamicObjectType());
            String[] split = expression.split(",");
            if (split.length != 2) {
                continue;
            }
            Long itemId = Long.valueOf(split[0]);
            itemIds.add(itemId);
            String sign = split[1];
            expEntryObject.set("rptitem_id", itemId);
            expEntryObject.set("sign", sign);
            entries.add(expEntryObject);
            // An item missing from the name map still becomes an entry line and joins itemIds, but
            // it adds nothing to the displayed text.
            DynamicObject item = itemIdAndNameMap.get(itemId);
            if (item != null) {
                cellExpression = TaxReportFormHelper.parseExpTotalRow(cellExpression, item.getString("name"), sign);
            }
        }
        // itemFieldName is the column key passed by the caller, such as assetbegin, so the
        // rendered text lands in that cell of row idx.
        if (!StringUtils.isEmpty(itemFieldName)) {
            getModel().setValue(itemFieldName, cellExpression, idx);
        }
        // This writes under the same cell key that batchLoadExpObjsToCache fills with the record's
        // JSON right after this method returns, so the JSON is what remains there.
        cacheTotalRowDetailItemIds(balRowId, itemFieldName, itemIds, entryKey);
        return expObject;
    }

    /**
     * Gives the first added row a fresh UUID in its grid's row-id field. Cache keys and expression
     * rowtags depend on this id.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        RowDataEntity currow = e.getRowDataEntities()[0];
        IDataModel model = this.getModel();
        int curIndex = currow.getRowIndex();
        String rowIdField = assetEntryKey.equals(entryName) ? assetRowId : equityRowId;
        model.setValue(rowIdField, getRowId(), curIndex);
    }

    /**
     * Drops the cached begin and close records of the first row being deleted, so saveExpre will
     * not rebuild records for it. The row id must be read here, before the row disappears from the
     * collection.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String entity = e.getEntryProp().getName();
        int rowIndex = e.getRowIndexs()[0];
        String rowId = getModel().getDataEntity(true).getDynamicObjectCollection(entity).get(rowIndex).getString(assetEntryKey.equals(entity) ? assetRowId : equityRowId);
        getPageCache().remove(getCellKey(entity, rowId, assetEntryKey.equals(entity) ? assetBegin : equityBegin));
        getPageCache().remove(getCellKey(entity, rowId, assetEntryKey.equals(entity) ? assetClose : equityClose));
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int rowIdx = evt.getRow();
        String entryEntity = ((EntryGrid) evt.getSource()).getEntryKey();
        setCellBGColor(rowIdx, entryEntity);
    }

    /**
     * Works from the grid's focused field. A field that is not one of the four amount columns
     * returns early through the map lookup. Otherwise it resets the previously highlighted cells
     * and pushes any collected styles to the grid in one call.
     */
    public void setCellBGColor(int rowIdx,String entryEntity) {
        EntryGrid entryGrid = this.getControl(entryEntity);
        String key = entryGrid.getEntryState().getFocusField();
        int colIdx = 0;
        if (assetBegin.equals(key)) {
            colIdx = 1;
        } else if (assetClose.equals(key)) {
            colIdx = 2;
        } else if (equityBegin.equals(key)) {
            colIdx = 3;
        } else if (equityClose.equals(key)) {
            colIdx = 4;
        }
        String itemFieldName = amountColAndItemNameMap.get(key);
        if (StringUtils.isEmpty(itemFieldName)) {
            return;
        }
        DynamicObject item = (DynamicObject) getModel().getValue(itemFieldName, rowIdx);
        int seq = (int) getModel().getValue(entryEntity+"."+"seq", rowIdx);
        Boolean isTotalRow =  item == null ? Boolean.FALSE : item.getBoolean(ISTOTALROW);
        List<CellStyle> cellStyles = new ArrayList<>();
        //重置上一个选中单元格的背景颜色
        setPreTotalRowCellColor(cellStyles, entryEntity);
        if (isTotalRow) {
        }
        if (!cellStyles.isEmpty()) {
            entryGrid.setCellStyle(cellStyles);
        }
    }

    /**
     * Highlights, in column key, every row whose item belongs to the total-row cell's item set,
     * then records this cell as the one to reset on the next click.
     */
    private void setTotalRowCellColor(String rowId, String key, int colIdx, String itemFieldName, List<CellStyle> cellStyles,String entryEntity) {
        String cell = getCellKey(entryEntity,rowId, key);
        Set<Long> itemIds = getTotalRowItems(rowId, colIdx, cell, entryEntity);
        addCellStyle(key, itemFieldName, itemIds, cellStyles, focusColor,entryEntity);
        getPageCache().put(PRETOTALROWCELL, cell);
    }

    /**
     * Builds the page-cache key for one cell by joining with "&": entry "assetentryentity", row
     * "r1" and column "assetbegin" give "assetentryentity&r1&assetbegin". The same key holds a
     * cell's expression JSON, and at times its serialized item-id set.
     */
    private String getCellKey(String entryEntity, String rowId,String key) {
        return entryEntity + "&" + rowId + "&" + key;
    }

    /**
     * 设置上一次选中合计项目单元格的背景颜色，即重置为无色
     */
    private void setPreTotalRowCellColor(List<CellStyle> cellStyles, String entryEntity) {
        String preCell = getPageCache().get(PRETOTALROWCELL);
        String preItemString = getPageCache().get(preCell);
        if (!StringUtils.isEmpty(preCell) && !StringUtils.isEmpty(preItemString)) {
            Set<Long> preItemIds = SerializationUtils.deSerializeFromBase64(preItemString);
            String[] split = preCell.split("&");
            if (preItemIds != null && split.length == 2) {
                String preKey = split[1];
                String preItemFieldName = amountColAndItemNameMap.get(preKey);
                addCellStyle(preKey, preItemFieldName, preItemIds, cellStyles, commonColor ,entryEntity);
            }
        }
        getPageCache().remove(PRETOTALROWCELL);
    }

    /**
     * Scans every row of the grid and styles the key cell of each row whose item id is in the set.
     * The commonColor parameter shadows the field of that name, so the colour passed by the caller
     * is the one used.
     */
    private void addCellStyle(String key, String itemFieldName, Set<Long> preItemIds, List<CellStyle> cellStyles, String commonColor,String entryEntity) {
        int rowCount = getModel().getEntryRowCount(entryEntity);
        for (int i = 0; i < rowCount; i++) {
            Long itemId = (Long) getModel().getValue(itemFieldName + "_id", i);
            if (preItemIds.contains(itemId)) {
                addRowCellStyle(i, key, commonColor, cellStyles);
            }
        }
    }

    /**
     * Returns the style as well as appending it, so a caller can adjust it further.
     */
    private CellStyle addRowCellStyle(int row, String colKey, String color, List<CellStyle> cellStyles) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setBackColor(color);
        cellStyle.setRow(row);
        cellStyle.setFieldKey(colKey);
        cellStyles.add(cellStyle);
        return cellStyle;
    }

    /**
     * 查询合计行对应的明细项目
     */
    private Set<Long> getTotalRowItems(String rowId, int colIdx, String cell,String entryEntity) {
        Set<Long> itemIds = loadDetailItemIdsFromCache(cell);
        if (itemIds == null || itemIds.isEmpty()) {
            itemIds = queryTotalRowItems(rowId, colIdx,entryEntity);
            cacheTotalRowDetailItemIds(cell, itemIds);
        }
        return itemIds;
    }

    /**
     * Collects the rptitem ids of the stored expression records that match the header's org, book
     * type and account table, the row filter and the column key. colIdx is compared as text, so
     * column 2 is matched as "2".
     */
    private Set<Long> queryTotalRowItems(String rowId, int colIdx,String entryEntity) {
        QFilter forg = new QFilter(org, "=", this.getModel().getValue("org_id"));
        QFilter fbookType = new QFilter(bookType, "=", this.getModel().getValue("booktype_id"));
        QFilter facctTable = new QFilter(accTable, "=", this.getModel().getValue("accounttable_id"));
        QFilter fbalRowId = new QFilter(entryEntity + "." + seq, "=",rowId);
        QFilter fcolumnKey = new QFilter("columnKey", "=", colIdx + "");
        QFilter[] filters = {forg, fbookType, facctTable, fbalRowId, fcolumnKey};
        String selectFields = "entryentity.rptitem rptitem";
        Set<Long> rptItems = new HashSet<>();
        try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName()+"queryTotalRowItems",expressionFormId,selectFields,filters,null)){
            for (Row row : dSet) {
                rptItems.add(row.getLong("rptitem"));
            }
        }
        return rptItems;
    }

    /**
     * Total rows contribute only name and sign, while detail rows also pass the item number and
     * fetch-rule name. TaxReportFormHelper returns the extended expression text.
     */
    private String setRowExpression(String expression, Boolean isTotalRow, String name, String number, String sign,String fetchName) {
        if (isTotalRow) {
            expression = TaxReportFormHelper.parseExpTotalRow(expression, name, sign);
        } else {
            expression = TaxReportFormHelper.parseExpRow(expression, number, name, fetchName, sign);
        }

        return expression;
    }

    /**
     * Null or blank text returns an empty string. Any other text loses its final character, so
     * "abc" becomes "ab".
     */
    public String subLastChart(String text) {

        String strs="";
        if(StringUtils.isNotBlank(text)){
            strs = text.substring(0,text.length()-1);
        }
        return strs;
    }

    /**
     * The save item runs the full save. The refresh item hands the page cache to
     * ReportClearUtil.clearAllExpressionCache.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if(save.equals(key)){
            saveBalancesheet();
        } else if ("refresh".equals(key)) {
            ReportClearUtil.clearAllExpressionCache(this.getPageCache());
        }
    }

    /**
     * Refuses to save if any grid lists the same item twice, showing a tip with the item name and
     * stopping before anything is deleted. Otherwise, in a new transaction, it deletes the stored
     * template for the header keys, saves the current entity, then saves each grid's expression
     * records.
     */
    private void saveBalancesheet(){
        String formId = this.getView().getFormShowParameter().getFormId();

        // 校验各个分录 是否有重复报表项目
        List<String> rptEntrys = new ArrayList<>(8);
        rptEntrys.add(assetEntryKey);
        rptEntrys.add(equityEntryKey);
        for(String entryKey : rptEntrys){
            DynamicObjectCollection assetCollection = this.getModel().getDataEntity(true).
                    getDynamicObjectCollection(entryKey);

            Set<Long> itemIds = new HashSet<>(assetCollection.size());
            // Picks the item field whose id is checked for duplicates in this grid.
            String entryEntity = entryKey == assetEntryKey ? asset: equity;
            for (DynamicObject assetColl : assetCollection) {
                long itemMasterId = assetColl.getLong(GLField.id_(entryEntity));
                // Set.add returns false on the second occurrence. If two asset rows both hold item
                // 100003, the second one stops the save.
                if (!itemIds.add(itemMasterId)) {
                    String rptItemName = assetColl.getString(entryEntity + ".name");
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("报表项目（编码：%s）重复，请重新编辑。", "BalanceSheetEdit_7","fi-gl-formplugin",new Object[0]),rptItemName));
                    return;
                }
            }
        }

        QFilter forg = new QFilter(org, "=", this.getModel().getValue("org_id"));
        QFilter faccountTable = new QFilter(accTable,"=",this.getModel().getValue("accounttable_id"));
        QFilter bookTypeFilter = new QFilter(bookType, "=", this.getModel().getValue(GLField.id_(bookType)));
        QFilter[] filters = {forg, faccountTable, bookTypeFilter};
        // Any exception marks the transaction for rollback and is rethrown as a KDBizException, so
        // the delete and both saves are undone together.
        try (TXHandle txHandle = TX.requiresNew("fi_balancesheet_sav")){
            try {
                DeleteServiceHelper.delete(formId,filters);
                Object[] results =  SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
                if (results.length > 0) {
                    // Because of short-circuit evaluation, equity expressions are saved only if
                    // the asset save reported success.
                    boolean isSuccess = saveExpre(assetEntryKey) && saveExpre(equityEntryKey);
                    if (isSuccess) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","BalanceSheetEdit_4","fi-gl-formplugin",new Object[0]),3000);
                        this.getView().close();
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("表达式保存失败。","BalanceSheetEdit_5","fi-gl-formplugin",new Object[0]));
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("保存失败。","BalanceSheetEdit_6","fi-gl-formplugin",new Object[0]));
                }
            } catch (Exception ex) {
                txHandle.markRollback();
                throw new KDBizException(ex, BosErrorCode.systemError);
            }
        }
    }

    /**
     * Rebuilds the expression records of one grid from the page cache. Each row's begin and close
     * JSON is parsed, and balrowid is set to the row's current position. For each record, stored
     * records with the same org, account table, book type, rowtag and column key are deleted, and
     * a fresh copy is saved. It returns false only when the save call reports no results.
     */
    private boolean saveExpre(String entryKey){
        int count = this.getModel().getEntryRowCount(entryKey);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(expressionFormId);
        List<DynamicObject> dataEntities = new ArrayList<>();
        IDataModel model = this.getModel();
        String[] cellKeys = assetEntryKey.equals(entryKey) ? assetColumn : equityColumn;
        String rowIdFiledName = assetEntryKey.equals(entryKey) ? assetRowId : equityRowId;
        for (int i = 0 ;i < count ; i++){
            // The row id, not the position, locates a row's cached records, so rows that were
            // moved keep their expressions.
            String rowId = ((DynamicObjectCollection)model.getValue(entryKey)).get(i).getString(rowIdFiledName);
            for (int j=0;j< cellKeys.length;j++){
                String expre = getPageCache().get(getCellKey(entryKey,rowId,cellKeys[j]));
                if(StringUtils.isNotEmpty(expre)){
                    DynamicObject dyn = GlFormUtil.fromDynamicString(expre, entityType);
                    // Row index 4 becomes balrowid 5, so stored records follow the grid's current
                    // order.
                    dyn.set(balrowId, i+1);
                    dataEntities.add(dyn);
                }
            }
        }
        List<DynamicObject> listDyn = new ArrayList<>();
        DynamicObject[] dynamicObjects;
        if(dataEntities != null && dataEntities.size()>0){
            dynamicObjects = dataEntities.toArray(new DynamicObject[0]);
            for (DynamicObject dynamicObject : dynamicObjects) {
                // A record without entry lines returns null and is not re-saved, but the delete
                // below still removes its stored predecessor; this is how a cleared cell is
                // persisted.
                DynamicObject newExpDyn = newExpDyn(dynamicObject);
                if (newExpDyn != null) {
                    listDyn.add(newExpDyn);
                }
                QFilter forgId = new QFilter(org,"=",dynamicObject.get(org));
                QFilter facountTable = new QFilter(accTable,"=",dynamicObject.getLong("accounttable_id"));
                QFilter fbookType =  new QFilter(bookType, "=", dynamicObject.getLong(GLField.id_(bookType)));
                QFilter findex = new QFilter("rowtag", "=", dynamicObject.get("rowtag"));
                QFilter fcolumnKey = new QFilter(COLUMNKEY, "=", dynamicObject.get(COLUMNKEY));
                QFilter[] filters = {forgId, facountTable,findex, fcolumnKey, fbookType};
                DeleteServiceHelper.delete(expressionFormId,filters);
            }
            // When every cached record was empty, the deletes alone complete the work, and this
            // counts as success.
            if (listDyn.isEmpty()) {
                return true;
            }
            Object []objects = SaveServiceHelper.save(entityType, listDyn.toArray(new DynamicObject[]{}));
            if (objects.length == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates an expression record with header fields only and no entry lines. The book type comes
     * from the form header, and updateExpressionInfo caches it to mark a cell as cleared.
     */
    private DynamicObject newNullExpDyn(Long orgId, Long acctTableId, Integer balRowId, int columnKey, String rowTag,Boolean isTotalRow) {
        DynamicObject newExpDyn = BusinessDataServiceHelper.newDynamicObject(expressionFormId);
        newExpDyn.set(org,orgId);
        newExpDyn.set(balrowId,balRowId);
        newExpDyn.set(COLUMNKEY,columnKey);
        newExpDyn.set("rowtag",rowTag);
        newExpDyn.set("accounttable_id",acctTableId);
        newExpDyn.set("booktype_id", getModel().getValue(GLField.id_(bookType)));
        newExpDyn.set(ISTOTALROW,isTotalRow);
        return newExpDyn;
    }

    /**
     * Copies a parsed record into a new object, taking id values from _id fields and setting them
     * on the base-data fields. It returns null when the source has no entry lines, which saveExpre
     * treats as a record to delete rather than save.
     */
    private DynamicObject newExpDyn(DynamicObject expDyn){
        DynamicObject newExpDyn = BusinessDataServiceHelper.newDynamicObject(expressionFormId);
        newExpDyn.set(org,expDyn.getLong(org));
        newExpDyn.set(bookType,expDyn.getLong(GLField.id_(bookType)));
        newExpDyn.set(balrowId,expDyn.getString(balrowId));
        newExpDyn.set(COLUMNKEY,expDyn.getString(COLUMNKEY));
        newExpDyn.set("rowtag",expDyn.getString("rowtag"));
        newExpDyn.set(accTable,expDyn.getLong("accounttable_id"));
        newExpDyn.set(ISTOTALROW,expDyn.get(ISTOTALROW));

        DynamicObjectCollection newColl = newExpDyn.getDynamicObjectCollection(entryKey);
        DynamicObjectCollection coll = expDyn.getDynamicObjectCollection(entryKey);
        // The copy is built only from the source lines; anything the new object starts with is
        // discarded first.
        newColl.clear();
        if (coll.isEmpty()) {
            return null;
        }
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject row = coll.get(i);
            DynamicObject newRow = new DynamicObject(coll.getDynamicObjectType());
            newRow.set(project,row.get("project_id"));
            newRow.set("sign",row.get("sign"));
            newRow.set("fetchrule",row.get("fetchrule"));
            newRow.set(RPTITEM,row.get("rptitem_id"));
            newColl.add(newRow);
        }
        return newExpDyn;
    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (assetBegin.equals(key) || assetClose.equals(key) || equityBegin.equals(key) || equityClose.equals(key)) {
            showExpressionEdit(key);
        }
    }

    /**
     * Returns a fixed list of 26 strings, each made of a number followed by a column key, in the
     * order they are added.
     */
    public List<String> getTotalIndex(){
        List<String> list = new ArrayList<>(26);
        list.add("0assetbegin");
        list.add("0assetclose");
        list.add("0equitybegin");
        list.add("0equitybegin");
        list.add("13assetbegin");
        list.add("13assetclose");
        list.add("14assetbegin");
        list.add("14assetclose");
        list.add("14equitybegin");
        list.add("14equitybegin");
        list.add("15equitybegin");
        list.add("15equitybegin");
        list.add("24equitybegin");
        list.add("24equitybegin");
        list.add("25equitybegin");
        list.add("25equitybegin");
        list.add("26equitybegin");
        list.add("26equitybegin");
        list.add("32assetbegin");
        list.add("32assetclose");
        list.add("33equitybegin");
        list.add("33equitybegin");
        list.add("34assetbegin");
        list.add("34assetclose");
        list.add("34equitybegin");
        list.add("34equitybegin");
        return list;
    }

    /**
     * Opens the expression form modally for the focused row of the grid that owns the clicked
     * column. It passes periodType 1 to 4, the row's seq and rowtag, the item id and total flag,
     * the header ids, and the cell's cached JSON as "value". The action id "column&rowIndex", for
     * example "assetclose&4", tells closedCallBack where to write the result.
     */
    private void showExpressionEdit(String style) {
        Map<String, Object> para = new HashMap<>();
        para.put("formId", expressionFormId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        String rptItemField = "";
        Map<String, Object> value = new HashMap<>();
        String entryEntity = "";
        if (assetBegin.equals(style)) {
            value.put("periodType", "1");
            rptItemField = asset;
            entryEntity = assetEntryKey;
        } else if (assetClose.equals(style)) {
            value.put("periodType", "2");
            rptItemField = asset;
            entryEntity = assetEntryKey;
        } else if (equityBegin.equals(style)) {
            value.put("periodType", "3");
            rptItemField = equity;
            entryEntity = equityEntryKey;
        } else if (equityClose.equals(style)) {
            value.put("periodType", "4");
            rptItemField = equity;
            entryEntity = equityEntryKey;
        }

        value.put("entryEntity", entryEntity);
        AbstractGrid entryGrid = this.getView().getControl(entryEntity);
        int entrySelRow = entryGrid.getEntryState().getFocusRow();
        IDataModel model = this.getModel();

        // seq is sent as balrowid, while rowtag carries the UUID that identifies the row across
        // saves.
        String rowSeq = model.getDataEntity(true).getDynamicObjectCollection(entryEntity).get(entrySelRow).getString(seq);
        value.put(balrowId, rowSeq);
        String rowId = model.getDataEntity(true).getDynamicObjectCollection(entryEntity).get(entrySelRow).getString(assetEntryKey.equals(entryEntity) ? assetRowId : equityRowId);
        value.put("rowtag", rowId);
        Boolean isTotalRow = Boolean.FALSE;
        if (!StringUtils.isEmpty(rptItemField)) {
            DynamicObject rptItem = model.getDataEntity(true).getDynamicObjectCollection(entryEntity).get(entrySelRow).getDynamicObject(rptItemField);
            if (rptItem != null) {
                isTotalRow = rptItem.getBoolean(ISTOTALROW);
                value.put(project, rptItem.get("id"));
            }
        }
        value.put(ISTOTALROW, isTotalRow);
        // These casts unbox the header ids, so the header org, account table and book type must
        // already be set when the editor opens.
        long orgId = (long) model.getValue("org_id");
        long accTableId = (long) model.getValue("accounttable_id");
        long bookTypeId = (long) model.getValue(GLField.id_("booktype"));
        value.put("orgId", orgId);
        value.put("accTableId", accTableId);
        value.put("booktype", bookTypeId);
        value.put("value", getPageCache().get(getCellKey(entryEntity, rowId, style)));
        showParameter.setCustomParams(value);
        showParameter.setCloseCallBack(new CloseCallBack(this, style + "&" + entrySelRow));
        this.getView().showForm(showParameter);
    }

    /**
     * Turns a combo field's stored value into its display name through the property metadata,
     * which lets the expression text show readable fetch rules.
     */
    public String getNameByVal(DynamicObject dyn,String fieldKey){
        String fetchrule = dyn.get(fieldKey).toString();
        ComboProp fetchCombo = (ComboProp) dyn.getDataEntityType().getProperties().get(fieldKey);
        String fetchName = fetchCombo.getItemByName(fetchrule);
        return fetchName;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (evt.getReturnData() != null) {
            String[] strs = evt.getActionId().split("&");
            // The action id was built as column&rowIndex in showExpressionEdit, so strs[1] is the
            // row index.
            Integer rowIdx = Integer.valueOf(strs[1]);
            String colName = strs[0];
            @SuppressWarnings("unchecked")
            Map<String, Object> resultMap = (Map<String, Object>) evt.getReturnData();
            String value = (String) resultMap.get("value");
            String entryEntity = (String) resultMap.get("entryEntity");
            //分析表达
            analysisExp(rowIdx, colName, value, entryEntity);
            // For close columns colName stays unchanged, so the second analysisExp call writes the
            // same cell again from the re-serialized record.
            if (assetBegin.equals(colName) || assetClose.equals(colName) || equityBegin.equals(colName) || equityClose.equals(colName)) {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(expressionFormId);
                DynamicObject dynamicObject = GlFormUtil.fromDynamicString(value, entityType);
                DynamicObjectCollection entryCollection = ((DynamicObjectCollection) dynamicObject.get(entryKey));
                if (assetBegin.equals(colName)) {
                    dynamicObject.set(COLUMNKEY, "2");
                    entryCollection.forEach(dyObj -> dyObj.set("fetchrule", lstPair.stream().filter(v -> v.getLeft().equals(dyObj.get("fetchrule"))).map(Pair::getRight).findFirst().orElse("")));
                    colName = assetClose;
                } else if (equityBegin.equals(colName)) {
                    dynamicObject.set(COLUMNKEY, "4");
                    entryCollection.forEach(dyObj -> dyObj.set("fetchrule", lstPair.stream().filter(v -> v.getLeft().equals(dyObj.get("fetchrule"))).map(Pair::getRight).findFirst().orElse("")));
                    colName = equityClose;
                }
                value = GlFormUtil.toDynamicObjectJson(dynamicObject);
                //分析表达
                analysisExp(rowIdx, colName, value, entryEntity);
            }
        }

    }

    /**
     * Renders a returned expression record into display text, writes it into the cell, and caches
     * the record JSON under the cell key for saveExpre. Lines whose item is null are skipped. For
     * total rows the item-id set is cached and the highlighting refreshed before the JSON is
     * stored.
     */
    private void analysisExp(int rowIdx, String colName, String strObj, String entryEntity) {
        String expression = "";
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(expressionFormId);
        DynamicObject dynamicObject = GlFormUtil.fromDynamicString(strObj, entityType);
        Boolean isTotalRow = dynamicObject.getBoolean(ISTOTALROW);
        DynamicObjectCollection entryCollection = ((DynamicObjectCollection) dynamicObject.get(entryKey));
        Set<Long> itemIds = new HashSet<>();
        for (int i = 0; i < entryCollection.size(); i++) {
            String sign = (String) entryCollection.get(i).get("sign");
            String itemFieldName = isTotalRow ? "rptitem" : project;
            DynamicObject item = (DynamicObject) entryCollection.get(i).get(itemFieldName);
            if (item != null) {
                itemIds.add(item.getLong("id"));
                String number = item.getString("number");
                String name = item.getString("name");
                // Total-row lines carry no fetch rule, so getNameByVal is called only for detail
                // lines.
                String fetchName = isTotalRow ? "" : getNameByVal(entryCollection.get(i),"fetchrule");
                expression = setRowExpression(expression, isTotalRow, name, number, sign, fetchName);
            }
        }
        IDataModel model = this.getModel();
        model.setValue(colName, expression, rowIdx);
        String rowIdValue = model.getDataEntity(true).getDynamicObjectCollection(entryEntity).get(rowIdx).getString(assetEntryKey.equals(entryEntity) ? assetRowId : equityRowId);
        if (isTotalRow) {
            // The put at the end of this method overwrites this item-id set under the same key, so
            // the cell key ends up holding the record JSON.
            cacheTotalRowDetailItemIds(rowIdValue, colName, itemIds, entryEntity);
            setCellBGColor(rowIdx,entryEntity);
        }
        getPageCache().remove(getCellKey(entryEntity, rowIdValue, colName));
        getPageCache().put(getCellKey(entryEntity, rowIdValue, colName), strObj);
    }

    /**
     * Stores an item-id set as a Base64 string under a ready-made cell key.
     */
    private void cacheTotalRowDetailItemIds(String cell, Set<Long> itemIds) {
        getPageCache().put(cell, SerializationUtils.serializeToBase64(itemIds));
    }

    /**
     * Same as the overload above, except the cell key is built from the entry, row id and column.
     */
    private void cacheTotalRowDetailItemIds(String rowId, String colField, Set<Long> itemIds,String entryEntity){
        String cell = getCellKey(entryEntity, rowId, colField);
        getPageCache().put(cell, SerializationUtils.serializeToBase64(itemIds));
    }

    /**
     * Clears whatever is cached for the cell, whether expression JSON or an item-id set.
     */
    private void removeTotalRowDetailItemId(String rowId, String colField, String entryEntity){
        String cell = getCellKey(entryEntity, rowId, colField);
        getPageCache().remove(cell);
    }


    /**
     * Returns null when nothing is cached for the cell. getTotalRowItems treats that result as a
     * cache miss.
     */
    private Set<Long> loadDetailItemIdsFromCache(String cell) {
        String cacheString = getPageCache().get(cell);
        if (StringUtils.isEmpty(cacheString)) {
            return null;
        }
        return SerializationUtils.deSerializeFromBase64(cacheString);
    }

    /**
     * A random UUID string, used as a row's stable rowtag.
     */
    private String getRowId(){
        return UUID.randomUUID().toString();
    }

}
