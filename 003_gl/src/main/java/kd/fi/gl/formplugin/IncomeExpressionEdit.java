/*
 * Edits one income-statement cell expression: entry rows pair an account or report item with a
 * sign and a fetch rule, and the whole entity goes back to the parent as JSON. The parent's custom
 * params drive everything. afterCreateNewData fills org, account table, book type, row and column
 * keys and the total-row flag. It loads rows from the passed "value" JSON or from saved records
 * matching those keys, and caches org, balrowid and column key in the page cache, which itemClick,
 * setEntry and propertyChanged read later. beforeBindData loads the fetch-rule options for the tax
 * type, and OK validates rows before returning.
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
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.TaxReportFormHelper;
import kd.fi.gl.util.TaxReportUtil;

/**
 * 利润表表达式编辑功能。
 */
public class IncomeExpressionEdit extends AbstractFormPlugin implements ClickListener {

    private static final String RPTITEM = "rptitem";
    private static final String ISTOTALROW = "isTotalRow";
    private static final String entryKey = "entryentity";
    private static final String project = "project";
    private static final String sign = "sign";
    private static final String fetchRule = "fetchrule";
    private static final String btnOk = "btnok";
    private static final String addRow = "add";
    private static final String balrowId = "balrowid";
    private static final String rowtag = "rowtag";
    private static final String columnKey = "columnkey";
    private static final String orgID = "org";
    private static final String accTable = "accounttable";
    /**
     * Entry-row field that itemClick, propertyChanged, setEntry and both load paths fill with the
     * org id.
     */
    private static final String orgField ="orgfield";


    /**
     * 控件事件。
     *
     * @param evt 点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Only the OK button is handled here; the toolbar's add item arrives through itemClick
        // instead.
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(btnOk))
            returnToData();
    }

    /**
     * 回传选择参数至父页面。
     */
    public void returnToData() {
        if (!validate())
            return;

        // The data entity is serialized to JSON and returned to the parent under the key "value".
        Map<String, Object> para = new HashMap<>();
        para.put("value", GlFormUtil.toDynamicObjectJson(this.getModel().getDataEntity(true)));
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Turns off the data-change check so the form closes without asking about edits.
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }

    private boolean validate(){

        DynamicObjectCollection collection = this.getModel().getEntryEntity(entryKey);
        if (collection == null)
            return true;

        // The flag is read once for the whole form. "true" in any letter case makes every row need
        // a report item and a sign; anything else makes every row need an account, a sign and a
        // fetch rule. The first incomplete row stops the check with a 3-second tip.
        Boolean isTotalRow = Boolean.valueOf(this.getModel().getValue("isTotalRow").toString());
        for (DynamicObject dynamicObject : collection) {

            if (isTotalRow){
                if (!StringUtils.isBlank(dynamicObject.get(RPTITEM)) && !StringUtils.isBlank(dynamicObject.get(sign)) )
                    continue;

                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("表达式第%s行未填写完整。", "IncomeExpressionEdit_0", "fi-gl-formplugin", new Object[0]), dynamicObject.getInt(1)),
                        3000);
                return false;
            }
            if (!StringUtils.isBlank(dynamicObject.get(project)) && !StringUtils.isBlank(dynamicObject.get(sign)) && !StringUtils.isBlank(dynamicObject.get(fetchRule)))
                continue;

            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("表达式第%s行未填写完整。", "IncomeExpressionEdit_0", "fi-gl-formplugin", new Object[0]), dynamicObject.getInt(1)),
                    3000);
            return false;

        }
        return true;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{btnOk, addRow});
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
        //F7选择前过滤科目与利润表项目
        filterAcct();
    }

    //F7选择前过滤科目与利润表项目
    private void filterAcct() {
        BasedataEdit acctTarget=this.getView().getControl(project);

        // Runs each time the account F7 opens, so it uses the account table and org current at
        // that moment. Only accounts of that table are listed, narrowed further by the base-data
        // filter BaseDataServiceHelper builds for bd_accountview and the org.
        acctTarget.addBeforeF7SelectListener(e -> {

            long accounttable = (Long) this.getModel().getValue("accounttable_id");

            List<QFilter> filters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
                    .getQFilters();
            filters.add(new QFilter("accounttable", "=", accounttable));
            filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview",
                    (Long) this.getModel().getValue(orgID)));

        });
        //过滤利润表项目
        BasedataEdit itemEdit = this.getView().getControl(RPTITEM);
        // The report-item list is narrowed by the tax-report helper for the org and the "type"
        // param, then limited to items with a name, and the id passed in as "project" is excluded.
        itemEdit.addBeforeF7SelectListener(e -> {

            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String taxType = (String) formShowParameter.getCustomParam("type");
            long orgId = (Long) this.getModel().getValue(orgID);
            TaxReportFormHelper.filterTaxProject(orgId,param,taxType);


            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            filters.add(new QFilter("name", "is not null", null));
            //剔除传入的项目
            Object projectId =this.getView().getFormShowParameter().getCustomParam("project");
            if (projectId!=null)
                filters.add(new QFilter("id", "!=", projectId));

        });


    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs before binding so the fetch-rule combo already holds the options for the tax type
        // when its values are shown.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> value = formShowParameter.getCustomParams();

        String taxType =(String)value.get("type");
        addPLAmount(taxType);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> value = formShowParameter.getCustomParams();

        // Without a non-blank periodType nothing is loaded and the page cache stays empty, and the
        // add item and propertyChanged read from that cache.
        if (value != null && StringUtils.isNotBlank(value.get("periodType"))){
            String periodType =(String)value.get("periodType");
            String taxType =(String)value.get("type");

            if (StringUtils.isBlank(value.get("orgId")))
                this.getView().showErrorNotification(ResManager.loadKDString("核算组织不能为空。",
                        "IncomeExpressionEdit_2", "fi-gl-formplugin", new Object[0]));

            IDataModel model = this.getModel();
            model.setValue("org", value.get("orgId"));
            model.setValue("accounttable", value.get("accTableId"));
            model.setValue("booktype", value.get("booktype"));
            model.setValue(balrowId, value.get(balrowId).toString());
            model.setValue(rowtag, value.get(rowtag).toString());
            model.setValue(columnKey, periodType);
            model.setValue("type",taxType);


            // The total-row flag switches which lookup is required: the report item for total rows
            // and the account for the rest, matching the checks in validate.
            Boolean isTotalRow = Boolean.valueOf(value.get("istotalrow").toString());
            model.setValue(ISTOTALROW,isTotalRow);
            BasedataEdit rptItem = this.getControl(RPTITEM);
            rptItem.setMustInput(isTotalRow);
            BasedataEdit projectbEdit = this.getControl(project);
            projectbEdit.setMustInput(!isTotalRow);
            // Cached here because setEntry, itemClick and propertyChanged read these values later;
            // the org entry must be in place before setEntry runs below.
            getPageCache().put(balrowId,value.get(balrowId).toString());
            getPageCache().put(columnKey,periodType);
            getPageCache().put("org", value.get("orgId").toString());


            // Rows passed in as JSON take priority over saved records. The default rows are
            // cleared only when the JSON holds rows, so an empty collection leaves them in place.
            if (value.get("value") != null) {
                MainEntityType mainEntityType = model.getDataEntityType();
                DynamicObject dynamicObject = GlFormUtil.fromDynamicString((String) value.get("value"), mainEntityType);
                DynamicObjectCollection coll = dynamicObject.getDynamicObjectCollection(entryKey);

                if (coll != null && coll.size() > 0) {
                    model.getEntryEntity(entryKey).clear();
                }
                setEntry(coll);
            } else {

                // Saved records are matched on seven keys: org, account table, book type, balance
                // row, row tag, column key and type.
                QFilter forg = new QFilter("org", QCP.equals, Long.valueOf(value.get("orgId").toString())),
                        facctTable = new QFilter("accounttable", QCP.equals, Long.valueOf(value.get("accTableId").toString())),
                        bookType = new QFilter("booktype", QCP.equals, Long.valueOf(value.get("booktype").toString())),
                        fbalRowId = new QFilter(balrowId, QCP.equals, value.get(balrowId).toString()),
                        fRowTag = new QFilter(rowtag, QCP.equals, value.get(rowtag).toString()),
                        fcolumnKey = new QFilter(columnKey, QCP.equals, periodType),
                        ftype = new QFilter("type", QCP.equals, taxType);
                QFilter[] filters = new QFilter[]{forg, facctTable, bookType, fbalRowId, fRowTag, fcolumnKey, ftype};
                String selectFields = "entryentity.project, entryentity.sign, entryentity.fetchrule, entryentity.rptitem rptitem";
                DynamicObjectCollection collection = QueryServiceHelper.query(formShowParameter.getFormId(), selectFields, filters);
                DynamicObjectCollection defaultColl = model.getEntryEntity(entryKey);
                if (collection != null && collection.size() > 0) {
                    defaultColl.clear();
                    // The query result is read by position for the first three fields and by the
                    // rptitem alias for the fourth, so the order in selectFields must stay as it
                    // is.
                    int[] indexs = model.batchCreateNewEntryRow(entryKey, collection.size());
                    for (int i = 0; i < collection.size(); i++) {
                        DynamicObject dynamicObject = collection.get(i);
                        model.setValue(project, dynamicObject.get(0), indexs[i]);
                        model.setValue(sign, dynamicObject.get(1), indexs[i]);
                        model.setValue(fetchRule, dynamicObject.get(2), indexs[i]);
                        model.setValue(RPTITEM, dynamicObject.get(RPTITEM), indexs[i]);
                        model.setValue(orgField,value.get("orgId"), indexs[i]);
                    }

                } else if(defaultColl != null && defaultColl.size() > 0 ){

                    // With no saved rows, the template rows keep their content but get the org and
                    // the default fetch rule for the period type.
                    int count = defaultColl.size();
                    for (int i = 0; i <count ; i++) {
                        model.setValue(orgField,value.get("orgId"), i);
                        model.setValue(fetchRule, fetchRuleByType(periodType), i);
                    }
                }


            }

        }
    }

    private void addPLAmount(String type) {
        // Replaces the fetch-rule combo's options with those TaxReportUtil gives for the type.
        ComboEdit edit = this.getControl(fetchRule);
        List<ComboItem> comboItems = TaxReportUtil.getComboItems(type);
        edit.setComboItems(comboItems);
    }


    /**
     * Appends one model row per passed row. The report item is read through rptitem_id, and the
     * org comes from the page cache, not from the JSON.
     */
    private void setEntry(DynamicObjectCollection collection) {
        IDataModel model = this.getModel();

        if (collection != null && collection.size() > 0) {
            int[] indexs = this.getModel().batchCreateNewEntryRow(entryKey, collection.size());
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject dynamicObject = collection.get(i);
                model.setValue(project, dynamicObject.get(project), indexs[i]);
                model.setValue(sign, dynamicObject.get(sign), indexs[i]);
                model.setValue(fetchRule, dynamicObject.get(fetchRule), indexs[i]);
                model.setValue(RPTITEM, dynamicObject.get("rptitem_id"), indexs[i]);
                model.setValue(orgField,Long.parseLong(getPageCache().get("org")),indexs[i]);

            }

        }
    }

    /**
     * Model工具行Item的点击事件
     */
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("add".equals(key)) {
            // Same period-type mapping as fetchRuleByType, except that an unknown type gives an
            // empty fetch rule instead of "1". For example, column key "2" gives a new row with
            // fetch rule "5" and sign "+".
            String type = getPageCache().get(columnKey);
            String value = "";
            if("1".equals(type)){
                value ="3";
            }else if ("2".equals(type)){
                value = "5";
            }
            int index = this.getModel().createNewEntryRow(entryKey);
            this.getModel().setValue(fetchRule, value, index);
            this.getModel().setValue(sign,"+", index);
            this.getModel().setValue(orgField, Long.parseLong(getPageCache().get("org")), index);
        }
    }


    /**
     * Default fetch rule for a period type: "1" gives "3", "2" gives "5", and anything else, null
     * included, gives "1".
     */
    private String fetchRuleByType(String type){
        String value = "1";
        if("1".equals(type)){
            value ="3";
        }else if ("2".equals(type)){
            value = "5";
        }
        return value;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();

        if (project.equals(name)) {

            IDataModel model = this.getModel();
            // Only the first changed row is handled. An existing fetch rule is kept, while an
            // empty one gets the period-type default, for example "3" for column key "1". The
            // row's org is set from the cache each time.
            int index = e.getChangeSet()[0].getRowIndex();
            String type = fetchRuleByType(getPageCache().get(columnKey));
            String ruleIndex = (String)model.getValue(fetchRule,index);

            if (StringUtils.isEmpty(ruleIndex)){
                model.setValue(fetchRule,type,index);
            }
            model.setValue(orgField,Long.parseLong(getPageCache().get("org")),index);
        }


    }


}
