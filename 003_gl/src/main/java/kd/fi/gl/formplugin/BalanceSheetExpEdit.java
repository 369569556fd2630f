/*
 * Edits a custom report item expression (自定义项目表达式) as entry rows of project, sign, fetch rule and
 * report item, then returns them to the calling form. afterCreateNewData reads the caller's
 * parameters into the header. It makes either the report item or the project required, depending
 * on whether the row is a total row. It caches balrowid, columnkey, org and entryEntity for later
 * handlers. Entry rows come from the serialized "value" parameter, else from saved records of this
 * form matching six header fields, else the existing default rows get defaults. The toolbar "add"
 * item and project changes fill fetch rule and org from the cache. OK validates every row and
 * returns the serialized entity with the cached entryEntity string.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.TaxReportFormHelper;

/**
 * 自定义项目表达式
 **/
public class BalanceSheetExpEdit extends AbstractFormPlugin implements ClickListener {

    /**
     * Field, control and cache keys; entryKey names the expression grid whose rows all handlers
     * edit.
     */
    private static final String RPTITEM = "rptitem";
    private static final String ISTOTALROW = "isTotalRow";
    private static final String entryKey = "entryentity";
    private static final String project = "project";
    private static final String sign = "sign";
    private static final String fetchRule = "fetchrule";
    private static final String btnOk = "btnok";
    private static final String addRow = "add";
    private static final String balrowId = "balrowid";
    private static final String columnKey = "columnkey";
    private static final String org = "org";
    private static final String accTable = "accounttable";
    private static final String orgField = "orgfield";

    /**
     * Only the OK button is handled here; adding rows goes through itemClick on the toolbar.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(btnOk)) {
            returnToData();
        }
    }


    /**
     * Disables the unsaved-change prompt so the form closes quietly after returning data.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }


    /**
     * The "entryEntity" returned is the string cached in afterCreateNewData, passed back
     * unchanged.
     */
    public void returnToData() {
        if (validate()) {
            Map<String, Object> para = new HashMap();
            para.put("value", GlFormUtil.toDynamicObjectJson(this.getModel().getDataEntity(true)));
            para.put("entryEntity", getPageCache().get("entryEntity"));
            getView().returnDataToParent(para);
            getView().close();
        }
    }


    /**
     * Rows are checked in order and the first incomplete one stops the return. Total rows need
     * report item and sign; other rows need project, sign and fetch rule.
     */
    private boolean validate(){
        IDataModel model = this.getModel();
        DynamicObjectCollection collection = model.getEntryEntity(entryKey);
        if (collection == null) {
            return true;
        }
        // The total-row flag is read once from the header and applies to every row.
        Boolean isTotalRow = Boolean.valueOf(model.getValue(ISTOTALROW).toString());
        for(DynamicObject dynamicObject : collection) {
            if (isTotalRow) {
                if (StringUtils.isBlank(dynamicObject.get(RPTITEM)) || StringUtils.isBlank(dynamicObject.get(sign))) {
                    // The message shows the row's value at property index 1 and stays for 3000 ms.
                    getView().showTipNotification(String.format(ResManager.loadKDString("表达式第%s行未填写完整。", "BalanceSheetExpEdit_0", "fi-gl-formplugin", new Object[0]), dynamicObject.getInt(1)), 3000);
                    return false;
                }
            } else if (StringUtils.isBlank(dynamicObject.get(project)) || StringUtils.isBlank(dynamicObject.get(sign)) || StringUtils.isBlank(dynamicObject.get(fetchRule))){
                getView().showTipNotification(String.format(ResManager.loadKDString("表达式第%s行未填写完整。", "BalanceSheetExpEdit_0", "fi-gl-formplugin", new Object[0]), dynamicObject.getInt(1)), 3000);
                return false;
            }
        }
        return true;
    }


    /**
     * "advcontoolbarap" delivers the "add" item to itemClick; filterAcct attaches the two F7
     * filters.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(btnOk, addRow);
        this.addItemClickListeners(new String[]{"advcontoolbarap"});

        filterAcct();

    }


    /**
     * Both listeners read org and account table from the model when the list opens, so they use
     * the header values set by afterCreateNewData.
     */
    private void filterAcct() {
        BasedataEdit acctTarget = (BasedataEdit)this.getView().getControl(project);
        acctTarget.addBeforeF7SelectListener(e -> {
            long accounttable = (Long)this.getModel().getValue(accTable + "_id");
            List<QFilter> filters = ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().getQFilters();
            // Projects are limited to the form's account table, plus the account data filter built
            // for the org and that table.
            filters.add(new QFilter(accTable, "=", accounttable));
            filters.add(AccountUtils.getAccountDataFilter((Long)this.getModel().getValue(org), accounttable));
        });

        // Report items are narrowed by TaxReportFormHelper for the "balancesheet" type, must have
        // a name, and exclude the id passed as this form's "project" custom parameter.
        BasedataEdit itemEdit = (BasedataEdit) getView().getControl(RPTITEM);
        itemEdit.addBeforeF7SelectListener(e -> {
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            long orgId = (Long) this.getModel().getValue(org);
            TaxReportFormHelper.filterTaxProject(orgId, param, "balancesheet");

            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            filters.add(new QFilter("name", "is not null", null));//  名称不能为空

            Object projectId = this.getView().getFormShowParameter().getCustomParam(project);
            if (projectId != null) {
                filters.add(new QFilter("id", "!=", projectId));
            }
        });
    }

    /**
     * All work depends on a non-blank periodType. A blank orgId shows an error and stops with the
     * header unset. The remaining parameters are read with toString and parseLong, so the caller
     * must supply each one.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> value =  formShowParameter.getCustomParams();

        if(value != null) {
            if(StringUtils.isNotBlank(value.get("periodType"))) {
                String type = (String) value.get("periodType");
                if(StringUtils.isBlank(value.get("orgId"))) {
                    getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。", "BalanceSheetExpEdit_2",
                            "fi-gl-formplugin"));
                    return;
                }

                // periodType becomes the columnkey value; itemClick, propertyChanged and the
                // default-row branch later derive the fetch rule from it.
                IDataModel model = this.getModel();
                long orgId = Long.parseLong(value.get("orgId").toString());
                long accTableId = Long.parseLong(value.get("accTableId").toString());
                long bookTypeId = Long.parseLong(value.get("booktype").toString());
                String balrowIdStr = value.get("balrowid").toString();
                String rowTag = value.get("rowtag").toString();
                Boolean isTotalRow = Boolean.valueOf(value.get("istotalrow").toString());
                model.setValue(org, orgId);
                model.setValue(accTable, accTableId);
                model.setValue("booktype", bookTypeId);
                model.setValue(balrowId, balrowIdStr);
                model.setValue(columnKey, type);
                model.setValue("rowtag", rowTag);
                model.setValue(ISTOTALROW, isTotalRow);
                //合计行必录报表项目，非合计行必录科目（项目）
                BasedataEdit rptItem = (BasedataEdit)getControl(RPTITEM);
                rptItem.setMustInput(isTotalRow);

                BasedataEdit projectbEdit = (BasedataEdit)getControl(project);
                projectbEdit.setMustInput(!isTotalRow);
                //一些默认取值和默认带出
                getPageCache().put(balrowId, balrowIdStr);
                getPageCache().put(columnKey, type);
                getPageCache().put(org, String.valueOf(orgId));
                getPageCache().put("entryEntity", value.get("entryEntity").toString());
                // 通过单据头，恢复脚本
                if (value.get("value") != null ) {
                    MainEntityType mainEntityType = model.getDataEntityType();
                    DynamicObject dynamicObject = GlFormUtil.fromDynamicString((String)value.get("value"), mainEntityType);
                    DynamicObjectCollection coll = dynamicObject.getDynamicObjectCollection(entryKey);
                    // Default rows are cleared only when the restored entity has rows; an empty
                    // restore keeps them.
                    if (coll != null && coll.size() > 0) {
                        model.getEntryEntity(entryKey).clear();
                    }
                    setEntry(coll);
                } else {
                    // Looks up this form's own saved records with the same org, account table,
                    // book type, balrowid, column key and row tag.
                    QFilter forg = new QFilter(org, "=", orgId);
                    QFilter facctTable = new QFilter(accTable, "=", accTableId);
                    QFilter bookType = new QFilter("booktype", "=", bookTypeId);
                    QFilter fbalRowId = new QFilter(balrowId, "=", balrowIdStr);
                    QFilter fcolumnKey = new QFilter(columnKey, "=", type);
                    QFilter frowTag = new QFilter("rowtag", "=", rowTag);
                    QFilter[] filters = new QFilter[6];
                    filters[0] = forg;
                    filters[1] = facctTable;
                    filters[2] = bookType;
                    filters[3] = fbalRowId;
                    filters[4] = fcolumnKey;
                    filters[5] = frowTag;
                    // The first three fields are read back by position, 0 to 2, and the report
                    // item by its alias.
                    String selectFields = "entryentity.project, entryentity.sign, entryentity.fetchrule, entryentity.rptitem rptitem";
                    DynamicObjectCollection collection = QueryServiceHelper.query(formShowParameter.getFormId(), selectFields, filters);

                    DynamicObjectCollection defaultColl = model.getEntryEntity(entryKey);
                    // Saved rows replace the default rows; batchCreateNewEntryRow returns the new
                    // row indexes, which the loop fills in query order.
                    if (collection != null && collection.size() > 0) {
                        // 先清除默认值
                        model.getEntryEntity(entryKey).clear();
                        int[] indexs = getModel().batchCreateNewEntryRow(entryKey, collection.size());
                        for(int i = 0; i < collection.size(); i++) {
                            DynamicObject dynamicObject = collection.get(i);

                            // project sign fetchrule
                            model.setValue(project, dynamicObject.get(0), indexs[i]);
                            model.setValue(sign, dynamicObject.get(1), indexs[i]);
                            model.setValue(fetchRule, dynamicObject.get(2), indexs[i]);
                            model.setValue(RPTITEM, dynamicObject.get(RPTITEM), indexs[i]);
                            model.setValue(orgField, value.get("orgId"), indexs[i]);
                        }
                    } else if (defaultColl != null && defaultColl.size() > 0){
                        int count = defaultColl.size();
                        for(int i = 0; i < count; i++) {
                            model.setValue(orgField, value.get("orgId"), i);
                            model.setValue(fetchRule, fetchRuleByType(type), i);
                        }
                    }
                }
            }
        }
    }


    /**
     * Appends one row per restored entry; the report item is read as rptitem_id from the
     * deserialized object, and org comes from the cache.
     */
    private void setEntry(DynamicObjectCollection collection){
        IDataModel model = this.getModel();
        if (collection != null && collection.size() > 0) {
            int[] indexs = getModel().batchCreateNewEntryRow(entryKey, collection.size());
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject dynamicObject = collection.get(i);
                model.setValue(project, dynamicObject.get(project), indexs[i]);
                model.setValue(sign, dynamicObject.get(sign), indexs[i]);
                model.setValue(fetchRule, dynamicObject.get(fetchRule), indexs[i]);
                model.setValue(RPTITEM, dynamicObject.get(RPTITEM + "_id"), indexs[i]);
                model.setValue(orgField, Long.parseLong(getPageCache().get(org)), indexs[i]);
            }
        }
    }

    /**
     * Appends a row with the column type's fetch rule, sign "+" and the cached org.
     */
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if("add".equals(key)) {
            String type = getPageCache().get(columnKey);
            String value = fetchRuleByType(type);

            int index = this.getModel().createNewEntryRow(entryKey);
            this.getModel().setValue(fetchRule, value, index);
            this.getModel().setValue(sign, "+", index);
            this.getModel().setValue(orgField, Long.parseLong(getPageCache().get(org)), index);
        }
    }

    /**
     * Maps the column type to a fetch rule code: "1" or "3" give "1", "2" or "4" give "2", and any
     * other value, null included, falls back to "1".
     */
    private String fetchRuleByType(String type){
        String value = "1";
        if("1".equals(type) || "3".equals(type)) {
            value = "1";
        } else if("2".equals(type) || "4".equals(type)) {
            value = "2";
        }
        return value;
    }

    /**
     * Runs only when a project changes. Fetch rule is filled only when the row has none, so a
     * chosen rule is kept, while org is reset from the cache on each change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if(project.equals(name)) {
            IDataModel model = this.getModel();
            int index = e.getChangeSet()[0].getRowIndex();
            String type = fetchRuleByType(getPageCache().get(columnKey));

            String ruleIndex = (String)model.getValue(fetchRule, index);
            if(StringUtils.isEmpty(ruleIndex)) {
                model.setValue(fetchRule, type, index);
            }
            model.setValue(orgField, Long.parseLong(getPageCache().get(org)), index);
        }
    }

}
