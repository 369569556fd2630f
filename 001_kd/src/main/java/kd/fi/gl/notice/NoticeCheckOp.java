/*
 * Loads the fields the check needs for either cash-flow notices ("gl_cfnotice") or other notices,
 * then runs the matching check service over all loaded notices inside the operation transaction.
 * The transaction's data entities are narrowed to the notices the service returned. Each notice
 * left out gets an error entry in the operation result, so later stages of the operation see only
 * checked notices.
 */
package kd.fi.gl.notice;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.gl.checkstatus.service.ACNoticeCheckService;
import kd.fi.gl.checkstatus.service.AbstractNoticeCheckService;
import kd.fi.gl.checkstatus.service.CFNoticeCheckService;

/**
 * 通知单勾稽（checkstatus）：按操作参数的勾稽方式（checktype）与执行组织（orgid）勾稽往来或现金流量通知单
 */
public class NoticeCheckOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are shared by both notice kinds. Cash-flow notices also need the main
        // cash-flow item, and the others need local amount, local currency and account.
        e.getFieldKeys().addAll(Arrays.asList("billno", "checkstatus", "org", "sendorg", "receiveorg", "voucher",
                "voucherentry", "bookeddate", "entrydc", "amount", "currency"));
        if ("gl_cfnotice".equals(billEntityType.getName())) {
            e.getFieldKeys().add("maincfitem");
        } else {
            e.getFieldKeys().addAll(Arrays.asList("locamount", "localcur", "account"));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        AbstractNoticeCheckService service = "gl_cfnotice".equals(billEntityType.getName()) ? new CFNoticeCheckService()
                : new ACNoticeCheckService();
        // A missing orgid option falls back to "0", so orgId becomes 0. A non-numeric value would
        // throw NumberFormatException here.
        long orgId = Long.parseLong(getOption().getVariableValue("orgid", "0"));
        List<DynamicObject> checked = service.excute(e.getDataEntities(), getOption().getVariableValue("checktype"), orgId);
        // 未完成勾稽的通知单作为操作错误返回
        for (DynamicObject notice : e.getDataEntities()) {
            // Membership uses List.contains, so a notice counts as checked only if the returned
            // list holds an object equal to it.
            if (!checked.contains(notice)) {
                OperateErrorInfo error = new OperateErrorInfo("NoticeCheckOp", ErrorLevel.Error, notice.getPkValue());
                error.setMessage(String.format(ResManager.loadKDString("通知单%s未能勾稽。", "NoticeCheckOp_0",
                        "fi-gl-opplugin", new Object[0]), notice.getString("billno")));
                getOperationResult().addErrorInfo(error);
                // The result message is overwritten for each failed notice, so with several
                // failures it shows the last one's text.
                getOperationResult().setMessage(error.getMessage());
            }
        }
        // Only the checked notices continue through the rest of the operation.
        e.setDataEntities(checked.toArray(new DynamicObject[0]));
    }
}
