// Stand-in for the platform type kd.fi.bd.assign.OpLogHelper: not the real platform, only what the general ledger calls.
package kd.fi.bd.assign;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/** Writes operation logs through the log service. */
public class OpLogHelper {
    public void addOperateLog(IFormView view, long orgId, String bizAppId, String opKey, MultiLangEnumBridge opName,
            MultiLangEnumBridge opDesc, String... params) {
        OpLogAppInfo info = new OpLogAppInfo();
        info.setOrgID(orgId);
        info.setUserID(RequestContext.getOrCreate().getCurrUserId());
        info.setBizAppID(bizAppId);
        info.setBizObjID(view == null ? null : view.getEntityId());
        info.setOpName(opName == null ? opKey : opName.loadKDString());
        String desc = opDesc == null ? "" : opDesc.loadKDString();
        info.setOpDescription(params == null || params.length == 0 ? desc : String.format(desc, (Object[]) params));
        info.setOpTime(new Date());
        addOperateLog(info);
    }

    public void addOperateLog(OpLogAppInfo info) {
        LogServiceHelper.addLog(info);
    }

    public void addBatchOperateLog(List<AppLogInfo> infos) {
        LogServiceHelper.addBatchLog(infos);
    }
}
