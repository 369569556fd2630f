/*
 * Report form plugin that lets the ledger template work with several accounting organisations
 * through the "orgs" multi-select base data field. The overrides read the chosen organisation ids
 * from the form model or from a filter, and set the default organisation. The filter text shown
 * above the ledger is prefixed with the parent organisation's name.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.form.field.BasedataEdit;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MulOrgFormRpt extends GLRptTemplatePlugin {
    @Override
    protected BasedataEdit getOrgEdit() {
        return getControl("orgs");
    }
    
    @Override
    protected List<Long> getOrgValue() {
        DynamicObjectCollection orgs = (DynamicObjectCollection)getModel().getValue("orgs");
        // Each entry of the multi-select collection holds the selected organisation id under
        // "fbasedataid_id", not under "id".
        return orgs.stream().map((x)->x.getLong("fbasedataid_id")).collect(Collectors.toList());
    }
    @Override
    protected void setDefaultOrg(Long orgId) {
        // A null or zero id clears the selection instead of storing an empty organisation.
        if(orgId != null && orgId.longValue() != 0) {
            getModel().setValue("orgs", new Long[]{orgId});
        } else {
            getModel().setValue("orgs", null);
        }
    }

    @Override
    protected List<Long> getFilterOrg(FilterInfo filterInfo) {
        List<Long> result = new ArrayList<Long>();
        FilterItemInfo itemInfo = filterInfo.getFilterItem("orgs");
        if(itemInfo != null) {
            List<DynamicObject> value = (List<DynamicObject>)itemInfo.getValue();
            if(value != null) {
                for(DynamicObject dyn:value) {
                    result.add(dyn.getLong("id"));
                }
            }
        }
        return result;
    }
    
    //设置账簿上面显示的filter信息：核算组织
    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        String formatedFilterString = evt.getFormatedFilterString();
        Long parentOrg = getParentOrg();
        String name = "";
        // With no parent organisation the name stays empty, so the text becomes the label followed
        // directly by "; " and the existing filter string.
        if(parentOrg != null && parentOrg != 0){
            DynamicObject org = BusinessDataServiceHelper.loadSingle(parentOrg, "bos_org");
            name = org.getString("name");
        }
        // The placeholders are filled in order: the organisation name, the "; " separator, and the
        // original formatted filter string.
        String result = String.format(ResManager.loadKDString("核算组织：%1$s%2$s%3$s", "MulOrgFormRpt_0", "fi-gl-formplugin",new Object[0]),name,"; ",formatedFilterString);
        evt.setFormatedFilterString(result);
    }
}
