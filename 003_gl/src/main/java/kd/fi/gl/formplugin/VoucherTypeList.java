/*
 * Drives the voucher type list page and its "control information" toolbar item, which is enabled
 * only while exactly one row is selected. Filter init and search clicks store the chosen
 * accounting organization under "orgid" in the page cache, and the item-click handler reads the
 * organization back through GLUtil.getFilterInitDefOrgId with that cache. On click it checks query
 * permission on gl_controlinformation, then opens that form modally in one of three ways. It shows
 * the organization's own record if there is one. Otherwise it opens a new form prefilled with the
 * parent organization's account lists mapped onto this organization's accounts, or with empty
 * lists.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

public class VoucherTypeList extends AbstractListPlugin {

    private static final String DEFORG ="deforg";
    /**
     * Used both as the toolbar item key and as the close-callback action id of the
     * control-information form.
     */
    private static final String CONTROLINFORMATION ="controlinformation";
    private static final String GL_CONTROLINFORMATION="gl_controlinformation";

    /**
     * Registers the item listener and sets the initial enable state; with no selection yet the
     * size is not 1, so the item starts disabled.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList list = this.getControl("billlistap");
        list.setOrderBy("number");
        addItemClickListeners(CONTROLINFORMATION);
        setControlInfView();
    }

    /**
     * Works in two passes over the common filters. First, an organization passed in as custom
     * param imicdimension_bos_org becomes the default of the useorg.id column. Then the first
     * common column's default is replaced by the user's default organization with VIEW permission,
     * and the result is cached as "orgid".
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
        if (!e.getFilterContainerInitEvent().getCommonFilterColumns().isEmpty()) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            String imicOrgId = (String) showParameter.getCustomParam("imicdimension_bos_org");
            if (StringUtils.isNotBlank(imicOrgId)) {
                // The cast assumes the useorg.id column exists and is a CommonFilterColumn;
                // loadMissId adds the passed id to the combo items so the default can be shown.
                CommonFilterColumn filterColumn =(CommonFilterColumn) e.getFilterColumn("useorg.id");
                filterColumn.setDefaultValue(imicOrgId);
                BDUtil.loadMissId(filterColumn.getComboItems(), imicOrgId);
                AccSysUtil.dealCacheOrgCustomFilter(filterColumn, getPageCache());
            }

            FilterColumn filterColumn =
                    e.getFilterContainerInitEvent().getCommonFilterColumns().get(0);
            // Only a column that already carries a default is adjusted; with no default nothing is
            // cached here.
            if (!filterColumn.getDefaultValues().isEmpty()) {
                long orgId = AccSysUtil.getDefaultOrgId(((ListView) getView()).getBillFormId(), true, PermissonType.VIEW);
                Set<Long> allOrgIdList = AccSysUtil.getAllOrgIdByComboItems(((CommonBaseDataFilterColumn) filterColumn).getComboItems());
                // The default organization is applied only if it is one of the combo choices. For
                // example, with choices {100, 200} and default organization 300, the else branch
                // caches the column's existing first default instead.
                if(allOrgIdList.contains(orgId)) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    getPageCache().put("orgid", String.valueOf(orgId));
                    String isInitOrg=getPageCache().get("isInitOrg");
                    // An absent or "true" isInitOrg flag lets dealCacheOrgCustomFilter run once;
                    // setting it to "false" makes later inits of the same page skip it.
                    if(StringUtils.isEmpty(isInitOrg)||isInitOrg.equals("true")) {
                        AccSysUtil.dealCacheOrgCustomFilter(filterColumn, getPageCache());
                        getPageCache().put("isInitOrg", "false");
                    }
                }else {
                    getPageCache().put("orgid", (String) filterColumn.getDefaultValues().get(0));
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Handles only two operations. "assign" needs at least one selected row. "deletesingle"
        // gets the cached createOrg value as an operation variable so the delete side can read it.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("assign".equals(operate.getOperateKey())) {
            List<Object> listPK = getSelectedRow();
            if (listPK.isEmpty()) {
                getView().showErrorNotification(ResManager
                        .loadKDString("请选择表格中的一行进行操作。", "VoucherTypeList_0", "fi-gl-formplugin", new Object[0]));
                return;
            }
        }else if ("deletesingle".equals(operate.getOperateKey())) {
            String useOrgID = this.getPageCache().get("createOrg");
            operate.getOption().setVariableValue("createOrg", useOrgID);
        }
    }

    /**
     * Collects the primary keys of the selected rows without duplicates, keeping selection order.
     * For example, selected keys 5, 5, 7 give [5, 7].
     */
    private List<Object> getSelectedRow() {
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection cols = list.getSelectedRows();
        List<Object> colList = new ArrayList<Object>();
        int size = cols.size();
        for (int i = 0; i < size; i++) {
            Object pkValue = cols.get(i).getPrimaryKeyValue();
            if (!colList.contains(pkValue)) {
                colList.add(pkValue);
            }
        }
        return colList;
    }

    /**
     * Caches the first value under the "Value" entry of the current common filter as "orgid", so
     * later organization lookups follow the searched organization.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilters = args.getSearchClickEvent().getCurrentCommonFilter();
        if (currentCommonFilters != null && !currentCommonFilters.isEmpty()) {
            String orgId = String.valueOf(currentCommonFilters.get("Value").get(0));
            getPageCache().put("orgid", orgId);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        boolean ifParentControl =false;
        // Only the control-information item is handled; other item keys fall through with no
        // action.
        if(key.equals(CONTROLINFORMATION)){
            List<Object> rowValues = getSelectedRow();
            if(rowValues.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择要查看控制信息的数据。", "VoucherTypeList_3", "fi-gl-formplugin", new Object[0]));
                return;
            }
            // Uses the first selected key; the cast assumes voucher type keys are Long values.
            long voucherTypeId = (long) rowValues.get(0);
            //监测查询权限
            long orgId = GLUtil.getFilterInitDefOrgId(this.getPageCache(), "gl_vouchertype");
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            // 调用接口获取用户是否具备权限
            int checkPermission = PermissionServiceHelper.checkPermission(userId, orgId, "gl", GL_CONTROLINFORMATION, "47150e89000000ac");
            // A result of 0 means the user lacks query permission, so the click is aborted with a
            // business exception.
            if(0 == checkPermission){
                throw new KDBizException(ResManager.loadKDString("您没有“控制信息”的“查询”权限，请联系管理员。","VoucherTypeList_2", "fi-gl-formplugin", new Object[0]));
            }

            BillShowParameter formshowParameter = new BillShowParameter();
            //判断当前核算组织是否已存在该凭证类型的控制信息
            Long voucherTypeMasterId=GLUtil.getMastIdById(voucherTypeId);
            List<Long> voucherTypeIds = GLUtil.getIdsByMasterId(voucherTypeMasterId);
            DynamicObject controlInformation = GLUtil.getControlMsg(orgId, voucherTypeIds);
            // With no record of its own, the parent organizations' control for the same account
            // table is tried. Only a hit there sets ifParentControl.
            if(controlInformation ==null){
                controlInformation = GLUtil.getParentsControl(orgId, voucherTypeIds, GLUtil.getAccounttableIdByOrg(orgId));
                if(controlInformation!=null){
                    ifParentControl=true;
                }
            }
            QFilter id= new QFilter("id", "=", voucherTypeId);
            DynamicObject vouchertype = QueryServiceHelper.queryOne("gl_vouchertype", "name,number", new QFilter[] { id });
            // A new, unsaved form is opened both when nothing was found and when only a parent
            // record exists; it is opened with custom params instead of a primary key.
            if(controlInformation ==null || ifParentControl) {
                // Comes from the same call with the same arguments as orgId above.
                long orgid = GLUtil.getFilterInitDefOrgId(this.getPageCache(), "gl_vouchertype");
                FormShowParameter param = new FormShowParameter();
                // The parent record is loaded in full because its six account entry collections
                // are needed, not only the id from the lookup.
                if(ifParentControl) {
                    //如果存在父级核算组织的凭证类型控制信息，本级未维护控制信息，默认父级核算组织控制信息资料
                    DynamicObject parentCon =
                        BusinessDataServiceHelper.loadSingle(Long.valueOf(controlInformation.getLong("id")),
                            EntityMetadataCache.getDataEntityType(GL_CONTROLINFORMATION));
                    param.setCustomParam("vouchertype", voucherTypeId);
                    param.setCustomParam("orgid", orgid);
                    //count1 科目表
                    param.setCustomParam("accounttable", parentCon.get("accounttable.id"));

                    //count2 借方必录科目
                    List<Long> debitPCList =
                        useAccountFilte(parentCon.getDynamicObjectCollection("debitmustrecord"), orgId,
                            parentCon.getLong("accounttable.id"));
                    param.setCustomParam("debitmustrecord", debitPCList);

                    //count3 贷方必录科目
                    List<Long> creditPCList =
                        useAccountFilte(parentCon.getDynamicObjectCollection("creditmustrecord"), orgId,
                            parentCon.getLong("accounttable.id"));
                    param.setCustomParam("creditmustrecord", creditPCList);

                    //count4 借方禁录科目
                    List<Long> debitTCList =
                        useAccountFilte(parentCon.getDynamicObjectCollection("debitnotrecord"), orgId,
                            parentCon.getLong("accounttable.id"));
                    param.setCustomParam("debitnotrecord", debitTCList);
                    //count5 贷方禁录科目
                    List<Long> creditTCList =
                        useAccountFilte(parentCon.getDynamicObjectCollection("creditnotrecord"), orgId,
                            parentCon.getLong("accounttable.id"));
                    param.setCustomParam("creditnotrecord", creditTCList);

                    //count6 借或贷必录科目
                    List<Long> modList =
                        useAccountFilte(parentCon.getDynamicObjectCollection("debitorcreditmustrecord"), orgId,
                            parentCon.getLong("accounttable.id"));
                    param.setCustomParam("debitorcreditmustrecord", modList);

                    //count7 借和贷禁录科目
                    List<Long> noList =
                        useAccountFilte(parentCon.getDynamicObjectCollection("debitandcreditnotrecord"), orgId,
                            parentCon.getLong("accounttable.id"));
                    param.setCustomParam("debitandcreditnotrecord", noList);
                }else{
                    //无控制信息时传入空的科目列表
                    param.setCustomParam("vouchertype", voucherTypeId);
                    param.setCustomParam("orgid", orgid);
                    param.setCustomParam("debitmustrecord", new Object[0]);
                    param.setCustomParam("creditmustrecord", new Object[0]);
                    param.setCustomParam("debitnotrecord", new Object[0]);
                    param.setCustomParam("creditnotrecord", new Object[0]);
                    param.setCustomParam("debitorcreditmustrecord", new Object[0]);
                    param.setCustomParam("debitandcreditnotrecord", new Object[0]);
                }

                param.setCaption(
                        String.format(ResManager.loadKDString("控制信息 — %1$s %2$s", "VoucherTypeList_1", "fi-gl-formplugin", new Object[0]),
                                vouchertype.get("number"), vouchertype.getString("name")));

                this.showForm(GL_CONTROLINFORMATION, ShowType.Modal, param,new CloseCallBack(this, key));
            } else {
                Object pkid = controlInformation.get("id");
                formshowParameter.setFormId(GL_CONTROLINFORMATION);
                formshowParameter.setPkId(pkid);
                formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formshowParameter.setCaption(String.format(ResManager.loadKDString("控制信息 — %1$s %2$s", "VoucherTypeList_1", "fi-gl-formplugin", new Object[0]),vouchertype.get("number"),vouchertype.getString("name")));
                formshowParameter.setCloseCallBack(new CloseCallBack(this,key));
                this.getView().showForm(formshowParameter);
            }
        }
    }

    /**
     * Maps the parent's account entries onto the account ids visible to orgId in the given table,
     * matching by master id. Null or empty input, or no accounts for the organization, gives an
     * empty list. For example, parent masters {11, 12} and organization accounts {masterid 11 → id
     * 501} give [501].
     */
    private List<Long> useAccountFilte(DynamicObjectCollection accounts,Long orgId,long accountTableId){
        if(accounts==null||accounts.size()==0){
            return new ArrayList<>();
        }
        Map<Long,Long> accts=new HashMap<>();
        try (DataSet dataSet = AccountUtils.queryAccountDataSet(orgId, accountTableId, "id,masterid", null)) {
            for (Row row : dataSet) {
                // If several rows share a master id, the last one read wins.
                accts.put(row.getLong("masterid"),row.getLong("id"));
            }
        }
        if(accts.isEmpty()){
            return new ArrayList<>();
        }
        List<Long> finalAcctIds=new ArrayList<>();
        for (DynamicObject dyn:accounts) {
            // Reads the referenced account object at property index 1 of each entry row and takes
            // its master id.
            long id = ((DynamicObject) dyn.get(1)).getLong("masterid");
            if (accts.containsKey(id)) {
                finalAcctIds.add(accts.get(id));
            }
        }
        return finalAcctIds;
    }




    /**
     * Shared helper that sets the form id, show type and close callback on the given parameter
     * before showing it.
     */
    private void showForm(String formKey, ShowType t, FormShowParameter param, CloseCallBack back) {
        param.setFormId(formKey);
        param.getOpenStyle().setShowType(t);
        param.setCloseCallBack(back);
        this.getView().showForm(param);
    }

    /**
     * Re-evaluates the enable state on every row click, since selection changes do not update it
     * otherwise in this class.
     */
    public void listRowClick(ListRowClickEvent evt) {
        setControlInfView();
    }


    /**
     * Enables the item for exactly one distinct selected key; zero or several selections disable
     * it.
     */
    public void setControlInfView(){
        List<Object> rowValues = getSelectedRow();
        this.getView().setEnable(rowValues.size() == 1, CONTROLINFORMATION);
    }

}
