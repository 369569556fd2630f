/*
 * Fails with a single message when any gl_acnotice record matches the filters supplied by the
 * parent checker, and otherwise succeeds with no message.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 往来通知单勾稽状态关账检查
 */
public class AcNoticeCheckStatusCloseChecker extends AbstractNoticeCheckStatusCloseChecker{
    @Override
    public CheckResult getCheckResult(QFilter[] qFilters) {
        CheckResult checkResult = new CheckResult();
        boolean exists = QueryServiceHelper.exists("gl_acnotice", qFilters);
        if (exists) {
            List<String> errorMsg = new ArrayList<>(1);
            errorMsg.add(ResManager.loadKDString("存在往来通知单未勾稽。", "AcNoticeCheckStatusCloseChecker_0", "fi-gl-common"));
            checkResult.setMessages(errorMsg);
        }
        // Success is the inverse of the exists result, so one matching notice is enough to fail.
        checkResult.setIsSuccess(!exists);
        return checkResult;
    }
}
