/*
 * Provides a JSON-in, JSON-out entry point for period-close check items. The request string is
 * cast to a CheckItemExecutionParam and run by the shared ClosePeriodCheckExecutor instance. The
 * returned CheckExecutionResult is serialised back to JSON. Parse or execution failures are logged
 * with their cause and rethrown as a KDBizException with a localised message.
 */
package kd.fi.gl.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.CheckItemExecutionParam;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

public class CheckItemExecuteCallBackServiceImpl implements CheckItemExecuteCallBackService {

  private static final Log LOG = LogFactory.getLog(CheckItemExecuteCallBackServiceImpl.class);

  @Override
  public String executeCheckItems(String param) {
    try {
      LOG.info("execute check items with param:" + param);
      // A null or empty request returns null without running any check.
      if (StringUtils.isEmpty(param)) {
        return null;
      }
      CheckItemExecutionParam executionParam = JSONUtils.cast(param, CheckItemExecutionParam.class);
      CheckExecutionResult executionResult =
        ClosePeriodCheckExecutor.instance.execute(executionParam);
      return JSONUtils.toString(executionResult);
    } catch (Exception e) {
      // Only the original message is carried into the new exception. The full stack trace is kept
      // only in the log.
      String msg = String.format(ResManager.loadKDString("结账检查项执行微服务异常：%s。", "CheckItemExecuteCallBackServiceImpl_0",
        "fi-gl-mservice", new Object[0]), e.getMessage());
      LOG.error(msg, e);
      throw new KDBizException(msg);
    }
  }
}
