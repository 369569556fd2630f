/*
 * Dialog for choosing the assist group and filling strategy of a main cash flow item. The caller
 * passes the item id as "cfid" and the organisation as "org", and afterCreateNewData copies both
 * into the model. Clicking save runs setAssgrp, which checks the choice against the item's assist
 * dimensions. It then checks the organisation's carry-account-dimension parameter for the
 * account-based strategy. Only when every check passes is the result map sent back to the parent
 * view and the dialog closed.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.enums.CfItemFillingType;
import kd.fi.gl.interfaces.service.cf.ICashFlowFlexService;
import kd.fi.gl.util.GLApp;

/**
 * 主表——指定设置核算维度表单
 */
public class MainDesignateSetAssgrpPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the save button so that the click method below receives it.
        this.addClickListeners(new String[]{"save"});
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter form = this.getView().getFormShowParameter();
        // 获取单据参数
        long id = (long) form.getCustomParam("cfid");
        // 获取单据主组织
        long orgId = Long.parseLong((String) form.getCustomParam("org"));
        this.getModel().setValue("org", orgId);
        this.getModel().setValue("maincf", id);
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // Only the save key is acted on, and any other clicked control is ignored.
        switch (key) {
            case "save":
                setAssgrp();
                break;
        }
    }

    protected void setAssgrp() {
        DynamicObject maincf = (DynamicObject) this.getModel().getValue("maincf");
        // With no main item nothing is returned and the dialog stays open.
        if (Objects.isNull(maincf)) {
            return;
        }
        String fillingstrategy = (String) this.getModel().getValue("fillingstrategy");
        CfItemFillingType filledType = CfItemFillingType.getFilledType(fillingstrategy);
        DynamicObject assgrp = (DynamicObject) this.getModel().getValue("assgrp");
        // Under the no-auto-fill strategy, every required dimension of the item must be present in
        // the chosen assist group.
        if (CfItemFillingType.NO_AUTO_FILLED == filledType) {
            String error = validateCFItem(maincf, assgrp);
            if (!StringUtils.isEmpty(error)) {
                this.getView().showTipNotification(error);
                return;
            }
        }
        else if (assgrp != null) {
            DynamicObject cfItem = BusinessDataServiceHelper.loadSingleFromCache(maincf.getLong("id"),
                "gl_cashflowitem",
                "assistentry.asstypeid,assistentry.isrequire");
            DynamicObjectCollection assgrpEntry = cfItem.getDynamicObjectCollection("assistentry");
            String vauleJson = assgrp.getString("value");
            boolean isAllRequire = true;
            for (DynamicObject item : assgrpEntry) {
                final String asstType = item.getString("asstypeid.flexfield");
                // Coverage is a substring search for the dimension's flex field name inside the
                // group's JSON value text.
                isAllRequire = isAllRequire && vauleJson.contains(asstType);
            }
            if (isAllRequire) {
                String msg= ResManager.loadKDString("当所有核算维度均录入默认值时，核算维度填充方式请选择“不自动填充”。",
                    "MainDesignateSetAssgrpPlugin_3",
                    GLApp.instance.formpluginModule());
                this.getView().showTipNotification(msg);
                return;
            }
        }
        // 0 stands for no assist group in the returned map.
        long assgrpId = null == assgrp ? 0L : assgrp.getLong("id");
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("maincfId", maincf.getLong("id"));
        resultMap.put("maincfDesc", maincf.getString("name"));
        resultMap.put("assgrpId", assgrpId);
        resultMap.put("fillingstrategy", filledType.getCode());
        // The account-based strategy needs the organisation's system parameter switched on. The
        // result map is built first but is only sent once this check passes.
        if (CfItemFillingType.ACCOUNT_ASSGRP_FILLED == filledType && !this.isGetFromAccountFlexValueEnable()) {
            String msg= ResManager.loadKDString("“系统参数”：“现金流量携带科目核算维度”未设置，无法自动填充，请重新选择“核算维度”填充方式。",
                "MainDesignateSetAssgrpPlugin_2",
                GLApp.instance.formpluginModule());
            this.getView().showTipNotification(msg);
            return;
        }
        
        // Sends the result map to the parent view, then closes the dialog.
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }
    
    /**
     * Returns an error message, or an empty or null string when valid. The caller treats empty and
     * null alike.
     */
    private String validateCFItem(DynamicObject cfItem, DynamicObject assgrp) {
        if (cfItem == null) {
            return "";
        }
        cfItem = BusinessDataServiceHelper.loadSingle(cfItem.getLong("id"),
            "gl_cashflowitem",
            "assistentry.asstypeid,assistentry.isrequire");

        DynamicObjectCollection assgrpEntry = cfItem.getDynamicObjectCollection("assistentry");
        // An item without dimension rows has nothing required, so any assist group, or none,
        // passes.
        if (assgrpEntry.isEmpty()) {
            return null;
        }

        String vauleJson = null;
        if (assgrp != null) {
            vauleJson = assgrp.getString("value");
        }
        for (DynamicObject item : assgrpEntry) {
            boolean isRequire = item.getBoolean("isrequire");
            if (isRequire) {
                // A required dimension with no assist group chosen fails at once, before any name
                // check.
                if (assgrp == null) {
                    return ResManager.loadKDString("未录入核算维度。", 
                        "MainDesignateSetAssgrpPlugin_0",
                        "fi-gl-formplugin");
                }
                String asstType = item.getString("asstypeid.flexfield");
                // Stops at the first required dimension not found in the group and reports it by
                // its name.
                if (!vauleJson.contains(asstType)) {
                    return String.format(ResManager.loadKDString("未录具体核算维度:%s。", 
                        "MainDesignateSetAssgrpPlugin_1",
                        "fi-gl-formplugin"), item.getString("asstypeid.name"));
                }
            }
        }
        return null;
    }
    
    /**
     * Reads the organisation id that afterCreateNewData stored in the "org" field.
     */
    protected boolean isGetFromAccountFlexValueEnable() {
        return GLServiceFactory.getService(ICashFlowFlexService.class)
                .isGetFromAccountFlexValueEnable((Long) this.getModel().getValue("org_id"));
    }
}
