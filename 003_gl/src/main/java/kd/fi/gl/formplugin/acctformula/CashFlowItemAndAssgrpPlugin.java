/*
 * Runs a dialog where the user picks a cash flow item under an accounting organization, fills an
 * assist-group entry for it, and returns a formula string to the calling form. When the form
 * opens, the organization comes from the custom parameters or from the current request. Changes to
 * the organization or the item reset the entry. Two F7 listeners restrict which items can be
 * chosen. On confirm, the item number and the rows of the entry are checked and joined into one
 * string of at most 2000 characters, which is handed back before the dialog closes.
 */
package kd.fi.gl.formplugin.acctformula;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.util.GLUtil;

public class CashFlowItemAndAssgrpPlugin extends AcctAssgrpBasePlugin implements BeforeF7SelectListener {
    /**
     * Entity number passed to the base-data filter, resetEntityAndAssgrp and initAsstEntry, so all
     * three read cash flow item data.
     */
    private static final String ENTITY ="gl_cashflowitem";
    @Override
    public void initialize() {
        super.initialize();
        addItemClickListeners("account");
        this.addClickListeners("cancel", "confirm");
        // This listener adds the enddate filter, and the lambda registered in registerListener
        // adds the organization filter, so one F7 lookup gets both.
        BasedataEdit cashflowitem = getControl("cashflowitem");
        cashflowitem.addBeforeF7SelectListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("group");
        BasedataEdit base = this.getView().getControl("cashflowitem");
        // If no organization is set, this adds no filter; beforeF7Select rejects that case with an
        // error.
        base.addBeforeF7SelectListener(select -> {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
                List<QFilter> list = new ArrayList<>();
                // Limits the list to cash flow items that the base-data rules make visible to the
                // selected organization's id.
                QFilter qbase = BaseDataServiceHelper.getBaseDataFilter(ENTITY, org.getLong("id"));
                list.add(qbase);
                showParam.getListFilterParameter().getQFilters().addAll(list);
            }
        });
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        // Custom parameters arrive as strings, so Long.parseLong throws on a non-numeric org
        // value.
        String accountStr = (String)param.getCustomParam("cashflow");
        String orgid = (String)param.getCustomParam("org");
        if (!StringUtils.isEmpty(orgid))
            this.getModel().setValue("org", Long.valueOf(Long.parseLong(orgid)));
        else {
            // With no org parameter, the organization of the current request is used as the
            // default.
            long oid = RequestContext.get().getOrgId();
            this.getModel().setValue("org", Long.valueOf(oid));
        }
        if (!StringUtils.isEmpty(accountStr)) {
            // The id set above is read back as a DynamicObject; if it is still null, 0L is passed
            // on instead.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            resetEntityAndAssgrp((org == null) ? 0L : org.getLong("id"), 0L, accountStr, ENTITY);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if(event.getSource() instanceof BasedataEdit){
            BasedataEdit edit = (BasedataEdit) event.getSource();
            if("cashflowitem".equals(edit.getKey())){
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // Throwing stops the lookup from opening and shows the message, so an item is
                // never picked without an organization.
                if(org == null){
                    //请选择核算组织。
                    throw new KDBizException(ResManager.loadKDString("请选择核算组织。","CashFlowItemAndAssgrpPlugin_0",
                            "fi-bcm-formplugin",new Object[0]));
                }
                // Keeps only items whose enddate equals the value from GLUtil.getEndDate().
                event.addCustomQFilter(new QFilter("enddate","=",GLUtil.getEndDate()));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        switch (propName){
            case "org":
                // A new organization clears the chosen item and every assist-group row, since
                // those rows were built for the old item.
                this.getModel().setValue("cashflowitem",null);
                this.getModel().deleteEntryData("assgrpentity");
                DynamicObject neworg = (DynamicObject)e.getChangeSet()[0].getNewValue();
                // Caches the new organization id as a string, or null when the organization was
                // cleared.
                this.getPageCache().put("orgid", (neworg == null) ? null : neworg.getString("id"));
                break;
            case "cashflowitem":
                DynamicObject newOne = (DynamicObject) changeSet[0].getNewValue();
                DynamicObject oldOne = (DynamicObject) changeSet[0].getOldValue();
                if (newOne == null) {
                    this.getModel().deleteEntryData("assgrpentity");
                } else {
                    // Rebuilds the rows only when the item really changed: picking id 100 again
                    // over id 100 keeps the existing rows.
                    if(oldOne == null ||newOne.getLong("id") != oldOne.getLong("id")) {
                        //找到现金流量项目对应的assistentry中数据
                        String selector = genUniqueKey("id", "assistentry", "assistentry.asstypeid", "assistentry.asstypeid.number",
                                "assistentry.asstypeid.name", "assistentry.asstypeid.flexfield", "assistentry.asstypeid.valuesource",
                                "assistentry.asstypeid.valuetype");
                        // Loads the assistentry rows of the new item, with the asstypeid fields
                        // named in the selector, into the form's entry.
                        initAsstEntry(newOne.getLong("id"), ENTITY, selector, "assistentry", "asstypeid",
                                new ArrayList<>(5), new HashMap<>());
                    }
                }
                break;
            case "type": {
                IDataModel model = this.getModel();
                // The type field is per row, so the change applies to the current row of
                // assgrpentity.
                int index = model.getEntryCurrentRowIndex("assgrpentity");
                String type = (String) model.getValue(propName);
                // Type "1" switches the row to a range: the single member is cleared and disabled,
                // and the start and end members are enabled. Any other type does the reverse.
                boolean isConsist = "1".equals(type);
                if (isConsist) {
                    model.setValue("asstmember", null, index);
                } else {
                    model.setValue("sasstmember", null, index);
                    model.setValue("easstmember", null, index);
                }
                getView().setEnable(!isConsist, index, new String[]{"asstmember"});
                getView().setEnable(isConsist, index, new String[]{"sasstmember", "easstmember"});
                break;
            }
            case "groupstandard": {
                // Row whose group standard changed; any group already chosen is cleared because it
                // belonged to the old standard.
                int rowIndex=changeSet[0].getRowIndex();
                getModel().setValue("group",null,rowIndex);
                Object groupStandard=changeSet[0].getDataEntity().get("groupstandard");
                // Copies the new standard's number into groupstandardnumber, or clears it when the
                // standard was removed.
                if((DynamicObject) changeSet[0].getNewValue() != null){
                    getModel().setValue("groupstandardnumber",((DynamicObject) changeSet[0].getNewValue()).getString("number"),rowIndex);
                }else {
                    getModel().setValue("groupstandardnumber",null,rowIndex);
                }
                // A group standard and a single member exclude each other: once a standard is set,
                // the group is enabled and the member is cleared and locked.
                if(groupStandard!=null && !groupStandard.equals("")){
                    getView().setEnable(true,rowIndex,"group");
                    getView().setEnable(false,rowIndex,"asstmember");
                    getModel().setValue("asstmember",null,rowIndex);
                }else{
                    getView().setEnable(false,rowIndex,"group");
                    getView().setEnable(true,rowIndex,"asstmember");
                }
                break;
            }
            case "asstmember": {
                int changeIndex=changeSet[0].getRowIndex();
                // Changing the member also clears that row's group.
                getModel().setValue("group",null,changeIndex);
                Object asstMember = changeSet[0].getDataEntity().get("asstmember");
                // A chosen member clears and locks the group standard; an empty member unlocks it
                // again.
                if(asstMember!=null && !asstMember.equals("")){
                    getView().setEnable(false,changeIndex,"groupstandard");
                    getModel().setValue("groupstandard",null,changeIndex);
                } else{
                    getView().setEnable(true,changeIndex,"groupstandard");
                }
                break;
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Key of the clicked control; only "confirm" does anything beyond the base class handling.
        String key = ((Control) evt.getSource()).getKey();
        if ("confirm".equals(key)) {
            DynamicObject cashflowitem= (DynamicObject) getModel().getValue("cashflowitem");
            // Returning after the tip keeps the dialog open so the user can still pick an item.
            if(cashflowitem==null){
                //现金流量项目不能为空。
                getView().showTipNotification(ResManager.loadKDString("现金流量项目不能为空。",
                        "CashFlowItemAndAssgrpPlugin_1",
                        "fi-bcm-formplugin",new Object[0]));
                return;
            }

            StringBuilder returnData = new StringBuilder();
            // The item number starts the result, and the assist-group parts are appended after it.
            returnData.append(cashflowitem.getString("number"));
            for(DynamicObject row:getModel().getEntryEntity(ENTRY)){
                DynamicObject groupStandard=row.getDynamicObject("groupstandard");
                String groupNum=row.getString("group");
                // A row with a group standard that has a non-empty number but an empty group
                // blocks confirm before anything is appended.
                if(groupStandard!=null&& StringUtils.isNotEmpty(groupStandard.getString("number"))&&StringUtils.isEmpty(groupNum)){
                    //分类标准不为空时，分类不能为空
                    getView().showTipNotification(ResManager.loadKDString("分类标准不为空时，分类不能为空。", "CashFlowItemAndAssgrpPlugin_3",
                            "fi-gl-formplugin", new Object[0]));
                    return;
                }
            }
            // Rows are appended only after every row has passed the check above.
            appendAssgrps(getModel().getEntryEntity(ENTRY), returnData);
            //表达式长度大于2000，请选择适量的核算维度值。
            Map<String, String> map = Maps.newHashMap();
            // The limit is checked on the finished string, so an expression of 2001 characters is
            // rejected and the dialog stays open.
            if (returnData.length() > 2000) {
                getView().showTipNotification(ResManager.loadKDString("表达式长度超过2000，请选择适量的核算维度值。", "CashFlowItemAndAssgrpPlugin_2",
                        "fi-gl-formplugin", new Object[0]));
                return;
            }
            // The parent form reads the expression from the key "returnData".
            map.put("returnData", returnData.toString());
            getView().returnDataToParent(map);
            getView().close();
        }
    }

}
