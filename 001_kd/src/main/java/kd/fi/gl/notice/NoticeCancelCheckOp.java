/*
 * Cancels the check relation of notices. onPreparePropertys loads the fields the service and the
 * error text need. Within the operation transaction, a service chosen by entity name then
 * processes the notices. Notices the service does not return get an error and are dropped from the
 * operation's entities.
 */
package kd.fi.gl.notice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.gl.checkstatus.service.ACNoticeCancelCheckService;
import kd.fi.gl.checkstatus.service.AbstractNoticeCancelCheckService;
import kd.fi.gl.checkstatus.service.CFNoticeCancelCheckService;

/**
 * 通知单反勾稽（cancelcheck）：取消往来或现金流量通知单的勾稽关系
 */
public class NoticeCancelCheckOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("checkstatus");
        e.getFieldKeys().add("voucherentry");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only gl_cfnotice uses CFNoticeCancelCheckService; any other entity name gets
        // ACNoticeCancelCheckService.
        AbstractNoticeCancelCheckService service = "gl_cfnotice".equals(billEntityType.getName())
                ? new CFNoticeCancelCheckService() : new ACNoticeCancelCheckService();
        List<DynamicObject> canceled = service.excute(e.getDataEntities());
        // 未勾稽的通知单不能反勾稽，作为操作错误返回
        for (DynamicObject notice : e.getDataEntities()) {
            // Membership is tested with List.contains on the list the service returned.
            if (!canceled.contains(notice)) {
                OperateErrorInfo error = new OperateErrorInfo("NoticeCancelCheckOp", ErrorLevel.Error, notice.getPkValue());
                error.setMessage(String.format(ResManager.loadKDString("通知单%s未勾稽，不能反勾稽。", "NoticeCancelCheckOp_0",
                        "fi-gl-opplugin", new Object[0]), notice.getString("billno")));
                getOperationResult().addErrorInfo(error);
                // The operation message is overwritten on each failure, so it ends up holding the
                // text of the last failing notice.
                getOperationResult().setMessage(error.getMessage());
            }
        }
        // Only the notices the service returned stay in the operation's data entities.
        e.setDataEntities(canceled.toArray(new DynamicObject[0]));
    }
}
