/*
 * Handles the retry operation on the organization change record list. After the operation runs, it
 * checks that exactly one row is selected and asks for confirmation. On confirmation it reruns the
 * root organization switch for that record: it reads the old and new root organization ids from
 * the record, runs the base data step and then the organization view step, and merges their check
 * details. It then saves the record with a status chosen by whether any details came back, and
 * refreshes the list.
 */
package kd.fi.gl.formplugin.orgchange;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.org.model.OrgChangeCheckDetail;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.business.service.orgrootchange.BaseDataServiceHelper;
import kd.fi.gl.business.service.orgrootchange.OrgViewServiceHelper;

public class OrgChangeRecordList extends AbstractListPlugin {
    public OrgChangeRecordList() {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the retry operation is handled here; the selection count decides between two
        // messages and the confirm box, whose callback id "retry" is matched in confirmCallBack.
        if("retry".equals(operateKey)){
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection listSelect = billList.getSelectedRows();
            if(listSelect.isEmpty()){
                this.getView().showMessage(ResManager.loadKDString("请选择需要重新升级的数据。","OrgChangeRecordList_1", "fi-gl-formplugin",new Object[0]));
            }else if(listSelect.size()>1){
                this.getView().showMessage(ResManager.loadKDString("只能选择一条数据进行重新升级。","OrgChangeRecordList_2", "fi-gl-formplugin",new Object[0]));
            }else {
                this.getView().showConfirm(ResManager.loadKDString("是否确定重新升级？","OrgChangeRecordList_3", "fi-gl-formplugin",new Object[0]), MessageBoxOptions.OKCancel,  new ConfirmCallBackListener("retry", this));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The selection is read again here because the confirm box only passes back its callback
        // id and result; the row checks in afterDoOperation run before this, so one selected row
        // is expected.
        if ("retry".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection listSelect = billList.getSelectedRows();
            Object[] ids = listSelect.getPrimaryKeyValues();
            DynamicObject record = BusinessDataServiceHelper.loadSingle(ids[0], "gl_org_changerecord");
            long oldRootId = record.getLong("oldorg.id");
            long newRootId = record.getLong("neworg.id");
            BaseDataServiceHelper baseDataServiceHelper = new BaseDataServiceHelper();
            List<OrgChangeCheckDetail> checkDetails = baseDataServiceHelper.changeRootOrgBdUp(oldRootId, newRootId);
            OrgViewServiceHelper orgViewServiceHelper = new OrgViewServiceHelper();
            List<OrgChangeCheckDetail> viewCheckDetails = orgViewServiceHelper.changeRootOrgViewUp(oldRootId, newRootId);
            // The view step's details are appended to the list returned by the base data step, so
            // that list must be modifiable or addAll throws UnsupportedOperationException.
            checkDetails.addAll(viewCheckDetails);
            // Any detail from either step sets status "2" and none sets "1"; for example, two base
            // data details and zero view details give "2".
            if (checkDetails.size() > 0){
                record.set("executionstatus", "2");
            } else {
                record.set("executionstatus", "1");
            }
            baseDataServiceHelper.saveChangeResult(record,checkDetails);
            this.getView().invokeOperation("refresh", OperateOption.create());
        }

    }


}
