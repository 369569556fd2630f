/*
 * Backs the edit form of a gl_assgrprelation record, which maps a source accounting dimension
 * (assgrp) to a target one (targetassgrp) for a create org. On load, the two dimension pickers and
 * propdesc are locked if the opener's createOrg parameter differs from the record's org or the
 * record is referenced; a new record takes its createorg from that same parameter. Both pickers
 * only offer dimensions available to createorg with valuetype 1 or 2. Clicking propdesc opens the
 * gl_assistproptree modal, whose close callback writes propdesc and propvalue back; changing
 * either dimension clears them. On save, ctrlstrategy is derived and a duplicate source/target
 * pair visible to the org cancels the save.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * 核算维度拆分与合并设置
 *
 */
public class AssgrpRelationEdit extends AbstractBillPlugIn implements ClickListener {

    //打开表单时，若创建组织改变或已被引用，则部分控件不可编辑
    private static final String[] CREATEORGENABLE = new String[]{//
            "targetassgrp",//
            "assgrp",//
            "propdesc",//
    };

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // True when other data already references this record's primary key, so its dimensions
        // must not be changed.
        boolean isRef = BaseDataRefrenceHelper.isRefrenced("gl_assgrprelation", getModel().getDataEntity().getPkValue());
        IFormView view = this.getView();

        //判断前端组织是否一致，若不一致，则部分控件不可编辑
        Object createOrg = getView().getFormShowParameter().getCustomParam("createOrg");
        Object modelCreateOrg = getModel().getValue("createorg_id");
        // The model value is turned into a string before equals, so the comparison with the custom
        // parameter is by value and type of that string.
        modelCreateOrg = modelCreateOrg == null ? null : modelCreateOrg.toString();
        // When the form is opened without a createOrg parameter, createOrg is null and control
        // falls to the reference check below.
        if (createOrg != null && !createOrg.equals(modelCreateOrg)) {
            view.setEnable(Boolean.FALSE, CREATEORGENABLE);
        } else {//新增单据时，或前端后端组织相等时，根据是否被引用判断
            view.setEnable(!isRef, CREATEORGENABLE);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object createOrg = getView().getFormShowParameter().getCustomParam("createOrg");
        // If the opener passed no createOrg, the field is set to null.
        getModel().setValue("createorg",createOrg);
    }

    @Override
    public void registerListener(EventObject e) {

        // Clicks on propdesc are routed to click(), which opens the property mapping tree.
        addClickListeners("propdesc");

        //根据创建组织筛选出核算维度，只显示如下：为基础资料、辅助资料类型，且是核算维度，且是存在创建组织中
        BasedataEdit assgrpEdit = getControl("assgrp");
        assgrpEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                ListShowParameter list = (ListShowParameter)evt.getFormShowParameter();
                // The existing list filters are cleared so only getAssgrpFilter applies, and it is
                // rebuilt on every F7 open from the current createorg.
                list.setCustomParam("isCustom", true);
                List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
                qFilters.clear();
                qFilters.add(getAssgrpFilter());
            }
        });

        BasedataEdit targeassgrpEdit = getControl("targetassgrp");
        targeassgrpEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                ListShowParameter list = (ListShowParameter)evt.getFormShowParameter();
                list.setCustomParam("isCustom", true);
                List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
                qFilters.clear();
                qFilters.add(getAssgrpFilter());
            }
        });
    }


    /**
     * The org is read each time an F7 opens, so both pickers follow the current createorg. Only
     * dimensions of valuetype 1 or 2 are offered. These are the two types that showAssistPropTree
     * knows how to map.
     */
    private QFilter getAssgrpFilter() {
        Long org = (Long) this.getModel().getValue("createorg_id");
        // Primary keys returned by GLUtil.getAssistPKByOrg for the current create org.
        List<Object> assists = GLUtil.getAssistPKByOrg(org);
        return new QFilter("id", "in",assists).and(new QFilter("valuetype", "in", new String[]{"1","2"}));
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("propdesc".equals(key)) {
            showAssistPropTree();
        }
    }

    /**
     * Needs both dimensions set and different; each failed check shows a tip and opens nothing.
     * For source valuetype 1, dtName is the number of its valuesource; for valuetype 2 it is
     * bos_assistantdata_detail. Any other source type sends no dtName or name.
     */
    private void showAssistPropTree() {
        IDataModel model = getModel();
        IFormView view = getView();
        DynamicObject fromAssgrp = (DynamicObject)model.getValue("assgrp");
        if (fromAssgrp == null) {
            view.showTipNotification(ResManager.loadKDString("请选择原核算维度。", "AssgrpRelationEdit_0", "fi-gl-formplugin", new Object[0]));
            return;
        }
        DynamicObject toAssgrp = (DynamicObject)model.getValue("targetassgrp");
        if (toAssgrp == null) {
            view.showTipNotification(ResManager.loadKDString("请选择目标核算维度。", "AssgrpRelationEdit_1", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // DynamicObject equality decides whether source and target are the same dimension.
        if (fromAssgrp.equals(toAssgrp)) {
            view.showTipNotification(ResManager.loadKDString("原维度不能与目标核算维度相同。", "AssgrpRelationEdit_2", "fi-gl-formplugin", new Object[0]));
            return;
        }

        Map<String, Object> customParam = new HashMap<>();
        // The target's name is passed as "type" for the tree form.
        customParam.put("type", toAssgrp.getString("name"));

        String valuetype = fromAssgrp.getString("valuetype");
        if ("1".equals(valuetype)) {
            DynamicObject valuesource = fromAssgrp.getDynamicObject("valuesource");
            String dtName = valuesource.getString("number");
            customParam.put("dtName", dtName);
            customParam.put("name",fromAssgrp.getString("name"));
        } else if ("2".equals(valuetype)) {
            customParam.put("dtName", "bos_assistantdata_detail");
            customParam.put("name",fromAssgrp.getString("name"));
        }

        //目标核算维度是基础资料时，传入基础资料类型
        String toValueType = toAssgrp.getString("valuetype");
        // Target valuetype 1 adds basedataType, valuetype 2 adds assistantType as the string form
        // of the assistant type's primary key; other types add neither.
        if ("1".equals(toValueType)) {
            DynamicObject valuesource = toAssgrp.getDynamicObject("valuesource");
            String basedataType = valuesource.getString("number");
            customParam.put("basedataType", basedataType);
        }//目标核算维度是辅助资料时，要把【辅助资料类型】传过来
        else if ("2".equals(toValueType)) {
            DynamicObject assistanttype = toAssgrp.getDynamicObject("assistanttype");
            customParam.put("assistantType", String.valueOf(assistanttype.getPkValue()));
        }

        FormShowParameter form = new FormShowParameter();
        form.setFormId("gl_assistproptree");
        form.setCustomParams(customParam);
        form.getOpenStyle().setShowType(ShowType.Modal);
        // The action id must match the one checked in closedCallBack to receive the result.
        form.setCloseCallBack(new CloseCallBack(this, "gl_assistproptree"));
        view.showForm(form);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        IDataModel model = getModel();

        String name = e.getProperty().getName();
        // A new source or target makes any earlier property mapping meaningless, so description
        // and value are cleared together.
        if ("assgrp".equals(name) || "targetassgrp".equals(name)) {
            model.setValue("propdesc", "");
            model.setValue("propvalue", "");
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
       // Disables the unsaved-change check on close.
       e.setCheckDataChange(false);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        String actionId = closedCallBackEvent.getActionId();
        if ("gl_assistproptree".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            // Null return data leaves propdesc and propvalue as they were.
            if (returnData != null) {
                IDataModel model = getModel();
                model.setValue("propdesc", returnData.get("desc"));
                model.setValue("propvalue", returnData.get("value"));
            }
        }

    }



    /**
     * 保存时设置控制策略：任一核算维度的控制策略为6时取6，否则取5；并校验原维度与目标维度组合是否重复。
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        AbstractOperate abstractOperate = (AbstractOperate)args.getSource();
        //保存操作时，判断组合重复，并给出提示
        if ("save".equals(abstractOperate.getOperateKey() ) ) {
            IDataModel model = getModel();

            //保存前给单据赋值：控制策略
            DynamicObject fromAssgrp = (DynamicObject)model.getValue("assgrp");
            DynamicObject toAssgrp = (DynamicObject)model.getValue("targetassgrp");

            if (fromAssgrp != null && toAssgrp != null) {

                String fromtype = fromAssgrp.getString("ctrlstrategy");
                String totype = toAssgrp.getString("ctrlstrategy");
                // Example: source "5" and target "6" gives "6"; both "5" gives "5"; any value
                // other than "6" on both sides also gives "5".
                if ("6".equals(fromtype) || "6".equals(totype)) {
                    model.setValue("ctrlstrategy", "6");
                } else {
                    model.setValue("ctrlstrategy", "5");
                }

                //创建组织有效时，校验组合是否重复
                Long orgid = (Long)model.getValue("createorg_id");
                // A createorg_id of zero or less skips the duplicate check.
                if (orgid > 0) {
                    //判断组合重复的条件为，有相同创建组织和核算维度，且数据不是同一行数据
                    Object pkValue = model.getDataEntity().getPkValue();
                    List<Object> assgrRelaPKByOrg = getAssgrpRelaPKByOrg(orgid);
                    QFilter filter = new QFilter("id","in",assgrRelaPKByOrg)
                            .and(new QFilter("assgrp", "=",fromAssgrp.getPkValue()))
                            .and(new QFilter("targetassgrp", "=",toAssgrp.getPkValue()))
                            .and(new QFilter("id", "!=", pkValue));
                    // Only the existence of a match is queried, not the records themselves.
                    if (QueryServiceHelper.exists("gl_assgrprelation", filter.toArray())) {
                        IFormView view = this.getView();
                        view.showTipNotification(ResManager.loadKDString("原维度与目标核算维度组合已存在。", "AssgrpRelationEdit_3", "fi-gl-formplugin", new Object[0]));
                        //阻止保存操作
                        args.setCancel(true);
                    }
                }
            }
        }

    }

    /**
     * Collects relation ids visible to the org: every record with ctrlstrategy "5", plus
     * ctrlstrategy "6" records created by an org from GLUtil.getAllSuperiorOrgIdsOrderByLevel.
     * Example: superiors [1, 10] match strategy 5 from any org or strategy 6 created by org 1 or
     * 10. With no superiors, only strategy 5 records count.
     */
    private List<Object> getAssgrpRelaPKByOrg(long orgId){
        List<Long> superOrg = GLUtil.getAllSuperiorOrgIdsOrderByLevel(orgId);
        List<QFilter> filters = new ArrayList<>();
        QFilter allCtrl = new QFilter("ctrlstrategy", "=", "5");
        if(superOrg==null || superOrg.isEmpty()){
            filters.add(allCtrl);
        }
        else{
            QFilter orgFilter = new QFilter("createorg.id", "in", superOrg).and(new QFilter("ctrlstrategy", "=", "6"));
            QFilter filter = allCtrl.or(orgFilter);
            filters.add(filter);
        }
        return QueryServiceHelper.queryPrimaryKeys("gl_assgrprelation", filters.toArray(new QFilter[0]),null, -1);
    }


}
