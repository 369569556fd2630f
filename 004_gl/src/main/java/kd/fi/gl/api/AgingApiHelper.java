/*
 * Serves three POST endpoints that return general-ledger aging data as JSON text. Each endpoint
 * first converts its request model into an AgingApiValidateParam and then validates it into an
 * AgingQueryParam on the request thread. It then submits the query to ThreadService under the
 * GL_RECIPROCAL_AGINGSERVICE task type and blocks until the serialized CommonResult comes back.
 * Any failure is logged and returned as a failed CustomApiResult. That result carries the
 * GLException's own error code, or 999 "Unknown" for every other exception.
 */
package kd.fi.gl.api;

import java.util.concurrent.Future;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.util.JSONUtils;
import kd.fi.gl.common.CommonResult;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.reciprocal.agingservice.AgingApiValidateParam;
import kd.fi.gl.reciprocal.agingservice.AgingQueryParam;
import kd.fi.gl.reciprocal.agingservice.AgingServiceResult;
import kd.fi.gl.reciprocal.agingservice.util.AgingApiUtil;
import kd.fi.gl.util.AgingValidateUtil;

@ApiController(value = "gl", desc = "总账账龄接口")
public class AgingApiHelper implements IBillWebApiPlugin {

    /**
     * Shared by the request-thread handlers and the worker lambdas, so a worker failure is logged
     * once on the pool thread and again in the outer catch.
     */
    private static final Log log = LogFactory.getLog(AgingApiHelper.class);

    @ApiPostMapping("/getAging")
    public CustomApiResult<String> getAging(@ApiRequestBody AgingApiQueryParam model) {
        String strData;
        try {
            // Conversion and validation run before any task is submitted, so a GLException thrown
            // here reaches the catch below unwrapped and keeps its error code.
            AgingApiValidateParam agingApiValidateParam = AgingValidateUtil.apiParamToValidateParam(model);
            AgingQueryParam agingQueryParam = AgingValidateUtil.validateApiAgingParam(agingApiValidateParam);
            // Inside the task any exception is logged and rethrown as a KDBizException built from
            // the message alone, so the original exception type is not carried forward.
            Future<String> future = ThreadService.submit(() -> {
                try {
                    CommonResult<AgingServiceResult> agingData = AgingApiUtil.getAgingData(agingQueryParam);
                    return JSONUtils.toString(agingData);
                } catch (Exception e) {
                    log.error(e);
                    throw new KDBizException(e.getMessage());
                }
            }, TaskType.GL_RECIPROCAL_AGINGSERVICE);
            // Blocks until the task finishes; a task failure arrives here wrapped in
            // ExecutionException, which is not a GLException, so the response gets code 999.
            strData = future.get();
        } catch (Exception ex) {
            log.error("get aging fail ： "+ ex.getMessage(), ex);
            // Example: a GLException from validation keeps its code, while a wrapped worker error
            // or an interrupted wait becomes ErrorCode 999 "Unknown" with that exception's
            // message.
            GLException glException = new GLException(ex instanceof GLException ? ((GLException) ex).getErrorCode() :
                    new ErrorCode("999", "Unknown"), ex.getMessage());
            // ApiResult.ex derives the error code and message that the failed CustomApiResult
            // hands back to the caller.
            ApiResult apiResult = ApiResult.ex(glException);
            return CustomApiResult.fail(apiResult.getErrorCode(), apiResult.getMessage());
        }
        // On success the body is the JSON text of the whole CommonResult, so clients must parse
        // the string a second time.
        return CustomApiResult.success(strData);
    }

    @ApiPostMapping("/getSegAging")
    public CustomApiResult<String> getSegAging(@ApiRequestBody SegAgingApiQueryParam model) {
        String strData;
        try {
            AgingApiValidateParam agingApiValidateParam = AgingValidateUtil.segApiParamToValidateParam(model);
            // The segment flag is set before validateApiAgingParam, which receives this flagged
            // object.
            agingApiValidateParam.setSeg(true);
            AgingQueryParam agingQueryParam = AgingValidateUtil.validateApiAgingParam(agingApiValidateParam);
            Future<String> future = ThreadService.submit(() -> {
                try {
                    CommonResult<AgingServiceResult> agingData = AgingApiUtil.getSegAgingData(agingQueryParam);
                    return JSONUtils.toString(agingData);
                } catch (Exception e) {
                    log.error(e);
                    throw new KDBizException(e.getMessage());
                }
            }, TaskType.GL_RECIPROCAL_AGINGSERVICE);
            strData = future.get();
        } catch (Exception ex) {
            log.error("get segment aging fail ： "+ ex.getMessage(), ex);
            GLException glException = new GLException(ex instanceof GLException ? ((GLException) ex).getErrorCode() :
                    new ErrorCode("999", "Unknown"), ex.getMessage());
            ApiResult apiResult = ApiResult.ex(glException);
            return CustomApiResult.fail(apiResult.getErrorCode(), apiResult.getMessage());
        }
        return CustomApiResult.success(strData);
    }

    @ApiPostMapping("/getMultiCurrencyAging")
    public CustomApiResult<String> getMultiCurrencyAging(@ApiRequestBody MultiCurrencyAgingApiParam model) {
        String strData;
        try {
            AgingApiValidateParam agingApiValidateParam = AgingValidateUtil.multiCurrencyParamToValidateParam(model);
            // Multi-currency requests are also marked as segmented, and both flags are set before
            // validation reads the parameter.
            agingApiValidateParam.setSeg(true);
            agingApiValidateParam.setMultiCurrency(true);
            AgingQueryParam agingQueryParam = AgingValidateUtil.validateApiAgingParam(agingApiValidateParam);
            Future<String> future = ThreadService.submit(() -> {
                try {
                    // Uses the same segmented service call as getSegAging; the two endpoints
                    // differ only in the model conversion and the multi-currency flag.
                    CommonResult<AgingServiceResult> agingData = AgingApiUtil.getSegAgingData(agingQueryParam);
                    return JSONUtils.toString(agingData);
                } catch (Exception e) {
                    log.error(e);
                    throw new KDBizException(e.getMessage());
                }
            }, TaskType.GL_RECIPROCAL_AGINGSERVICE);
            strData = future.get();
        } catch (Exception ex) {
            log.error("get MultiCurrencyAging fail ： "+ ex.getMessage(), ex);
            GLException glException = new GLException(ex instanceof GLException ? ((GLException) ex).getErrorCode() :
                    new ErrorCode("999", "Unknown"), ex.getMessage());
            ApiResult apiResult = ApiResult.ex(glException);
            return CustomApiResult.fail(apiResult.getErrorCode(), apiResult.getMessage());
        }
        return CustomApiResult.success(strData);
    }
}
