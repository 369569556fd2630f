/*
 * Serves a cash-flow data request given as a string: a blank parameter is rejected, otherwise
 * AcctCFParseAction parses it as a GL_FORMULA_GET_BALANCE task submitted to ThreadService with the
 * current request context, and the caller blocks on get() until the resulting string is ready.
 */
package kd.fi.gl.acctcf;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;

public class AcctCFQueryServiceImpl implements AcctCFQueryExecutor {

    @Override
    public String getCashflow(String param) {
        try {
            if (StringUtils.isEmpty(param)) {
                throw new KDBizException(ResManager.loadKDString("取数参数为空", "AcccurrentQueryServiceImpl_0", "fi-gl-mservice", new Object[0]));
            }

            return ThreadService.submit(() -> {
                AcctCFParseAction acctCFParseAction = new AcctCFParseAction();
                String acctCFData = acctCFParseAction.parseParam(param);
                return acctCFData;
            }, TaskType.GL_FORMULA_GET_BALANCE, RequestContext.get()).get();
        } catch (Exception e) {
            // Every failure, including the blank-parameter one above, is rethrown as a
            // system-error KDBizException that keeps the original exception as its cause.
            throw new KDBizException(e, BosErrorCode.systemError, new Object[0]);
        }
    }
}
