/*
 * Report form for checking and repairing reciprocal data by a chosen check type. On creation it
 * limits and defaults the org, then cascades defaults down to book type and account table, and
 * fills the check type list from ReciprocalDataRepairEnum. Later edits to org or book type repeat
 * the same cascade. The page id travels with each query as a custom parameter. Toolbar buttons
 * repair either the selected report rows or, after a Yes in a confirm box, all data under the
 * current query. Both paths write an operation log, hand the work to the service chosen for the
 * check type, and refresh only when that service returns an empty message.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.assign.OpLogHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.ReciprocalDataRepairEnum;
import kd.fi.gl.reciprocal.datarepair.service.IDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;

/**
 * description: check and repair reciprocal data
 */
public class ReciprocalDataCheckAndRepairPlugin extends AbstractReportFormPlugin {
    /**
     * The code stored in this combo selects the repair service and the enum description written
     * into operation logs.
     */
    public static final String CHECKTYPE = "checktype";
    public static final String CHECKBTN = "check";
    public static final String REPAIRSELECTEDBTN = "repairselected";
    public static final String REPAIRALLBTN = "repairall";

    private static Log logger = LogFactory.getLog(ReciprocalDataCheckAndRepairPlugin.class);

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // The page id is placed in the custom parameters before super.beforeQuery runs.
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("pageId", this.getView().getPageId());
        queryParam.setCustomParam(paramMap);
        super.beforeQuery(queryParam);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        switch(evt.getItemKey()) {
            case ReciprocalDataCheckAndRepairPlugin.REPAIRSELECTEDBTN:
                repairSelected();
                break;
            case ReciprocalDataCheckAndRepairPlugin.REPAIRALLBTN:
                // The repair itself runs in confirmCallBack, which matches this callback id and
                // acts only on Yes.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("repairall", this);
                this.getView().showConfirm(ResManager.loadKDString("确定修复查询条件下所有数据吗？", "ReciprocalDataCheckAndRepairPlugin_0", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
                break;
            default:
              break;
        }
    }

    /**
     * Collects the id column of each ticked report row, in selection order, and passes the ids
     * with the check type to that type's service.
     */
    private void repairSelected() {
        IFormView view = this.getView();
        String checkType = (String) this.getModel().getValue(CHECKTYPE);
        ReportList control = (ReportList)this.getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();
        // With nothing selected it stops here with a tip, before any log entry or service call.
        if (rowIdxs == null || rowIdxs.length <= 0) {
            view.showTipNotification(ResManager.loadKDString("请选择需要修复的行。", "ReciprocalDataCheckAndRepairPlugin_1", "fi-gl-formplugin", new Object[0]));
            return;
        }
        List<Long> selectedIds = new ArrayList<>(16);
        for (int i = 0; i < rowIdxs.length; i++) {
            DynamicObject rowData = control.getReportModel().getRowData(rowIdxs[i]);
            // Each selected row must carry an id column in the report model.
            selectedIds.add(rowData.getLong("id"));
        }
        final IDataCheckAndRepairService checkAndRepairService = ReciprocalDataRepairUtil.getDataCheckAndRepairService(checkType);
        ReciprocalDataRepairEnum repairEnum = ReciprocalDataRepairEnum.getDataRepairEnumByCode(checkType);
        String desc = repairEnum.getDesc();
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("多选修复。", "ReciprocalDataCheckAndRepairPlugin_13", "fi-bd-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("多选修复-%1$s", "ReciprocalDataCheckAndRepairPlugin_11", "fi-gl-formplugin");
        String[] descParams = {desc};
        // The log entry is written before the repair runs, so it is recorded even when the service
        // returns a message.
        new OpLogHelper().addOperateLog(this.getView(), 0L, "reciprocalSelectedFix","repairselected",opNameBridge, opDescBridge, descParams);

        final String message = checkAndRepairService.repairSelected(checkType, selectedIds);
        // A non-empty message is shown and the report is left as it is; only an empty message
        // leads to a refresh.
        if (!StringUtils.isEmpty(message)) {
            this.getView().showTipNotification(message);
            return;
        }
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any other callback id, or a No answer, does nothing.
        if (evt.getCallBackId().equals("repairall") && MessageBoxResult.Yes.equals(evt.getResult())) {
            IDataModel model = this.getModel();
            String checkType = (String)model.getValue(CHECKTYPE);
            ReciprocalDataRepairEnum repairEnum = ReciprocalDataRepairEnum.getDataRepairEnumByCode(checkType);
            String desc = repairEnum.getDesc();
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("多选修复。", "ReciprocalDataCheckAndRepairPlugin_14", "fi-bd-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("全部修复-%1$s", "ReciprocalDataCheckAndRepairPlugin_12", "fi-gl-formplugin");
            String[] descParams = {desc};
            new OpLogHelper().addOperateLog(this.getView(), 0L, "reciprocalFixAll",REPAIRALLBTN,opNameBridge,opDescBridge, descParams);

            IDataCheckAndRepairService checkAndRepairService = ReciprocalDataRepairUtil.getDataCheckAndRepairService(checkType);
            // The report's current query parameters are what the service receives as the scope of
            // the repair.
            ReportQueryParam queryParam = this.getView().getQueryParam();
            String message = checkAndRepairService.repairByCondition(queryParam);
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Org defaults are set first; initOrg cascades on to book type and account table.
        initOrg();
        this.getAllCheckTypeItems();
        ComboEdit checkTypeEdit = (ComboEdit) this.getControl(CHECKTYPE);
        // One entry per enum constant replaces the combo items, so the list always follows the
        // enum.
        checkTypeEdit.setComboItems(this.getAllCheckTypeItems());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String changeName = e.getProperty().getName();
        // Only the first change row is read for the new value.
        Object value = e.getChangeSet()[0].getNewValue();
        switch(changeName) {
            case "org":
                // Clearing org also clears book type and resets the book type selector filter with
                // a null id list; the cascade stops there.
                if (value == null) {
                    this.getModel().setValue("booktype", null);
                    BasedataEdit bookTypeEdit = (BasedataEdit)this.getControl("booktype");
                    GlFormUtil.setF7ClickFilter(bookTypeEdit, new QFilter("id", "in", null));
                    return;
                }

                // A chosen org rebuilds the book type filter and its default through
                // setEntityBookType.
                Long orgId = ((DynamicObject)value).getLong("id");
                this.setEntityBookType(orgId);
                break;
            case "booktype":
                // Same pattern one level down: clearing book type clears account table and resets
                // its selector filter.
                if (value == null) {
                    this.getModel().setValue("accounttable", null);
                    BasedataEdit accountTableEdit = (BasedataEdit)this.getControl("accounttable");
                    GlFormUtil.setF7ClickFilter(accountTableEdit, new QFilter("id", "in", null));
                    return;
                }

                Long bookTypeId = ((DynamicObject)value).getLong("id");
                this.setBook(bookTypeId);
                break;
            default:
              break;
        }

    }

    /**
     * Limits the org selector to the list from ReciprocalDataRepairUtil and picks a default from
     * the form's org parameter, or else from GlFormUtil among that list. With no default, the
     * other fields stay empty.
     */
    private void initOrg() {
        BasedataEdit orgEdit = this.getOrgEdit();
        List<Long> orgList = ReciprocalDataRepairUtil.getAllOrgPkList();
        GlFormUtil.setF7ClickFilter(orgEdit, new QFilter("id", "in", orgList));
        Long orgId = getDefaultOrg(orgList);
        if (orgId == null) {
            return;
        }

        this.getModel().setValue("org", orgId);
        this.setEntityBookType(orgId);
    }

    /**
     * Saves the org as a one-element set in the page cache under reci_childOrgSet, where setBook
     * reads it back. It then limits book types to those found for the org and selects the first.
     * If the org has no book types, the book type field and its filter are left unchanged.
     */
    private void setEntityBookType(Long orgId) {
        if (orgId == null) {
            return;
        }
        HashSet<Long> childOrg = new HashSet<>();
        childOrg.add(orgId);
        this.getPageCache().put("reci_childOrgSet", GLUtil.toSerializedString(childOrg));
        List<Long> bookTypes = AccSysUtil.getBookTypeByOrg(orgId);
        if (bookTypes.size() > 0) {
            Long defaultBookType = bookTypes.get(0);
            BasedataEdit bookTypeEdit = (BasedataEdit)this.getControl("booktype");
            GlFormUtil.setF7ClickFilter(bookTypeEdit, new QFilter("id", "in", bookTypes));
            this.getModel().setValue("booktype", defaultBookType);
            this.setBook(defaultBookType);
        }
    }

    /**
     * Sets the account table for the current org and book type. Books from the accounting system
     * supply a set of account tables and, from the first book, a default table and current period.
     * Versioned tables from getVerAcctTable take precedence. Otherwise the book tables are
     * offered, narrowed to those owned by the org or its superiors.
     */
    private void setBook(Long bookTypeId) {
        IDataModel model = this.getModel();
        Set<Long> childOrgSet = new HashSet<>();
        String serializedOrgSet = this.getPageCache().get("reci_childOrgSet");
        // Without a cached set, the set stays empty and the book lookup gets no orgs.
        if (serializedOrgSet != null) {
            childOrgSet = (Set)GLUtil.fromSerializedString(serializedOrgSet);
        }

        List<AccountBookInfo> bookInfoList = AccSysUtil.getBookFromAccSys(childOrgSet, bookTypeId);
        Set<Long> accountTables = new HashSet(bookInfoList.size());
        // 0 stands for "no book found" and becomes a null account table below.
        Long defaultAccountTable = 0L;
        Long defaultCurPeriod = 0L;

        for(int i = 0; i < bookInfoList.size(); ++i) {
            AccountBookInfo book = bookInfoList.get(i);
            long accountTableId = book.getAccountTableId();
            accountTables.add(accountTableId);
            if (i == 0) {
                defaultAccountTable = accountTableId;
                defaultCurPeriod = book.getCurPeriodId();
            }
        }

        List<Long> orgIds = this.getOrgValue();
        // The book type id is read from the model, which every caller has already set to the id
        // passed in.
        long btId = (Long)this.getModel().getValue("booktype_id");
        List<Long> tableIds = this.getVerAcctTable(orgIds, btId, defaultCurPeriod);
        if (!tableIds.isEmpty()) {
            BasedataEdit accountTableEdit = (BasedataEdit)this.getControl("accounttable");
            GlFormUtil.setF7ClickFilter(accountTableEdit, new QFilter("id", "in", tableIds));
            // The book's default table is kept when the versions include it; otherwise the first
            // versioned table is used. E.g. versions [11, 12] with default 12 selects 12.
            if (tableIds.contains(defaultAccountTable)) {
                model.setValue("accounttable", defaultAccountTable);
            } else {
                model.setValue("accounttable", tableIds.get(0));
            }
        } else {
            if (model.getValue("org") != null) {
                long orgId = (Long)model.getValue("org_id");
                List<Long> accttableIds = this.getUseAccttables(orgId);
                // retainAll keeps only book tables that also belong to the org or one of its
                // superiors, e.g. {11, 12} against [12, 13] leaves {12}.
                accountTables.retainAll(accttableIds);
            }

            model.setValue("accounttable", defaultAccountTable == 0L ? null : defaultAccountTable);
            BasedataEdit accountTableEdit = (BasedataEdit)this.getControl("accounttable");
            GlFormUtil.setF7ClickFilter(accountTableEdit, new QFilter("id", "in", accountTables));
        }
    }

    /**
     * Returns a new mutable list holding the org id, or an empty list when the org is unset or 0.
     * getVerAcctTable removes entries from this list.
     */
    private List<Long> getOrgValue() {
        List<Long> result = new ArrayList();
        Long value = (Long)this.getModel().getValue("org_id");
        if (value != null && value != 0L) {
            result.add(value);
        }

        return result;
    }

    /**
     * Picks account tables from gl_book_version rows for the orgs and book type, sorted by org
     * with the newest enable period first, and compares each row with endPeriodId. With a single
     * row: a later end period gives the new accounttable, the same period gives new and old, and
     * an earlier period gives oldaccttab.
     */
    private List<Long> getVerAcctTable(List<Long> orgIds, long bookTypeId, long endPeriodId) {
        QFilter forg = new QFilter("org", "in", orgIds);
        QFilter fbt = new QFilter("booktype", "=", bookTypeId);
        String selfield = kd.bos.dataentity.utils.StringUtils.join(new String[]{"org", "enableperiod", "oldaccttab", "accounttable"}, ",");
        DynamicObjectCollection col = QueryServiceHelper.query("gl_book_version", selfield, new QFilter[]{forg, fbt}, "org, enableperiod desc");
        List<Long> orgs = new ArrayList(orgIds.size());
        List<Long> acctTableIds = new ArrayList(orgIds.size());
        if (!col.isEmpty()) {
            if (col.size() == 1) {
                DynamicObject obj = col.get(0);
                if (endPeriodId > obj.getLong("enableperiod")) {
                    acctTableIds.add(obj.getLong("accounttable"));
                } else if (endPeriodId == obj.getLong("enableperiod")) {
                    acctTableIds.add(obj.getLong("accounttable"));
                    acctTableIds.add(obj.getLong("oldaccttab"));
                } else {
                    acctTableIds.add(obj.getLong("oldaccttab"));
                }
            } else {
                // org and acctTableId hold the previous row's values, so the contains check tests
                // the row before. Example: rows A:P5 and A:P3 with end period P6. The first row
                // passes (org 0 is not listed), and P6 >= P5 adds its accounttable and lists A.
                // The second row sees A listed and adds nothing, giving one table.
                long org = 0L;
                int size = col.size();
                long acctTableId = 0L;

                for(int i = 0; i < size; ++i) {
                    DynamicObject rec = col.get(i);
                    if (!orgs.contains(org)) {
                        if (endPeriodId >= rec.getLong("enableperiod")) {
                            acctTableIds.add(rec.getLong("accounttable"));
                            orgs.add(rec.getLong("org"));
                        } else if (org != 0L && org != rec.getLong("org")) {
                            acctTableIds.add(acctTableId);
                            orgs.add(rec.getLong("org"));
                        }

                        if (size == i + 1) {
                            acctTableIds.add(rec.getLong("oldaccttab"));
                        }
                    }

                    org = rec.getLong("org");
                    acctTableId = rec.getLong("oldaccttab");
                }
            }
        }

        // Orgs resolved from versions are dropped from the list. Only when some were resolved and
        // others remain are the remaining orgs' tables read from gl_accountbook by book type. With
        // no version rows, orgs stays empty and this lookup is skipped.
        orgIds.removeAll(orgs);
        if (orgs.size() != 0 && !orgIds.isEmpty()) {
            QFilter forg1 = new QFilter("org", "in", orgIds);
            QFilter fbt1 = new QFilter("bookstype", "=", bookTypeId);

            // try-with-resources closes the DataSet once its rows are read.
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "accounttable", new QFilter[]{forg1, fbt1}, (String)null)) {
                for (Row row : ds) {
                    acctTableIds.add(row.getLong("accounttable"));
                }
            }
        }

        return acctTableIds;
    }

    /**
     * Returns the ids of bd_accounttable records whose org is the given org or one returned by
     * getAllSuperiorOrgs for it.
     */
    private List<Long> getUseAccttables(long orgId) {
        List<Long> tables = new ArrayList(10);
        List<Long> orgIds = OrgUnitServiceHelper.getAllSuperiorOrgs("10", orgId);
        orgIds.add(orgId);
        if (!orgIds.isEmpty()) {
            QFilter filterTable = new QFilter("org", "in", orgIds);
            try (DataSet tableSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accounttable", "id", filterTable.toArray(), (String)null)) {
                while(tableSet.hasNext()) {
                    Row row = tableSet.next();
                    tables.add(row.getLong("id"));
                }
            }
        }

        return tables;
    }

    /**
     * The opener may pass org as a numeric string; Long.valueOf throws NumberFormatException for
     * any other text, and a missing parameter gives null.
     */
    private Long getOrgParam() {
        String org = (String)this.getView().getFormShowParameter().getCustomParam("org");
        return org == null ? null : Long.valueOf(org);
    }

    /**
     * A passed org takes priority over the default, whether or not it is in orgList.
     */
    private Long getDefaultOrg(List<Long> orgList) {
        Long orgParam = this.getOrgParam();
        return orgParam != null ? orgParam : GlFormUtil.getDefaultAcctOrg(orgList);
    }

    private BasedataEdit getOrgEdit() {
        return (BasedataEdit)this.getControl("org");
    }

    private List<ComboItem> getAllCheckTypeItems() {
        List<ComboItem> allItems = new ArrayList(16);
        for (ReciprocalDataRepairEnum repairEnum :
                ReciprocalDataRepairEnum.values()) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(repairEnum.getCode());
            // Each caption comes from its own enum's description.
            comboItem.setCaption(new LocaleString(repairEnum.getDesc()));
            allItems.add(comboItem);
        }
        return allItems;
    }
}
