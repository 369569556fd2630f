/*
 * Lets the user pick accounting organizations and export options, then opens a modal bulk-export
 * form for the parent report. During listener registration, the orgs selector is restricted by
 * AccSysUtil to organizations with export permission on the sub-ledger entity. When new data is
 * created, any org ids passed in Base64 form in the orgParam custom parameter are preloaded. On
 * OK, the selection is checked to be non-empty and exportable; then the parent's query parameter
 * and the chosen options are serialized and passed to gl_reportexportall_subsi.
 */
package kd.fi.gl.report;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.model.schema.report.SubLedgerSchema;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 导出核算组织设置
 */
public class ExportOrgSettingPlugin extends AbstractFormPlugin {

    private static final String KEY_BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTNOK);

        MulBasedataEdit orgsEdit = this.getControl("orgs");
        orgsEdit.addBeforeF7SelectListener(evt -> {
            // The custom filter is added on every opening of the selector, so the candidate list
            // always reflects the export permission check.
            evt.addCustomQFilter(AccSysUtil.getAcctOrgFilter(SubLedgerSchema.INSTANCE.entity, false, PermissonType.EXPORT));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object orgParam = this.getView().getFormShowParameter().getCustomParam("orgParam") ;
        // orgParam is expected to be a Base64-serialized list of org ids; when it is absent, no
        // organization is preselected.
        List<Long> defaultOrgs = orgParam == null ? Collections.emptyList() : SerializationUtils.deSerializeFromBase64(orgParam.toString());
        DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("orgs");
        // The referenced base-data type comes from the fbasedataid property, so
        // loadSingleFromCache returns an object of the same shape the selector holds.
        DynamicObjectType orgType = ((BasedataProp)orgs.getDynamicObjectType().getProperty("fbasedataid")).getDynamicComplexPropertyType();
        defaultOrgs.forEach(orgID -> {
            DynamicObject orgDyo = orgs.addNew();
            // Both the id and the loaded object are set, so each entry row stores the key and can
            // also show the organization.
            orgDyo.set("fbasedataid_id", orgID);
            orgDyo.set("fbasedataid", BusinessDataServiceHelper.loadSingleFromCache(orgID, orgType));
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The formid custom parameter names the entity used for the permission check and is
        // forwarded as entityid.
        String entityID = (String) this.getView().getFormShowParameter().getCustomParam("formid");
        String key = ((Control) evt.getSource()).getKey();
        if (KEY_BTNOK.equals(key)) {
            DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("orgs");
            // With an empty selection the user only sees a tip and no export form opens.
            if(orgs.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CashFlowTreeList_0", "fi-gl-formplugin", new Object[0]));
                return;
            }
            // Org ids keep the order in which they appear in the selection.
            List<Long> orgIdList = orgs.stream().map(x -> (x.getLong("fbasedataid_id"))).collect(Collectors.toList());

            // Permission is checked for all selected orgs against that entity; if the check fails,
            // nothing opens.
            if(!GLUtil.hasPermission("0YH1MN9OTQ4J", orgIdList, entityID)){
                this.getView().showTipNotification(ResManager.loadKDString("请分配导出权限。", "SubsiDiaryTreeFormRpt_1", "fi-gl-formplugin", new Object[0]));
                return;
            }
            String orderfilter = (String) getModel().getValue("orderfilter");
            String filefilter = (String) getModel().getValue("filefilter");
            Integer sheetlimit = (Integer) getModel().getValue("sheetlimit");

            // The parent must be a report view; its current query parameter is forwarded so the
            // export uses the same filter.
            IReportView parentView = (IReportView) this.getView().getParentView();
            ReportQueryParam queryParam = parentView.getQueryParam();
            FormShowParameter showParameter = new FormShowParameter();
            Map<String, Object> selectObj = new HashMap<>(8);
            selectObj.put("filefilter", filefilter);
            selectObj.put("orderfilter", orderfilter);
            selectObj.put("orgIdList", orgIdList);
            selectObj.put("sheetlimit", sheetlimit);

            showParameter.setFormId("gl_reportexportall_subsi");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getCustomParams().put("entitynumber", this.getView().getEntityId());
            showParameter.getCustomParams().put("entityid", entityID);
            // The parent form's caption is passed along as entityname.
            showParameter.getCustomParams().put("entityname", this.getView().getParentView().getFormShowParameter().getFormConfig().getCaption().toString());
            // Options and the query parameter travel as Base64 strings inside the custom
            // parameters.
            showParameter.getCustomParams().put("selectobj", SerializationUtils.serializeToBase64(selectObj));
            showParameter.getCustomParams().put("queryparam", SerializationUtils.serializeToBase64(queryParam));
            this.getView().showForm(showParameter);
        }
    }

}
