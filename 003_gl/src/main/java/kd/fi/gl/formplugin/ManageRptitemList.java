/*
 * Drives the report-item list page. filterContainerInit picks the default accounting org for the
 * org filter and stores it in the page cache. beforeShowBill reads that cached org when the user
 * adds an item and passes it, along with data source 2 and the "addnew" flag, to the edit form as
 * custom parameters.
 */
package kd.fi.gl.formplugin;

import java.util.Iterator;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 报表项目列表插件
 */
public class ManageRptitemList extends AbstractListPlugin implements ClickListener{

	/**
	 * Page-cache key that filterContainerInit writes; beforeShowBill reads the same literal key.
	 */
	private static final String ORG = "org";
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// The org chosen on the page filter takes priority over any other source.
		Long orgId = GLUtil.getCustomFilterId(getView(), "useorg.id");
		List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();
		Iterator<FilterColumn> iterator = listFilterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commFilter.getFieldName();
            switch(fieldName){
				case "useorg.id":
					List<ComboItem> comboItems = commFilter.getComboItems();        
					if(comboItems != null && !comboItems.isEmpty()){
						//获取默认业务中台核算组织
						long bussOrg = AccSysUtil.getDefaultOrgId(((ListView)getView()).getBillFormId(), true, PermissonType.VIEW);
						if(orgId == null){//页面筛选没有筛选核算组织筛选项
							Object useOrg = this.getView().getFormShowParameter().getCustomParams().get("useorg");
							if(!ObjectUtils.isEmpty(useOrg)){
								orgId = Long.parseLong(useOrg.toString()); 
							}
						}
						// Example: options [10, 20] with default org 20 choose 20; if the default
						// org is not among the options, 10, the first option, is used.
						if(orgId == null){//无筛选值也无传入参数，取默认核算组织，否则取第一个
							//判断拥有的核算组织是否包含默认业务中台核算组织
							int i = 0;
							for(ComboItem com : comboItems){ 
								if(Long.parseLong(com.getValue()) == bussOrg){
									i++;
									orgId = Long.parseLong(com.getValue());
									break;
								}
							}
							if(i == 0){
								orgId = Long.valueOf(comboItems.get(0).getValue());
							}
						}
						commFilter.setDefaultValue(orgId+"");
						//persist cache
						this.getPageCache().put(ORG, orgId+"");
						AccSysUtil.dealCacheOrgCustomFilter(filterColumn, this.getPageCache());
					} 
					break;
            }
        }
	}
 
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// Only adding a new item is changed; viewing or editing keeps the platform's normal
		// behaviour.
		if (BillOperationStatus.ADDNEW == e.getParameter().getBillStatus()) {
			BillShowParameter showParam = e.getParameter();
			showParam.getOpenStyle().setShowType(ShowType.Modal);
			String orgid = this.getPageCache().get("org");
			// With no cached org, the user's current org is used if it is one they may view;
			// otherwise the first permitted org is used, and having none stops the add.
			if (orgid == null) {
				List<Long> orgList = AccSysUtil.getAcctOrgPkList("gl_manage_rptitem", Boolean.TRUE, PermissonType.VIEW);
				if (orgList == null || orgList.isEmpty()) {
					throw new KDBizException(ResManager.loadKDString("请选择核算组织。", "ManageRptitemList_0", "fi-gl-formplugin", new Object[0]));
				}
				//判断当前组织是否属于有权限的核算组织
				Long orgId = RequestContext.get().getOrgId();
				if(orgList.contains(orgId)) {
					orgid = orgId+"";
				}else {
					orgid = orgList.get(0)+"";
				}
			}
			// These parameters are read by the edit form's afterCreateNewData; "addnew" limits the
			// report-type choices there.
			showParam.setCustomParam("datasource", 2);
			showParam.setCustomParam("org", orgid);
			showParam.setCustomParam("addnew", 1);
		}
	}
	
}
